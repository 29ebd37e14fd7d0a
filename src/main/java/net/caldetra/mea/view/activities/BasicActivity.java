/*
 * Base activity for a single-task screen built around a sliding ViewPager: the main content area
 * and a side menu are pager pages, and fragments are swapped into the R.id.mainView container.
 * Most navigation calls hide the keyboard, then either replace the fragment in the main view or
 * move the pager between the menu and main content positions. The pager is kept in a static field,
 * so any code reaching it through the class shares it. Lifecycle callbacks drive a background
 * timer and a static displayed flag on PagingContentContainerFragment.
 */
package net.caldetra.mea.view.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.Const;
import net.caldetra.mea.controll.FragmentController;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaVisibilityManager;
import net.caldetra.mea.view.adapter.MeaFragmentPagerAdapter;
import net.caldetra.mea.view.customViews.MEAViewPager;
import net.caldetra.mea.view.fragments.GenericCustomPageFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.PagingContentContainerFragment;
import net.caldetra.mea.view.fragments.WebViewFragment;

public abstract class BasicActivity extends FragmentActivity{
	
	
	protected FragmentController mFragmentController;
	private static final String mTAG = "BasicActivity";
	
	protected NetworkController mNetworkController;
	public static MEAViewPager mPager;
	protected MeaFragmentPagerAdapter mPagerAdapter;
	
	protected BackButtonListener mBackButtonHandler;
	protected MeaVisibilityManager mAppVisibilityCheck;
	
	public static BasicActivity mActivity;
	protected boolean mMenuEnabled = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A launch that is not the task root finishes at once, so only one instance runs the setup
		// below; in that instance the pager and controllers stay null.
		if (!isTaskRoot()) {
			finish();
		}
	    else {
			Log.d(mTAG, "onCreate");
	        setContentView(R.layout.main_view);
	       
	        mNetworkController = NetworkController.getInstance();
	        
	    	// Screen size and density are written to the static AppSettings fields before anything
	    	// reads AppSettings.screenWidth, as the page margin below does.
	    	setDisplayAttributes(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), getResources().getDisplayMetrics().density);
			
			mFragmentController = FragmentController.getInstance();
			mFragmentController.init(getSupportFragmentManager());
			
			
			mAppVisibilityCheck = MeaVisibilityManager.getInstance();
			
			mPager = (MEAViewPager) findViewById(R.id.viewPager);

			mPagerAdapter = new MeaFragmentPagerAdapter(getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);
			// A negative margin of 30% of the screen width makes neighbouring pages overlap; for a
			// 1080-pixel-wide screen the margin is -324.
			mPager.setPageMargin((int) (-AppSettings.screenWidth*0.3f));
	    }
	}
	
	private void setDisplayAttributes(int x, int y, float density){
		AppSettings.screenWidth = x;
		AppSettings.screenHeight = y;
		AppSettings.density = density;
	}
	
	public void setMenuClickEnabled(boolean status){
		mMenuEnabled = status;
	}
	
	/**
	 * Switches the slide-out behaviour as a whole: on restores the overlap margin and accepts menu
	 * clicks, off sets the margin to 0 so menuButtonClick does nothing.
	 */
	public void setPagingEnabled(boolean status){
		if(status){
			mPager.setPageMargin((int) (-AppSettings.screenWidth*0.3f));
		}
		else{	
			mPager.setPageMargin(0);
		}
		mMenuEnabled = status;
		mPager.setPagingEnabled(status);	
	}
	
	/**
	 * Unlike setPagingEnabled, this changes only swiping and leaves the page margin and the
	 * menu-click flag as they are.
	 */
	public void setSlideOutMenuEnabled(boolean status){
		mPager.setPagingEnabled(status);
	}
	
	public void setSlideListener(ViewPager.OnPageChangeListener listener){
		mPager.setOnPageChangeListener(listener);
	}

	public void setBackButtonListener(BackButtonListener handler){
		mBackButtonHandler = handler;
	}
	
	public void removeBackButtonListener(BackButtonListener handler){
		mBackButtonHandler = null; 
	}

	/**
	 * A registered listener takes over the back key completely; handleBackButton runs only when
	 * none is set.
	 */
	@Override
	public void onBackPressed() {
		if(mBackButtonHandler != null){
			mBackButtonHandler.backButtonPressed();
		}
		else{
			handleBackButton();
		}
	}
	
	public void handleBackButtonPopBackStack(){
		// Pending transactions are flushed first so that a fragment committed just before is on
		// the back stack when the pop runs.
		getSupportFragmentManager().executePendingTransactions(); 
		getSupportFragmentManager().popBackStackImmediate();
	}
	
	public void handleBackButton(){
		hideKeyboard();
		//Main View
		if(mPager.getCurrentItem() == Const.MAIN_CONTENT_POSITION){
			LinearLayout backButtonLayout = (LinearLayout) this.findViewById(R.id.backButtonLayout);				
			//BackButtonVisibility
			if(backButtonLayout != null && backButtonLayout.getVisibility() == View.VISIBLE ){
				handleBackButtonPopBackStack();
			}
			else if(backButtonLayout != null){
				finish();
			}
		}
		else{
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}
	
	public void menuButtonClick(View v){
		if(mMenuEnabled){
			hideKeyboard();
			// Toggles between menu and main content; from any page other than main content it goes
			// to main content.
			if(mPager.getCurrentItem() == Const.MAIN_CONTENT_POSITION){
				mPager.setCurrentItem(Const.MENU_POSITION);
			}
			else{
				mPager.setCurrentItem(Const.MAIN_CONTENT_POSITION);
			}			
		}
	}

	public void changeFragment(String pageID) {
		mPagerAdapter.switchToFragment(pageID);		
	}

	public void changeFragment(String url, String linkExtern){
		hideKeyboard();			
		// linkExtern must not be null. 'yes' or a .pdf URL opens an external app through
		// ACTION_VIEW; 'no' loads the page in an embedded WebViewFragment without a back stack
		// entry; any other value does nothing.
		if(linkExtern.equals("yes") || url.endsWith(".pdf")){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}//load link in embedded webview
		else if(linkExtern.equals("no") && !url.endsWith(".pdf")){
			changeFragment(new WebViewFragment(url, false), false);

		}
	}
	
	public void changeFragment(Fragment fragment, boolean addToBackStack){
		hideKeyboard();
		
		// Switching to the login screen ends the current session first: a logged-in user is logged
		// out, otherwise the no-login session is stopped.
		if(fragment instanceof LoginFragment){		
			Session currentSession = Session.getInstance();
			if(currentSession.isLoggedIn()){
				currentSession.logout();
			}
			else{
				currentSession.stopNoLoginSession();
			}
		}
		
		if(!addToBackStack){
			getSupportFragmentManager().beginTransaction().replace(R.id.mainView, fragment).commit();
		}
		else{
			// The back stack entry is named with the fragment's toString(), and
			// handleBackButtonPopBackStack can undo this replace.
			getSupportFragmentManager().beginTransaction().replace(R.id.mainView, fragment).addToBackStack(fragment.toString()).commit();
		}

		// The pager moves to main content so the new fragment is on screen.
		if(mPager.getCurrentItem() != Const.MAIN_CONTENT_POSITION){
			mPager.setCurrentItem(Const.MAIN_CONTENT_POSITION);	
		}	
	}
	
	/**
	 * Works like changeFragment without a back stack entry, but skips the login session handling.
	 */
	public void changeToCustomPageFragment(GenericCustomPageFragment fragment){
		hideKeyboard();
		getSupportFragmentManager().beginTransaction().replace(R.id.mainView, fragment).commit();	

		if(mPager.getCurrentItem() != Const.MAIN_CONTENT_POSITION){
			mPager.setCurrentItem(Const.MAIN_CONTENT_POSITION);	
		}	
	}
	
	/**
	 * Nothing happens when no view has focus, because the window token comes from the focused
	 * view.
	 */
	private void hideKeyboard(){
		if(getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}	
	}
	
	@Override
	public void onPause() {
		Log.d(mTAG, "onPause");
		// Leaving the foreground starts the visibility manager's timer; onResume cancels it and
		// checks how long the app was in the background.
		mAppVisibilityCheck.startBackgroundCheckTimer();
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(mTAG, "onResume");
		mAppVisibilityCheck.stopBackgroundCheckTimer();//if active cancels timer
		mAppVisibilityCheck.checkForTimeInBackground();
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		Log.d(mTAG, "onRestart");
		// onRestart runs before onStart, so the flag cleared in onStop is set again before the
		// activity becomes visible.
		restore();
		super.onRestart();
	}
	
	@Override
	public void onStop() {
		Log.d(mTAG, "onStop");
		deinitialize();
		super.onStop();
	}
	
	private void restore(){		
		PagingContentContainerFragment.setFragmentDisplayed(true);	
	}

	private void deinitialize(){
		PagingContentContainerFragment.setFragmentDisplayed(false);
	}
}
