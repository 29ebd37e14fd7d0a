/*
 * Carries one answered lead question for the JSON body, written by Jackson as question_id,
 * answer_id, answer_text and answer_note.
 */
package net.caldetra.mea.entity.json.lead;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Question {

    @JsonProperty("question_id")
    private long questionID;
    /**
     * Boxed so that a null answer ID can be passed in.
     */
    @JsonProperty("answer_id")
    private Long answerID;
    @JsonProperty("answer_text")
    private String answerText;
    @JsonProperty("answer_note")
    private String answerNote;

    /**
     * Stores its arguments as given; LeadRequest creates one instance for each chosen answer.
     */
    public Question(long questionID, Long answerID, String answerText, String answerNote){
        this.questionID = questionID;
        this.answerID = answerID;
        this.answerText = answerText;
        this.answerNote = answerNote;
    }

    public long getQuestionID() {
        return questionID;
    }

    public void setQuestionID(long questionID) {
        this.questionID = questionID;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public String getAnswerNote() {
        return answerNote;
    }

    public void setAnswerNote(String answerNote) {
        this.answerNote = answerNote;
    }
}
