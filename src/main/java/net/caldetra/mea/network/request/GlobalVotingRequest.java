/*
 * Sends one survey answer to the server, identifying the voter by the login session or, when
 * nobody is logged in, by the device's Android ID. doInBackground returns the raw response body so
 * the base class can compare it with the error id and run the callback.
 */
package net.caldetra.mea.network.request;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.customViews.entity.Answer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GlobalVotingRequest extends RequestWithCallback<Answer, Void, String> {

    private static final String mTAG = "GlobalVotingRequest";

    private StringBuilder mResponse;
    /**
     * Needed only to reach the content resolver when reading the Android ID.
     */
    private Context mContext;

    public GlobalVotingRequest(final Context context){
        mContext = context;
    }

    @Override
    protected String doInBackground(Answer... params) {
        // The status from send is not checked; the body text is returned whatever the server
        // answered.
        send(params[0]);
        Log.d(mTAG, "response: " + mResponse.toString());
        return mResponse.toString();
    }

    private int send(final Answer answer) {

        int postStatus = 0;
        mResponse = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        postParameters.add(new BasicNameValuePair("question_id", String.valueOf(answer.getQuestionID())));
        // The answer's id is sent when it has one; otherwise its name is sent in the same answer
        // field.
        if (answer.getId() == null) {
            postParameters.add(new BasicNameValuePair("answer", String.valueOf(answer.getName())));
        } else {
            postParameters.add(new BasicNameValuePair("answer", String.valueOf(answer.getId())));
        }
        postParameters.add(new BasicNameValuePair("input", answer.getAnswer()));
        String token;
        // A logged-in user is identified by the session identifier, anyone else by the device ID,
        // so anonymous votes still carry a stable token.
        if (!Session.getInstance().isLoggedIn()) {
            token = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            token = Session.getInstance().getLoginData().getIdentifier();
        }
        postParameters.add(new BasicNameValuePair("token", token));

        int result = RequestHelper.makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/survey", mResponse, postParameters,null);
        if (result == 200) {
            Log.d(mTAG, mResponse.toString());
        } else {
            postStatus = -1;
        }
        return postStatus;
    }
}
