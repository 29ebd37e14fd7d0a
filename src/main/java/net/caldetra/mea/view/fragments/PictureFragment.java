package net.caldetra.mea.view.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.Photo;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.customViews.TouchImageView;

/**
 * Shows one picture full screen and swaps between a portrait-fitted and a landscape-fitted bitmap
 * as the accelerometer reports tilt, locking the activity orientation to match. In cached mode it
 * shows an image loaded from a URL instead of the two bitmaps.
 */
public class PictureFragment extends MeaFragment {

    private static final String mTAG = "Mea PictureFragment";
    private Bitmap mPortraitBitmap;
    private Bitmap mLandscapeBitmap;
    private boolean mIsLandscape;
    private Sensor mAccelerometer;
    private SensorManager mSensorManager;
    private boolean mLandscapeImageSet;
    private boolean mPortraitImageSet;
    private TouchImageView mImageView;
    private SensorEventListener mSensorEventListener;
    private boolean mUseCachedPicture;
    private String mCachedPictureUrl;
    private boolean mCachedImageSet;
    private int mCachedPicturePlaceholderId;
    /**
     * Static, so setName on any instance changes getName for every PictureFragment.
     */
    private static String mName;
    private String mPictureName;

    //Constasntructor, when PItureFragment is used to display Bitmap from a File
    public PictureFragment(String path, String pictureName) {
        // BitmapFactory.decodeFile returns null when the file cannot be decoded. Scaling then
        // throws, the exception is caught, and both bitmaps stay null.
        loadBitmapFromPath(path);
        mPictureName = pictureName;
    }

    //Constructor when PictureFragment is used to display Bitmap
    public PictureFragment(Bitmap pictureBitmap, String pictureName) {
        createScaledBitmaps(pictureBitmap);
        mPictureName = pictureName;
    }

    //Constructor when PictureFragment is used to display Bitmap from a Resource ID
    public PictureFragment(int imagereResourceID, String pictureName){
        loadBitmapFromResource(imagereResourceID);
        mPictureName = pictureName;
    }

    //Constructor when to use cached picture with url and defining a drawableResourceId for the placeholder
    public PictureFragment(String url, String pictureName, int placeHolderId){
        // Cached mode builds no bitmaps. setImage hands the placeholder and URL to the view once.
        mUseCachedPicture = true;
        mCachedPictureUrl = url;
        mCachedPicturePlaceholderId = placeHolderId;
        mPictureName = pictureName;
    }

    //Default Constructor
    public PictureFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");


        final RelativeLayout pictureLayout = (RelativeLayout) inflater.inflate(R.layout.picture_fragment, container, false);

        //Init SensorManager to get the AccelerometerData
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        //Create an SEL to register it and unregister
        mSensorEventListener = new SensorEventListener() {
            //When Sensor changes
            @Override
            public void onSensorChanged(SensorEvent event) {
                // get the change of the x,y,z values of the accelerometer
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // check if the device is in landscape orientation
                if (Math.abs(x) > y && Math.abs(x) > Math.abs(z) && !mIsLandscape) {
                    mIsLandscape = true;
                    pictureLayout.findViewById(R.id.titlebarLayout).setVisibility(View.GONE);
                    // The tilt tests repeat the outer check, so only the sign of x decides here:
                    // negative gives reverse landscape, zero or positive gives normal landscape.
                    if(Math.abs(x) > y && Math.abs(x) > Math.abs(z) && x < 0 ) {
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    if(Math.abs(x) > y && Math.abs(x) > Math.abs(z) && x >= 0) {
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    setImage(mIsLandscape);
                }

                // check if the device is in portrait orientation
                if(y > Math.abs(x) && y > Math.abs(z) || Math.abs(z) * 0.8 > y && Math.abs(z) * 0.8 > Math.abs(x) && mIsLandscape) {
                    mIsLandscape = false;
                    pictureLayout.findViewById(R.id.titlebarLayout).setVisibility(View.VISIBLE);
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    setImage(mIsLandscape);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        // The listener is only built here. onResume registers it and onPause removes it, so it
        // runs only while the fragment is visible.
        return pictureLayout;
    }

    //Initiate title, buttons and the image
    @Override
    public void onStart(){
        Log.d(mTAG, "onStart");
        GA.getInstance().trackScreen("Picture "+ mPictureName, getActivity().getApplicationContext());
        setTitle(mPictureName);
        enableBackButton();
        // Paging stays off while the picture is shown and is turned back on in onDestroyView.
        mActivity.setPagingEnabled(false);
        disableMenuButton();

        //Init ImageView by finding it iin Fragment
        mImageView = (TouchImageView) getView().findViewById(R.id.pictureImageView);

        //Init Portrait and Landscape orientation, when bitmap is there.
        //Todo: Check if it may good to check for the not null before updating the view.
        mImageView.setImageBitmap(mPortraitBitmap);
        // The argument is ignored because setImage reads mIsLandscape. If the set-flags are
        // already true from an earlier start, this call does nothing, and the portrait bitmap set
        // just above stays in the view.
        setImage(false);
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(mTAG, "onResume");
        // enable our sensor when the activity is resumed, which means when the component reappears
        mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(mTAG, "onPause");
        // disable listener in pause state to safe battery
        mSensorManager.unregisterListener(mSensorEventListener);
        super.onPause();
    }

    @Override
    public void onDestroyView(){
        Log.d(mTAG, "onDestroyView");
        // Orientation goes back to portrait when leaving.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mActivity.setPagingEnabled(true);
        enableMenuButton();
        // A view created anew gets the cached picture again.
        mCachedImageSet = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        // The bitmaps stay until the fragment itself goes, as onStart sets them again when the
        // view is created anew. The isRecycled checks prevent a bitmap from being recycled twice.
        if (mLandscapeBitmap != null && !mLandscapeBitmap.isRecycled())
            mLandscapeBitmap.recycle();
        if (mPortraitBitmap != null && !mPortraitBitmap.isRecycled())
            mPortraitBitmap.recycle();
        super.onDestroy();
    }

    //Creates the scaled bitmaps to be able to switch between landscape and portrait
    private void createScaledBitmaps(Bitmap originalBitmap){
        try{
            //Create landscape bitmap, scaled so its height fits the screen width
            if(originalBitmap.getHeight() <= AppSettings.screenWidth){
                mLandscapeBitmap = Bitmap.createBitmap(originalBitmap);
            } else {
                float ratio = (float) AppSettings.screenWidth / originalBitmap.getHeight();
                Bitmap landscapeScaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * ratio), AppSettings.screenWidth, true);
                mLandscapeBitmap = landscapeScaledBitmap;
            }

            //create portrait bitmap scaled to width to get the full image
            if(originalBitmap.getWidth() <= AppSettings.screenWidth){
                mPortraitBitmap = Bitmap.createBitmap(originalBitmap);
            } else {
                float ratio = (float) AppSettings.screenWidth / originalBitmap.getWidth();
                Bitmap portraitScaledBitmap = Bitmap.createScaledBitmap(originalBitmap, AppSettings.screenWidth, (int) (originalBitmap.getHeight() * ratio), true);
                mPortraitBitmap = portraitScaledBitmap;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void loadBitmapFromResource(int imagereResourceID) {
        try {
            Bitmap pictureBitmap = BitmapFactory.decodeResource(mActivity.getResources() , imagereResourceID);
            createScaledBitmaps(pictureBitmap);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void loadBitmapFromPath(String path) {
        try {
            Bitmap pictureBitmap = BitmapFactory.decodeFile(path);
            createScaledBitmaps(pictureBitmap);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The parameter is unused, and the mode comes from mIsLandscape. The paired flags make each
     * orientation's bitmap be set once per switch. In cached mode the URL is committed at most
     * once per view.
     */
    private void setImage(boolean islandScape) {

        if (mImageView != null) {

            if(!mUseCachedPicture) {
                if (mIsLandscape && !mLandscapeImageSet) {
                    mImageView.setImageBitmap(mLandscapeBitmap);
                    mLandscapeImageSet = true;
                    mPortraitImageSet = false;
                } else if (!mIsLandscape && !mPortraitImageSet) {
                    mImageView.setImageBitmap(mPortraitBitmap);
                    mPortraitImageSet = true;
                    mLandscapeImageSet = false;
                }
            } else{
                if(!mCachedImageSet && mUseCachedPicture){
                    mImageView.setCachedImagePlaceholder(mCachedPicturePlaceholderId);
                    mImageView.setCachedImageUrl(mCachedPictureUrl);
                    mImageView.commitCachedImage();
                    mCachedImageSet = true;
                }
            }
        }

    }

    @Override
    protected void handleBackButton() {
        //Check if Backstack is empty, so there is no other fragment behind this one. In that case go back to Gallery View.
        if(getFragmentManager().getBackStackEntryCount() == 0){
            ((BasicActivity) getActivity()).changeFragment(new GalleryFragment(), false);
        } else{
            super.handleBackButton();
        }
    }


    @Override
    public boolean initDeepLinkParams(String rawParams) {

        boolean success = true;

        //Check if arguments are send.
        String[] deepLinkParamsArray = rawParams.split("/");
        if (deepLinkParamsArray.length > 1) {
            // Parse long value for the picture id
            long pictureID;
            try {
                pictureID = Long.parseLong(deepLinkParamsArray[1]);
            } catch (Exception ex) {
                Log.w(mTAG, "initDeepLinkParams - Can not parse long values.");
                return false;
            }

            Photo photo = mDaoSession.getPhotoDao().load(pictureID);
            if (photo == null) {
                Log.w(mTAG, "initDeepLinkParams - Unknown picture id.");
                return false;
            }

            mCachedPictureUrl = photo.getUrl();
            mUseCachedPicture = true;
        } else{
            success = false;
        }

        return success;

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
