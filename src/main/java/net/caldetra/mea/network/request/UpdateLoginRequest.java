/*
 * Refreshes the logged-in session on a background thread, using the session identifier stored in
 * the current user's preferences. sendLoginRequest posts that identifier to the profile endpoint.
 * A non-empty 200 reply is then parsed into a ProfileResponse and handed to Session.login. The
 * Boolean result is true only when every step succeeds.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaUserManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateLoginRequest extends RequestWithCallback<Void, Void, Boolean> {

    private static final String TAG = "Mea Session";
    private StringBuilder mResponse;
    private ObjectMapper mMapper;
    private ProfileResponse mProfileResponse;
    private MeaUserManager.UserPreferences mUserPreferences;

    /**
     * The user preferences are captured when the task is built, not when it runs, so a user switch
     * in between is not seen by this request.
     */
    public UpdateLoginRequest() {
        super();
        mResponse = new StringBuilder();
        mMapper = new ObjectMapper();
        mProfileResponse = null;
        mUserPreferences = MeaUserManager.getInstance().getCurrentUserPreferences();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Any failure, whether a bad status, an empty body, a parse error or an exception from
        // login, ends with false.
        Boolean result = sendLoginRequest(mUserPreferences.getSessionIdentifier());
        if(result) {
            try {
                mProfileResponse = mMapper.readValue(mResponse.toString(), ProfileResponse.class);
                // The parsed profile is stamped with the same session identifier that was sent,
                // before it is used to log in.
                mProfileResponse.setIdentifier(mUserPreferences.getSessionIdentifier());
                Log.d(TAG, "*** Update Login - attempt to login with updated profile response ***");
                result = Session.getInstance().login(mProfileResponse);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    private boolean sendLoginRequest(String oldSessionId) {
        boolean result = false;
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("session_id", oldSessionId));
        // The old session identifier goes both into the session_id form field and into the
        // helper's last argument.
        final int statusCode = RequestHelper.makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/profile/",
                mResponse, postParameters, oldSessionId);
        // An empty body counts as failure even with a 200 status, since there would be nothing to
        // parse.
        if (statusCode == HttpURLConnection.HTTP_OK && mResponse.length() != 0) {
            result = true;
        }
        return result;
    }
}
