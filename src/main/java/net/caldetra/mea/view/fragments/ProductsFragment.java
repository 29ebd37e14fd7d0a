/*
 * Shows the product list screen, with an intro header that appears only when beacons are enabled
 * in preferences and at least one stored product has a region id. Products are loaded from the
 * database while the view is built, then wrapped in an adapter in onStart. Beacon ranging
 * callbacks, pull-to-refresh, the multi-purpose button and finished offline-data downloads all
 * make that adapter reorder its rows. The shared beacon handler scans quickly while the fragment
 * is resumed and slowly while it is paused, and a beacon-state receiver is registered for the same
 * span.
 */
package net.caldetra.mea.view.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.BeaconHandler;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.Product;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.manager.MeaUpdateManager;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.adapter.ProductListViewAdapter;
import net.caldetra.mea.view.customViews.MeaCondensedLightTextView;

public class ProductsFragment extends MeaFragment implements NetworkControllerListener {

	/**
	 * Static, so every instance of this fragment shares one name through getName and setName.
	 */
	private static String mName;
	private List<Product> mProductListElements;
	private ListView mProductList;
	private boolean mBeaconsEnabled;
    private ProductListViewAdapter mProductAdapter;
    private final String mTAG = "ProductsFragment";
    private View mSpinnerWrap;
    /**
     * Makes the first ranging callback reorder the list; later callbacks only refresh distance
     * indicators unless a pull-to-refresh is pending.
     */
    private boolean mFirstRanging = true;
    /**
     * Starts true, so the second ranging callback also reorders and stops the refresh spinner
     * before the flag is cleared.
     */
    private boolean mPullToRefresh = true;
	private BeaconHandler mBeaconHandler;
	/**
	 * Static and shared by all instances; it is recomputed from the database each time
	 * enableBeaconInfo runs.
	 */
	private static boolean sProductHaveRegion = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
	private MeaUpdateManager mUpdateManager;
    private MeaCondensedLightTextView introText;
    private MeaCondensedLightTextView introTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Read before checkBluetooth, which only prompts when beacons are enabled.
		mBeaconsEnabled = GlobalPreferences.getInstance().isBeaconEnabled();
        checkBluetooth();

		super.onCreate(savedInstanceState);
	}

    public void checkBluetooth(){
        if (mBeaconsEnabled){
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on devices without Bluetooth, so those devices get no
            // prompt.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
                showEnableBluetoothDialog();
            }
        }
    }

	public void setProductHaveRegion(){
		// This load also supplies mProductListElements, which onStart hands to the adapter, so
		// this must run before onStart.
		mProductListElements = DatabaseController.getDaoSession().getProductDao().loadAll();
		for (Product item : mProductListElements){
			// A non-zero region id on any product is enough; the loop stops at the first match.
			if (item.getProductRegionID() != 0){
				sProductHaveRegion = true;
				break;
			}
			sProductHaveRegion = false;
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout
		View layout = inflater.inflate(R.layout.products, container, false);
		
		layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		
		mProductList = (ListView) layout.findViewById(R.id.productsListView);
		View header;
		View footer;
		
		// The header and footer are inflated with no parent, which the InflateParams suppression
		// above covers.
		header = getActivity().getLayoutInflater().inflate(R.layout.products_header, null);
		footer = getActivity().getLayoutInflater().inflate(R.layout.products_footer, null);
		
		// These two views must be found before enableBeaconInfo, which styles or hides them.
		introText = (MeaCondensedLightTextView) header.findViewById(R.id.productsIntro);
		introTitle = (MeaCondensedLightTextView) header.findViewById(R.id.productsIntroHeader);

		enableBeaconInfo();
		
		mProductList.addHeaderView(header);
		mProductList.addFooterView(footer);


		mBeaconHandler = ((MainActivity)getActivity()).getBeaconHandler();
		net.caldetra.mea.util.Log.d(mTAG, "onCreateView - mBeaconHandler.isInitialized(): " + mBeaconHandler.isInitialized());
		// If the handler is not ready yet, the callback is attached later by the broadcast
		// receiver once beacons switch on.
		if (mBeaconHandler.isInitialized()){
			initCallback();
		}
		return layout;
	}
	
	public void enableBeaconInfo(){
		setProductHaveRegion();
		
		// For example, with beacons enabled but every product's region id at 0, both intro views
		// are set to GONE and take no space.
		if (mGlobalPreferences.isBeaconEnabled() && sProductHaveRegion){
			introTitle.setTextColor(mGlobalPreferences.getLighterContentTextColor());
			introTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
			introTitle.setVisibility(View.VISIBLE);
			introText.setTextColor(mGlobalPreferences.getLighterContentTextColor());
			introText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
			introText.setVisibility(View.VISIBLE);
		}else{
			introText.setVisibility(View.GONE);
			introTitle.setVisibility(View.GONE);
		}
	}

	private void initCallback(){
		mBeaconHandler = ((MainActivity)getActivity()).getBeaconHandler();
		// A quick scan is requested only when the handler is ready; the callback below is attached
		// either way.
		if (mBeaconHandler.isInitialized()) {
			mBeaconHandler.quickScan();
		}

		mBeaconHandler.setRangingCallback(new RangingCallback() {
			@Override
			public void callback(boolean changed) {
				net.caldetra.mea.util.Log.d(mTAG, "rangingCallback");
				// The callback makes its view changes through runOnUiThread, so it does not assume
				// it runs on the UI thread.
				if (mFirstRanging) {
					mProductAdapter.reorderElements();
					mFirstRanging = false;

				} else if (mPullToRefresh) {
					mProductAdapter.reorderElements();

					disableRefreshing();
				} else {
					// When nothing changed, the steady state skips work entirely.
					if (changed) {
						mProductAdapter.updateDistanceIndicators();
					}
				}
				if (mSpinnerWrap != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSpinnerWrap.setVisibility(View.GONE);
						}
					});
				}
			}
		});
	}

	/**
	 * The refresh indicator is stopped on the UI thread, while the flag is cleared at once on the
	 * calling thread.
	 */
	private void disableRefreshing() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});

		mPullToRefresh = false;
	}
	@Override
	public void onStart() {
		mGoogleAnalytics.trackScreen("Products List", getActivity().getApplicationContext());
		
		// The menu is built only once and reused while MainMenuFragment reports it exists.
		if (!MainMenuFragment.isMenuCreated()){
			MainMenuFragment.setupMenu();
		}
		setTitle(getName());

		mSpinnerWrap = getView().findViewById(R.id.spinner);

        mProductList.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
        // A height of 0 hides the divider color that was just set.
        mProductList.setDividerHeight(0);

        // This uses the list loaded by setProductHaveRegion during onCreateView, and a new adapter
        // is built on every onStart.
        mProductAdapter = new ProductListViewAdapter(getActivity(), R.layout.item_product, getFragmentManager(), mProductListElements);
		mNetworkController.addNetworkListener(this);

        updateView();

		if(mBeaconsEnabled){
			enableMultiPurposeButton(R.drawable.vektor_smartobjekt_kopie, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The spinner is shown only when a ranging callback will later hide it again.
					if (mBeaconHandler.isInitialized() && mBeaconHandler.getRangingCallback() != null) {
						showRangingSpinner();
					}
					mProductAdapter.reorderElements();

						CountDownTimer timer = new CountDownTimer(100, 100) {
							@Override
							public void onTick(long millisUntilFinished) {}

							@Override
							public void onFinish() {
								mSpinnerWrap.setVisibility(View.GONE);
							}
						};
				}
			});

			net.caldetra.mea.util.Log.d(mTAG, "onStart - mBeaconHandler.isInitialized(): " + mBeaconHandler.isInitialized());
			net.caldetra.mea.util.Log.d(mTAG, "onStart - mBeaconHandler.getRangingCallback(): " + mBeaconHandler.getRangingCallback());
			if (mBeaconHandler.isInitialized() && mBeaconHandler.getRangingCallback() != null) {
				showRangingSpinner();
			}
		}

        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting the flag hands the refresh over to the next ranging callback, which
                // reorders and stops the spinner; without a ready handler, the spinner stops at
                // once.
                if (mBeaconHandler.isInitialized()){
                    mPullToRefresh = true;
                }else{
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

		// Both configuration and offline data are checked on every start, and each finished update
		// re-runs enableBeaconInfo.
		mUpdateManager = new MeaUpdateManager(mUpdateListener);
		mUpdateManager.checkUpdate(EEventType.getConfiguration);
		mUpdateManager.checkUpdate(EEventType.getOfflineData);
		
		super.onStart();
	}
	
	private MeaUpdateManager.UpdateListener mUpdateListener = new MeaUpdateManager.UpdateListener() {
		
		@Override
		public void updateStarted(EEventType pEventType) {			
		}
		
		@Override
		public void updateFinished(EEventType pEventType, String result) {
			// Finished updates may have changed the stored products, so the region check and intro
			// visibility are recomputed.
			enableBeaconInfo();
		}
	};
    @Override
    public void onResume(){
		net.caldetra.mea.util.Log.d(mTAG, "onResume");
		// The intro is re-evaluated on each resume because the beacon preference or products may
		// have changed while away.
		enableBeaconInfo();
        IntentFilter filter = new IntentFilter("net.caldetra.mea.beaconStateChanged");
        // Paired with unregisterReceiver in onPause, so the receiver is active only while the
        // fragment is resumed.
        mActivity.registerReceiver(mBeaconReceiver, filter);
        if (mBeaconHandler.isInitialized()){
            mBeaconHandler.quickScan();
        }
        super.onResume();
    }

	@Override
	public void onPause(){
		net.caldetra.mea.util.Log.d(mTAG, "onPause");
		mActivity.unregisterReceiver(mBeaconReceiver);
		if (mBeaconHandler.isInitialized()){
			// Scanning drops to the slow mode while the screen is not in front and is raised again
			// in onResume.
			mBeaconHandler.slowScan();
		}
		super.onPause();
	}

    @Override
    public void onDestroyView() {
        mNetworkController.removeNetworkListener(this);
        if (mBeaconHandler.isInitialized()){
            // The handler outlives this view, so the callback is cleared to stop it touching the
            // destroyed list and adapter.
            mBeaconHandler.setRangingCallback(null);
        }
        super.onDestroyView();
    }

    private final BroadcastReceiver mBeaconReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("net.caldetra.mea.beaconStateChanged")){
                // The default of -1 matches neither case, so an intent without the extra does
                // nothing.
                int state = intent.getIntExtra("net.caldetra.mea.beaconExtraState", -1);
                switch (state) {
                    // beacon state on
                    case 13:
                        Log.d(mTAG, "BeaconHandler.BEACON_STATE_ON");
                        // This attaches the ranging callback that onCreateView skipped when the
                        // handler was not yet initialized.
                        initCallback();
                        break;
                    // beacon state off
                    case 14:
                        Log.d(mTAG, "BeaconHandler.BEACON_STATE_OFF");
                        break;
                }
            }
        }
    };

    @Override
	public void onNetworkTaskFinished(EEventType type, Object... data) {
        // The first data element is cast to a String, so every listener call must pass one.
        String result = (String) data[0];
		if (type == EEventType.getOfflineData){
			// A result of "-1" leaves the order unchanged; any other offline-data result triggers
			// a reorder.
			if (!result.equals("-1")){
				mProductAdapter.reorderElements();
			}
		}



	}

	private void showRangingSpinner() {
        mSpinnerWrap.setVisibility(View.VISIBLE);
	}

	public void updateView(){
        // The adapter is re-set after notifying, which makes the list rebuild its rows from
        // scratch.
        mProductAdapter.notifyDataSetChanged();
        mProductList.setAdapter(mProductAdapter);
	}

    private void showEnableBluetoothDialog(){
        // The dialog is built on BasicActivity's static activity reference.
        AlertDialog.Builder builder = new AlertDialog.Builder(BasicActivity.mActivity);
        builder.setTitle(R.string.hint);
        builder.setPositiveButton(mActivity.getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.enable();
            }
        });
        builder.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(R.string.bluetoothNotEnabled);
        Log.d(mTAG, "showDialog");
        AlertDialog dialog = builder.create();
		dialog.show();
    }

    @Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String pName){
		mName = pName;
	}
	
	public interface RangingCallback {
		/**
		 * changed tells the fragment whether distance indicators need redrawing outside a first
		 * ranging or pull-to-refresh.
		 */
		void callback(boolean changed);
	}
}
