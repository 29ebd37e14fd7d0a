// Stand-in for Google Maps SDK's SupportMapFragment: shows a plain view; getMap() gives the map once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        View view = new FrameLayout(getActivity());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
