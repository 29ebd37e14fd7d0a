/*
 * Asks the server to act on a user's address by posting it as the username, without a session id,
 * and returns the parsed server Response. As a plain AsyncTask it has no callback and no error
 * screen; the caller gets null when the post fails or the body does not parse.
 */
package net.caldetra.mea.network.request;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.caldetra.mea.entity.json.Response;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForgotPasswordRequest extends AsyncTask<String, Void, Response> {

    private static final String mTAG = "Mea ForgotPasswordRequest";

    /**
     * Filled by sendRequest and then parsed in doInBackground on the same worker thread.
     */
    private StringBuilder mResponse;
    private ObjectMapper mMapper = new ObjectMapper();

    @Override
    protected Response doInBackground(String... params) {

        String email = params[0];
        Response response = null;
        int result = sendRequest(email);

        // Only a 200 gives 0 here, so any other status skips parsing and returns null.
        if (result > -1) {
            try {
                response = mMapper.readValue(mResponse.toString(), Response.class);
            } catch (Exception e) {
                Log.e(mTAG, "Error during user login request.");
                e.printStackTrace();
            }
        }
        return response;
    }

    private int sendRequest(String email) {

        int postStatus = 0;
        mResponse = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("username", email));


        // Null is passed as the session id, since the user is not logged in at this point.
        int result = RequestHelper.makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/activate", mResponse, postParameters, null);
        if (result == 200) {
            Log.d(mTAG, mResponse.toString());
        } else {
            postStatus = -1;
        }
        return postStatus;
    }
}
