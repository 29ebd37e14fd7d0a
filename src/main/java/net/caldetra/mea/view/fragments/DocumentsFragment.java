/*
 * Shows a list of documents, either all of them or only those for one event when an event id is
 * given. onStart builds the adapter and registers the fragment with the network controller, and
 * onDestroyView unregisters it. When offline data arrives, onNetworkTaskFinished refreshes the
 * adapter. A deep link parsed in initDeepLinkParams is stored and opened once in CachedPdfFragment
 * on the next onStart.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.DocumentsAdapter;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaListView;

public class DocumentsFragment extends MeaFragment implements NetworkControllerListener {

     private static final String mTAG = "Mea DocumentsFragment";
    private Document mDeeplinkDocument;

    /**
     * Static, so one name is shared by every instance and set through setName.
     */
    private static String mName;

    /**
     * -1 means no event filter and the full list is shown.
     */
    private long mEventID;
    private DocumentsAdapter mAdapter;

    public DocumentsFragment() {
        this.mEventID = -1L;
    }

    public DocumentsFragment(long eventID){
        this.mEventID = eventID;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");

        View layout = inflater.inflate(R.layout.documents, container, false);

        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

        return layout;

    }

    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");
        mGoogleAnalytics.trackScreen("Documents List", getActivity().getApplicationContext());

        if (!MainMenuFragment.isMenuCreated()) MainMenuFragment.setupMenu();
        setTitle(getName());

        MeaListView lvDocumentsListView = (MeaListView) getView().findViewById(R.id.lvDocumentsListView);
        lvDocumentsListView.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
        lvDocumentsListView.setDividerHeight((int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));

        MeaLightTextView noDocs = (MeaLightTextView) getView().findViewById(R.id.noDocsTextView);
        noDocs.setTextColor(mGlobalPreferences.getLighterContentTextColor());

        // The empty-state text depends on the count of all stored documents, whatever the event
        // filter.
        int docsCount = mDaoSession.getDocumentDao().queryBuilder().list().size();
        if(docsCount > 0){
            noDocs.setVisibility(View.GONE);
            lvDocumentsListView.setVisibility(View.VISIBLE);
        }else{
            lvDocumentsListView.setVisibility(View.GONE);
            noDocs.setVisibility(View.VISIBLE);
        }

        // With an event id the list is scoped to that event and gets a back button; otherwise it
        // shows all documents with fast scrolling.
        if(mEventID != -1L){
            enableBackButton();
            mAdapter = new DocumentsAdapter(mActivity, R.layout.item_documents_event_name, getFragmentManager(), mEventID);
            lvDocumentsListView.setAdapter(mAdapter);

        }else{
            lvDocumentsListView.setFastScrollEnabled(true);
            mAdapter = new DocumentsAdapter(mActivity, R.layout.item_documents_event_name, getFragmentManager());
            lvDocumentsListView.setAdapter(mAdapter);
        }

        mNetworkController.addNetworkListener(this);

        // The deep-link document is cleared after opening, so later restarts do not open it again.
        if(mDeeplinkDocument != null){
            openDocument(mDeeplinkDocument);
            mDeeplinkDocument = null;
        }

        super.onStart();
    }


    @Override
    public void onDestroyView() {
        Log.d(mTAG,"onDestroyView");
        mNetworkController.removeNetworkListener(this);
        super.onDestroyView();
    }

    @Override
    public void onNetworkTaskFinished(final EEventType type, final Object... data){

        // data[0] is expected to be a String; a result of "-1" skips the refresh.
        String result = (String) data[0];

        if(type == EEventType.getOfflineData){
            if(!result.equals("-1")){

                if(mEventID!= -1){
                    mAdapter.refreshDataSingleEvent(mEventID);
                }else{
                    mAdapter.refreshData();
                }
                Log.d(mTAG, "Documents Data Refreshed");
            }
        }
    }

    @Override
    public boolean initDeepLinkParams(String query) {

        Log.d(mTAG, "initDeepLinkParams - query:" + query);

        boolean valid = true;
        // The query is split on "/", and the second segment is the document id; for example,
        // "docs/42" loads document 42. With a single segment it returns true without storing a
        // document. A non-numeric id returns false.
        String[] params = query.split("/");

        if(params.length > 1){
            long documentID;

            try{
                documentID = Long.parseLong(params[1]);
            }catch(Exception e){
                Log.w(mTAG, "initDeepLinkParams - Can not parse long values.");
                return false;
            }

            mDeeplinkDocument = mDaoSession.getDocumentDao().load(documentID);
        }

        return valid;
    }

    private void openDocument(Document document){
        // Replaces the main view and adds the transaction to the back stack under "DOCUMENT", so
        // back returns to this list.
        CachedPdfFragment cachedPdfFragment = new CachedPdfFragment(document.getId());
        Log.d(mTAG, "getFragmentManager - " + getFragmentManager());
        getFragmentManager().beginTransaction().replace(R.id.mainView, cachedPdfFragment).addToBackStack("DOCUMENT").commit();
    }

    @Override
    public String getName(){
        return mName;
    }

    @Override
    public void setName(String mName){
        DocumentsFragment.mName = mName;
    }
}
