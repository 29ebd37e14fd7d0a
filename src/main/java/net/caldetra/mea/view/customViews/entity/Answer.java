/*
 * Holds one answer option for the custom question views, built from one of three stored record
 * types. Each constructor copies the id and name and ties the answer to a question id. Fields a
 * constructor does not set keep their defaults until a setter changes them.
 */
package net.caldetra.mea.view.customViews.entity;

import net.caldetra.mea.model.greenDao.EventAnswer;
import net.caldetra.mea.model.greenDao.LeadQuestionOption;

public class Answer {

    private long mEventID;

    private long mQuestionID;

    private String mName;

    private Long mID;

    private boolean mRequired;

    /**
     * Set only through setAnswer; every constructor leaves it null.
     */
    private String mAnswer;

    public Answer() {

    }

    /**
     * The event id is set only here; the other constructors leave it at 0. The required flag stays
     * false.
     */
    public Answer(EventAnswer answer, long questionID) {
        mID = answer.getId();
        mName = answer.getName();
        mQuestionID = questionID;
        mEventID = answer.getEventVotingId();
    }

    /**
     * Lead question options carry no event id or required flag, so both stay 0 and false.
     */
    public Answer(LeadQuestionOption answer, long questionID) {
        mID = answer.getId();
        mName = answer.getName();
        mQuestionID = questionID;
    }

    /**
     * Unlike the other constructors, this one reads the question id from the answer record itself
     * instead of taking it as an argument.
     */
    public Answer(net.caldetra.mea.model.greenDao.Answer answer) {
        mID = answer.getId();
        mName = answer.getName();
        mQuestionID = answer.getQuestionId();
        mRequired = answer.getRequired();
    }

    public Long getId() {
        return mID;
    }

    public void setId(Long id) {
        this.mID = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public long getQuestionID() {
        return mQuestionID;
    }

    public void setQuestionID(long questionId) {
        this.mQuestionID = questionId;
    }

    public long getEventID() {
        return mEventID;
    }

    public void setEventID(long mEventID) {
        this.mEventID = mEventID;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String mAnswer) {
        this.mAnswer = mAnswer;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean mRequired) {
        this.mRequired = mRequired;
    }
}
