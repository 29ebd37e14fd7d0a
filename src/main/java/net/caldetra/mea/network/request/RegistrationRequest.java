/*
 * Posts a new member's title, names, email, company and position to the registration endpoint and
 * returns the server's reply parsed as a Response. As a plain AsyncTask it has no callback; parse
 * failures give null.
 */
package net.caldetra.mea.network.request;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.caldetra.mea.entity.json.Response;
import net.caldetra.mea.entity.json.register.User;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistrationRequest extends AsyncTask<User, Void, Response>{

    private final static String TAG = "RegistrationRequest";

    /**
     * Set from the first task parameter before register runs, and read only by register.
     */
    private User user;
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Package-private and reset by every register call.
     */
    StringBuilder response;

    @Override
    protected Response doInBackground(User... params) {

        this.user = params[0];

        // The status from register does not gate parsing; the body is parsed whatever the server
        // answered.
        register();

        Response ret = null;

            try {
                ret = mapper.readValue(response.toString(), Response.class);
            } catch (Exception e) {
                Log.e(TAG, "Error during user reqistration request.");
                e.printStackTrace();
            }

        return ret;
    }

    private int register() {

        int postStatus = 0;
        this.response = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        // Each field goes into its own member_ parameter in a fixed order.
        postParameters.add(new BasicNameValuePair("member_title", this.user.getTitle()));
        postParameters.add(new BasicNameValuePair("member_firstname", this.user.getFirstname()));
        postParameters.add(new BasicNameValuePair("member_lastname", this.user.getLastname()));
        postParameters.add(new BasicNameValuePair("member_email", this.user.getEmail()));
        postParameters.add(new BasicNameValuePair("member_company", this.user.getCompany()));
        postParameters.add(new BasicNameValuePair("member_position", this.user.getCompanyPos()));

        // No session id is sent, because the member does not have an account yet.
        int result = RequestHelper.makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/register", response, postParameters, null);
        if (result == 200){
            Log.d(TAG, response.toString());
        } else {
            postStatus = -1;
        }

        return postStatus;
    }
}
