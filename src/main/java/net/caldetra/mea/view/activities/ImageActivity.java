package net.caldetra.mea.view.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.ImagePOI;
import net.caldetra.mea.network.RequestDefinitions;
import net.caldetra.mea.view.customViews.TouchImageView;

/**
 * Shows the venue picture of the points of interest (ImagePOI with id 0) full screen and
 * zoomable. Opened when the device turns to landscape; turning back to portrait closes it.
 */
public class ImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TouchImageView imageView = new TouchImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		setContentView(imageView);

		imageView.setCachedImagePlaceholder(R.drawable.imageplaceholder);
		ImagePOI imagePOI = DatabaseController.getDaoSession().getImagePOIDao().load(0L);
		if (imagePOI != null && !imagePOI.getImageUrl().equals("null")) {
			imageView.setCachedImageUrl(RequestDefinitions.pageURL + imagePOI.getImageUrl());
		}
		imageView.commitCachedImage();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			finish();
		}
	}
}
