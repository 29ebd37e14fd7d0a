/*
 * Start screen with an optional full-width background image and company logo, both read from files
 * cached under the app root directory, plus a banner shown or hidden by a preference. onCreateView
 * fetches the connection and conference-WLAN manager singletons and resets the menu flag. onStart
 * sets up the menu, lays out the images, opens the side menu once per created view and may show a
 * WLAN pop-up. onDestroyView recycles both stored bitmaps.
 */
package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaConferenceWlanManager;
import net.caldetra.mea.util.manager.MeaConnectionManager;

public class StartPageFragment extends MeaFragment {

    private static final String mTAG = "MEA StartPageFragment";

    private String mName;
    private boolean mShowMenu;

    private Bitmap mCompanyBitmap;
    private Bitmap mBackgroundBitmap;
    private MeaConferenceWlanManager mProvidedWlan;
    private MeaConnectionManager mMeaConnectionManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        // Reset here so the side menu opens automatically once per view creation, not on every
        // onStart.
        mShowMenu = false;
        mMeaConnectionManager = MeaConnectionManager.getInstance();
        mProvidedWlan = MeaConferenceWlanManager.getInstance();
        View v = inflater.inflate(R.layout.start_page_fragment, container, false);
        v.setBackgroundColor(mGlobalPreferences.getLoginBackgroundColor());
        return v;
    }

    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");
        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }
        enableMenuButton();
        configureStartLayout();
        if (!mShowMenu) {
            mActivity.showMenu();
            mShowMenu = true;
        }
        showWlanNotice();

        super.onStart();
    }

    @Override
    public void onDestroyView() {
        Log.d(mTAG, "onDestroyView");
        // Guarded because either bitmap may be null when its URL is "null" or loading failed, and
        // recycling twice is avoided.
        if (mCompanyBitmap != null && !mCompanyBitmap.isRecycled()) {
            mCompanyBitmap.recycle();
        }
        if (mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()) {
            mBackgroundBitmap.recycle();
        }
        super.onDestroyView();
    }

    private void showWlanNotice() {
        // Shown only when the WLAN manager's conditions hold and the preference reports the pop-up
        // as not yet shown. Only the second button opens the Wi-Fi network selector; the other
        // button and cancelling do nothing.
        if (mProvidedWlan.checkConditions() && !mGlobalPreferences.getWlanPopUpShown()) {
            mProvidedWlan.showWlanPopup(getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing.
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMeaConnectionManager.openWifiNetworkSelector();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        }
    }

    private void configureStartLayout() {
        // The literal string "null" marks an unset URL.
        if (!mGlobalPreferences.getLoginBackgroundImageUrl().equals("null")) {
            ImageView bgImage = (ImageView)getView().findViewById(R.id.bgImage);

            // The cached file is named after the URL's hashCode inside GenericContent, so a
            // changed URL points to a different file.
            mBackgroundBitmap = ImageLoader.loadBitmap(AppSettings.rootDir + "/GenericContent/" + mGlobalPreferences.getLoginBackgroundImageUrl().hashCode());
            if (mBackgroundBitmap != null) {
                // Scales to the screen width and keeps the aspect ratio: a 540×800 image on a
                // 1080-wide screen gives factor 2.0 and a size of 1080×1600.
                float scaleFactor = (float) AppSettings.screenWidth / mBackgroundBitmap.getWidth();
                mBackgroundBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, AppSettings.screenWidth, (int) ((mBackgroundBitmap.getHeight() * scaleFactor)), true);

                int notificationBarHeight = 0;
                // Looks up the platform's status bar height; if the resource is missing, it stays
                // 0.
                int notificationBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (notificationBarId > 0) {
                    notificationBarHeight = getResources().getDimensionPixelSize(notificationBarId);
                }
                int titlebarHeight = (int)mActivity.getResources().getDimension(R.dimen.titleBarHeight);
                // The visible height is the screen minus the title bar and status bar, for example
                // 1920 − 120 − 72 = 1728. A 2000-tall bitmap loses 272 rows from the top, keeping
                // the bottom part.
                int screenHeight = AppSettings.screenHeight - titlebarHeight - notificationBarHeight;
                int pixelToCrop = mBackgroundBitmap.getHeight() - screenHeight;
                if (pixelToCrop > 0) {
                    mBackgroundBitmap = Bitmap.createBitmap(mBackgroundBitmap, 0, pixelToCrop, mBackgroundBitmap.getWidth(), screenHeight);
                }
                bgImage.setImageBitmap(mBackgroundBitmap);
            }
        }

        if (!mGlobalPreferences.getLoginLogoUrl().equals("null")) {
            ImageView companyLogo = (ImageView)getView().findViewById(R.id.companyLogo);

            mCompanyBitmap = ImageLoader.loadBitmap(AppSettings.rootDir + "/GenericContent/" + mGlobalPreferences.getLoginLogoUrl().hashCode());
            if (mCompanyBitmap != null) {
                // Logos are only ever scaled down to the screen width; narrower ones keep their
                // own size.
                if (mCompanyBitmap.getWidth() <= AppSettings.screenWidth) {
                    companyLogo.setImageBitmap(mCompanyBitmap);
                } else {
                    float scaleFactor = (float) AppSettings.screenWidth / mCompanyBitmap.getWidth();
                    companyLogo.setImageBitmap(Bitmap.createScaledBitmap(mCompanyBitmap, AppSettings.screenWidth, (int) ((mCompanyBitmap.getHeight() * scaleFactor)), true));
                }
            }
            companyLogo.bringToFront();
        }

        // Each bringToFront moves a view to the top in turn, so the title bar, raised last, ends
        // up above the logo and banner.
        ImageView caldetraLogo = (ImageView)getView().findViewById(R.id.caldetraBanner);
        if (mGlobalPreferences.getLoginMeaLogoEnabled()) {
            caldetraLogo.setVisibility(View.VISIBLE);
            caldetraLogo.bringToFront();
        } else {
            caldetraLogo.setVisibility(View.GONE);
        }
        getView().findViewById(R.id.titleBar).bringToFront();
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
