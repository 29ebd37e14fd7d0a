/*
 * Shows a PDF, taken either from a stored Document record or from a plain URL, by handing a cached
 * local copy to an external viewer app. processLoadedDocument maps the document's file string to a
 * file under the CachedDocuments folder. If that file exists it is opened with ACTION_VIEW.
 * Otherwise, when the device is online, a downloadSingleDocument request goes out, and the
 * matching completion event runs the same check again. Launching the viewer sets
 * mBackFromPdfActivity, so the next onResume pops this fragment off the back stack instead of
 * opening the viewer a second time.
 */
package net.caldetra.mea.view.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaConnectionManager;

public class CachedPdfFragment extends MeaFragment implements NetworkControllerListener{

    private static final String TAG = "CachedPdfFragment";
    /**
     * Static, so one name is shared by every instance of this fragment.
     */
    private static String mName;
    private RelativeLayout mLayout;
    private File mDocumentFile;
    private Document mDocument;

    private String mPdfUrl;
    /**
     * Decides which source every later step reads: mPdfUrl when true, mDocument when false.
     */
    private boolean mIsUrl = false;
    private MeaConnectionManager mMeaConnectionManager;
    /**
     * Set just before the viewer is started; checkStateAndStartLoading reads it to pop the back
     * stack when the user returns.
     */
    private boolean mBackFromPdfActivity;


    public CachedPdfFragment() {

    }

    /**
     * load returns null for an unknown id; checkStateAndStartLoading then reports
     * documentNotExists instead of loading.
     */
    public CachedPdfFragment(long documentID) {
        mDocument = mDaoSession.getDocumentDao().load(documentID);
    }

    /**
     * Any non-empty input turns on URL mode. Only input containing ".pdf" sets mPdfUrl, with every
     * ".pdf" removed, so "docs/a.pdf" becomes "docs/a". Other input leaves mPdfUrl null, and
     * processLoadedDocument then returns early.
     */
    public CachedPdfFragment(String pdfUrl) {
        if(pdfUrl != null && !pdfUrl.isEmpty()){
            if(pdfUrl.contains(".pdf")){
                mPdfUrl = pdfUrl.replace(".pdf", "");
            } else {
                errorHandling(R.string.pdfUrlInvalid);
            }
            mIsUrl = true;
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
		mLayout = (RelativeLayout) inflater.inflate(R.layout.cached_document_fragment, container, false);
        mLayout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		mMeaConnectionManager = MeaConnectionManager.getInstance();

		return mLayout;
	}

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // Runs on every resume, which lets the return from the external viewer be detected here.
        checkStateAndStartLoading();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        mNetworkController.removeNetworkListener(this);
        super.onDestroyView();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
	public void onNetworkTaskFinished(EEventType type, Object... data) {
		// data[0] is the key the request was made with; it is compared against this fragment's own
		// key so that downloads started by others are ignored.
		String result = (String) data[0];

        if(!mIsUrl){
            if (type == EEventType.downloadSingleDocument && result.equals(mDocument.getDocument_file()))
                afterDocumentRequest();
        } else {
            if (type == EEventType.downloadSingleDocument && result.equals(mPdfUrl))
                afterDocumentRequest();
        }
	}

    private void processLoadedDocument() {
        String documentUrl;
        if(!mIsUrl){
            documentUrl = mDocument.getDocument_file();
        } else {
            documentUrl = mPdfUrl;
        }
        // Also rejects the literal text "null", which a stored field can hold in place of a real
        // null.
        if (documentUrl == null || documentUrl.equals("null"))
            return;

        // Only builds the expected cache path; it does not check or download anything.
        this.loadDocument();

        if (mDocumentFile != null && mDocumentFile.exists()) {
            this.showCachedDocument();

            if(!mIsUrl){
                net.caldetra.mea.util.Log.d(TAG, "*** Document " + mDocument.getDocument_name() + " loaded from file system ***");
            }
        } else { // load document from backend
            // If the download completes, afterDocumentRequest comes back here and finds the file
            // this time.
            this.startDocumentRequest();
            if(!mIsUrl){
                net.caldetra.mea.util.Log.d(TAG, "*** Load Document " + mDocument.getDocument_name() + " from backend into file system ***");
            }
        }
    }

	/*************************
	 ***** REST requests *****
	 *************************/

	private void startDocumentRequest() {
		// When offline nothing is requested and nothing is shown, so the screen stays on the empty
		// layout.
		boolean doRequest = mMeaConnectionManager.isNetworkConnected();

		if (doRequest) {
			// The listener must be registered before the request, or the completion event could
			// arrive with no one listening.
			mNetworkController.addNetworkListener(CachedPdfFragment.this);
            if(!mIsUrl){
                mNetworkController.handleRequest(EEventType.downloadSingleDocument, mDocument.getDocument_file());
            } else {
                mNetworkController.handleRequest(EEventType.downloadSingleDocument, mPdfUrl);
            }
		}
	}

	private void showCachedDocument() {
        mBackFromPdfActivity = true;

        // Hides the fragment's own layout so nothing flashes behind the viewer.
        mLayout.setVisibility(View.GONE);
        mLayout.invalidate();

        // try to open the file
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(mDocumentFile), "application/pdf");
        // NO_HISTORY keeps the viewer activity out of the history once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mActivity.startActivity(intent);
	}

    private void loadDocument() {
        String path;
        // The file name is the String hashCode of the document key, so the same key always maps to
        // the same file. A negative hash gives a name starting with "-".
        if(!mIsUrl)
            path = AppSettings.externalRootDir + "/CachedDocuments/" + mDocument.getDocument_file().hashCode() + ".pdf";
        else
            path = AppSettings.externalRootDir + "/CachedDocuments/" + mPdfUrl.hashCode() + ".pdf";

        mDocumentFile = new File(path);
    }

	private void afterDocumentRequest() {
		// The listener is removed first. If the file is still missing afterwards,
		// processLoadedDocument starts another request and registers the listener again.
		mNetworkController.removeNetworkListener(CachedPdfFragment.this);
        processLoadedDocument();
	}


    private void checkStateAndStartLoading(){
        if(mIsUrl){
            // On the first resume this tracks the screen, sets the title and loads. After the
            // viewer has been opened, it leaves the screen instead.
            if (!mBackFromPdfActivity) {
                mGoogleAnalytics.trackScreen("Document " + mPdfUrl, mActivity.getApplicationContext());
                setTitle(mPdfUrl);
                processLoadedDocument();
            } else {
                getFragmentManager().popBackStack();
            }
        } else {
            if (mDocument != null) {
                if (!mBackFromPdfActivity) {
                    mGoogleAnalytics.trackScreen("Document " + mDocument.getDocument_name(), mActivity.getApplicationContext());
                    setTitle(mDocument.getDocument_name());
                    processLoadedDocument();
                } else {
                    getFragmentManager().popBackStack();
                }
            } else {
                errorHandling(R.string.documentNotExists);
            }
        }
    }
}
