/*
 * Shows products, each with an HTML-rendered name, a teaser cut to fit a 75dp box and a thumbnail.
 * When beacons and Bluetooth are on and the product has a nonzero region id, a row also gets a
 * distance band icon with a label. reorderElements sorts the given list in place, by distance and
 * then by the sort field. updateDistanceIndicators copies fresh distances from the database into
 * that list, and both methods post their notification to the main thread through one Handler. A
 * row is clickable only when a custom page matches the product's detail page id, and a click swaps
 * that page into the main view.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.CustomPage;
import net.caldetra.mea.model.greenDao.CustomPageDao;
import net.caldetra.mea.model.greenDao.Product;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.HtmlTagHandler;
import net.caldetra.mea.view.customViews.CachedImageView;
import net.caldetra.mea.view.fragments.GenericCustomPageFragment;

public class ProductListViewAdapter extends BaseAdapter {

    private static final String mTAG = "ProductListViewAdapter";
    private Activity mActivity;
    private GlobalPreferences mGlobalPreferences;
    private int mLayoutResourceId;
    private FragmentManager mFragmentManager;
    /**
     * Copied from preferences once here, so later preference changes do not reach getView.
     */
    private boolean mBeaconEnabled;
    private Handler mMainHandler;
    private List<Product> mProductList;
    /**
     * Also captured once; with no Bluetooth hardware the default adapter is null and distances are
     * never shown.
     */
    private boolean mBluetoothEnabled = false;
    /**
     * Bands for Product.getDistance(): up to 0.5 is near, up to 3 is within, and any finite value
     * beyond is outside.
     */
    private final float IMMEDIATE = 0.5f;
    private final float NEAR = 3f;

    public ProductListViewAdapter(Activity activity, int layoutResourceId, FragmentManager fm, List<Product> productList) {

        mActivity = activity;
        mGlobalPreferences = GlobalPreferences.getInstance();
        mLayoutResourceId = layoutResourceId;
        mFragmentManager = fm;
        // Bound to the main looper so list changes and notifyDataSetChanged run on the UI thread
        // whatever thread calls reorderElements or updateDistanceIndicators.
        mMainHandler = new Handler(mActivity.getMainLooper());
        mBeaconEnabled = mGlobalPreferences.isBeaconEnabled();
        mProductList = productList;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null){
            mBluetoothEnabled = bluetoothAdapter.isEnabled();
        }else{
            mBluetoothEnabled = false;
        }

        // The sort is posted, not run inline, so the constructor returns with the list still in
        // the order it was given.
        reorderElements();


    }

    @Override
    public int getCount() {

        return (mProductList == null) ? 0 : mProductList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Product product = mProductList.get(position);
        ViewHolder holder;

        if (convertView == null) {


            convertView = mActivity.getLayoutInflater().inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.productName);
            holder.teaser = (TextView) convertView.findViewById(R.id.productTeaser);
            holder.distanceIndicator = (ImageView) convertView.findViewById(R.id.distanceIndicator);
            holder.backgroundDistanceIndicator = (ImageView) convertView.findViewById(R.id.distanceIndicatorBackground);
            holder.distanceIndicatorText = (TextView) convertView.findViewById(R.id.distanceText);
            holder.backgroundArrow = (ImageView) convertView.findViewById(R.id.productImageArrowBackground);
            holder.image = (CachedImageView) convertView.findViewById(R.id.productImage);
            holder.listEntry = (LinearLayout) convertView.findViewById(R.id.listEntryLinLayout);
            holder.productWrapper = (LinearLayout) convertView.findViewById(R.id.productWrapper);

            // The wrapper background is cast to a GradientDrawable shape, and its fill is set only
            // when the row is inflated, not on reuse.
            GradientDrawable shape = (GradientDrawable) holder.productWrapper.getBackground();
            shape.setColor(mGlobalPreferences.getListItemBackgroundColor());

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(Html.fromHtml(product.getName()));
        holder.name.setTextColor(mGlobalPreferences.getContentTextColor());

        String teaserText = null;

        // Paragraph tags are stripped so the teaser gets no paragraph breaks; other tags are
        // parsed with HtmlTagHandler.
        teaserText = product.getTeaser().replace("<p>", "").replace("</p>", "");
        holder.teaser.setText(Html.fromHtml(teaserText, null, new HtmlTagHandler()));
        holder.teaser.setTextColor(mGlobalPreferences.getContentTextColor());
        LinearLayout.LayoutParams paramsTeaser = (LinearLayout.LayoutParams) holder.teaser.getLayoutParams();
        // 75dp in pixels for this screen, e.g. 150px at density 2; the same height is later
        // divided into whole lines for the ellipsis.
        int convertedDpSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, mActivity.getResources().getDisplayMetrics());
        paramsTeaser.height = convertedDpSize;
        holder.teaser.setLayoutParams(paramsTeaser);

        // All three conditions must hold; a product with region id 0 never shows the indicator.
        if(mBeaconEnabled == true && mBluetoothEnabled == true && product.getProductRegionID() != 0){
            holder.distanceIndicatorText.setVisibility(View.VISIBLE);
            holder.distanceIndicator.setVisibility(View.VISIBLE);
            holder.backgroundDistanceIndicator.setVisibility(View.VISIBLE);

            holder.distanceIndicatorText.setTextColor(mActivity.getResources().getColor(R.color.contrastColor));

            RelativeLayout.LayoutParams paramsDistanceIndicator = (RelativeLayout.LayoutParams) holder.distanceIndicator.getLayoutParams();
            int leftMargin = paramsDistanceIndicator.leftMargin;
            int listHorizontalPadding = (int) mActivity.getResources().getDimension(R.dimen.activity_horizontal_margin);
            int measuredDistanceHeight = holder.distanceIndicator.getMeasuredHeight();
            int measuredDistanceWidth = holder.distanceIndicator.getMeasuredWidth();

            int textIndicatorPadding = (int) mActivity.getResources().getDimension(R.dimen.productDistancePadding);

            RelativeLayout.LayoutParams paramsDistText = (RelativeLayout.LayoutParams) holder.distanceIndicatorText.getLayoutParams();
            // The label's left margin is the indicator's margin plus the list padding plus half
            // the indicator width, and its bottom padding is half the indicator height less
            // productDistancePadding. On a freshly inflated row the measured sizes are still 0, so
            // only the margins and the subtracted padding apply.
            paramsDistText.leftMargin = leftMargin + listHorizontalPadding + measuredDistanceWidth / 2;
            holder.distanceIndicatorText.setPadding(0, 0, 0, measuredDistanceHeight / 2 - textIndicatorPadding);
            holder.distanceIndicatorText.setLayoutParams(paramsDistText);

            // With distances shown, only the first row keeps its teaser; later rows collapse and
            // clear it and use the header padding around the name.
            if(position != 0) {
                int headerPadding = (int) mActivity.getResources().getDimension(R.dimen.productsHeaderPadding);

                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) holder.name.getLayoutParams();
                paramsName.topMargin = paramsName.bottomMargin = headerPadding;
                holder.name.setLayoutParams(paramsName);

                holder.teaser.setVisibility(View.GONE);
                holder.teaser.setText("");
            }else{

                int headerPadding = (int) mActivity.getResources().getDimension(R.dimen.productsNameFirstItemPadding);
                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) holder.name.getLayoutParams();
                paramsName.topMargin = paramsName.bottomMargin = headerPadding;
                holder.name.setLayoutParams(paramsName);

                holder.teaser.setVisibility(View.VISIBLE);
            }



        }else{
            // Without distances every row shows its teaser with the first-item name padding,
            // overwriting whatever a recycled row carried.
            holder.distanceIndicatorText.setVisibility(View.GONE);
            holder.distanceIndicator.setVisibility(View.GONE);
            holder.backgroundDistanceIndicator.setVisibility(View.GONE);

            int headerPadding = (int) mActivity.getResources().getDimension(R.dimen.productsNameFirstItemPadding);
            LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) holder.name.getLayoutParams();
            paramsName.topMargin = paramsName.bottomMargin = headerPadding;
            holder.name.setLayoutParams(paramsName);

            holder.teaser.setVisibility(View.VISIBLE);

        }

        // set ellipsize dynamically
        int maxTextViewHeight = paramsTeaser.height; // max height;
        int lineHeight = holder.teaser.getLineHeight();
        // Integer division rounds down, e.g. a 150px box with 40px lines allows 3 lines, so the
        // ellipsis marks cut text instead of a half line.
        int maxLines = maxTextViewHeight / lineHeight; // amount of lines

        holder.teaser.setMaxLines(maxLines); // set amount of lines
        holder.teaser.setEllipsize(TextUtils.TruncateAt.END); // ellipsize at end

        showImage(holder, product);
        prepareClickListener(holder, product);

        // Runs after the visibility block above and hides the icon again when the distance falls
        // in no band.
        createDistanceIndicator(position,holder);


        return convertView;
    }

    private void createDistanceIndicator(int position, ViewHolder holder) {


        Product product = mProductList.get(position);
        final Float currentPrecision = product.getDistance();

        if (calculateDistanceType(currentPrecision, holder) == -1) {
            holder.distanceIndicator.setVisibility(View.GONE);
        } else {
            holder.distanceIndicator.setImageResource(calculateDistanceType(currentPrecision, holder));
            holder.distanceIndicator.setVisibility((mBeaconEnabled && mBluetoothEnabled && product.getProductRegionID() != 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the label as a side effect and returns a drawable id, or -1 for no band. Both null and
     * Float.MAX_VALUE, the value reorderElements gives unknown distances, end with an empty label.
     * For example, 2.0 is above 0.5 but not above 3, so it returns the within drawable.
     */
    private int calculateDistanceType(Float distance, ViewHolder holder) {
        int ret = -1;

        Log.d(mTAG, "calculateDistanceType - distance: " + distance);

        // Check if beacons close by
        if (distance == null) {
            holder.distanceIndicatorText.setText("");

        } else if (distance <= IMMEDIATE) {
            holder.distanceIndicatorText.setText(R.string.distanceIndicatorNear);
            ret = R.drawable.near;

        } else if (distance <= NEAR) {
            holder.distanceIndicatorText.setText(R.string.distanceIndicatorWithin);
            ret = R.drawable.within;

        } else if (distance < Float.MAX_VALUE) {
            holder.distanceIndicatorText.setText(R.string.distanceIndicatorOutside);
            ret = R.drawable.outside;
        } else {
            holder.distanceIndicatorText.setText("");
        }

        return ret;
    }

    private void showImage(ViewHolder convertView, Product product) {

        String image = null;

        // A thumbnail stored as the text null counts as missing.
        if (product.getThumbnail() == null || product.getThumbnail().equalsIgnoreCase("null")) {
            image = null;
        } else {
            String thumb = product.getThumbnail();
            image = RequestDefinitions.pageURL + thumb;
        }

        // The placeholder is shown only when there is a URL to load; otherwise the image gets
        // resource id -1 and the cached URL is set to null.
        if (image == null) {
            convertView.image.setImageResource(-1);
        } else {
            convertView.image.setImageResource(R.drawable.imageplaceholder);
        }
        convertView.image.setCachedImageUrl(image);
        convertView.image.setCornersRadius(mActivity.getResources().getDimension(R.dimen.productCornersRadius));
        convertView.image.disableBottomCornersRadius();
        convertView.image.commitCachedImage();

    }

    private void prepareClickListener(ViewHolder holder, Product product) {
        // This query runs for every bound row and decides whether the row is clickable at all.
        final QueryBuilder<CustomPage> qb = DatabaseController.getDaoSession().getCustomPageDao().queryBuilder();

        qb.where(CustomPageDao.Properties.Page_id.eq(product.getDetailPageId()));

        if (qb.list().isEmpty()) {
            // The listener is cleared explicitly so a recycled row cannot keep the previous
            // product's click target.
            holder.listEntry.setOnClickListener(null);
        } else {
            holder.listEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The query runs again on click, so the first page matching at that moment is
                    // opened.
                    CustomPage thisPage = qb.list().get(0);
                    GenericCustomPageFragment genericStartPageFragment = new GenericCustomPageFragment(thisPage);
                    // Replaces the content of mainView and records the step on the back stack, so
                    // Back returns to this list.
                    mFragmentManager.beginTransaction().replace(R.id.mainView, genericStartPageFragment).addToBackStack("custom page").commit();
                }
            });
        }
    }

    /**
     * Safe to call from any thread in the sense that every list change happens inside the task
     * posted to the main thread.
     */
    public void reorderElements() {
        // Reads the preference again instead of mBeaconEnabled, so a change since construction
        // affects the order but not the indicators.
        final boolean prefetchEnabled = GlobalPreferences.getInstance().isBeaconEnabled();

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Product product : mProductList) {
                    if (product.getDistance() == null) {
                        // Unknown distances become Float.MAX_VALUE so the comparator never unboxes
                        // null and such products sort after every measured one.
                        product.setDistance(Float.MAX_VALUE);
                    }
                }
                // Then sort the list
                Collections.sort(mProductList, new Comparator<Product>() {
                    public int compare(Product a, Product b) {
                        // With beacons on, the nearer product comes first and the sort field
                        // breaks ties, e.g. 1.0 before 2.5, and two products at MAX_VALUE keep
                        // their sort order; with beacons off only the sort field counts.
                        return (prefetchEnabled && a.getDistance().compareTo(b.getDistance()) != 0) ? a.getDistance().compareTo(b.getDistance()) : a.getSort().compareTo(b.getSort());
                    }
                });
                Log.d(mTAG, "rangingCallback - list changed");
                notifyDataSetChanged();
            }
        });

    }


    /**
     * Matches products through Product.equals via contains and indexOf, and products not found
     * keep their old distance. The copy runs on the calling thread and does not reorder the list;
     * only the notification is posted. A copied null distance hides the indicator until
     * reorderElements runs.
     */
    public void updateDistanceIndicators() {
        final List<Product> productListNew = DatabaseController.getDaoSession().getProductDao().loadAll();

        for (Product product : mProductList) {
            if (productListNew.contains(product)) {
                product.setDistance(productListNew.get(productListNew.indexOf(product)).getDistance());
            }
        }

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    static class ViewHolder {
        ImageView distanceIndicator;
        ImageView backgroundDistanceIndicator;
        TextView distanceIndicatorText;
        CachedImageView image;
        TextView name;
        TextView teaser;
        ImageView backgroundArrow;
        LinearLayout listEntry;
        LinearLayout productWrapper;
    }
}
