/*
 * Posts a username and password to the login endpoint and maps a successful reply to a
 * ProfileResponse. As a plain AsyncTask it has no callback; the caller gets null when the status
 * is not 200 or the body does not parse.
 */
package net.caldetra.mea.network.request;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequest extends AsyncTask<String, Void, ProfileResponse> {

    private final static String TAG = "LoginRequest";

    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Holds the reply body; the local variable named response in doInBackground hides it, so it is
     * reached there through this.response.
     */
    private StringBuilder response;

    @Override
    protected ProfileResponse doInBackground(String... params) {

        // The caller passes the email first and the password second; fewer than two parameters
        // throws an index exception.
        String email = params[0];
        String password = params[1];
        ProfileResponse response = null;
        int result = login(email, password);

        // login returns 0 only for a 200, so only then is the body parsed.
        if (result > -1) {
            try {
                response = mapper.readValue(this.response.toString(), ProfileResponse.class);
            } catch (Exception e) {
                Log.e(TAG, "Error during user login request.");
                e.printStackTrace();
            }
        }
        return response;
    }

    private int login(String email, String password) {

        int postStatus = 0;
        this.response = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("username", email));
        postParameters.add(new BasicNameValuePair("password", password));

        // No session id is sent, because none exists before login.
        int result = RequestHelper.makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/login", response, postParameters, null);
        if (result == 200) {
            Log.d(TAG, response.toString());
        } else {
            postStatus = -1;
        }
        return postStatus;
    }
}
