/*
 * Turns incoming push messages into in-app broadcasts or system notifications. onReceive reads the
 * message and data extras: missing data, data of "[]" or JSON with a link goes to the
 * backend-message path, and any other JSON object goes to the chat path. Each path checks whether
 * the app is in the foreground; if it is, the content is rebroadcast with a popup action, and if
 * not, a notification that opens MainActivity is built. A static counter shared by all instances
 * gives each notification its own ID and intent action.
 */
package net.caldetra.mea.google;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {

	//TAG used in all classes for debug logs
	private static final String mTAG = "GcmBroadcastReceiver";
	
	//Action used by other Classes to recognize this Broadcast
	public static final String CHAT_ACTION = "net.caldetra.mea.chatAction";
	/**
	 * These extra keys are shared by the incoming push intent, the rebroadcast intents and the
	 * notification intents.
	 */
	public static final String PUSH_EXTRAS_MESSAGE = "message";
	public static final String PUSH_EXTRAS_DATA = "data";
	/**
	 * Key inside the chat data JSON for the sender ID, which is forwarded on the notification
	 * intent as PUSH_EXTRAS_RECEIVER_ID.
	 */
	public static final String FROM_ID = "from_id";
    public static final String CHAT_ACTION_POPOUP = "net.caldetra.mea.chatActionPopup";
	public static final String PUSH_EXTRAS_RECEIVER_ID = "receiverID";
    public static final String PUSH_EXTRAS_RECEIVER_NAME = "receiverName";

    public static final String RECIEVED_MESSAGE_POPOUP = "net.caldetra.mea.receivedMessagePopup"; //broadcastmessage for backend messages
	//extras for backend messages
	public static final String PUSH_EXTRAS_LINK = "link";



    /**
     * Starts at 1 and is incremented before each notify call, so the first notification ID is 2.
     * It is static and resets when the process restarts.
     */
    private static int sNotificationId = 1;
    /**
     * Default notification sound, used both for the foreground ringtone and for posted
     * notifications.
     */
    private final Uri mAlarmSound = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	
	@Override
    public void onReceive(Context context, Intent intent) {
    	 	// getExtras() returns null for an intent without extras, and this line then throws.
    	 	String message =intent.getExtras().getString(PUSH_EXTRAS_MESSAGE);

    	 	String data =intent.getExtras().getString(PUSH_EXTRAS_DATA);
	
	        Log.d(mTAG, "received msg: "+message);
	        Log.d(mTAG, "received data: "+data);

	        Log.d(mTAG, "intent.getAction(): "+intent.getAction());

            // A push without a message extra is ignored.
            if(message != null){
                if(data == null){
                    handleBackendMessage(context, message, null);
                }else if(data.equals("[]")){
                    handleBackendMessage(context, message, null);
                }else{
                    try {
                        JSONObject json = new JSONObject(data);
                        // Example: data {"from_id":"42"} has no link key, so it goes to the chat
                        // path.
                        if(json.has(PUSH_EXTRAS_LINK)){
                            String link = json.getString(PUSH_EXTRAS_LINK);
                            handleBackendMessage(context, message, link);
                        }else{
                            handleChatMessage(context, message, data);
                        }
                    } catch (JSONException e) {
                        Log.w(mTAG, "Can not parse json object: " + data);
                        e.printStackTrace();
                    }
                }
            }
		}
    
    private void handleChatMessage(Context context, String message, String data){
        //differentiate: between message is done in foreground and  background
        if(Utils.isInForeground(context)){
            //we are inside our app, so we need to send an intent
                Intent intentBrdCst = new Intent(GcmBroadcastReceiver.CHAT_ACTION_POPOUP);
                intentBrdCst.putExtra(PUSH_EXTRAS_MESSAGE, message);
                intentBrdCst.putExtra(PUSH_EXTRAS_DATA, data);
                context.sendBroadcast(intentBrdCst);
            //also show a notification if not logged in
            if(Session.getInstance().getLoginData() == null){
                displayChatNotification(message, data, context);
            }
        }
        else {
            displayChatNotification(message, data, context);
        }
    }

    private void handleBackendMessage(Context context, String message, String link){
        if(Utils.isInForeground(context)){
            Log.d(mTAG, "isInForeground");
            // The sound is played directly here because no system notification is posted in this
            // branch.
            Ringtone r = RingtoneManager.getRingtone(context, mAlarmSound);
            r.play();

            Intent intentBrdCst = new Intent(GcmBroadcastReceiver.RECIEVED_MESSAGE_POPOUP);
            intentBrdCst.putExtra(PUSH_EXTRAS_MESSAGE, message);
            // The link is null for messages that had no data or an empty array.
            intentBrdCst.putExtra(PUSH_EXTRAS_LINK, link);
            context.sendBroadcast(intentBrdCst);
        }else{
            Log.d(mTAG, "isInBackground");
            //In background display notification to start backend message
            displayBackendNotification(message, link, context);
        }
    }

    private void displayBackendNotification(String msg, String link, Context context) {
        Intent in = new Intent(context, MainActivity.class);
        // SINGLE_TOP lets an existing MainActivity at the top of the stack receive the intent
        // instead of starting a new copy.
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The action is set from the counter before createNotification increments it, so each
        // intent is distinct and its PendingIntent is not merged with an earlier one. The
        // notification ID ends up one higher than this action.
        in.setAction(String.valueOf(sNotificationId));
        in.putExtra(PUSH_EXTRAS_MESSAGE, msg);
        in.putExtra(PUSH_EXTRAS_LINK, link);

        createNotification(in, context, msg, msg);
    }
    
    
    private void displayChatNotification(String msg, String data, Context context){

        // A parse failure or a missing from_id leaves this null, and the notification is still
        // posted with a null receiver ID.
        String receiverID = null;
        try {
            receiverID = new JSONObject(data).getString(FROM_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(receiverID == null){
            Log.e(mTAG, "displayChatNotification() - Can not parse json response.");
        }
        Intent in = new Intent(context, MainActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.setAction(String.valueOf(sNotificationId));
        in.putExtra(PUSH_EXTRAS_RECEIVER_ID, receiverID);
        // The sender name is the text before the first colon: "Support: hi" gives "Support", and a
        // message without a colon is used whole.
        in.putExtra(PUSH_EXTRAS_RECEIVER_NAME, msg.split(":")[0]);

        createNotification(in, context, msg, msg);
    }

    private void createNotification(Intent in, Context context, String title, String content) {

        Log.d(mTAG, "displayChatDetail");
        sNotificationId++;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 is shared by every notification, so the distinct intent action is what
        // keeps the PendingIntents apart. FLAG_UPDATE_CURRENT replaces the extras of a matching
        // one, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                in, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The app name is the title, and the message is both the collapsed text and, through
        // BigTextStyle, the expanded text.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context)
                .setSound(mAlarmSound)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setContentText(content);

        mBuilder.setContentIntent(contentIntent);

        Notification n = mBuilder.build();
        // Auto-cancel removes the notification when the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(sNotificationId, n);
    }
}
