/*
 * Reports a beacon enter or leave event to the server on a background thread. doInBackground sends
 * only the first BeaconTracking argument through sendRequest, which picks an identity token, posts
 * the event and leaves the reply body in the response field. A 401 status is passed back as the
 * inherited mErrorID's string form. Every other outcome, including other failures, returns the raw
 * response text, so callers must interpret the body themselves.
 */
package net.caldetra.mea.network.request;

import android.content.Context;
import android.provider.Settings;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.BeaconTracking;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TrackingRequest extends RequestWithCallback<BeaconTracking, Void, String> {

    private static final String mTAG = "TrackingRequest";
    private StringBuilder response;
    private Context mContext;

    public enum Type {ENTER, LEAVE}

    /**
     * The context is needed only to read the device's Android ID when no user is logged in.
     */
    public TrackingRequest(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(BeaconTracking... params) {
        String result = null;
        // Only a 401 is told apart here; a -1 result from other non-200 codes still falls through
        // to returning the body.
        if(sendRequest(params[0]) == HttpURLConnection.HTTP_UNAUTHORIZED){
            result = mErrorID.toString();
        }else{
            result = response.toString();
        }
        return result;
    }


    /**
     * Returns 0 for HTTP 200, HTTP_UNAUTHORIZED for 401, and -1 for any other status.
     */
    private int sendRequest(BeaconTracking tracking) {
        int result = 0;
        String token;

        // Anonymous users are tracked by the device's secure Android ID, logged-in users by their
        // session identifier, so the server always receives some token.
        if(!Session.getInstance().isLoggedIn()) {
            token = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            token = Session.getInstance().getLoginData().getIdentifier();
        }

        // A fresh buffer per call keeps a previous reply from being appended to.
        response = new StringBuilder();
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("tracking_type", tracking.getTrackingType()));
        postParameters.add(new BasicNameValuePair("uuid", tracking.getRegionID()));
        postParameters.add(new BasicNameValuePair("token", token));

        String request = RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/beacon-tracking";

        Log.d(mTAG, "request: " + request);
        Log.d(mTAG, "request params: " + tracking.getTrackingType() + ", uuid: " + tracking.getRegionID());


        int requestResult = RequestHelper.makePostRequestWithParams(request, response, postParameters, null);
        if (requestResult != HttpURLConnection.HTTP_OK) {
            if(requestResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                result = HttpURLConnection.HTTP_UNAUTHORIZED;
            } else {
                result = -1;
            }
        }

        Log.d(mTAG, "response - " + response.toString());
        Log.d(mTAG, "result - " + requestResult);

        return result;
    }
}
