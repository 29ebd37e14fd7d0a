/*
 * Turns app-internal push broadcasts and launch intents into dialogs and navigation inside
 * MainActivity. registerReceivers installs two receivers. The chat receiver either shows a chat
 * alert or forwards the message to an open chat with the same sender. The message receiver shows a
 * plain alert or a link alert. onNewIntent handles the same message extras from an intent
 * delivered to the activity, and may switch to a chat first. Both receivers are stored in fields
 * so unregisterReceivers can remove those exact instances, so it expects registerReceivers to have
 * run before it.
 */
package net.caldetra.mea.view.activities.push;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.ChatController;
import net.caldetra.mea.controll.FragmentController;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ChatDetailFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandler {

    private String mTAG = PushHandler.class.getSimpleName();

    /**
     * Receiver for chat popup broadcasts, kept so unregisterReceivers can remove the same
     * instance.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Receiver for announcement popup broadcasts, kept for the same reason.
     */
    private BroadcastReceiver mMessageReceiver;

    private MainActivity mActivity;

    public PushHandler(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Builds the chat popup receiver and registers it with the activity; called only from
     * registerReceivers.
     */
    private void registerChatListener(){
        /* Handling chat intent. */
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.caldetra.mea.chatActionPopup");

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The "message" extra is expected as "Name:text", and "data" as a JSON string
                // carrying the sender's from_id.
                String message = intent.getExtras().getString("message");
                String receiverID = intent.getExtras().getString("data");

                String fromID = null;
                try {
                    // On a JSON parse failure fromID stays null, and that case is logged just
                    // below.
                    fromID = new JSONObject(receiverID).getString("from_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (fromID == null) {
                    Log.e(mTAG, "onReceive() - Can not parse json response.");
                }

                // The name is the text before the first colon; the limit of 2 keeps any later
                // colons in the text. For example "Anna: at 10:30" gives the name "Anna" and the
                // text " at 10:30".
                final String receiverName = message.split(":")[0];
                String messageText = message.split(":", 2)[1];


                // Popups are handled only while the session holds login data; otherwise the
                // broadcast is ignored.
                if (Session.getInstance().getLoginData() != null) {
                    // There are three outcomes: no chat open shows an alert, a chat with another
                    // sender open shows an alert, and the same sender's chat open forwards the
                    // message.
                    if (!ChatDetailFragment.isActive()) {
                        // User is not in chat.
                        showChatAlert(fromID, receiverName, messageText);
                    } else {
                        // User is inside chat
                        if (!ChatDetailFragment.getReceiverID().equals(fromID)) {
                            // This message is not related with current chat detail
                            showChatAlert(fromID, receiverName, messageText);
                        } else {
                            // This message is related to current chat. So refresh messages.
                            Intent i = new Intent("net.caldetra.mea.chatAction");
                            // The forwarded broadcast carries the plain sender ID as "data"
                            // instead of the original JSON, so the open chat receives it directly.
                            i.putExtra("message", message);
                            i.putExtra("data", fromID);
                            context.sendBroadcast(i);
                        }
                    }
                }
            }
        };
        // Registration goes through Utils.registerAppReceiver using the activity as context.
        Utils.registerAppReceiver(mActivity, mReceiver, filter);
    }

    /**
     * Builds the announcement receiver; each broadcast is delegated to handleMessageIntent.
     */
    private void registerMessageListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.caldetra.mea.receivedMessagePopup");

        /* Handling basic announcement message alerts. */
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(mTAG, "mMessageReceiver - onReceive");

                handleMessageIntent(intent);
            }
        };
        Utils.registerAppReceiver(mActivity, mMessageReceiver, filter);
    }

    /**
     * Shared by the broadcast receiver and onNewIntent. The menu is hidden even when the message
     * is empty and no dialog follows. A non-empty link selects the link dialog; otherwise a simple
     * hint alert is shown.
     */
    private void handleMessageIntent(Intent intent) {
        String dataString = intent.getStringExtra("message");
        final String linkString = intent.getStringExtra("link");

        /* Hide the menu before showing push message alerts. */
        mActivity.hideMenu();

        if (dataString != null && !dataString.equals("")) {
            if (linkString != null && !linkString.equals("")) {
                showLinkAllert(dataString, linkString);
            } else {
                /* Simple alert popups. */
                Utils.alert(Utils.str(R.string.hint, mActivity), dataString, Utils.str(R.string.ok, mActivity), null, mActivity);
            }
        }
    }

    /* Alert with possible link functionality. */
    private void showLinkAllert(String dataString, final String linkString) {
        // The OK button only dismisses the dialog. The negative button, labelled with poiLinkText,
        // follows the link.
        AlertDialog.Builder        builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(Utils.str(R.string.hint, mActivity)).setMessage(dataString)
                .setPositiveButton(Utils.str(R.string.ok, mActivity), null)
                .setNegativeButton(Utils.str(R.string.poiLinkText, mActivity)
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String[] temp = linkString.split("://");
                                if(temp.length > 1){
                                    FragmentController.getInstance().deepLinkNavigation(temp[1]);
                                }
                                /* User clicked link button */
                            }
                        });
        builder.create().show();
    }

    /**
     * Resets the chat menu counter with an empty string before showing the alert. The positive
     * button opens the chat with this sender, and Cancel just closes the dialog.
     */
    private void showChatAlert(final String receiverID, final String receiverName, String message) {
        /* Chat alert with the option to start chatting immediately. */
        ChatController.getInstance().updateChatMenuCounter("");
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(receiverName).setMessage(message)
                .setPositiveButton(Utils.str(R.string.startChat, mActivity), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goToChatFragment(receiverID, receiverName);
                        // The menu is hidden after the navigation has been started.
                        mActivity.hideMenu();
                    }
                }).setNegativeButton(Utils.str(R.string.cancel, mActivity), null);
        builder.create().show();
    }

    /**
     * The fragment gets its receiver ID and name before the transaction. It replaces the content
     * of mainView, and the back stack entry lets Back return to the previous screen.
     */
    private void goToChatFragment(String receiverID, String receiverName){
        final ChatDetailFragment newChatFragment = new ChatDetailFragment();
        newChatFragment.setReceiverID(receiverID);
        newChatFragment.setReceiverName(receiverName);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        transaction.replace(R.id.mainView, newChatFragment);
        transaction.addToBackStack("chat overview");
        // Commit the transaction
        transaction.commit();
    }

    /* Public access from main activity */
    public void onNewIntent(final Intent intent){
        // The intent is logged first; the chat switch below needs a non-empty receiverID and a
        // logged-in session.
        Log.d(mTAG, "action: " + intent.getAction());
        if (intent.getStringExtra("receiverID") != null && !intent.getStringExtra("receiverID").equals("") && Session.getInstance().isLoggedIn()){
            Log.d(mTAG, "intent.getStringExtra(receiverID): " + intent.getStringExtra("receiverID"));
            // Builds a route path such as "chat/42/Anna" from receiverID 42 and receiverName Anna.
            mActivity.changeFragment("chat" + "/" + intent.getStringExtra("receiverID") + "/" + intent.getStringExtra("receiverName"));
        }

        // Runs for every intent, so one intent can both open a chat and show an announcement.
        handleMessageIntent(intent);
    }

    /**
     * Registers both receivers; it is paired with unregisterReceivers.
     */
    public void registerReceivers() {
        registerChatListener();
        registerMessageListener();
    }

    /**
     * Unregisters the two instances stored by registerReceivers.
     */
    public void unregisterReceivers() {
        mActivity.unregisterReceiver(mReceiver);
        mActivity.unregisterReceiver(mMessageReceiver);
    }
}
