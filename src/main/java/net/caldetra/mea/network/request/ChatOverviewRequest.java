/*
 * Loads the user's list of conversations on a worker thread and stores each parsed entry as an
 * overview row in the local database on the UI thread. sendRequest fills the response buffer,
 * doInBackground turns a 401 into the error id string, and onPostExecute runs updateDB on that
 * buffer before the base class handles the callback and error screen.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.entity.json.ChatResponse;
import net.caldetra.mea.model.greenDao.ChatOverviewDao;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

public class ChatOverviewRequest extends RequestWithCallback<Void, Void, String> {

    private final static String TAG = "ChatOverviewRequest";

    /**
     * Shared between the worker-thread request and the UI-thread updateDB; it is replaced with a
     * new builder on every request.
     */
    private StringBuilder response;

    @Override
    protected String doInBackground(Void... params){

        String ret = null;

        int result = sendRequest();

        if(result == 401){

            ret = mErrorID.toString();

        }

    return ret;
    }

    @Override
    protected void onPostExecute(String result) {

        updateDB();

        super.onPostExecute(result);
    }

    private void updateDB() {

        ChatOverviewDao chatDao = DatabaseController.getDaoSession().getChatOverviewDao();

        ObjectMapper om = new ObjectMapper();

        List<ChatResponse> chatList = new ArrayList<ChatResponse>();

        try {
            // When parsing throws, the exception is only printed and chatList stays empty, so no
            // rows change.
            chatList = om.readValue(response.toString(), new TypeReference<List<ChatResponse>>(){});
        } catch (Exception e){
            e.printStackTrace();
        }

        for(ChatResponse chatMesssage : chatList){
            // Each message supplies its overview entity; rows with an existing key are replaced
            // rather than added again.
            chatDao.insertOrReplace(chatMesssage.getOverviewEntity());
        }



    }

    private int sendRequest() {

        int postStatus = 0;

        response = new StringBuilder();

        // Without login data no request is sent and the status is -1, but the empty buffer is
        // still logged.
        if (Session.getInstance().getLoginData() != null){
            String sessionId = Session.getInstance().getLoginData().getIdentifier();
            int  result = RequestHelper.makeGetRequest(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/messages/", response, sessionId);
            // 200 leaves the status at 0, 401 keeps 401, and any other code becomes -1.
            if (result != 200){
                if (result == 401){
                    postStatus = 401;
                } else {
                    postStatus = -1;
                }
            }
        } else {
            postStatus = -1;
        }
        Log.d(TAG, response.toString());
        return postStatus;
    }
}
