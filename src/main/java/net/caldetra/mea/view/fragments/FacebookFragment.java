/*
 * Shows a screen with one button that opens a fixed Facebook page in a WebViewFragment inside the
 * main view.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.google.GA;

public class FacebookFragment extends MeaFragment {

    /**
     * Static, so every instance of this class shares whatever name was set last.
     */
    private static String mName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.facebook, container, false);
    }

    @Override
    public void onStart() {

        GA.getInstance().trackScreen("Facebook Screen", getActivity().getApplicationContext());
        setTitle(getName());

        LinearLayout btFacebook = (LinearLayout)getActivity().findViewById(R.id.facebookPageButton);
        // The listener is attached on each onStart, after the layout has been attached to the
        // activity.
        btFacebook.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager =  getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                WebViewFragment fragment = new WebViewFragment("https://www.facebook.com/examplepage", true);
                // Because the transaction goes on the back stack, back returns from the web page
                // to this screen.
                ft.addToBackStack("WEB_VIEW");
                ft.replace(R.id.mainView, fragment);
                ft.commit();
            }
        }));

        super.onStart();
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
