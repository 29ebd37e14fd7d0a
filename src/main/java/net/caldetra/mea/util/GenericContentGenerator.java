/*
 * Builds a scrollable Android view tree from a JSON array of page elements. The constructor puts a
 * padded vertical LinearLayout inside a ScrollView, adds that to the caller's container, and works
 * out a usable width and a 16:9 height from the screen width. generateContent parses the array,
 * sorts it with CustomPageComparator, and passes each element's "page_element_content" to an add
 * method chosen by its "type" string; each add method appends its views to the inner layout in
 * sorted order. Clicks on buttons, images and videos either start an Activity through an Intent or
 * replace the fragment in R.id.mainView and push the change on the back stack. Map elements host a
 * TouchableMapFragment that a Handler loop polls until its map is ready.
 */
package net.caldetra.mea.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.Const;
import net.caldetra.mea.controll.FragmentController;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.comparators.CustomPageComparator;
import net.caldetra.mea.view.customViews.CachedImageView;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.fragments.CachedPdfFragment;
import net.caldetra.mea.view.fragments.PictureFragment;
import net.caldetra.mea.view.fragments.TouchableMapFragment;
import net.caldetra.mea.view.fragments.VideoFragment;
import net.caldetra.mea.view.fragments.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is bound to one Activity and FragmentManager. Each add method catches and prints
 * its own exceptions, so a malformed element of a known type is skipped and the elements after it
 * still render.
 */
public class GenericContentGenerator {

    /**
     * Used only when a custom-schema button link has nothing after "://".
     */
    private final static String TAG = "Mea GenericContentGenerator";
    /**
     * The inner vertical layout that every element is appended to; it is the scroll view's child,
     * not the container passed to the constructor.
     */
    private LinearLayout mContainer;
    private Activity mActivity;
    private FragmentManager mFragmentManager;
    /**
     * Kept as a field so a map touch can stop this scroll view from intercepting the gesture.
     */
    private ScrollView mContentScrollView;
    private GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
    /**
     * Shared by all map elements; each map's loader overwrites it once its map is ready, so it
     * holds the map that finished loading last.
     */
    private GoogleMap mGoogleMap;

    /**
     * Multiplier from dp to pixels, used for JSON spacing values and the fixed button spacings.
     */
    private float mDensity;
    /**
     * Screen width minus the left and right padding; images, maps and video teasers all use this
     * width.
     */
    private int mUsableWidth;
    /**
     * mUsableWidth times 0.5625 (9/16), the height of maps and video teasers.
     */
    private int mCorrespondingHeight;

    public GenericContentGenerator(LinearLayout container, Activity activity, FragmentManager fragmentManager){
        mActivity = activity;
        mFragmentManager = fragmentManager;
        mDensity = AppSettings.density;

        // Add Content Scroll View to pass onTouch events to MapView
        FrameLayout.LayoutParams scrollViewParameters = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mContentScrollView = new ScrollView(mActivity);
        mContentScrollView.setLayoutParams(scrollViewParameters);
        container.addView(mContentScrollView);

        // getDimension returns pixels even though the variable is named in dp; the same value pads
        // all four sides and is subtracted twice from the width below.
        float paddingDp = mActivity.getResources().getDimension(R.dimen.activity_horizontal_margin);

        LinearLayout.LayoutParams containerParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainer = new LinearLayout(mActivity);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setLayoutParams(containerParameters);
        mContainer.setPadding((int) paddingDp, (int) paddingDp, (int) paddingDp, (int) paddingDp);

        // Example: a 1080 px screen with 48 px padding gives 1080 - 96 = 984 px usable width.
        mUsableWidth = (int) (AppSettings.screenWidth - (2 * paddingDp));
        // Continuing the example, 984 * 0.5625 = 553.5, truncated to 553 px.
        mCorrespondingHeight = (int) (mUsableWidth *.5625);

        mContentScrollView.addView(mContainer);
    }

    /**
     * Expects a top-level JSON array. A parse failure, or an element without
     * "page_element_content" or "type", throws into the outer catch and ends the loop; views added
     * before that point stay. Unknown type strings match no branch and are skipped. Calling this
     * again appends to the existing views unless freeMemoryOfGenerator ran first.
     */
    public void generateContent(String rawJsonDocument){
        try {
            JSONArray jsonArray = new JSONArray(rawJsonDocument);

            // Fill the sortable List.
            List<JSONObject> jsonSortList = new ArrayList<>();
            // The JSONArray is copied into a List because Collections.sort needs a List.
            for (int IndexForList = 0; IndexForList < jsonArray.length(); IndexForList++){
                jsonSortList.add(jsonArray.getJSONObject(IndexForList));
            }
            // Sort the page elements.
            Collections.sort(jsonSortList, new CustomPageComparator());

            // Each if is checked independently, but a type string can equal at most one of the
            // literals, so each element produces at most one add call.
            for (JSONObject personJsonObject : jsonSortList){
                JSONObject jsonObject = personJsonObject.getJSONObject("page_element_content");
                String contentType = jsonObject.getString("type");
                if (contentType.equals("video")){
                    addVideoElement(jsonObject);
                }
                if (contentType.equals("vertical_spacing")){
                    addVerticalSpacingElement(jsonObject);
                }
                if (contentType.equals("text")){
                    addTextElement(jsonObject);
                }
                if (contentType.equals("image")){
                    addImageElement(jsonObject);
                }
                if (contentType.equals("map")){
                    addMapElement(jsonObject);
                }
                if (contentType.equals("push_button")){
                    addButtonElement(jsonObject);
                }
                if (contentType.equals("headline")){
                    addHeadlineElement(jsonObject);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the inner layout; the scroll view stays in the constructor's container, so the
     * generator can be filled again with generateContent.
     */
    public void freeMemoryOfGenerator() {
        mContainer.removeAllViews();
    }

    /**
     * The spacing arrives as a string, is parsed as whole dp and scaled to pixels: "10" at density
     * 2.0 gives a 20 px high, full-width empty view. A non-numeric value throws
     * NumberFormatException, which the catch below swallows, so no spacer is added.
     */
    private void addVerticalSpacingElement(JSONObject jsonObject){
        try {
            String content = jsonObject.getString("vertical_spacing_value");
            int spacing = Integer.valueOf(content);
            spacing = (int) (spacing * mDensity);

            LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    spacing);
            View spacingElement = new View(mActivity);
            spacingElement.setLayoutParams(viewLayoutParams);

            mContainer.addView(spacingElement);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Links inside the prepared text are routed through LinkMovementToWebView with this
     * generator's FragmentManager, and link colour follows the corporate colour.
     */
    private void addTextElement(JSONObject jsonObject){
        try {
            CharSequence content = Utils.prepareContent(jsonObject.getString("text_content"));

            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            MeaLightTextView textElement = new MeaLightTextView(mActivity);
            textElement.setText(content);
            textElement.setTextColor(mGlobalPreferences.getContentTextColor());
            // COMPLEX_UNIT_PX matches getDimension, which already returns pixels, so the size is not
            // scaled a second time.
            textElement.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.mainTextSize));
            textElement.setLinkTextColor(mGlobalPreferences.getCorporateColor());
            textElement.setMovementMethod(new LinkMovementToWebView(mFragmentManager));
            textElement.setLayoutParams(textViewLayoutParams);

            mContainer.addView(textElement);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same view as addTextElement, but reads "headline_content", uses the larger
     * detailsDescriptionTextSize dimension and a bold typeface.
     */
    private void addHeadlineElement(JSONObject jsonObject){
        try {
            CharSequence content = Utils.prepareContent(jsonObject.getString("headline_content"));

            LinearLayout.LayoutParams headlineLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            MeaLightTextView headlineElement = new MeaLightTextView(mActivity);
            headlineElement.setText(content);
            headlineElement.setTextColor(mGlobalPreferences.getContentTextColor());
            headlineElement.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.detailsDescriptionTextSize));
            headlineElement.setTypeface(null, Typeface.BOLD);
            headlineElement.setLinkTextColor(mGlobalPreferences.getCorporateColor());
            headlineElement.setMovementMethod(new LinkMovementToWebView(mFragmentManager));
            headlineElement.setLayoutParams(headlineLayoutParams);

            mContainer.addView(headlineElement);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The outer container has a corporate-coloured rounded background and 1 dp padding, so a thin
     * ring of that colour shows around the inner text view. With outline on, the inner view is
     * filled with the background colour and uses corporate-coloured text, which reads as an
     * outlined button. With it off, the inner view is filled with the corporate colour and uses
     * the contrast text colour. A missing "button_extern" or "button_outline" key throws and skips
     * the button.
     */
    private void addButtonElement(JSONObject jsonObject){
        try {
            String buttonText = jsonObject.getString("button_title");
            final String link = jsonObject.getString("button_link");
            final boolean externEnabled = jsonObject.getBoolean("button_extern");
            final boolean outlineEnabled = jsonObject.getBoolean("button_outline");
            // The lower-cased copy drives the case-insensitive prefix and suffix checks in
            // buttonClick; the original link is kept for targets whose case can matter.
            final String linkForCheck = link.toLowerCase();

            int buttonHeight = (int) mActivity.getResources().getDimension(R.dimen.buttonHeight);
            // Fixed sizes in dp scaled by density: 1 for the outline ring, 7 for the top and
            // bottom margins, 5 for the horizontal text padding.
            int spacingOutline = (int) (1 * mDensity);
            int marginTopAndBottom = (int) (7 * mDensity);
            int textPadding = (int) (5 * mDensity);

            LinearLayout.LayoutParams buttonContainerParameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
            buttonContainerParameters.setMargins(0, marginTopAndBottom, 0, marginTopAndBottom);

            LinearLayout buttonContainer = new LinearLayout(mActivity);
            buttonContainer.setOrientation(LinearLayout.VERTICAL);
            buttonContainer.setLayoutParams(buttonContainerParameters);
            buttonContainer.setPadding(spacingOutline, spacingOutline, spacingOutline, spacingOutline);
            buttonContainer.setGravity(Gravity.CENTER);
            buttonContainer.setBackgroundResource(R.drawable.button_container_round_edges);
            // SRC_ATOP tints only the drawable's opaque pixels, so the rounded-corner shape is
            // kept while its colour changes.
            buttonContainer.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (outlineEnabled){
                MeaRegularTextView buttonElementWithOutLine = new MeaRegularTextView(mActivity);
                buttonElementWithOutLine.setGravity(Gravity.CENTER);
                buttonElementWithOutLine.setPadding(textPadding, 0, textPadding, 0);
                buttonElementWithOutLine.setText(Html.fromHtml(buttonText));
                buttonElementWithOutLine.setTextColor(mGlobalPreferences.getCorporateColor());
                buttonElementWithOutLine.setEllipsize(TextUtils.TruncateAt.END);
                // Single line with end ellipsis keeps long titles inside the fixed button height.
                buttonElementWithOutLine.setSingleLine(true);
                buttonElementWithOutLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.detailsDescriptionTextSize));
                buttonElementWithOutLine.setLayoutParams(buttonLayoutParams);
                buttonElementWithOutLine.setBackgroundResource(R.drawable.button_round_edges);
                buttonElementWithOutLine.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                buttonElementWithOutLine.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        buttonClick(linkForCheck, link, externEnabled);
                    }
                });
                buttonContainer.addView(buttonElementWithOutLine);
            } else {
                MeaLightTextView buttonElementNoOutLine = new MeaLightTextView(mActivity);
                buttonElementNoOutLine.setGravity(Gravity.CENTER);
                buttonElementNoOutLine.setPadding(textPadding, 0, textPadding, 0);
                buttonElementNoOutLine.setText(Html.fromHtml(buttonText));
                buttonElementNoOutLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.detailsDescriptionTextSize));
                buttonElementNoOutLine.setTextColor(mGlobalPreferences.getCorporateContrastColor());
                buttonElementNoOutLine.setEllipsize(TextUtils.TruncateAt.END);
                buttonElementNoOutLine.setSingleLine(true);
                buttonElementNoOutLine.setLayoutParams(buttonLayoutParams);
                buttonElementNoOutLine.setBackgroundResource(R.drawable.button_round_edges);
                buttonElementNoOutLine.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
                buttonElementNoOutLine.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        buttonClick(linkForCheck, link, externEnabled);
                    }
                });
                buttonContainer.addView(buttonElementNoOutLine);
            }
            mContainer.addView(buttonContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buttonClick(String linkForCheck, String link, boolean externEnabled){
        if(!linkForCheck.equals("") && linkForCheck.startsWith("tel:")){
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            // The dial and mail branches pass the lower-cased link, so any upper-case characters
            // in the number or address are lost.
            dialIntent.setData(Uri.parse(link.toLowerCase()));
            mActivity.startActivity(dialIntent);
        } else if(!linkForCheck.equals("") && linkForCheck.endsWith(".pdf")){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(link));
            mActivity.startActivity(browserIntent);
        } else if(!linkForCheck.equals("") && linkForCheck.startsWith("mailto:")){
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(link.toLowerCase()));
            mActivity.startActivity(emailIntent);
        } else if(!linkForCheck.equals("") && linkForCheck.startsWith(mActivity.getString(R.string.custom_schema))){
            String[] split = linkForCheck.split("://");
            if (split.length > 1) {
                FragmentController.getInstance().deepLinkNavigation(split[1]);
            } else {
                Log.e(TAG, "Can not parse deepLink: " + linkForCheck);
            }
        } else if(!linkForCheck.equals("")) {
            if(!externEnabled){
                // In-app web view: it replaces the content of R.id.mainView, and the back stack
                // entry lets Back return to this page.
                WebViewFragment webViewFragment = new WebViewFragment(link, true);
                mFragmentManager.beginTransaction().replace(R.id.mainView, webViewFragment).addToBackStack("WEB_VIEW").commit();
            } else {
                // External links are handed to whatever Activity handles ACTION_VIEW for that URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(link));
                mActivity.startActivity(browserIntent);
            }
        }
    }

    /**
     * The image URL is RequestDefinitions.pageURL followed by "image_src". Click handling depends
     * on "image_link" and the gallery flag. If the link equals the string "null" and the gallery
     * is on, the image opens full screen in a PictureFragment. If the link is "null" and the
     * gallery is off, there is no click listener. Any other link opens a CachedPdfFragment when it
     * contains ".pdf" (case-sensitive) and a WebViewFragment otherwise, and the gallery flag is
     * ignored.
     */
    private void addImageElement(JSONObject jsonObject) {
        try {
            final String pictureTitle = jsonObject.getString("image_title");
            final boolean galleryModeEnabled = jsonObject.getBoolean("image_gallery_mode");
            String pictureSrc = jsonObject.getString("image_src");
            final String pictureLink = jsonObject.getString("image_link");

            final StringBuilder sourceBuilder = new StringBuilder();
            sourceBuilder.append(RequestDefinitions.pageURL);
            sourceBuilder.append(pictureSrc);

            // The width is fixed to mUsableWidth and the height wraps; with adjustViewBounds the
            // height follows the loaded image's aspect ratio instead of the 16:9 height.
            LinearLayout.LayoutParams teaserLayoutParams = new LinearLayout.LayoutParams(
                    mUsableWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            CachedImageView imageElement= new CachedImageView(mActivity);
            imageElement.setLayoutParams(teaserLayoutParams);
            imageElement.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageElement.setAdjustViewBounds(true);
            if (pictureLink.equals("null") && galleryModeEnabled) {
                imageElement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The full-screen picture reuses the same built URL and the same
                        // placeholder drawable as the inline image.
                        PictureFragment pictureFragment = new PictureFragment(sourceBuilder.toString(), pictureTitle, R.drawable.imageplaceholder);
                        mFragmentManager.beginTransaction().replace(R.id.mainView, pictureFragment).addToBackStack("PICTURE").commit();

                    }
                });
            }
            else if(!pictureLink.equals("null")) {
                imageElement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pictureLink.contains(".pdf")) {
                            CachedPdfFragment cachedPdfFragment = new CachedPdfFragment(pictureLink);
                            mFragmentManager.beginTransaction().replace(R.id.mainView, cachedPdfFragment).addToBackStack("DOCUMENT").commit();
                        } else {
                            WebViewFragment webViewFragment = new WebViewFragment(pictureLink, true);
                            mFragmentManager.beginTransaction().replace(R.id.mainView, webViewFragment).addToBackStack("WEB_VIEW").commit();
                        }
                    }
                });
            }
            imageElement.setCachedImagePlaceholder(R.drawable.imageplaceholder);
            imageElement.setCachedImageUrl(sourceBuilder.toString());
            // Requests mUsableWidth with Const.CIV_KEEP_HEIGHT_RATIO; all of these setters are
            // called before commitCachedImage.
            imageElement.setCachedImageDimensions(mUsableWidth, Const.CIV_KEEP_HEIGHT_RATIO);
            imageElement.commitCachedImage();

            mContainer.addView(imageElement);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zoom, latitude and longitude arrive as strings parsed with Float.valueOf, so coordinates
     * carry float precision before they widen to the doubles LatLng holds. A non-numeric value
     * throws, and the catch skips the map. The container gets a generated id so the fragment
     * transaction can target it.
     */
    private void addMapElement(JSONObject jsonObject) {
        try {
            final float zoomFactor = Float.valueOf(jsonObject.getString("map_zoom_factor"));
            final String location = jsonObject.getString("map_location_name");
            final LatLng currentAddress = new LatLng(Float.valueOf(jsonObject.getString("map_lat")), Float.valueOf(jsonObject.getString("map_lon")));

            LinearLayout.LayoutParams mapLayoutParams = new LinearLayout.LayoutParams(
                    mUsableWidth,
                    mCorrespondingHeight);

            // Create LinearLayout container for the map
            final LinearLayout mapContainer = new LinearLayout(mActivity);
            mapContainer.setLayoutParams(mapLayoutParams);
            mapContainer.setId(View.generateViewId());

            final TouchableMapFragment mapFragment = new TouchableMapFragment();
            // A touch on the map stops the enclosing ScrollView from intercepting the gesture, so
            // the map can be dragged without scrolling the page.
            mapFragment.setListener(new TouchableMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                    mContentScrollView.requestDisallowInterceptTouchEvent(true);
                }
            });
            // Created on the calling thread, so the retries run on that thread's Looper.
            final Handler mapLoader = new Handler();
            // Retries every second until the map fragment is attached and its map is available
            final Runnable mapLoadRoutine = new Runnable()
            {
                @Override
                public void run()
                {
                    // There are three states, each re-checked one second later. If the container
                    // is on screen and the fragment is not visible, the fragment is added and a
                    // retry is scheduled. If the fragment is visible and its map is ready, the
                    // marker and camera are set and no retry is posted. Otherwise, for example
                    // when the container is not yet shown, it simply retries.
                    if(mapContainer.isShown() && !mapFragment.isVisible()) {
                        mFragmentManager.beginTransaction().add(mapContainer.getId() ,mapFragment).commit();
                        mapLoader.postDelayed(this, 1000);
                    } else if(mapFragment.isVisible()) {
                        mGoogleMap = mapFragment.getMap();
                        if(mGoogleMap == null){
                            mapLoader.postDelayed(this, 1000);
                        } else {
                            // Polling ends on this branch, which is reached once the
                            // fragment is visible and getMap() returns a map. It also pauses
                            // while the container is detached from the window.
                            mGoogleMap.addMarker(new MarkerOptions().position(currentAddress).title(location));
                            // moveCamera jumps to the location at the given zoom; the following
                            // zoomTo animation targets that same zoom.
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentAddress, zoomFactor));
                            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomFactor));
                        }
                    } else {
                        mapLoader.postDelayed(this, 1000);
                    }
                }
            };
            // On attach, any pending run is removed before reposting, so only one polling chain
            // exists, and polling restarts only if the fragment still has no map. On detach,
            // pending runs are removed.
            mapContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    mapLoader.removeCallbacks(mapLoadRoutine);
                    if (mapFragment.getMap() == null) {
                        mapLoader.post(mapLoadRoutine);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    mapLoader.removeCallbacks(mapLoadRoutine);
                }
            });
            // This first run happens before mapContainer is added to mContainer, so isShown is
            // false and it lands in the final else branch, which schedules the next check a second
            // later.
            mapLoadRoutine.run();

            // Add MapWrapper to Main Container
            mContainer.addView(mapContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The teaser shows a play icon centred on a black 16:9 box; when "video_poster_image" is not
     * the string "null", the image is pageURL plus that path, set up with
     * setCachedImageAsBackground(true). If both an MP4 path and a YouTube id are present, the
     * YouTube listener is set second and replaces the MP4 one, so the YouTube video plays. If both
     * are "null", the teaser has no click action.
     */
    private void addVideoElement(JSONObject jsonObject) {
        try {
            final String videoTitle = jsonObject.getString("video_title");
            final String sourceMP4 = jsonObject.getString("video_src_mp4");
            final String youtubeID = jsonObject.getString("video_youtube_id");
            final String teaserSource = jsonObject.getString("video_poster_image");

            final StringBuilder sourceBuilder = new StringBuilder();
            sourceBuilder.append(RequestDefinitions.pageURL);
            sourceBuilder.append(teaserSource);

            CachedImageView teaserImageElement = new CachedImageView(mActivity);

            if (!teaserSource.equals("null")) {
                LinearLayout.LayoutParams teaserLayoutParams = new LinearLayout.LayoutParams(
                        mUsableWidth,
                        mCorrespondingHeight);
                teaserImageElement.setLayoutParams(teaserLayoutParams);
                teaserImageElement.setScaleType(ImageView.ScaleType.CENTER);
                teaserImageElement.setBackgroundColor(mActivity.getResources().getColor(R.color.black));
                teaserImageElement.setCachedImageUrl(sourceBuilder.toString());
                teaserImageElement.setCachedImageDimensions(mUsableWidth, Const.CIV_KEEP_HEIGHT_RATIO);
                // The play_button drawable set next as the image resource stays centred by
                // ScaleType.CENTER.
                teaserImageElement.setCachedImageAsBackground(true);
                teaserImageElement.setImageResource(R.drawable.play_button);
                teaserImageElement.commitCachedImage();

            } else {
                LinearLayout.LayoutParams noTeaserLayoutParams = new LinearLayout.LayoutParams(
                        mUsableWidth,
                        mCorrespondingHeight);
                teaserImageElement.setLayoutParams(noTeaserLayoutParams);
                teaserImageElement.setBackgroundColor(mActivity.getResources().getColor(R.color.black));
                teaserImageElement.setImageResource(R.drawable.play_button);
                teaserImageElement.setScaleType(ImageView.ScaleType.CENTER);
            }
            if (!sourceMP4.equals("null")){
                teaserImageElement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stream path is built at click time from pageURL plus the MP4 path,
                        // and 0 is passed as the third argument.
                        String streamingPath = RequestDefinitions.pageURL + sourceMP4;
                        VideoFragment videoFragment = new VideoFragment(Uri.parse(streamingPath), videoTitle, 0);
                        mFragmentManager.beginTransaction().replace(R.id.mainView, videoFragment).addToBackStack("VIDEO").commit();
                    }
                });
            }
            if (!youtubeID.equals("null")){
                teaserImageElement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoFragment youtubeFragment = new VideoFragment(youtubeID, videoTitle, true);
                        mFragmentManager.beginTransaction().replace(R.id.mainView, youtubeFragment).addToBackStack("VIDEO").commit();
                    }
                });
            }
            // The teaser is added whether or not a listener was attached.
            mContainer.addView(teaserImageElement);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
