/*
 * Shows one image of points of interest with a list of those points, and zooms the image to a
 * point when its list row is tapped. onStart loads the image record and every point from the
 * database, sorts the points, and inserts a null at index 0 so list positions match the adapter's
 * rows; the first row is never handled as a point. The selection is held in the mLastPos and
 * static mLastClickId pair, which onCreate resets, and the click handler toggles between zooming
 * in and zooming out. Network results rebuild the same list, and turning the device to landscape
 * opens ImageActivity.
 */
package net.caldetra.mea.view.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.FragmentController;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.ImagePOI;
import net.caldetra.mea.model.greenDao.PointsOfInterest;
import net.caldetra.mea.model.greenDao.PointsOfInterestDao;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.comparators.PointsOfInterestIndexComparator;
import net.caldetra.mea.view.activities.ImageActivity;
import net.caldetra.mea.view.adapter.PointsOfInterestListViewAdapter;
import net.caldetra.mea.view.customViews.CachedImageView;
import net.caldetra.mea.view.customViews.POIImageView;

public class PointsOfInterestFragment extends MeaFragment implements NetworkControllerListener {


    private static final String TAG = "MEA Points of Interest";
    private static final float ZOOM_IN_FACTOR = 3.0f;
    /**
     * Static, so every instance of this fragment shares one name, and setName on any instance
     * changes what getName returns for all of them.
     */
    private static String mName;
    private Bitmap mImageBitmap;
    private POIImageView mImageView;
    private PointsOfInterestListViewAdapter mPointsOfInterestAdapter;
    private float mScaleFactor;
    /**
     * The image is assumed to be this many pixels wide. The loaded bitmap's own width is never
     * read, so the scale factor depends only on this value and the screen width.
     */
    private int mOriginalWidth = 2000;
    /**
     * Row position of the current selection, or -1 when nothing is selected. Together with
     * mLastClickId it decides whether a tap zooms in or out.
     */
    private int mLastPos;
    /**
     * Static, so the selection outlives a recreated view and can be read through
     * getCurrentSelectedItemId. onCreate resets it to -1.
     */
    private static int mLastClickId;

    private List<PointsOfInterest> mPointsOfInterestList;
    private ListView mListPOI;

    private RelativeLayout mPopUpLayout;
    private ImagePOI mImgPOI;
    /**
     * Primary key of the image record that is loaded in onStart and again after a network refresh.
     */
    private long mId = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLastPos = -1;
        mLastClickId = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View layout = inflater.inflate(R.layout.points_of_interest, container, false);
        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

        return layout;
    }


    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        mGoogleAnalytics.trackScreen("POI", getActivity().getApplicationContext());
        mImgPOI = mDaoSession.getImagePOIDao().load(mId);
        PointsOfInterestDao pointsOfInterestDao = DatabaseController.getDaoSession().getPointsOfInterestDao();
        QueryBuilder<PointsOfInterest> qbPointsOfInterest = pointsOfInterestDao.queryBuilder();
        mPointsOfInterestList = qbPointsOfInterest.list();
        Collections.sort(mPointsOfInterestList, new PointsOfInterestIndexComparator());
        // The null placeholder shifts each point by one, so mPointsOfInterestList.get(position)
        // returns the point for the tapped row. The click handler skips position 0.
        mPointsOfInterestList.add(0, null);
        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }
        setTitle(getName());


        mImageView = (POIImageView) getView().findViewById(R.id.poiImageView);

        mPointsOfInterestAdapter = new PointsOfInterestListViewAdapter(getActivity(), R.layout.item_poi, getFragmentManager());
        mPopUpLayout = (RelativeLayout) getView().findViewById(R.id.poiPopUpLayout);
        final TextView popUpText = (TextView) getView().findViewById(R.id.poiLinkPopUpText);
        RelativeLayout popUp = (RelativeLayout) getView().findViewById(R.id.roundedLayout);
        GradientDrawable shape = (GradientDrawable) popUp.getBackground();
        shape.setColor(mGlobalPreferences.getListItemBackgroundColor());
        popUpText.setText(getResources().getString(R.string.poiLinkText));
        popUpText.setTextColor(mGlobalPreferences.getContentTextColor());
        ImageView ArrowIcon = (ImageView) getView().findViewById(R.id.arrowIcon);
        ArrowIcon.setColorFilter(getResources().getColor(R.color.black));
        ImageView ArrowShapeDown = (ImageView) getView().findViewById(R.id.poiLinkPopUpArrowDown);
        LayerDrawable bgShape = (LayerDrawable) ArrowShapeDown.getBackground();
        bgShape.setColorFilter(mGlobalPreferences.getListItemBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

        // This compares against the text "null", not a null reference. Any other URL is loaded
        // relative to RequestDefinitions.pageURL.
        if (!mImgPOI.getImageUrl().equals("null")) {

            mImageView.setCachedImagePlaceholder(R.drawable.imageplaceholder);
            mImageView.setCachedImageUrl((RequestDefinitions.pageURL) + mImgPOI.getImageUrl());

            //Scale the image to the screen width once it is loaded
            mImageView.commitCachedImage(new CachedImageView.LoadListener() {
                @Override
                public void loadFinished() {
                    mImageBitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
                    // Example: a screen 1080 pixels wide gives 1080 / 2000 = 0.54, so a bitmap
                    // 3000 pixels high is shown at a height of ceil(3000 * 0.54) = 1620.
                    mScaleFactor = (float) AppSettings.screenWidth / (float) mOriginalWidth;
                    mImageView.setImage(mImageBitmap, (int) Math.ceil(mImageBitmap.getHeight() * mScaleFactor));
                }
            });
        }

        mListPOI = (ListView) getView().findViewById(R.id.poiListView);
        mListPOI.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
        mListPOI.setDividerHeight((int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));
        mListPOI.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListPOI.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            final int position, long id) {
                        if(position != 0) {

                            final PointsOfInterest poi = mPointsOfInterestList.get(position);
                            // Coordinates are stored as text and are parsed here as whole numbers.
                            int xPos = Integer.parseInt(poi.getPoiX());
                            int yPos = Integer.parseInt(poi.getPoiY());
                            final View.OnClickListener listener;
                            Log.d(TAG, "poi.getPoiLink() - " + poi.getPoiLink());
                            if (!poi.getPoiLink().equals("")) {
                                final String link = poi.getPoiLink();
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.d(TAG, "click - link: " + link );
                                        String[] linkArr = link.split("://");
                                        if (linkArr.length > 1) {
                                            FragmentController.getInstance().deepLinkNavigation(linkArr[1]);
                                        }
                                    }
                                };
                                // The popup's click listener is set only when the point has a
                                // link. For a point without one, the zoom call receives a listener
                                // that does nothing.
                                mPopUpLayout.setOnClickListener(listener);
                            } else {
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                };
                            }
                            Log.d(TAG, "link: " + poi.getPoiLink());
                            // Tapping the selected row again clears the selection and zooms out.
                            // Tapping any other row selects it and zooms by ZOOM_IN_FACTOR to its
                            // coordinates, passing along the popup and the link.
                            if (position == mLastPos && mLastClickId != -1) {
                                mLastPos = -1;
                                mLastClickId = -1;
                                mListPOI.setItemChecked(position, false);
                                mImageView.smoothZoomOut();
                            } else {
                                mLastPos = position;
                                mLastClickId = position;
                                mListPOI.setItemChecked(position, true);
                                mImageView.smoothZoomToPosition(xPos, yPos, ZOOM_IN_FACTOR, listener, mPopUpLayout, poi.getPoiLink());
                            }
                        }
                    }
                }
        );

        updateView();

        // Restores the check mark for a selection kept from before the view was rebuilt, because
        // the static field survives view recreation.
        if(mLastClickId != -1){
            mListPOI.setItemChecked(mLastClickId, true);
        }

        super.onStart();

        // Lets the activity rotate with the sensor, so onConfigurationChanged can detect a switch
        // to landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    public static int getCurrentSelectedItemId() {
        return mLastClickId;
    }


    /**
     * Notifies the adapter and then reattaches it to the list, which makes the list reload its
     * rows.
     */
    public void updateView() {
        // updating List adapter
        mPointsOfInterestAdapter.notifyDataSetChanged();
        mListPOI.setAdapter(mPointsOfInterestAdapter);
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... result) {
        // result[0] is cast to String, so every result sent to this listener must carry a string
        // first. A result of "-1" leaves the data untouched.
        String resultString = (String) result[0];

        if (type == EEventType.getOfflineData && !resultString.equals("-1")) {
            mPointsOfInterestAdapter.refreshData();
            // Rebuilt the same way as in onStart, with a null at index 0, so positions keep
            // matching the adapter. The list view's adapter is not set again here.
            List<PointsOfInterest> refreshedList = DatabaseController.getDaoSession().getPointsOfInterestDao().queryBuilder().list();
            Collections.sort(refreshedList, new PointsOfInterestIndexComparator());
            refreshedList.add(0, null);
            mPointsOfInterestList = refreshedList;
            mImgPOI = mDaoSession.getImagePOIDao().load(mId);
            Log.d(TAG, "POI Data Refreshed");
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged - newConfig.orientation: " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent intent = new Intent(getActivity(), ImageActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroy");
        // Stops network results from reaching this fragment once its view is gone.
        // onNetworkTaskFinished works through the adapter, which belongs to that view.
        mNetworkController.removeNetworkListener(this);
        super.onDestroyView();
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
