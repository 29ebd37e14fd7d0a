/*
 * Starts GCMHeartbeatService whenever this receiver gets a broadcast, without checking the
 * intent's action.
 */
package net.caldetra.mea.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the service
        Intent mServiceIntent = new Intent(context, GCMHeartbeatService.class);
        context.startService(mServiceIntent);
    }

}
