/*
 * Syncs quiz questions and their answers from a JSON array of questions, each holding a nested
 * answers array, and ties all questions to one Quiz row. That quiz is the first stored one, or a
 * new one with id 1 and sent set to false. Every question gets the quiz id and every answer gets
 * its question's id. Both tables are synced the same way as the other sync classes. Questions are
 * written before answers, and the quiz row is saved last.
 */
package net.caldetra.mea.controll.database;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.model.greenDao.QuizAnswer;
import net.caldetra.mea.model.greenDao.QuizAnswerDao;
import net.caldetra.mea.model.greenDao.QuizDao;
import net.caldetra.mea.model.greenDao.QuizQuestion;
import net.caldetra.mea.model.greenDao.QuizQuestionDao;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizData extends DatabaseController {

    private static final String TAG = "QuizData";

    public QuizData() {
        super();
    }

    public void insertQuizData(JSONArray questionsJSON) {
        long start = System.currentTimeMillis();

        QuizAnswerDao qaDao = mDaoSession.getQuizAnswerDao();
        long oldQASize = qaDao.count();

        QuizQuestionDao qqDao = mDaoSession.getQuizQuestionDao();
        long oldQQSize = qqDao.count();

        QuizDao quizDAO = mDaoSession.getQuizDao();
        Quiz quiz;
        // loadAll runs twice, once to test and once to read. With several stored quizzes, only the
        // first one returned is used.
        if (quizDAO.loadAll().size() > 0) {
            quiz = quizDAO.loadAll().get(0);
        } else {
            quiz = new Quiz();
            // A new quiz exists only in memory until insertOrReplace at the end, so a JSON error
            // leaves no quiz row.
            quiz.setId(1l);
            quiz.setSent(false);
        }

        try {

            List<QuizQuestion> oldQuizQuestionList = qqDao.loadAll();
            List<Long> oldQQPkList = new ArrayList<Long>();
            List<Long> newQQPkList = new ArrayList<Long>();

            for (QuizQuestion currentOldQQ : oldQuizQuestionList) {
                oldQQPkList.add(currentOldQQ.getId());
            }

            List<QuizQuestion> insertQQList = new ArrayList<QuizQuestion>();
            List<QuizQuestion> updateQQList = new ArrayList<QuizQuestion>();

            List<QuizAnswer> oldQuizAnswersList = qaDao.loadAll();
            List<Long> oldQAPkList = new ArrayList<Long>();
            List<Long> newQAPkList = new ArrayList<Long>();

            for (QuizAnswer currentOldQA : oldQuizAnswersList) {
                oldQAPkList.add(currentOldQA.getId());
            }

            List<QuizAnswer> insertQAList = new ArrayList<QuizAnswer>();
            List<QuizAnswer> updateQAList = new ArrayList<QuizAnswer>();

            for (int IndexForQuestions = 0; IndexForQuestions < questionsJSON.length(); IndexForQuestions++) {

                JSONObject dataObjectQQ = questionsJSON.getJSONObject(IndexForQuestions);
                long questionId = dataObjectQQ.getLong("question_id");
                // Recorded before the answers are read, so a question keeps its key even when its
                // answers array is empty.
                newQQPkList.add(questionId);

                QuizQuestion newQuestion = new QuizQuestion(
                        questionId,
                        dataObjectQQ.getString("question_name"),
                        dataObjectQQ.getString("question_correct_message"),
                        dataObjectQQ.getString("question_wrong_message"),
                        quiz.getId()
                );

                QuizQuestion oldQuestion = qqDao.load(newQuestion.getId());
                if (oldQuestion == null) {
                    insertQQList.add(newQuestion);
                } else if (!(
                        newQuestion.getName().equals(oldQuestion.getName()) &&
                                newQuestion.getCorrectMessage().equals(oldQuestion.getCorrectMessage()) &&
                                newQuestion.getWrongMessage().equals(oldQuestion.getWrongMessage()) &&
                                newQuestion.getQuizId() == oldQuestion.getQuizId()
                )) {
                    updateQQList.add(newQuestion);
                }


                // Same object as dataObjectQQ. A question without an answers array throws
                // JSONException and aborts the whole sync before any write.
                JSONArray answersJSON = questionsJSON.getJSONObject(IndexForQuestions).getJSONArray("answers");
                for (int IndexForAnswers = 0; IndexForAnswers < answersJSON.length(); IndexForAnswers++) {

                    JSONObject dataObjectA = answersJSON.getJSONObject(IndexForAnswers);
                    long answersID = dataObjectA.getLong("answer_id");
                    // Answer ids from all questions are collected into one list, so answer
                    // deletions are picked over the whole quiz, not per question.
                    newQAPkList.add(answersID);

                    // Each answer takes the id of the question whose array holds it. An answer
                    // moved to another question compares unequal below and is updated.
                    QuizAnswer newAnswer = new QuizAnswer(
                            answersID,
                            dataObjectA.getString("answer_name"),
                            dataObjectA.getString("answer_correct"),
                            questionId
                    );

                    QuizAnswer oldAnswer = qaDao.load(newAnswer.getId());
                    if (oldAnswer == null) {
                        insertQAList.add(newAnswer);
                    } else if (!(
                            newAnswer.getName().equals(oldAnswer.getName()) &&
                                    newAnswer.getCorrect().equals(oldAnswer.getCorrect()) &&
                                    newAnswer.getQuestionId() == oldAnswer.getQuestionId()
                    )) {
                        updateQAList.add(newAnswer);
                    }
                }
            }

            //QuizQuestion
            qqDao.deleteByKeyInTx(Utils.getDifferencesListLong(oldQQPkList, newQQPkList, "QuizQuestions"));
            // All question writes finish before any answer is deleted, inserted or updated.
            qqDao.insertInTx(insertQQList);
            qqDao.updateInTx(updateQQList);

            long deletedQQ = 0;
            long newSizeQQ = qqDao.count();

            if (oldQQSize > newSizeQQ) {
                deletedQQ = oldQQSize - newSizeQQ;
            }

            long end = System.currentTimeMillis();

            Log.d(TAG, "InsertQuizQuestions ElapsedTime = " + (end - start) + " | Entities: " + newSizeQQ +
                    " | Inserted: " + insertQQList.size() + " | Updated: " + updateQQList.size() + " | Deleted: " + deletedQQ);

            //QuizAnswers
            qaDao.deleteByKeyInTx(Utils.getDifferencesListLong(oldQAPkList, newQAPkList, "QuizAnswers"));
            qaDao.insertInTx(insertQAList);
            qaDao.updateInTx(updateQAList);

            long deletedQA = 0;
            long newSizeQA = qaDao.count();

            if (oldQASize > newSizeQA) {
                deletedQA = oldQASize - newSizeQA;
            }

            // end is refreshed but start is not, so the answers log reports the time since the
            // method began, question writes included.
            end = System.currentTimeMillis();

            Log.d(TAG, "InsertQuizAnswers ElapsedTime = " + (end - start) + " | Entities: " + newSizeQA +
                    " | Inserted: " + insertQAList.size() + " | Updated: " + updateQAList.size() + " | Deleted: " + deletedQA);

            // Saves the loaded quiz as it is or creates the new one with id 1. This runs only if
            // both tables were synced without a JSON error.
            quizDAO.insertOrReplace(quiz);



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
