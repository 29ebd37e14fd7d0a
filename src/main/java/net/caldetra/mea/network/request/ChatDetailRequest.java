/*
 * Loads the message thread between the logged-in user and one partner on a worker thread, then
 * writes each message it can parse into the local chat detail table on the UI thread.
 * doInBackground fills the shared response buffer through sendRequest, and onPostExecute reads
 * that same buffer in updateDB before the base class runs the callback.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.entity.json.ChatResponse;
import net.caldetra.mea.model.greenDao.ChatDetailDao;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

public class ChatDetailRequest extends RequestWithCallback<String, Void, String> {

    private final static String TAG = "ChatDetailRequest";

    /**
     * Written by sendRequest on the worker thread and read later by updateDB, so it always holds
     * the body of the latest request.
     */
    private StringBuilder response;

    @Override
    protected String doInBackground(String... params){

        String ret = null;

        int result = sendRequest(params[0]);

        // Only a 401 gives a non-null result, the error id string, which the base class checks
        // for; statuses 0 and -1 both give null.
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

        ChatDetailDao chatDao = DatabaseController.getDaoSession().getChatDetailDao();

        ObjectMapper om = new ObjectMapper();

        List<ChatResponse> chatList = new ArrayList<ChatResponse>();

        try {
            // If parsing throws, chatList keeps its empty list and nothing is written.
            chatList = om.readValue(response.toString(), new TypeReference<List<ChatResponse>>(){});
        } catch (Exception e){
            Log.e(TAG, "Unable to load chat messages: " + e.getMessage());
            e.printStackTrace();
        }

        for(ChatResponse chatMesssage : chatList){
            // insertOrReplace replaces a row with the same key, so loading a thread again does not
            // duplicate messages.
            chatDao.insertOrReplace(chatMesssage.getDetailEntity());
        }



    }

    private int sendRequest(String partnerID) {

        int postStatus = 0;

        // The buffer is reset before the login check, so an early -1 leaves updateDB an empty
        // body.
        response = new StringBuilder();

        if (Session.getInstance().getLoginData() == null) {
            return -1;
        }

        String sessionId = Session.getInstance().getLoginData().getIdentifier();

        int result = RequestHelper.makeGetRequest(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/messages/" + sessionId + "/" + partnerID, response, sessionId);


        // Status mapping: 200 gives 0, 401 gives 401, anything else gives -1.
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
