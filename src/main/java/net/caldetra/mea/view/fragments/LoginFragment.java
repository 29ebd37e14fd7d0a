/*
 * Builds and runs the login screen. onCreateView inflates the layout, wires the skip, login,
 * register and forgot-password controls and fetches the Session and MeaUserManager singletons.
 * onStart then runs a chain of checks, any of which may replace this fragment in R.id.mainView,
 * before the layout is styled from mGlobalPreferences. A login click checks the email field, runs
 * a LoginRequest and waits for its ProfileResponse, then either shows a failure alert or passes
 * the response to the session and routes to setup or the start page. The stay-logged checkbox and
 * both inputs are saved to the current user preferences and read back on the next start;
 * background and logo bitmaps are loaded from files under AppSettings.rootDir.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.ChatController;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.network.request.LoginRequest;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.manager.MeaConferenceWlanManager;
import net.caldetra.mea.util.manager.MeaUpdateManager;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.customViews.MeaCondensedLightEditText;
import net.caldetra.mea.view.customViews.MeaCondensedRegularTextView;
import net.caldetra.mea.view.customViews.MeaLightTextView;

/**
 * Login fragment shown inside R.id.mainView; every navigation from here replaces it in that
 * container.
 */
public class LoginFragment extends MeaFragment {

	private static final String TAG = "MEA LoginFragment";

	private MeaCondensedLightEditText mEmailInput;
	private MeaCondensedLightEditText mPasswordInput;
	private MeaCondensedRegularTextView mLoginButton;
	private MeaLightTextView mRegisterLink;
	private MeaLightTextView mForgotPasswordLink;

	private MeaLightTextView mStayLoggedText;
	/**
	 * Layout behind the checkbox whose background configureLoginLayout either tints or clears.
	 */
	private LinearLayout mCheckboxDummy;
	private CheckBox mStayLoggedCheckBox;

	private MeaCondensedRegularTextView mSkipButton;

	/**
	 * Kept in fields so onDestroyView can recycle the last decoded logo and background bitmaps.
	 */
	private Bitmap mCompanyBitmap;
	private Bitmap mBackgroundBitmap;

	/**
	 * Assigned in onCreateView, which the fragment lifecycle runs before onStart, so the checks in
	 * onStart can rely on it.
	 */
	private Session mLoginSession;
	private MeaUserManager mUserManager;

	/**
	 * Static, so a name set through setName on any instance is returned by getName on every
	 * instance.
	 */
	private static String mName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View loginView = inflater.inflate(R.layout.login_fragment, container, false);

		mActivity.hideMenu();
		mSkipButton = (MeaCondensedRegularTextView) loginView.findViewById(R.id.skipButton);
		mSkipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Starting a no-login session first means checkLoginSkipped jumps straight to the
				// start page on a later onStart.
				mLoginSession.startNoLoginSession();
				goToStartPageFragment();
			}
		});
		mLoginButton = (MeaCondensedRegularTextView) loginView.findViewById(R.id.loginButton);
		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the email is checked before sending; an empty password still goes to the
				// server.
				if (checkLoginFields()){
					login();
				}
			}
		});
		mEmailInput = (MeaCondensedLightEditText) loginView.findViewById(R.id.nameInput);
		mEmailInput.setTypeface(Typeface.DEFAULT);
		mEmailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only a real Enter key event moves focus; a soft-keyboard action with a null
                // event returns false and keeps the default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        mPasswordInput.requestFocus();
                        handled = true;
                }
                return handled;
			}
		});

		mPasswordInput = (MeaCondensedLightEditText) loginView.findViewById(R.id.passwordInput);
		mPasswordInput.setTypeface(Typeface.DEFAULT);
		mPasswordInput.setTransformationMethod(new PasswordTransformationMethod());

		mRegisterLink = (MeaLightTextView) loginView.findViewById(R.id.registerNow);
		mRegisterLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToRegistrationFragment();
			}
		});

		mForgotPasswordLink = (MeaLightTextView) loginView.findViewById(R.id.forgotPassword);
		mForgotPasswordLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToForgotPasswordFragment();
			}
		});

		mStayLoggedText = (MeaLightTextView) loginView.findViewById(R.id.stayLoggedText);
		mStayLoggedText.setBackgroundColor(Color.TRANSPARENT);
		mStayLoggedText.setTextColor(mGlobalPreferences.getLoginCheckboxTextColor());

		mCheckboxDummy = (LinearLayout)loginView.findViewById(R.id.checkBoxLayout);

		mStayLoggedCheckBox = (CheckBox) loginView.findViewById(R.id.stayLogged);
		// Both are singletons, so login state and preferences written here are the same objects
		// other screens read.
		mLoginSession = Session.getInstance();
		mUserManager = MeaUserManager.getInstance();

		MeaConferenceWlanManager meaConferenceWlanManager = MeaConferenceWlanManager.getInstance();
		meaConferenceWlanManager.startLocationTrackingForWlanPopup();

		return loginView;
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onCreateView");

		mGoogleAnalytics.trackScreen("Login", this.getActivity().getApplicationContext());

		if (!MainMenuFragment.isMenuCreated()) {
			MainMenuFragment.setupMenu();
		}

		// None of these checks returns early, so more than one fragment replacement can be
		// committed in a single onStart.
		appDataSynchronization();
		checkAlreadyLoggedIn();
		checkLoginSkipped();
		checkApproval();
        // Runs after the session checks, so remembered credentials are filled in only if this
        // fragment is still the one shown.
        fillStoredLoginValues();

		// Needs getView(), which is available here because onCreateView has already returned the
		// view.
		configureLoginLayout();

		initBeacon();

		super.onStart();
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");

		if (mCompanyBitmap != null && !mCompanyBitmap.isRecycled()) {
			mCompanyBitmap.recycle();
		}

		if (mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()) {
			mBackgroundBitmap.recycle();
		}

		super.onDestroyView();
	}

	/**
	 * Called after every login attempt, successful or not. The email is always stored, but the
	 * password only when the box is ticked; otherwise it is overwritten with an empty string.
	 */
	private void updateStayLogged() {
		MeaUserManager.UserPreferences preferences = MeaUserManager.getInstance().getCurrentUserPreferences();
		boolean stayLogged = mStayLoggedCheckBox.isChecked();
		preferences.setStayLogged(stayLogged);
		preferences.setUserEmail(mEmailInput.getText().toString());
		if (stayLogged) {
			preferences.setUserPassword(mPasswordInput.getText().toString());
		} else {
			preferences.setUserPassword("");
		}
	}

    /**
     * Refills the form only when stay-logged was saved, restoring the email, the password and the
     * ticked checkbox together.
     */
    private void fillStoredLoginValues(){
        MeaUserManager.UserPreferences preferences = MeaUserManager.getInstance().getCurrentUserPreferences();
        if(preferences.getStayLogged()){
            mStayLoggedCheckBox.setChecked(true);
            mEmailInput.setText(preferences.getUserEmail());
            mPasswordInput.setText(preferences.getUserPassword());
        }
    }
	private void login() {
		try {
			// get() blocks until the request finishes; any exception it throws, including a failed
			// or interrupted request, ends in the catch and counts as a failed login.
			ProfileResponse response = new LoginRequest().execute(
					this.mEmailInput.getText().toString(),
					this.mPasswordInput.getText().toString()
					).get();

			if (response != null) {
				// A null response and a non-empty error string are both treated as failure; only a
				// response with a null or empty error reaches loginSuccess.
				if (response.getError() != null && !response.getError().equals("")) {
					loginFail();
				} else {
					loginSuccess(response);
				}
			} else {
				loginFail();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error during user login action. User is not logged in now.");
			e.printStackTrace();
			loginFail();
		}

		// Runs after navigation on success, so the checkbox and email are saved for both outcomes.
		updateStayLogged();
	}

	private void loginFail() {
		Utils.alert(
				Utils.str(R.string.loginFail, this.getActivity()),
				Utils.str(R.string.ok, this.getActivity()),
				null,
				this.getActivity());
	}

	private void loginSuccess(ProfileResponse response) {
		// The session is logged in before routing, so the next screen already sees a logged-in
		// user.
		mLoginSession.login(response);
		checkFirstLoginAndMoveToFragment(response);
	}

	private void appDataSynchronization() {
		// A first sync sends the user to configuration; checkApproval holds back the approval
		// screen in this case.
		if (mGlobalPreferences.isFirstSync()) {
			goToConfigurationFragment();
		}
	}

	private void checkApproval() {

		Log.d("Bluethooth", "POPUP");

		// Approval is shown once: it needs to be enabled, not yet displayed, and no first sync
		// pending.
		if (mGlobalPreferences.getApprovalEnabled() && !mGlobalPreferences.wasApprovalDisplayed() && !mGlobalPreferences.isFirstSync()) {
			goToApprovalFragment();
		} else if (mGlobalPreferences.isFirstSync()) {
		}

	}

	private void checkAlreadyLoggedIn() {
		// The update-version flag is cleared before logging out, so a forced logout happens only
		// on the first start after it is set. Otherwise an active session skips ahead, and failing
		// that a non-empty stored session identifier is used to try restoreLogin.
		if(mGlobalPreferences.isUpdateVersion()){
			mGlobalPreferences.setUpdateVersion(false);
			mLoginSession.logout();
		}else if (mLoginSession.isLoggedIn()) {
			skipToStartPageFragment();
		}else if (!MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier().equals("")) {
			if(mSession.restoreLogin())
				skipToStartPageFragment();
		}
	}

	private void checkLoginSkipped() {
		if (mLoginSession.isNoLoginSession()) {
			skipToStartPageFragment();
		}
	}

	private void checkFirstLoginAndMoveToFragment(ProfileResponse response) {
		// Any value other than exactly "yes" sends the user to setup, and stay-logged is stored
		// before leaving so the choice is kept.
		if (!response.getProfile().getSetupComplete().equals("yes")) {
			mUserManager.getCurrentUserPreferences().setStayLogged(mStayLoggedCheckBox.isChecked());
			goToSetupFragment();
		} else {
			goToStartPageFragment();
		}
	}

	private boolean checkLoginFields() {
		// Trimming makes a whitespace-only email count as empty.
		if (mEmailInput.getText().toString().trim().equals("")) {
			Utils.alert(Utils.str(R.string.loginFormError, getActivity()),	
					Utils.str(R.string.emptyEmail, getActivity()),
					Utils.str(R.string.ok, getActivity()),
					null,
					this.getActivity());
			return false;
        }
		return true;
	}

	private void configureLoginLayout() {
		
		disableMenuButton();

		// getDimension already returns pixels, so the value is only cast to int for setPadding.
		float paddingDpSides = mActivity.getResources().getDimension(R.dimen.activity_vertical_margin);

		// Registration disabled?
		if (!mGlobalPreferences.getRegisterEnabled()) {
			this.mRegisterLink.setVisibility(View.GONE);
			this.mForgotPasswordLink.setGravity(Gravity.CENTER_HORIZONTAL);
			mForgotPasswordLink.setPadding((int)paddingDpSides, 0, (int)paddingDpSides, 0);
		}

		// Forgot Password Link disabled?
		if (!mGlobalPreferences.getRecoverPWEnabled()) {
			this.mForgotPasswordLink.setVisibility(View.GONE);
			this.mRegisterLink.setGravity(Gravity.CENTER_HORIZONTAL);
			mRegisterLink.setPadding((int)paddingDpSides, 0, (int)paddingDpSides, 0);
		}

		// Login requeired (kein Skip möglich?)
		if (mGlobalPreferences.getLoginRequiredEnabled()) {
			mSkipButton.setVisibility(View.GONE);
			getView().findViewById(R.id.loginButtonsSpacer).setVisibility(View.GONE);
		}

		// Login oder Skip issue
		if(!mGlobalPreferences.getLoginEnabled()){
			goToStartPageFragment();
		}


		/*
		 * Anpassungen Design
		 */

		//Background color
		getView().findViewById(R.id.login_fragment_layout).setBackgroundColor(mGlobalPreferences.getLoginBackgroundColor());

		// Eingabe- / Textfelder
		mEmailInput.setTextColor(mGlobalPreferences.getLoginInputTextColor());
		mEmailInput.setHintTextColor(mGlobalPreferences.getLoginInputPlaceholderColor());
		mEmailInput.setBackgroundColor(mGlobalPreferences.getLoginInputBackgroundColor());
		mPasswordInput.setTextColor(mGlobalPreferences.getLoginInputTextColor());
		mPasswordInput.setHintTextColor(mGlobalPreferences.getLoginInputPlaceholderColor());
		mPasswordInput.setBackgroundColor(mGlobalPreferences.getLoginInputBackgroundColor());

		// Login & Skip Buttons
		mLoginButton.setBackgroundColor(mGlobalPreferences.getLoginPushButtonBgColor());
		mLoginButton.setTextColor(mGlobalPreferences.getLoginPushButtonTextColor());
		mSkipButton.setBackgroundColor(mGlobalPreferences.getLoginPushButtonBgColor());
		mSkipButton.setTextColor(mGlobalPreferences.getLoginPushButtonTextColor());

		// Checkbox Stay logged in
		mStayLoggedCheckBox.setTextColor(mGlobalPreferences.getLoginCheckboxTextColor());
		mStayLoggedCheckBox.setBackgroundColor(Color.TRANSPARENT);
		mStayLoggedCheckBox.setCompoundDrawablesWithIntrinsicBounds(Utils.checkboxStyle(getActivity(), mGlobalPreferences.getLoginCheckboxForegroundColor()),null,null,null);
		// A colour of 0 means no checkbox background, so the drawable is cleared; any other value
		// tints unchecked_full with SRC_ATOP.
		if(mGlobalPreferences.getLoginCheckboxBackgroundColor()!=0){
			mCheckboxDummy.setBackgroundResource(R.drawable.unchecked_full);
			mCheckboxDummy.getBackground().setColorFilter(mGlobalPreferences.getLoginCheckboxBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
		}else{
			mCheckboxDummy.setBackgroundResource(0);
			mCheckboxDummy.setBackgroundColor(0);
		}

		// Links (Vergessen / Registrieren)
		mRegisterLink.setTextColor(mGlobalPreferences.getLoginTextButtonColor());
		mForgotPasswordLink.setTextColor(mGlobalPreferences.getLoginTextButtonColor());


		/*
		 * Hintergrundbild
		 */
		 
		if (!mGlobalPreferences.getLoginBackgroundImageUrl().equals("null")) {
			// background image
			ImageView bgImage = (ImageView) getView().findViewById(R.id.bgImage);
			mBackgroundBitmap = ImageLoader
					.loadBitmap(AppSettings.rootDir + "/GenericContent/"
							+ mGlobalPreferences.getLoginBackgroundImageUrl().hashCode());

			if (mBackgroundBitmap != null) {
				
				// background is loaded scale to screensize
				float factor = AppSettings.screenWidth / (float) mBackgroundBitmap.getWidth();

				mBackgroundBitmap = Bitmap.createScaledBitmap(
						mBackgroundBitmap,
						AppSettings.screenWidth,
						(int) (mBackgroundBitmap.getHeight() * factor),
						true);
				
				int realScreenH = AppSettings.screenHeight;
				
				int statusBarHeight = 0;
		        // getIdentifier returns 0 when the platform has no such dimension, and the status
		        // bar height then stays 0.
		        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		        if (resourceId > 0) {
		            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		        }
		        
				int barHeight = (int)mActivity.getResources().getDimension(R.dimen.titleBarHeight);
				
				// Height left under the title and status bars; for example 1920 - 144 - 72 = 1704.
				int usableHeight = realScreenH - barHeight - statusBarHeight;
				int cropAmount = mBackgroundBitmap.getHeight() - usableHeight;

				// Only a bitmap taller than that space is cropped, and it is cut from the top so
				// the bottom stays. With the numbers above, 1920 - 1704 = 216 rows are dropped and
				// rows 216 to 1919 are kept.
				if(cropAmount > 0){
					mBackgroundBitmap = Bitmap.createBitmap(
							mBackgroundBitmap,
							0,
							cropAmount,
							mBackgroundBitmap.getWidth(),
							usableHeight
							);
				}
				bgImage.setImageBitmap(mBackgroundBitmap);
			}
		}
		
		
		/*
		 * Firmenlogo
		 */
		if (!mGlobalPreferences.getLoginLogoUrl().equals("null")) {
			ImageView companyLogo = (ImageView) getView().findViewById(R.id.companyLogo);
			mCompanyBitmap = ImageLoader
					.loadBitmap(AppSettings.rootDir + "/GenericContent/"
							+ mGlobalPreferences.getLoginLogoUrl().hashCode());

			if (mCompanyBitmap != null) {
				// The logo is only scaled down, never up; for example, a 1440x400 logo on a
				// 1080-wide screen gets factor 0.75 and becomes 1080x300.
				if(mCompanyBitmap.getWidth()<=AppSettings.screenWidth){
					companyLogo.setImageBitmap(mCompanyBitmap);
				}else{
					float factor = AppSettings.screenWidth / (float) mCompanyBitmap.getWidth();

					companyLogo.setImageBitmap(Bitmap.createScaledBitmap(
							mCompanyBitmap,
							AppSettings.screenWidth,
							(int) (mCompanyBitmap.getHeight() * factor),
							true));
				}
			}
			// bringToFront order matters: logo, then banner, then the scroll view last, so the
			// login form is drawn above both images.
			companyLogo.bringToFront();
		}


		// MEA Banner
		ImageView caldetraLogo = (ImageView) getView().findViewById(R.id.caldetraBanner);
		if (mGlobalPreferences.getLoginMeaLogoEnabled()) {
			caldetraLogo.setVisibility(View.VISIBLE);
			caldetraLogo.bringToFront();
		} else {
			caldetraLogo.setVisibility(View.GONE);
		}
		
		// ScrollView
		ScrollView loginScrollView = (ScrollView) getView().findViewById(R.id.loginScrollView);
		loginScrollView.bringToFront();
	}

	private void initBeacon() {
		// Creates the beacon handler when there is none or it is not initialized yet;
		// getActivity() is assumed to be a MainActivity.
		if(((MainActivity)getActivity()).getBeaconHandler() == null || !((MainActivity)getActivity()).getBeaconHandler().isInitialized())
			((MainActivity)getActivity()).initBeaconHandler();
	}

	private void goToStartPageFragment() {
		// Used after a fresh login, a skip or a disabled login. Unlike skipToStartPageFragment, it
		// also resets the member version to -1, asks MeaUpdateManager to check members and
		// refreshes the chat menu counter before switching.
		Utils.hideKeyboard(getView(), getActivity());
		mGlobalPreferences.setVersionMember(-1);
		MeaUpdateManager updateManager = new MeaUpdateManager(null);
		updateManager.checkUpdate(EEventType.getMembers);

		ChatController chatController = ChatController.getInstance();
		chatController.updateChatMenuCounter("");

		MainMenuFragment.setupMenu();
		StartPageFragment startPageFragment = new StartPageFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.mainView, startPageFragment).commit();
	}

	/**
	 * Used when onStart finds an existing, restored or skipped session, so none of the refresh
	 * steps in goToStartPageFragment run.
	 */
	private void skipToStartPageFragment() {
		MainMenuFragment.setupMenu();
		StartPageFragment entryFragment = new StartPageFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.mainView, entryFragment).commit();
	}

	private void goToSetupFragment() {
		Utils.hideKeyboard(getView(), getActivity());
		SetupFragment setupFragment = new SetupFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.mainView, setupFragment)
				.commit();
	}

	private void goToApprovalFragment() {
		// Approval, configuration, setup and start page replace the login without a back-stack
		// entry, so Back does not return here.
		ApprovalFragment approvalFragment = new ApprovalFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.mainView, approvalFragment)
				.commit();
	}

	private void goToConfigurationFragment() {
		ConfigurationFragment configurationFragment = new ConfigurationFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.mainView, configurationFragment)
				.commit();
	}

	private void goToRegistrationFragment() {
		Utils.hideKeyboard(getView(), getActivity());
		RegistrationFragment registrationFragment = new RegistrationFragment();
		// Added to the back stack so Back returns to the login screen.
		getFragmentManager().beginTransaction()
				.replace(R.id.mainView, registrationFragment)
				.addToBackStack("REGISTER")
				.commit();
	}

	private void goToForgotPasswordFragment() {
		Utils.hideKeyboard(getView(), getActivity());
		ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
		// Also on the back stack, so Back from password recovery shows the login form again.
		getFragmentManager().beginTransaction()
				.replace(R.id.mainView, forgotPasswordFragment)
				.addToBackStack("FORGOT_PASSWORD")
				.commit();
	}

	private void goToChatFragment(String receiverID, String receiverName) {
		// Opens a chat with the given receiver ID and name, pushed onto the back stack under
		// CHAT_DETAIL.
		ChatDetailFragment fragment = new ChatDetailFragment();
		fragment.setReceiverID(receiverID);
		fragment.setReceiverName(receiverName);
		getFragmentManager().beginTransaction()
				.replace(R.id.mainView, fragment)
				.addToBackStack("CHAT_DETAIL")
				.commit();
	}
	
	@Override
	public String getName() {
		// Returns the static mName, shared by every instance.
		return mName;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}
}
