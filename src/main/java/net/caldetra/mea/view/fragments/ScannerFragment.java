/*
 * Shows a live camera preview, passes each preview frame to ZBar, and on the first detected code
 * looks up a Person by the decoded text. onStart and onResume open the camera and attach a
 * CameraPreview to the layout. The preview callback scans frames and stops the preview on a hit.
 * It then opens a lead overview or that person's detail screen, or shows a not-found dialog whose
 * Scan button restarts the preview. The pager listener stops the preview on page 1 and, back on
 * page 0, restores the state it had when it left. onPause cancels any pending stop task and
 * releases the camera.
 */
package net.caldetra.mea.view.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Iterator;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.CameraPreview;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.activities.MainActivity;
import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScannerFragment extends MeaFragment{
	private static final String mTAG = "ScannerFragment";
	/**
	 * Static, so every instance shares the value given to setName.
	 */
	private static String mName;
	private Handler mAutoFocusHandler;
	private Camera mCamera;
	private CameraPreview mPreview;
	private ImageScanner mScanner;
	/**
	 * Gates the autofocus loop: startPreview and reloadPreview set it, while stopPreview and
	 * releaseCamera clear it.
	 */
	private boolean mPreviewing = true;
	/**
	 * Snapshot of mPreviewing taken when the pager moves to page 1, used to decide whether to
	 * restart on page 0.
	 */
	private boolean mPreviousPreviewStatus = true;
	private StopPreviewTask mPreviewTask;
	private RelativeLayout mPreviewLayout;
	private PersonDao mParticipandDao;

	static {
		// Loads the native iconv library once, when the class is first initialised.
		System.loadLibrary("iconv");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scanner_fragment, container, false);
		view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		return view;
	}

	@Override
	public void onStart() {
		GA.getInstance().trackScreen("Lead Management", getActivity().getApplicationContext()); // Google Analytics
		if(!MainMenuFragment.isMenuCreated()){
			MainMenuFragment.setupMenu();
		}

		mAutoFocusHandler = new Handler();
		mCamera = getCameraInstance();
		// The layout must be found before reloadPreview, which adds the preview view to it.
		mPreviewLayout = (RelativeLayout) getView().findViewById(R.id.cameraPreview);

		//Use the ZBar ImageScanner for QR code detection
		mScanner = new ImageScanner();
		// A density of 3 on both axes makes ZBar scan every third pixel row and column, trading
		// detection for speed.
		mScanner.setConfig(0, Config.X_DENSITY, 3);
		mScanner.setConfig(0, Config.Y_DENSITY, 3);

		reloadPreview();

		//DAO's
		mParticipandDao = DatabaseController.getDaoSession().getPersonDao();

		super.onStart();
	}


	
	//used to autofocus every second
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// Without this check the one-second refocus cycle would keep calling autoFocus after
			// the preview has stopped.
			if(mPreviewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// Y800 reads the frame as 8-bit greyscale, using width*height bytes at the current
			// preview size.
			Image barcode = new Image(size.width, size.height, "Y800"); 
			barcode.setData(data); 

			// Returns the number of symbols found, so 0 means no code in this frame.
			int result = mScanner.scanImage(barcode); 

			// retrieving result if code was found
			if (result != 0) { 
				playScanSound();
				// Stopping first detaches this callback, so later frames cannot trigger a second
				// lookup or navigation.
				stopPreview();
				SymbolSet scannedCodes = mScanner.getResults(); 
				// only the first scanned code is handled
				Iterator<Symbol> iterator = scannedCodes.iterator();
				if (iterator.hasNext()) { 
					Symbol sym = iterator.next();
					String id = sym.getData();
					Person participant = mParticipandDao.load(String.valueOf(id));
					if(participant == null){
						userWithIDNotFoundDialog(id);
					}else{
						// With this preference set, the found person is not passed on and the
						// overview fragment opens instead.
						if(GlobalPreferences.getInstance().isLeadOverview()){
							LeaderOverviewFragment leadOverviewFragment = new LeaderOverviewFragment();
							getFragmentManager().beginTransaction().replace(R.id.mainView, leadOverviewFragment).addToBackStack(LeaderOverviewFragment.class.getName()).commit();
						}else{
							goToParticipantDetail(participant);
						}
					}
				}
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {  
			// Queues the next focus attempt one second later whether or not focus succeeded, which
			// keeps doAutoFocus and this callback cycling.
			mAutoFocusHandler.postDelayed(doAutoFocus, 1000); 
		}
	};

	private  void startPreview(){
		if (mCamera == null) {
			return;
		}
		mPreviewing = true;
		mCamera.setPreviewCallback(previewCb);
		mCamera.startPreview();
		mCamera.autoFocus(autoFocusCB);
	}

	/**
	 * Synchronized with releaseCamera, so the background StopPreviewTask and a release never run
	 * interleaved.
	 */
	private synchronized void stopPreview(){
		// Cleared before the null check so the autofocus loop also stops when no camera is held.
		mPreviewing = false;
		if (mCamera == null) {
			return;
		}
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
	}

	private void reloadPreview(){

		// After onPause released the camera, this reopens it; if opening fails, the method returns
		// and leaves the layout unchanged.
		if(mCamera == null){
			mCamera = getCameraInstance();
			if (mCamera == null) {
				return;
			}
		}

		mPreviewing = true;
		mCamera.setPreviewCallback(previewCb);
		mPreview = new CameraPreview(getView().getContext(), mCamera, previewCb, autoFocusCB); 
		// Clearing first keeps a single CameraPreview in the layout when onStart and onResume both
		// call this.
		mPreviewLayout.removeAllViews();
		mPreviewLayout.addView(mPreview);
	}

	@Override
	public void onResume() {
		reloadPreview();
		initSliderListener();
		super.onResume();
	}
	
	private void initSliderListener(){
		((MainActivity) getActivity()).setSlideListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

				Log.d(mTAG, "onPageSelected - position: "
						+ arg0);

				if (arg0 == 0) {
					if (mPreviousPreviewStatus) {
						startPreview();
					} else {
						stopPreview();
					}
				} else if (arg0 == 1) {
					// Stopping runs in an AsyncTask, and its handle is kept so releaseCamera can
					// cancel it.
					mPreviousPreviewStatus = mPreviewing;
					mPreviewTask = new StopPreviewTask();
					mPreviewTask.execute();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.d(mTAG,"onPageScrolled - arg0: " + position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d(mTAG, "onPageScrollStateChanged - arg0: " + state);
			}
		});
	}

	@Override
	public void onPause() {
		releaseCamera();
		((MainActivity) getActivity()).setSlideListener(null);
		super.onPause();
	}

	private static Camera getCameraInstance(){
		Camera c = null;
		try{
			// The no-argument open takes the first back-facing camera and throws if it is
			// unavailable. The failure is logged and null returned, so callers must check.
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e){
			e.printStackTrace();
			Log.w(mTAG, "Can not open camera.");
		}
		return c; // returns null if camera is unavailable
	}

	private synchronized void releaseCamera(){
		// Cancels a stop that has not run yet before the camera it would act on is released.
		if(mPreviewTask != null) {
			mPreviewTask.cancel(true);
		}
		if (mCamera != null){
			mPreviewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release(); // release the camera for other applications
			// Nulled so startPreview and stopPreview become no-ops and reloadPreview reopens the
			// camera.
			mCamera = null;
		}
	}

	private void playScanSound(){
		// Builds an android.resource URI from the package name and a fixed numeric resource id.
		Uri beepUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131099648");
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), beepUri );
		ringtone.play();
	}

	private void userWithIDNotFoundDialog(String participantID){
		// The format string receives the scanned ID that matched no Person.
		String message = String.format(mResources.getString(R.string.participantNotFound), participantID);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
		.setNegativeButton(mResources.getString(R.string.scan), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Scan restarts the preview, while OK only closes the dialog and leaves the
				// preview stopped.
				startPreview();
			}
		})
		.setPositiveButton(mResources.getString(R.string.ok),null)
		.setCancelable(false);

		builder.create().show();
	}

	private void goToParticipantDetail(Person participant){
		// The fragment is tagged and pushed on the back stack, so Back returns to the scanner.
		ParticipantsDetailsFragment participantsDetailsFragment = new ParticipantsDetailsFragment(participant.getID());
		getFragmentManager().beginTransaction().replace(R.id.mainView, participantsDetailsFragment, ParticipantsDetailsFragment.class.getName()).addToBackStack(ParticipantsDetailsFragment.class.getName()).commit();
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		ScannerFragment.mName = name;
	}

	private class StopPreviewTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Runs stopPreview on a background thread rather than in the page-change callback.
			stopPreview();
			return null;
		}

	}


}
