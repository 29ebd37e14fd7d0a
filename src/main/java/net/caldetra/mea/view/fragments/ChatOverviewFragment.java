/*
 * Lists the member's chat conversations stored as ChatOverview rows, and keeps that list in step
 * with the backend and with incoming pushes. onStart needs login data. It shows the spinner,
 * registers a receiver for two chat actions, fills the list from the database and starts a
 * ChatOverviewRequest. The request callback reloads the table and switches to the no-chat text
 * when it is empty. Every push starts a new backend request. Image download events only redraw the
 * adapter.
 */
package net.caldetra.mea.view.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.ChatOverview;
import net.caldetra.mea.model.greenDao.ChatOverviewDao;
import net.caldetra.mea.network.request.ChatOverviewRequest;
import net.caldetra.mea.network.request.RequestWithCallback;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.adapter.ChatOverviewAdapter;

public class ChatOverviewFragment extends MeaFragment implements NetworkControllerListener {
    private static final String TAG = "ChatOverviewFragment";
    private static String mName;

    /**
     * Holds the request started last, so onDestroyView can cancel it; each reload replaces it.
     */
    private ChatOverviewRequest mChatOverViewRequest;

    // Database
    private ChatOverviewDao chatDAO;

    // UI
    private ListView mChatListView;
    private TextView mNoChatText;
    private View mSpinner;

    // Push receiver
    private BroadcastReceiver mReceiver;

    // Adapter
    private ChatOverviewAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Database
        chatDAO = mDaoSession.getChatOverviewDao();

        View view = inflater.inflate(R.layout.chat_overview, container, false);
        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        // Without login data, no views are looked up, no receiver is registered and nothing is
        // loaded; only the error is reported.
        if (mSession.getLoginData() != null) {

            mGoogleAnalytics.trackScreen("Chat", mActivity.getApplicationContext());
            setTitle(this.getName());
            enableMenuButton();

            mNoChatText = (TextView) getView().findViewById(R.id.noChatText);
            mNoChatText.setTextColor(mGlobalPreferences.getInputPlaceholderColor());
            mChatListView = (ListView) getView().findViewById(R.id.chatListView);

            ColorDrawable colorDrawable = new ColorDrawable(mGlobalPreferences.getListItemDividerColor());
            mChatListView.setDivider(colorDrawable);
            mChatListView.setDividerHeight((int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));

            mSpinner = getView().findViewById(R.id.spinner);
            mSpinner.setVisibility(View.VISIBLE);


            // The receiver is registered before loading, so a push arriving while the first
            // request runs still starts a reload.
            this.registerPushListener();
            this.loadConversations();
            this.reloadMessagesFromBackend();
            mNetworkController.addNetworkListener(this);
        } else {
            errorHandling(R.string.chatNotUsable);
        }

        super.onStart();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        mNetworkController.removeNetworkListener(this);

        // After onStop has run, mReceiver is already null and this step is skipped.
        if (mReceiver != null)
            mActivity.unregisterReceiver(mReceiver);

        if (mChatOverViewRequest != null) {
            mChatOverViewRequest.cancel(true);
        }

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // onStop undoes what onStart registered, and the next onStart registers both again.
        mNetworkController.removeNetworkListener(this);

        if (mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        super.onStop();
    }

    /**
     * The no-chat text and the list are shown one at a time; both methods hide the spinner.
     */
    public void showText() {
        mSpinner.setVisibility(View.GONE);
        mNoChatText.setVisibility(View.VISIBLE);
        mChatListView.setVisibility(View.GONE);
    }

    public void showList() {
        mSpinner.setVisibility(View.GONE);
        mNoChatText.setVisibility(View.GONE);
        mChatListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        Log.d(TAG, "onNetworkTaskFinished type: " + type.name());
        if (type == EEventType.downloadSingleImage)
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        ChatOverviewFragment.mName = name;
    }

    private void reloadMessagesFromBackend() {
        final ChatOverviewRequest request = new ChatOverviewRequest();
        mChatOverViewRequest = request;
        request.setCallback(new RequestWithCallback.Callback() {
            @Override
            public void callback() {
                try {
                    // Only a null result from get() reloads the table. For any other result the
                    // callback changes nothing, and the views stay as they were.
                    if (request.get() == null) {
                        loadConversations();
                        // The no-chat text appears only after the backend has answered, not merely
                        // because the local table is empty.
                        if (mAdapter.getCount() <= 0)
                            showText();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute();
    }

    /**
     * Builds a new adapter from every stored row on each call.
     */
    private void loadConversations() {
        List<ChatOverview> chatList = chatDAO.loadAll();
        mAdapter = new ChatOverviewAdapter(mActivity, R.layout.item_chat, getFragmentManager(), chatList);
        mAdapter.notifyDataSetChanged();
        mChatListView.setAdapter(mAdapter);

        // An empty table leaves the spinner up, so reloadMessagesFromBackend decides later whether
        // the no-chat text is shown.
        if (mAdapter.getCount() > 0) {
            showList();
        }
    }

    private void registerPushListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.caldetra.mea.chatAction");
        intentFilter.addAction("net.caldetra.mea.chatActionPopup");
        // Either action triggers a full backend reload, not a local update of one row.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               ChatOverviewFragment.this.reloadMessagesFromBackend();
            }
        };
        Utils.registerAppReceiver(mActivity, mReceiver, intentFilter);
    }
}
