/*
 * Background service that, once started, broadcasts two Google heartbeat intents every 30 seconds
 * in an endless loop on the IntentService worker thread. The static flag makes later starts return
 * at once while a loop is running. An interrupted sleep clears the flag and requests a new start.
 */
package net.caldetra.mea.google;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class GCMHeartbeatService extends IntentService {
    private static final String TAG = "BG Service";

    private static final long sDelay = 1000 * 30L; //30 seconds
    private static boolean sServiceRunning = false;

    public GCMHeartbeatService() {
        super("GCMHeartbeatService");
    }

    private void pingGCM() {
        getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(sServiceRunning){
            return;
        }
        Log.d(TAG, "HANDLE BG INTENT & START GCM PING");
        // Send heartbeat
        sServiceRunning = true;
        // The loop never exits, so onHandleIntent never returns and any queued intents for this
        // service wait behind it.
        while (true) {
            pingGCM();
            try {
                Thread.sleep(sDelay);
            } catch (InterruptedException e) {
                sServiceRunning = false;
                Intent mServiceIntent = new Intent(getApplicationContext(), GCMHeartbeatService.class);
                startService(mServiceIntent);
            }
        }
    }
}
