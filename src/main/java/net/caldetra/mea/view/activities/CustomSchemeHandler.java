/*
 * Forwards a link opened through a custom URI scheme to MainActivity, then closes itself.
 */
package net.caldetra.mea.view.activities;

import android.app.Activity;
import android.content.Intent;

public class CustomSchemeHandler extends Activity {
	private static final String mTAG = "CustomSchemeHandler";
	
	public final static String EXTRA_PAGE_KEY = "net.caldetra.keyExtra";
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent i = new Intent(this, MainActivity.class);
		// The page key is authority plus path; for example, authority news with path /item/5 gives
		// news/item/5.
		i.putExtra(EXTRA_PAGE_KEY, getIntent().getData().getAuthority() + getIntent().getData().getPath());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		// A timestamped action makes each forwarded intent distinct.
		i.setAction("action" + System.currentTimeMillis());
		finish();
		startActivity(i);
	}
}
