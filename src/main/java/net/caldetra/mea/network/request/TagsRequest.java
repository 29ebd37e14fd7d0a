/*
 * Fetches the list of tags from the server on a background thread and turns the JSON reply into a
 * list. doInBackground first calls request, which fills the shared response buffer. It then parses
 * that buffer only when the request reported success.
 */
package net.caldetra.mea.network.request;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

import net.caldetra.mea.entity.json.tag.Tag;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.util.Log;

/**
 * Result is null when the HTTP status is not 200 or when the body cannot be parsed as a Tag array.
 */
public class TagsRequest extends AsyncTask<Void, Void, List<Tag>> {
    private static final String TAG = "LoginRequest";
    private ObjectMapper mapper = new ObjectMapper();
    private StringBuilder response;

    @Override
    protected List<Tag> doInBackground(Void... voids) {
        List<Tag> result = null;

        if(request() > -1){
            Tag[] ret = null;

            try {
                // Jackson maps a top-level JSON array straight onto Tag[]; a malformed body
                // throws, leaving ret null.
                ret = mapper.readValue(response.toString(), Tag[].class);
            }catch (Exception e){
                Log.e(TAG, "Error during user login request.");
                e.printStackTrace();
            }

            if (ret != null) {
                // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add
                // or remove tags.
                result = Arrays.asList(ret);
            }
        }
        return result;
    }

    /**
     * Returns 0 on HTTP 200 and -1 for any other status; the body is always left in the response
     * field for doInBackground.
     */
    private int request(){
        int result = 0;
        response = new StringBuilder();
        final int statusCode = RequestHelper.makeGetRequest(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/tags", response, null);

        if(statusCode == 200 ){
            Log.d(TAG, response.toString());
        }
        else {
            result = -1;
        }
        return result;
    }
}
