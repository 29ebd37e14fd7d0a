/*
 * Converts three kinds of stored question records (event votings, lead questions and survey
 * questions) into one view-side question type. Each conversion copies the question's own fields
 * and wraps every stored answer in an Answer. The static load methods map a whole list the same
 * way and keep its order.
 */
package net.caldetra.mea.view.customViews.entity;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.EventAnswer;
import net.caldetra.mea.model.greenDao.EventVoting;
import net.caldetra.mea.model.greenDao.LeadQuestion;
import net.caldetra.mea.model.greenDao.LeadQuestionOption;

public class Question {
    private long mID;
    private String mName;
    private String mType;
    private long mParentID;
    private List<Answer> mAnswers;
    private int mPosition;

    /**
     * The parent id comes from the voting's event, and the position from the voting's position.
     */
    public Question(EventVoting eventVoting) {
        mID = eventVoting.getId();
        mName = eventVoting.getName();
        mType = eventVoting.getType();
        mParentID = eventVoting.getEventId();
        mPosition = eventVoting.getPosition();

        // mID must be assigned before this loop runs, because each Answer receives it as its
        // question id. The list capacity matches the stored answer count.
        mAnswers = new ArrayList<>(eventVoting.getEventAnswerList().size());
        for(EventAnswer answer : eventVoting.getEventAnswerList()) {
            mAnswers.add(new Answer(answer, mID));
        }
    }

    /**
     * Lead questions set no parent, so mParentID stays 0. The position comes from the sort value
     * instead of a position field.
     */
    public Question(LeadQuestion leadQuestion) {
        mID = leadQuestion.getId();
        mName = leadQuestion.getName();
        mType = leadQuestion.getType();
        mAnswers = new ArrayList<>(leadQuestion.getLeadQuestionOptionList().size());
        mPosition = leadQuestion.getSort();
        for(LeadQuestionOption answer : leadQuestion.getLeadQuestionOptionList()) {
            mAnswers.add(new Answer(answer, mID));
        }
    }

    /**
     * The parent id here is the survey id. The answers take their question id from their own
     * records, not from mID.
     */
    public Question(net.caldetra.mea.model.greenDao.Question question) {
        mID = question.getId();
        mName = question.getName();
        mType = question.getType();
        mParentID = question.getSurveyId();
        mPosition = question.getPosition();

        mAnswers = new ArrayList<>(question.getAnswerList().size());
        for(net.caldetra.mea.model.greenDao.Answer answer : question.getAnswerList()) {
            mAnswers.add(new Answer(answer));
        }
    }

    public long getId() {
        return mID;
    }

    public void setId(long id) {
        this.mID = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public long getParentID() {
        return mParentID;
    }

    public void setParentID(long parentId) {
        this.mParentID = parentId;
    }

    /**
     * Returns the held list itself, so changes made by the caller affect this question.
     */
    public List<Answer> getAnswers() {
        return mAnswers;
    }

    public void setAnswers(List<Answer> mAnswers) {
        this.mAnswers = mAnswers;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    /**
     * Builds one Question per voting, in input order; an empty input gives an empty list. The load
     * methods below follow the same pattern for their record types.
     */
    public static List<Question> loadEventVoting(List<EventVoting> list) {
        List<Question> ret = new ArrayList<>(list.size());

        for (EventVoting eventVoting : list) {
            ret.add(new Question(eventVoting));
        }

        return ret;
    }

    public static List<Question> loadLeadQuestions(List<LeadQuestion> list) {
        List<Question> ret = new ArrayList<>(list.size());

        for (LeadQuestion eventVoting : list) {
            ret.add(new Question(eventVoting));
        }

        return ret;
    }

    public static List<Question> loadSurvey(List<net.caldetra.mea.model.greenDao.Question> list) {
        List<Question> ret = new ArrayList<>(list.size());

        for (net.caldetra.mea.model.greenDao.Question eventVoting : list) {
            ret.add(new Question(eventVoting));
        }

        return ret;
    }
}
