/*
 * Posts profile fields supplied by the caller, together with the session id, to the profile
 * endpoint and returns the parsed ProfileResponse. sendRequest reduces the HTTP status to 0, 401
 * or -1, and doInBackground decides from that whether to parse the body and whether to mark the
 * result with the error id for the base class.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProfileRequest extends RequestWithCallback<List<NameValuePair>, Void, ProfileResponse> {

    private final static String TAG = "ProfileRequest";

    private ObjectMapper mapper = new ObjectMapper();
    /**
     * The reply body, written in sendRequest and parsed in doInBackground on the same worker
     * thread.
     */
    private StringBuilder response;

    @Override
    protected ProfileResponse doInBackground(List<NameValuePair>... params) {
        int result = sendRequest(params[0]);
        ProfileResponse ret = null;
        // A -1 gives null. On a 401 the body is still parsed and, if it parses, marked with the
        // error id, so the base class shows the error screen.
        if (result == -1 || result == 401) {
            if (result == 401) {
                try {
                    ret = mapper.readValue(response.toString(), ProfileResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ret != null) {
                    ret.setError(mErrorID.toString());
                }
            }
        } else {

            try {
                // Reached only with status 0, meaning a 200; a parse failure is logged and null is
                // returned.
                ret = mapper.readValue(response.toString(), ProfileResponse.class);
            } catch (Exception e) {
                Log.e(TAG, "Error during user login request.");
                e.printStackTrace();
            }
        }
        return ret;
    }

    private int sendRequest(List<NameValuePair> params) {

        int postStatus = 0;

        // Requires login data: the identifier is read without a null check.
        String sessionId = Session.getInstance().getLoginData().getIdentifier();

        this.response = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        // session_id always goes first, followed by the caller's pairs in the order given.
        postParameters.add(new BasicNameValuePair("session_id", sessionId));
        postParameters.addAll(params);

        int result = RequestHelper.makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/profile/", response, postParameters, sessionId);

        // For example, a 500 falls into the else branch and becomes -1, which makes doInBackground
        // return null.
        if (result != 200){
            if (result == 401){
                postStatus = 401;
            } else {
                postStatus = -1;
            }
        }

            Log.d(TAG, response.toString());



        return postStatus;
    }
}
