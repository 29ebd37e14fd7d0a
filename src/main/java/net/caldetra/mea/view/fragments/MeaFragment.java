/*
 * Base class for screens that share a title bar. It ties each subclass to the running MainActivity
 * and to shared singletons, and offers helpers that show or hide the back, menu, close and
 * multi-purpose buttons and set the title. The button and title helpers look their views up under
 * getView(), so they work only once the fragment's view exists, and each does nothing when the
 * layout lacks that element. onStart colors the title bar and locks portrait mode before the
 * framework's own start runs.
 */
package net.caldetra.mea.view.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.controll.database.OfflineData;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public abstract class MeaFragment extends Fragment {

	// **** Variables **** //
	protected MainActivity mActivity = (MainActivity) BasicActivity.mActivity;
	/**
	 * Field initializers run when the fragment is constructed, so BasicActivity.mActivity must
	 * already be set and must be a MainActivity, or construction fails.
	 */
	protected Resources mResources = BasicActivity.mActivity.getResources();
	protected OfflineData mOfflineDataController = new OfflineData();
	protected NetworkController mNetworkController = NetworkController.getInstance();
	protected Session mSession = Session.getInstance();
	protected DaoSession mDaoSession = DatabaseController.mDaoSession;
	protected GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
	protected GA mGoogleAnalytics = GA.getInstance();
	protected String mTitle;
	
	// **** Overrides **** //
	@Override
	public void onStart() {
		// Runs after the subclass's onCreateView, so getView() is available here.
		setupTitleBarColors();
		
		// dont allow landscape orientation
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Subclasses that call super.onStart last get the title bar colors and portrait lock
		// applied after their own setup.
		super.onStart();
	}
	
	/**
	 * The base version ignores params, including null, and reports success with true.
	 */
	public boolean initDeepLinkParams(String params){		
		return true;		
	}
	
	// **** Controll / Methods **** //
	protected void errorHandling(final int errorMessageID){
		// Replaces whatever is in R.id.mainView, so this fragment is swapped out for the error
		// screen.
		ErrorFragment errorFragment = new ErrorFragment(errorMessageID);
		getFragmentManager().beginTransaction().replace(R.id.mainView, errorFragment).commit();
	}
	
	protected void displayStatusMessage(String message){
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
	}
	
	protected void enableBackButton(){
		// A layout without backButtonLayout makes this a no-op.
		View backButton = getView().findViewById(R.id.backButtonLayout);
		if(backButton != null){
			backButton.setVisibility(View.VISIBLE);
			
			// The listener goes through handleBackButton so that subclasses overriding it change
			// the click behaviour too.
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleBackButton();
				}
			});
		}
	}
	protected void disableBackButton(){
		View backButton = getView().findViewById(R.id.backButtonLayout);
		if(backButton != null){
			backButton.setVisibility(View.GONE);
			backButton.setOnClickListener(null);
		}
	}
	
	public void enableMenuButton(){
		View menuButton = getView().findViewById(R.id.menuLayout);
		if(menuButton != null){
			menuButton.setVisibility(View.VISIBLE);
			// Menu clicks and the slide-out menu are switched together with the button's
			// visibility, and disableMenuButton turns both off again.
			mActivity.setMenuClickEnabled(true);
			mActivity.setSlideOutMenuEnabled(true);
			
			if(!MainMenuFragment.isMenuCreated())
				MainMenuFragment.setupMenu();
		}
	}
	protected void disableMenuButton(){
		View menuButton = getView().findViewById(R.id.menuLayout);
		if(menuButton != null){
			menuButton.setVisibility(View.GONE);
			mActivity.setMenuClickEnabled(false);
			mActivity.setSlideOutMenuEnabled(false);
		}
	}
	
	protected void enableCloseButton(OnClickListener onClickListener){
		View closeButton = getView().findViewById(R.id.closeLayout);
		if(closeButton != null){
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(onClickListener);
		}
	}
	protected void disableCloseButton(){
		View closeButton = getView().findViewById(R.id.closeLayout);
		if(closeButton != null){
			closeButton.setVisibility(View.GONE);
			closeButton.setOnClickListener(null);
		}
	}
	
	/**
	 * Text variant: it casts the inner multiPurposeButton view to MeaLightTextView and writes
	 * buttonText into it.
	 */
	protected void enableMultiPurposeButton(String buttonText, OnClickListener onClickListener){
		View multiPurposeButton = getView().findViewById(R.id.multiPurposeButtonLayout);
		if(multiPurposeButton != null){
			multiPurposeButton.setVisibility(View.VISIBLE);
			multiPurposeButton.setOnClickListener(onClickListener);
			
			MeaLightTextView multiPurposeText = (MeaLightTextView) multiPurposeButton.findViewById(R.id.multiPurposeButton);
			
			multiPurposeText.setText(buttonText);
		}
	}
	protected void enableMultiPurposeButton(int iconResource, OnClickListener onClickListener){
		View multiPurposeButton = getView().findViewById(R.id.multiPurposeButtonLayout);
		if(multiPurposeButton != null){
			multiPurposeButton.setVisibility(View.VISIBLE);
			multiPurposeButton.setOnClickListener(onClickListener);
			
			// Icon variant: it hides the inner text view and shows iconResource in
			// multiPurposeIcon instead.
			View multiPurposeText = multiPurposeButton.findViewById(R.id.multiPurposeButton);
			multiPurposeText.setVisibility(View.GONE);
			ImageView multiPurposeImage = (ImageView) multiPurposeButton.findViewById(R.id.multiPurposeIcon);
			
			multiPurposeImage.setImageResource(iconResource);
		}
	}
	
	protected void disableMultiPurposeButton(){
		View multiPurposeButton = getView().findViewById(R.id.multiPurposeButtonLayout);
		if(multiPurposeButton != null){
			multiPurposeButton.setVisibility(View.GONE);
			multiPurposeButton.setOnClickListener(null);
		}
	}
	
	protected void handleBackButton(){
		mActivity.onBackPressed();
	}
	
	protected void setTitle(int titleResourceID){
		TextView title = (TextView) getView().findViewById(R.id.titleTextView);
		if(title != null){
			// mTitle is updated only when the title view exists, so it keeps its old value on
			// layouts without one.
			mTitle = mActivity.getResources().getString(titleResourceID);
			title.setText(mTitle);
		}
	}
	protected void setTitle(String titleText){
		TextView title = (TextView) getView().findViewById(R.id.titleTextView);
		if(title != null){
			mTitle = titleText;
			title.setText(mTitle);
		}
	}
	
	/**
	 * Returns null if parsing or the cast to GradientDrawable fails. If only setStroke fails, it
	 * returns the unstroked drawable. The error is printed, not thrown.
	 */
	protected Drawable loadCheckboxResource(int id){
        GradientDrawable drawable = null;
        Resources res = getResources();
        XmlResourceParser xrp = null;
        try {
            xrp = res.getXml(id);
            drawable = (GradientDrawable)Drawable.createFromXml(res, xrp);
            // Gives the shape a 2-pixel outline in the corporate color.
            drawable.setStroke(2, mGlobalPreferences.getCorporateColor());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The parser is closed on success and on failure alike.
            if (xrp != null)
                xrp.close();
        }
        return drawable;
	}
	
	protected void setCheckboxTextColor(CheckBox checkBox) {
		// Unchecked boxes use the corporate color and checked ones the contrast color, so call
		// this again after every change of the checked state.
		int color = mGlobalPreferences.getCorporateColor();
		if(checkBox.isChecked())
			color = mGlobalPreferences.getCorporateContrastColor();
		
		checkBox.setTextColor(color);
	}
	
	/**
	 * Reads GlobalPreferences fresh rather than through mGlobalPreferences. When a titleBar
	 * exists, each listed child is cast and recolored, so all seven ids must be present inside it.
	 */
	private void setupTitleBarColors(){
		GlobalPreferences prefs = GlobalPreferences.getInstance();
		
		View titleBar = getView().findViewById(R.id.titleBar);
		if(titleBar != null){
			titleBar.setBackgroundColor(prefs.getCorporateColor());
			((TextView) titleBar.findViewById(R.id.multiPurposeButton)).setTextColor(prefs.getCorporateContrastColor());
			((TextView) titleBar.findViewById(R.id.titleTextView)).setTextColor(prefs.getCorporateContrastColor());
			((TextView) titleBar.findViewById(R.id.titleMenuButton)).setTextColor(prefs.getCorporateContrastColor());
			
			((ImageView) titleBar.findViewById(R.id.titleMenuIcon)).setColorFilter(prefs.getCorporateContrastColor());
			((ImageView) titleBar.findViewById(R.id.backButtonIcon)).setColorFilter(prefs.getCorporateContrastColor());
			((ImageView) titleBar.findViewById(R.id.closeIcon)).setColorFilter(prefs.getCorporateContrastColor());
		}
	}
	
	// **** Setter / Getter **** //
	public abstract String getName();
	/**
	 * MyNotesFragment backs both accessors with a static field.
	 */
	public abstract void setName(String name);
}
