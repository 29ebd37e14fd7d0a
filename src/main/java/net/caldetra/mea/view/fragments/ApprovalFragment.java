/*
 * Shows the approval text in the configured colors; tapping the button records that the approval
 * was displayed and replaces this screen with the login fragment. The screen is tracked for
 * analytics as "Privacy" and the menu button is disabled while it shows.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

public class ApprovalFragment extends MeaFragment {
	/**
	 * Static, so every instance of this class shares one name.
	 */
	private static String mName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.approval_fragment, container, false);
		layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
	    
	    return layout;
	}

	@Override
	public void onStart() {

		mGoogleAnalytics.trackScreen("Privacy", mActivity.getApplicationContext());
		
		setTitle(R.string.app_name);
		disableMenuButton();
		
		MeaLightTextView approvalText = (MeaLightTextView)getView().findViewById(R.id.approvalText);
		approvalText.setTextColor(mGlobalPreferences.getContentTextColor());
		approvalText.setText(Utils.prepareContent(mGlobalPreferences.getApproval()));

		MeaRegularTextView approvalButton = (MeaRegularTextView)getView().findViewById(R.id.approvalButton);
		approvalButton.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
		approvalButton.setTextColor(mGlobalPreferences.getBackgroundColor());
		
		approvalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recorded before leaving, so the flag is set once the user confirms.
				mGlobalPreferences.setApprovalDisplayed(true);
				goToLoginPage();
			}
		});
		
		super.onStart();
	}
	
	/**
	 * Replacing in the main view container removes this fragment rather than stacking the login
	 * screen on top.
	 */
	private void goToLoginPage() {
		LoginFragment loginFragment = new LoginFragment();
		getFragmentManager().beginTransaction().replace(R.id.mainView, loginFragment).commit();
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
