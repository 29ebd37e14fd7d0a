/*
 * Base task for requests that report completion through an optional callback on the UI thread.
 * Before calling it, the base class checks whether the result's text contains the 401 error id
 * and, if so, replaces the main view with an error fragment for that id.
 */
package net.caldetra.mea.network.request;

import android.os.AsyncTask;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.fragments.ErrorFragment;

public abstract  class RequestWithCallback<PARAMS, PROGRESS, RESULT> extends AsyncTask<PARAMS, PROGRESS, RESULT> {
    public interface Callback {
        void callback();
    }

    private Callback mCallback;
    /**
     * The string resource id of the 401 message; subclasses put its decimal text into their result
     * so the check in onPostExecute finds it.
     */
    protected Integer mErrorID = R.string.HTTP_Status_401;

    @Override
    protected void onPostExecute(RESULT result) {
        if (mCallback != null) {
            // The error screen is shown only when a callback is set, and it is compared through
            // toString, so a ProfileResponse marked with setError is only detected if its toString
            // includes that error text.
            if (result != null && result.toString().contains(mErrorID.toString())) {
                ErrorFragment errorFragment = new ErrorFragment(mErrorID);
                BasicActivity.mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.mainView, errorFragment).commit();
            }
            mCallback.callback();
        }
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }
}
