/*
 * Submits a user's answer to an event question on a background thread. doInBackground passes the
 * Answer to send, which posts the event, question and answer fields to the voting endpoint. send's
 * status code is ignored, so the raw response text is returned whether or not the post succeeded.
 */
package net.caldetra.mea.network.request;

import java.util.ArrayList;

import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.customViews.entity.Answer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VotingRequest extends RequestWithCallback<Answer, Void, String> {

    private static final String mTAG = "VotingRequest";
    private StringBuilder mResponse;

    private ProfileResponse mResult;

    @Override
    protected String doInBackground(Answer... params) {
        // Only the first Answer is used; any further arguments are ignored.
        send(params[0]);
        Log.d(mTAG, "response: " + mResponse.toString());
        return mResponse.toString();
    }

    private int send(Answer answer){
        int result = 0;
        mResponse = new StringBuilder();
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("event_id", String.valueOf(answer.getEventID())));
        postParameters.add(new BasicNameValuePair("question_id", String.valueOf(answer.getQuestionID())));

        // An answer without an id is submitted by its name instead, so the same "answer" field
        // carries either form.
        if(answer.getId() == null) {
            postParameters.add(new BasicNameValuePair("answer", String.valueOf(answer.getName())));
        } else {
            postParameters.add(new BasicNameValuePair("answer", String.valueOf(answer.getId())));
        }

        final int statusCode = RequestHelper.makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/event-voting", mResponse, postParameters, null);
        // Returns 0 on HTTP 200 and -1 otherwise, but doInBackground does not read this value.
        if(statusCode == 200){
            Log.d(mTAG, mResponse.toString());
        }else{
            result = -1;
        }
        return result;
    }

    /**
     * Returns mResult, which no code in this class assigns.
     */
    public ProfileResponse getResult(){
        return mResult;
    }
}
