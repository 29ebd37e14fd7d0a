/*
 * Posts one chat message to a partner on the logged-in user's message endpoint and returns either
 * the server's reply body or, on a 401, the error id string that makes the base class show the
 * error screen.
 */
package net.caldetra.mea.network.request;

import java.util.ArrayList;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostChatMessage extends RequestWithCallback<String, Void, String> {

    private final static String TAG = "PostChatMessage";

    private StringBuilder response;


    @Override
    protected String doInBackground(String... params){


        // Parameter order matters: the message text comes first, the partner id second.
        int result = sendRequest(params[0], params[1]);

        // Returning the error id string instead of the body is what lets the base class's contains
        // check detect the 401.
        if(result == 401){

            return mErrorID.toString();

        }

    return response.toString();

    }


    private int sendRequest(String text, String partnerID) {

        int postStatus = 0;

        // Requires login data, since the identifier is read without a null check.
        String sessionId = Session.getInstance().getLoginData().getIdentifier();

        response = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<>();


        postParameters.add(new BasicNameValuePair("text", text));

        // the request URL carries the session id, so only the partner is logged
        Log.d(TAG, "request to partner: " + partnerID);

        int result = RequestHelper.makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/messages/" + sessionId + "/" +partnerID, response, postParameters, sessionId);

        // 200 gives 0, 401 gives 401, other codes give -1; only the 401 case changes what
        // doInBackground returns.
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
