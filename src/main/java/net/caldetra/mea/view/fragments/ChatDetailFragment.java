/*
 * Runs a one-to-one chat between the logged-in member and one receiver, using ChatDetail rows in
 * the greenDAO database. onStart shows the locally stored messages, starts a ChatDetailRequest
 * whose callback reloads them and hides the spinner, and registers a broadcast receiver for chat
 * pushes. Sending a message posts it to the backend, saves it locally and appends it to the list
 * at once. The id of the newest shown message is written to ReadedMessage as a read marker, both
 * on load and on destroy. The static sReceiverID and mActive let other code ask which conversation
 * is open and whether it is on screen.
 */
package net.caldetra.mea.view.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.ChatController;
import net.caldetra.mea.entity.json.login.Profile;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.ChatDetail;
import net.caldetra.mea.model.greenDao.ChatDetailDao;
import net.caldetra.mea.model.greenDao.ReadedMessage;
import net.caldetra.mea.model.greenDao.ReadedMessageDao;
import net.caldetra.mea.network.request.ChatDetailRequest;
import net.caldetra.mea.network.request.PostChatMessage;
import net.caldetra.mea.network.request.RequestWithCallback;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.adapter.ChatDetailAdapter;

public class ChatDetailFragment extends MeaFragment implements NetworkControllerListener, BackButtonListener {
    private static final String TAG = "ChatDetailFragment";
    /**
     * Static: true from onCreateView until onDestroyView, readable through isActive.
     */
    private static boolean mActive;

    private ViewGroup mViewGroup;

    /**
     * Static copy of the receiver id, so a new instance whose setter was never called can fall
     * back to the last conversation.
     */
    private static String sReceiverID;
    private String mReceiverID;
    private String mReceiverName;

    private LinearLayout mSpinnerWrap;
    private EditText mMessageInput;
    private ListView mListView;

    private LayoutInflater mLayoutInflater;
    private ChatDetailDao mChatDao;
    private Profile mMyProfile;
    private BroadcastReceiver mReceiver;
    private String myID;
    /**
     * These three fields remember the last message appended by addMessageToListView, so an
     * identical repeat within one second is dropped.
     */
    private long mLastReceivedTime;
    private String mLastReceivedId;
    private String mLastReceivedMessage;
    private ChatDetailAdapter mAdapter;
    private static String mName;
    private ChatController mChatController;
    /**
     * Id of the newest message found by loadMessages or reloadLastMessageID; it stays null when
     * the conversation has no stored messages.
     */
    private Long mLastMessageID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayoutInflater = inflater;
        mViewGroup = container;

        mActive = true;
        // Falls back to the static id when setReceiverID was not called on this instance.
        if (mReceiverID == null)
            mReceiverID = sReceiverID;
        mMyProfile = mSession.getLoginData().getProfile();
        myID = mMyProfile.getMemberId();
        mChatDao = mDaoSession.getChatDetailDao();
        mChatController = ChatController.getInstance();
        // Reset with each view. With -1 and empty strings, the first appended message can never
        // count as a duplicate, because currentTimeMillis() minus -1 is far above 1000.
        mLastReceivedTime = -1;
        mLastReceivedId = "";
        mLastReceivedMessage = "";

        View view = inflater.inflate(R.layout.chat_conversation, container, false);
        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        // Publishes this conversation through getReceiverID while the fragment is started.
        sReceiverID = mReceiverID;
        mGoogleAnalytics.trackScreen("Chat Detail " + mReceiverName, mActivity.getApplicationContext());
        setTitle(mReceiverName);
        enableMenuButton();
        enableBackButton();
        // Receives downloadSingleImage events so the list can redraw once avatars arrive.
        mNetworkController.addNetworkListener(this);
        mActivity.setBackButtonListener(this);

        mSpinnerWrap = (LinearLayout) getView().findViewById(R.id.spinner);
        // Stays visible until the callback of sendBackendRequest hides it.
        mSpinnerWrap.setVisibility(View.VISIBLE);

        mListView = (ListView) getView().findViewById(R.id.messagesList);

        mMessageInput = (EditText) getView().findViewById(R.id.messageInput);
        mMessageInput.setHintTextColor(mGlobalPreferences.getInputPlaceholderColor());
        mMessageInput.setTextColor(mGlobalPreferences.getContentTextColor());
        TextView sendButton = (TextView) getView().findViewById(R.id.sendButton);
        sendButton.setTextColor(mGlobalPreferences.getContentTextColor());
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getView(), mActivity);
                // The emptiness check trims whitespace, but the untrimmed text is what gets sent,
                // saved and shown.
                if (!mMessageInput.getText().toString().trim().equals("")) {
                    // All three steps read mMessageInput, so the field may be cleared only after
                    // them.
                    ChatDetailFragment.this.sendMessageToBackend();
                    ChatDetailFragment.this.saveMessage();
                    ChatDetailFragment.this.addMessageToListView(mMessageInput.getText().toString(), mMyProfile.getMemberId(), System.currentTimeMillis());
                    mMessageInput.setText("");
                }
            }
        });

        View footer = mLayoutInflater.inflate(R.layout.twitter_footer, mViewGroup, false);
        footer.setVisibility(View.GONE);

        // Local messages are shown first; the backend request then refreshes them when its
        // callback runs.
        this.loadMessages();
        this.sendBackendRequest();
        this.registerPushListener();
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        mNetworkController.removeNetworkListener(this);
        mActivity.removeBackButtonListener(this);

        // Unregistered here so the receiver does not outlive the view; nulling it stops a second
        // unregister.
        if (mReceiver != null)
            mActivity.unregisterReceiver(mReceiver);
        mReceiver = null;

        // Stores the newest seen id as the read marker, possibly null when nothing was loaded.
        updateLastestMessageID(mLastMessageID);
        mActive = false;

        super.onDestroyView();
    }

    public static boolean isActive() {
        return mActive;
    }

    public static String getReceiverID() {
        return sReceiverID;
    }

    /**
     * Sets the static id too, so getReceiverID answers at once, even before onStart.
     */
    public void setReceiverID(String receiverID) {
        mReceiverID = receiverID;
        sReceiverID = receiverID;
    }

    public void setReceiverName(String receiverName) {
        mReceiverName = receiverName;
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        if (type == EEventType.downloadSingleImage)
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean initDeepLinkParams(String deepLinkParams) {
        boolean returnValue;
        // Needs at least three "/"-separated parts: index 0 is ignored, index 1 is the receiver
        // id, index 2 the name. For example "chat/42/name" gives id "42" and name "name". Fewer
        // parts return false and change nothing.
        String[] paramArray = deepLinkParams.split("/");

        if (paramArray.length < 3) {
            returnValue = false;
        } else {
            setReceiverID(paramArray[1]);
            setReceiverName(paramArray[2]);
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        ChatDetailFragment.mName = name;
    }

    @Override
    public void backButtonPressed() {
        // With an empty back stack there is nowhere to go back to, so the chat overview is put
        // into mainView first.
        if ((getFragmentManager().getBackStackEntryCount()) == 0) {
            ChatOverviewFragment chatDetailFragment = new ChatOverviewFragment();
            getFragmentManager().beginTransaction().replace(R.id.mainView, chatDetailFragment).commit();
        }
        mActivity.handleBackButton();
    }

    private void saveMessage() {
        // Only sender, receiver, text and timestamp are set. The timestamp is local time in
        // "yyyy-MM-dd HH:mm:ss" form.
        ChatDetail chat = new ChatDetail();
        chat.setFromID(myID);
        chat.setText(mMessageInput.getText().toString());
        chat.setToID(mReceiverID);
        Date nowDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = dateFormat.format(nowDate);
        chat.setTimestamp(now);
        mChatDao.insertOrReplace(chat);
    }

    private void sendBackendRequest() {
        ChatDetailRequest request = new ChatDetailRequest();
        request.setCallback(new RequestWithCallback.Callback() {
            @Override
            public void callback() {
                ChatDetailFragment.this.loadMessages();
                mSpinnerWrap.setVisibility(View.GONE);
            }
        });
        // The callback reloads the whole conversation from the database, which the request is
        // expected to have filled.
        request.execute(mReceiverID);
    }

    /**
     * Same query as loadMessages, but it only refreshes the read marker and leaves the adapter
     * untouched. The last row in query order is taken as the newest, because no ordering is given.
     */
    private void reloadLastMessageID(){
        QueryBuilder<ChatDetail> qb = mChatDao.queryBuilder();
        qb.where(
                qb.or(
                        qb.and(ChatDetailDao.Properties.FromID.eq(myID), ChatDetailDao.Properties.ToID.eq(mReceiverID)),
                        qb.and(ChatDetailDao.Properties.FromID.eq(mReceiverID), ChatDetailDao.Properties.ToID.eq(myID))
                )
        );
        List<ChatDetail> messages = qb.list();

        if (messages.size() > 0){
            mLastMessageID = messages.get(messages.size() - 1).getMessageID();
            updateLastestMessageID(mLastMessageID);

            mChatController.updateChatMenuCounter("");
        }
    }

    private void loadMessages() {
        QueryBuilder<ChatDetail> qb = mChatDao.queryBuilder();
        qb.where(
                qb.or(
                        qb.and(ChatDetailDao.Properties.FromID.eq(myID), ChatDetailDao.Properties.ToID.eq(mReceiverID)),
                        qb.and(ChatDetailDao.Properties.FromID.eq(mReceiverID), ChatDetailDao.Properties.ToID.eq(myID))
                )
        );
        List<ChatDetail> messages = qb.list();

        // Skips every view update when the fragment is detached, since the adapter needs the
        // activity.
        if(mActivity != null) {
            Log.d(TAG, "loadMessages - messages.size(): " + messages.size());
            // A fresh adapter replaces the old one on each load, so messages appended only in
            // memory disappear unless they are in the database.
            mAdapter = new ChatDetailAdapter(mActivity, messages);
            mListView.setAdapter(mAdapter);
            if (messages.size() > 0) {
                mLastMessageID = messages.get(messages.size() - 1).getMessageID();
                updateLastestMessageID(mLastMessageID);

                mChatController.updateChatMenuCounter("");
            }
            this.scrollToEnd();
        }
    }

    /* Checks push notification */
    private void registerPushListener() {
        IntentFilter intentFilter = new IntentFilter();
        // Only the plain chat action is handled here; pushes for other partners are filtered in
        // onReceive.
        intentFilter.addAction("net.caldetra.mea.chatAction");
        if (mReceiver != null)
            mActivity.unregisterReceiver(mReceiver);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String message = bundle.getString("message");
                String receiverID = bundle.getString("data");

                Log.d(TAG, "received msg: " + message);
                Log.d(TAG, "received receiverID: " + receiverID);
                // A push from any other partner is ignored by this screen.
                if (receiverID.equals(mReceiverID)) {
                    // The pushed text is shown right away with the sender prefix removed. A
                    // backend sync follows, and its callback only moves the read marker.
                    ChatDetailFragment.this.addMessageToListView(ChatDetailFragment.this.getMessage(message), receiverID, System.currentTimeMillis());
                    ChatDetailRequest req = new ChatDetailRequest();
                    req.setCallback(new RequestWithCallback.Callback() {
                        @Override
                        public void callback() {
                            reloadLastMessageID();
                        }
                    });
                    req.execute(receiverID);
                }
            }
        };
        Utils.registerAppReceiver(mActivity, mReceiver, intentFilter);
    }

    // write current MessageID as latest seen message
    private void updateLastestMessageID(Long lastMessageID) {
        ReadedMessageDao messageDao = mDaoSession.getReadedMessageDao();
        List<ReadedMessage> overviewList = messageDao.queryBuilder().where(ReadedMessageDao.Properties.PartnerID.eq(mReceiverID)).list();

        if (overviewList.size() == 1) {
            ReadedMessage msg = overviewList.get(0);
            msg.setLastestMessage(lastMessageID);
            messageDao.update(msg);
        } else {
            ReadedMessage readedMessage = new ReadedMessage(mReceiverID, lastMessageID);
            messageDao.insert(readedMessage);
        }
    }

    private String getMessage(String message) {
        /* Convert "John Doe: Hello" to just "Hello" */
        String[] sep = message.split(": ", 2);
        if (sep.length > 1) {
            return sep[1];
        }

        return message;
    }

    private void scrollToEnd() {
        // On an empty list the position is -1.
        mListView.setSelection(mListView.getCount() - 1);
    }

    private void addMessageToListView(String message, String receiverID, long time) {

        boolean doubleReceivedMessage = false;

        // Counted as a duplicate only if text and sender match the last appended message and less
        // than 1000 ms have passed. For example, the same push at 5000 and at 5600 gives 600 <
        // 1000, so the second is dropped. Only the most recent message is remembered.
        if(time - mLastReceivedTime < 1000 && mLastReceivedMessage.equals(message) && mLastReceivedId.equals(receiverID))
            doubleReceivedMessage = true;

        if(!doubleReceivedMessage) {
            mLastReceivedTime = time;
            mLastReceivedMessage = message;
            mLastReceivedId = receiverID;

            // The row goes only into the current adapter, not the database; it uses the current
            // time rather than the time given.
            ChatDetailAdapter adapter = (ChatDetailAdapter) mListView.getAdapter();
            ChatDetail detail = new ChatDetail();
            detail.setText(message);
            detail.setFromID(receiverID);
            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String time_final = df.format(date);
            detail.setTimestamp(time_final);
            adapter.add(detail);
            this.scrollToEnd();
        }
    }

    /**
     * AsyncTask for posting own chat message to backend.
     */

    private void sendMessageToBackend() {
        // The order is fixed as message text, then receiver id.
        String[] params = { mMessageInput.getText().toString(), mReceiverID };

        final PostChatMessage req = new PostChatMessage();
        req.setCallback(new RequestWithCallback.Callback() {
            @Override
            public void callback() {
                try {
                    // get() waits for the finished task's result; any exception is only printed.
                    req.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        req.execute(params);
    }
}
