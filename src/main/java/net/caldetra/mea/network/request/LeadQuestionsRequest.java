/*
 * Serializes a lead request to JSON, posts it with the session id, and keeps the server's reply
 * both as raw text and as a parsed Response. doInBackground returns the raw text to the base
 * class, while getResult gives callers the parsed object after the task has run.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.json.Response;
import net.caldetra.mea.entity.json.lead.LeadRequest;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

public class LeadQuestionsRequest extends RequestWithCallback<LeadRequest, Void, String> {

    private static final String mTAG = "LeadQuestionsRequest";

    private StringBuilder mResponse;
    /**
     * Stays null until doInBackground has run, and also stays null when the body cannot be parsed.
     */
    private Response mResult;
    private ObjectMapper mapper = new ObjectMapper();

    @Override
    protected String doInBackground(LeadRequest... params) {
        send(params[0]);

        try {
            // Parsing happens whatever status send reported, so an error body is parsed as well.
            mResult = mapper.readValue(mResponse.toString(), Response.class);
        } catch (Exception e) {
            Log.e(mTAG, "Can not parse server response.");
            e.printStackTrace();
        }

        return mResponse.toString();
    }

    private int send(final LeadRequest questions) {

        int postStatus = 0;
        mResponse = new StringBuilder();

        String requestJson = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // If serialization throws, requestJson stays null and is still passed on to the
            // helper.
            requestJson = mapper.writeValueAsString(questions);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        Log.d(mTAG, "requestJson - " + requestJson);

        // Requires login data: getLoginData is called without a null check.
        String sessionID = Session.getInstance().getLoginData().getIdentifier();
        int code = RequestHelper.makePostRequest(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/lead/create/", mResponse, requestJson, sessionID);
        // A 400 is treated like a 200 and leaves the status at 0, so its body is logged and passed
        // on too.
        if (code == 200 || code == 400) {
            Log.d(mTAG, mResponse.toString());
        } else {
            if (code == 401) postStatus = 401;
            else postStatus = -1;
        }

        return postStatus;
    }

    public Response getResult() {
        return mResult;
    }
}
