/*
 * Shows an alert for a context hint linked to a region, titled with the region name and showing
 * the hint's teaser rendered from HTML. When the hint's target URI has an authority or path, the
 * alert offers a button that records a timestamp on the hint, saves it, and deep-links to that
 * page. As a Runnable, run() only logs and calls displayAlert.
 */
package net.caldetra.mea.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.util.Date;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.BeaconHandler;
import net.caldetra.mea.controll.FragmentController;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.ContextHint;
import net.caldetra.mea.view.activities.BasicActivity;

public class RegionDialog implements Runnable {

    protected static final String mTAG = "DialogRunnable";

    /**
     * Taken from the static activity field when this object is created. Later changes to that
     * field do not affect this dialog.
     */
    private Context mActivity = BasicActivity.mActivity;
    private ContextHint mHint;
    private String mRegionName;

    private FragmentController mFragmentController = FragmentController.getInstance();

    public RegionDialog(ContextHint hint, String regionName) {
        mHint = hint;
        mRegionName = regionName;
    }

    @Override
    public void run() {
        Log.d(mTAG, "pageKey: " + mHint.getTarget());
        displayAlert(mHint, mRegionName);
    }

    public void displayAlert(final ContextHint hint, String regionName) {
        final Uri uri = Uri.parse(hint.getTarget());
        final String query = (uri.getAuthority() == null ? "" : uri.getAuthority()) + (uri.getPath() == null ? "" : uri.getPath());
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(regionName);

        // Reassigned so that saveTimestamp stores the hint passed to this call, which may differ
        // from the one given to the constructor.
        mHint = hint;

        Log.d(mTAG, "pageKey: " + query);

        // With an empty query there is nothing to open, so only the cancel button is added.
        if(!query.equals("")) {
            builder.setPositiveButton(mActivity.getString(R.string.openCustomPage), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(mTAG, "onClick - pageKey: " + query);

                    saveTimestamp();

                    if(!query.equals("")) {
                        mFragmentController.deepLinkNavigation(query);
                    }
                }
            });
        }

        builder.setNegativeButton(mActivity.getString(R.string.cancel), null);

        TextView textView = new TextView(mActivity);
        textView.setPadding(20, 20, 20, 0);
        textView.setText(Html.fromHtml(hint.getTeaser()));

        builder.setView(textView);

        Log.d(mTAG, "showDialog");
        AlertDialog dialog = builder.create();
        // The dialog can then only be closed through one of its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Stamps the hint with the current time, formatted with the beacon handler's date format.
     * insertOrReplace overwrites any stored row with the same key.
     */
    private void saveTimestamp() {
        Log.d(mTAG, "saveTimestamp");
        mHint.setTimestamp(BeaconHandler.STAMP_DATE_FORMAT.format(new Date()));

        DatabaseController.
                getDaoSession().
                getContextHintDao().
                insertOrReplace(mHint);
    }
}
