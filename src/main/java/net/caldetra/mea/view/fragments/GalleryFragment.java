/*
 * Shows a grid of gallery images through GalleryGridAdapter and keeps it current as images
 * download. onStart builds a new adapter, sets the title from the shared name and registers the
 * fragment with the network controller; onDestroyView unregisters it. Each finished
 * downloadSingleImage task makes the adapter refresh its data.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.GalleryGridAdapter;

public class GalleryFragment extends MeaFragment implements NetworkControllerListener {
    private static final String TAG = "Mea GalleryFragment";

    /**
     * Static, so all instances share the name that getName returns and onStart uses as the title.
     */
    private static String mName;

    private GridView mGalleryGrid;
    private GalleryGridAdapter mGalleryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.gallery, container, false);
        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        GA.getInstance().trackScreen("Gallery", getActivity().getApplicationContext());
        // Builds the main menu only if it has not been created yet.
        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }

        setTitle(getName());

        mGalleryGrid = (GridView) getView().findViewById(R.id.galleryGridView);
        mGalleryAdapter = new GalleryGridAdapter(mGalleryGrid, getActivity(), getFragmentManager());
        mGalleryGrid.setAdapter(mGalleryAdapter);

        mNetworkController.addNetworkListener(this);

        super.onStart();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Unregisters so no network events reach this fragment once its grid is gone.
        mNetworkController.removeNetworkListener(this);
        super.onDestroyView();
    }

    @Override
    public void onNetworkTaskFinished(EEventType eventType, Object... objects) {
        // Other event types are ignored.
        if (eventType == EEventType.downloadSingleImage) {
            mGalleryAdapter.refreshData();
            Log.d(TAG, "Photo Data Refreshed");
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
