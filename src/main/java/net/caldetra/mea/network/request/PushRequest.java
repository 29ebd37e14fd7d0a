/*
 * Registers a push token for the device with the server, attaching the stored session identifier
 * when there is one. The request is fire-and-forget: doInBackground returns the raw reply body,
 * and the status from register is only logged.
 */
package net.caldetra.mea.network.request;

import android.os.AsyncTask;

import java.util.ArrayList;

import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaUserManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PushRequest extends AsyncTask<String, Void, String> {

    private final static String TAG = "PushRequest";

    /**
     * Holds the reply from the latest registration; doInBackground logs and returns it.
     */
    private StringBuilder response;

    @Override
    protected String doInBackground(String... params) {
        register(params[0]);
        Log.d(TAG, "PushRequest - response: " + response);
        return response.toString();
    }

    private int register(String token) {

        int postStatus = 0;
        response = new StringBuilder();

        // The session comes from the current user's stored preferences, not from the Session login
        // data, so registration also works before a login in this run.
        String sessionId = MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("token", token));
        // The platform and environment values are fixed for every registration.
        postParameters.add(new BasicNameValuePair("device", "android"));
        postParameters.add(new BasicNameValuePair("environment", "production"));

        String reqUrl = RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/push";
        // With a non-empty identifier the session is sent to the helper; otherwise null is passed
        // and the token is registered without a session.
        if (!sessionId.equals("")) {
            int result = RequestHelper.makePostRequestWithParams(reqUrl, response, postParameters, sessionId);
            if (result == 200){
                Log.d(TAG, "register - token: " + token);
                Log.d(TAG, "register - with session");
            } else {
                Log.d(TAG, "register - failed");
                postStatus = -1;
            }
        } else {
            int result = RequestHelper.makePostRequestWithParams(reqUrl, response, postParameters, null);
            if (result == 200){
                Log.d(TAG, "register - token: " + token);
            } else {
                Log.d(TAG, "register - failed");
                postStatus = -1;
            }
        }


        return postStatus;
    }
}
