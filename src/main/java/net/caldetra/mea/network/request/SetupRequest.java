/*
 * Sends the user's first-time profile setup to the profile endpoint and returns the parsed
 * ProfileResponse. setup builds the form from the Profile and from global feature flags, posts it
 * with the session id, and reduces the status to 200, 401 or -1. doInBackground parses the body
 * for 200 and 401 and, for 401, marks the result with the error id so the base class can show the
 * error screen.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.json.login.Profile;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetupRequest extends RequestWithCallback<Profile, Void, ProfileResponse> {

    private final static String TAG = "SetupRequest";

    private ObjectMapper mapper = new ObjectMapper();
    private StringBuilder response;
    private ProfileResponse result;

    @Override
    protected ProfileResponse doInBackground(Profile... params) {

        ProfileResponse ret = null;

        int result = setup(params[0]);
        // Only 200 and 401 pass here; for example a 500 becomes -1 in setup and the method returns
        // null.
        if (result > -1) {
            if (result == 401) {
                try {
                    ret = mapper.readValue(response.toString(), ProfileResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ret != null) {
                    // Marking the parsed object with the error id lets the base class detect the
                    // 401 through its toString check.
                    ret.setError(mErrorID.toString());
                }
            } else {
                try {
                    ret = mapper.readValue(response.toString(), ProfileResponse.class);
                } catch (Exception e) {
                    Log.e(TAG, "Error during user reqistration request.");
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    private int setup(final Profile up) {

        // Requires login data: the identifier is read without a null check, and it goes out as
        // both a form field and the session argument.
        String sessionId = Session.getInstance().getLoginData().getIdentifier();
        this.response = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        postParameters.add(new BasicNameValuePair("session_id", sessionId));

        // The password pair is sent only when skipping the password is turned off.
        if (!GlobalPreferences.getInstance().getSkipPasswordEnabled()) {
            postParameters.add(new BasicNameValuePair("password", up.getPassword()));
            postParameters.add(new BasicNameValuePair("password_confirm", up.getPasswordConfirm()));
        }

        // Each optional field is sent only when its feature flag is enabled, so the server
        // receives just the settings this build shows.
        if (GlobalPreferences.getInstance().getUserProfileEmailEnabled()) {
            postParameters.add(new BasicNameValuePair("member_email_flag", up.getEmailFlag()));
        }

        if (GlobalPreferences.getInstance().getChatEnabled()) {
            postParameters.add(new BasicNameValuePair("member_chat", up.getChat()));
        }

        if (GlobalPreferences.getInstance().getMatchmakingEnabled()) {
            postParameters.add(new BasicNameValuePair("has_tags", Utils.listToString(up.getHasTags())));
            postParameters.add(new BasicNameValuePair("search_tags", Utils.listToString(up.getSearchTags())));
        }

        // The photo is sent only when one is set, so a null photo leaves the field out.
        if (up.getPhoto() != null) {
            postParameters.add(new BasicNameValuePair("member_photo", up.getPhoto()));
        }

        int postStatus = RequestHelper.makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/profile/", response, postParameters, sessionId);
        // Unlike other requests, success keeps the raw 200 rather than 0, which is why
        // doInBackground tests for greater than -1.
        if (postStatus == 200){
            Log.d(TAG, response.toString());
        } else if(postStatus == 401){
            postStatus = 401;
        } else {
            postStatus = -1;
        }

        return postStatus;
    }

    public ProfileResponse getResult() {
        return result;
    }
}
