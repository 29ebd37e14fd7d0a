/*
 * Builds the JSON body for submitting lead answers. The constructor flattens a map from view-layer
 * questions to their chosen answers into one Question per answer, attaches each question's note,
 * and takes the group ID from the current session's login profile. Jackson writes the annotated
 * fields, and force_insert is left out while it is null. The session must already hold login data
 * with a profile, or the chain that sets groupID throws.
 */
package net.caldetra.mea.entity.json.lead;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.view.customViews.entity.Answer;

public class LeadRequest {

    @JsonProperty("group_id")
    private long groupID;
    @JsonProperty("lead_questions")
    private List<Question> leadQuestions;
    @JsonProperty("member_id")
    private String memberID;
    /**
     * Boxed so it can stay null and be omitted from the JSON until a caller sets it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("force_insert")
    private Boolean forceInsert;

    /**
     * Lookup table of notes keyed by view-layer question; only the constructor reads it.
     */
    private Map<net.caldetra.mea.view.customViews.entity.Question, String> mQuestionsWithNote;

    public LeadRequest(Map<net.caldetra.mea.view.customViews.entity.Question, List<Answer>> leadQuestions, String memberID,
            Map<net.caldetra.mea.view.customViews.entity.Question, String> leadQuestionsNotes){
        Session session = Session.getInstance();

        // Sized by the number of questions, but entries are added per answer. A question with two
        // answers yields two entries that share its question ID and note, and a question with an
        // empty answer list yields none.
        this.leadQuestions = new ArrayList<Question>(leadQuestions.size());
        mQuestionsWithNote = leadQuestionsNotes;
        Set<Map.Entry<net.caldetra.mea.view.customViews.entity.Question, List<Answer>>> entrySet = leadQuestions.entrySet();
        for(Map.Entry<net.caldetra.mea.view.customViews.entity.Question, List<Answer>> entry:entrySet){
            List<Answer> answerList = entry.getValue();
            for(Answer answer:answerList){
                // A question that is missing from the notes map gets a null note. A null notes map
                // makes this line throw.
                this.leadQuestions.add(new Question(entry.getKey().getId(), answer.getId(), answer.getName(), mQuestionsWithNote.get(entry.getKey())));
            }
        }

        this.memberID = memberID;

        groupID = session.getLoginData().getProfile().getPrimaryGroup();

    }

    public String getMemberID() {
        return memberID;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public List<Question> getLeadQuestions() {
        return leadQuestions;
    }

    public void setLeadQuestions(List<Question> leadQuestions) {
        this.leadQuestions = leadQuestions;
    }

    public Boolean getForceInsert() {
        return forceInsert;
    }

    public void setForceInsert(Boolean forceInsert) {
        this.forceInsert = forceInsert;
    }
}
