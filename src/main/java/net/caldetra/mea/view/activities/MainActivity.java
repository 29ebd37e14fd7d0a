/*
 * Main screen built on BasicActivity that adds push messaging, Bluetooth state and beacon
 * handling. onCreate registers the push and Bluetooth receivers, which onDestroy unregisters, and
 * passes the launch intent through onNewIntent so it is handled like later intents. Each onStart
 * starts the heartbeat service, requests updates and makes sure a BeaconHandler exists. Update
 * results and Bluetooth changes then start or stop that handler, and onNewIntent shows a region
 * dialog when an intent carries a beacon hint ID.
 */
package net.caldetra.mea.view.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import net.caldetra.mea.constants.Const;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.BeaconHandler;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.google.GCM;
import net.caldetra.mea.google.GCMHeartbeatService;
import net.caldetra.mea.model.greenDao.BeaconRegion;
import net.caldetra.mea.model.greenDao.ContextHint;
import net.caldetra.mea.model.greenDao.Product;
import net.caldetra.mea.model.greenDao.ProductDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.manager.MeaUpdateManager;
import net.caldetra.mea.view.activities.push.PushHandler;
import net.caldetra.mea.view.dialog.RegionDialog;

public class MainActivity extends BasicActivity {
	
	private static final String mTAG = "Mea MainActivity";
	/**
	 * Both helpers are built during field initialization with this activity, before onCreate runs.
	 */
	private GCM mGCM = new GCM(this);
	private BeaconHandler mBeaconHandler;
	private PushHandler mPushHandler = new PushHandler(this);
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(mTAG, "onCreate");
        super.onCreate(savedInstanceState);
        this.mGCM.init();
        this.mPushHandler.registerReceivers();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);
        // The starting intent takes the same path as intents delivered later, so a launch carrying
        // a push or beacon hint is handled too.
        onNewIntent(getIntent());
    }
    
    @Override
    protected void onStart() {
        Log.d(mTAG, "onStart");

        initGCMHeartbeat();
        
        initUpdateManager();
        
        
        // A handler is created when none exists or the current one reports it is not initialized.
        if(mBeaconHandler == null || !mBeaconHandler.isInitialized()){
        	mBeaconHandler = new BeaconHandler(getApplicationContext()); 
        }
        super.onStart();
    }
    

	/**
	 * Uses the same check as onStart; the Bluetooth receiver calls it when the adapter turns on.
	 */
	public void initBeaconHandler() {
		if(mBeaconHandler == null || !mBeaconHandler.isInitialized()){
	        	mBeaconHandler = new BeaconHandler(getApplicationContext());
	    }
	}

    @Override
    public void onResume() {
		Log.d(mTAG, "onResume");
    	super.onResume();
    	// Stored product distances are reset each time the screen returns to the foreground.
    	clearProductsDistances();
    	mGCM.checkPlayServices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		Log.d(mTAG, "onDestroy");

        unregisterReceiver(mBluetoothReceiver);
        this.mPushHandler.unregisterReceivers();
    }

	public void showMenu(){
		mPager.setCurrentItem(Const.MENU_POSITION);
	}
	
	public void hideMenu(){
		mPager.setCurrentItem(Const.MAIN_CONTENT_POSITION);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(mTAG, "action: " + intent.getAction());
		mPushHandler.onNewIntent(intent);
		//IntentExtra for new Beacon hint is set and has the rigth value
		if(intent.getLongExtra("net.caldetra.beaconHintIDKeyExtra", -1) != -1){
			
			Long hintKey = intent.getLongExtra("net.caldetra.beaconHintIDKeyExtra", -1);
			
			ContextHint contextHint = DatabaseController.getDaoSession().getContextHintDao().load(hintKey);	
			
			Log.d(mTAG, "display new region popup - pageKey: " + hintKey);
			
			if(contextHint != null){
				// The hint's region ID selects the BeaconRegion whose name the dialog shows.
				BeaconRegion region = DatabaseController.getDaoSession().getBeaconRegionDao().load(contextHint.getRegionID());
				Log.d(mTAG, "MainActivity  - changeFragment");
				RegionDialog dialog = new RegionDialog(null, null);	
				dialog.displayAlert(contextHint, region.getName());	
			}
		}
	}

	private void initGCMHeartbeat(){
		Intent mServiceIntent = new Intent(getApplicationContext(), GCMHeartbeatService.class);
		startService(mServiceIntent); 
	}

	/**
	 * Loads every product, sets its distance to null and writes each one back with
	 * insertOrReplace.
	 */
	private void clearProductsDistances(){
		ProductDao productDao = DatabaseController.getDaoSession().getProductDao();
		
		List<Product> products = productDao.loadAll();
		
		for (Product product : products) {
			product.setDistance(null);
			productDao.insertOrReplace(product);
		}
	}

	public BeaconHandler getBeaconHandler(){
		return mBeaconHandler;  
	}
	
	/**
	 * Reacts to adapter state: off disables the beacon handler, and on recreates the handler if
	 * needed and broadcasts a beacon state change. The transitional states are ignored.
	 */
	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	            switch (state) {
	            case BluetoothAdapter.STATE_OFF:
	            	mBeaconHandler.disable(); 
	                break;
	            case BluetoothAdapter.STATE_TURNING_OFF:
	                break;
	            case BluetoothAdapter.STATE_ON:
	            	initBeaconHandler();
	            	
	            	Intent beaconIntent = new Intent("net.caldetra.mea.beaconStateChanged");
	    			beaconIntent.putExtra("net.caldetra.mea.beaconExtraState", 13);
	            	sendBroadcast(beaconIntent);
	                break;
	            case BluetoothAdapter.STATE_TURNING_ON:
	                break;

	            }
	        }
	    }
	};	
	
	private void initUpdateManager(){
		new MeaUpdateManager(new MeaUpdateManager.UpdateListener() {
			
			@Override
			public void updateStarted(EEventType eventType) {
			}
			
			@Override
			public void updateFinished(EEventType eventType, String result) {
				
				//Stop or start beacons, if server wants it
				if(eventType.equals(EEventType.getOfflineData)){
					// Offline data reloads the handler's bootstraps only when the handler is
					// initialized.
					if(mBeaconHandler.isInitialized()){
						mBeaconHandler.reloadBootstraps();
					}
				}
				
				// The configuration result follows the beacon preference: when enabled, a handler
				// is created if the current one is not initialized; when disabled, an initialized
				// handler is disabled.
				if(eventType.equals(EEventType.getConfiguration)){
						//Start
						if(GlobalPreferences.getInstance().isBeaconEnabled()){
						    if(!mBeaconHandler.isInitialized()){
						    	mBeaconHandler = new BeaconHandler(getApplicationContext());
						    } 
						}
						//Stop, only if running
						else{
							if(mBeaconHandler.isInitialized()){
								mBeaconHandler.disable();				
							}
						}

					}
			}
		});
	
	}

}
