package net.caldetra.mea.controll;

import android.content.Context;

import java.util.List;

import net.caldetra.mea.Main;
import net.caldetra.mea.constants.Const;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.ChatDetail;
import net.caldetra.mea.model.greenDao.ChatDetailDao;
import net.caldetra.mea.model.greenDao.ChatOverview;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.ReadedMessage;
import net.caldetra.mea.model.greenDao.ReadedMessageDao;
import net.caldetra.mea.network.request.ChatOverviewRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.MainMenuFragment;

/**
 * Keeps the chat menu badge: the number of conversations with unread messages, stored under
 * Const.newChatMessages in the shared preferences the menu reads.
 */
public class ChatController {
    private static ChatController sInstance = null;

    public static ChatController getInstance() {
        if (sInstance == null) {
            sInstance = new ChatController();
        }
        return sInstance;
    }

    private ChatController() {
    }

    /**
     * Reloads the conversations from the server, then recounts the unread ones and refreshes the
     * menu. The conversation with exceptPartnerId is not counted ("" counts all). Without login
     * or chat feature the counter is 0.
     */
    public void updateChatMenuCounter(final String exceptPartnerId) {
        if (Session.getInstance().getLoginData() == null || !GlobalPreferences.getInstance().getChatEnabled()) {
            storeCounter(0);
            return;
        }
        new ChatOverviewRequest() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                storeCounter(countUnreadChats(exceptPartnerId));
            }
        }.execute();
    }

    private int countUnreadChats(String exceptPartnerId) {
        if (Session.getInstance().getLoginData() == null) {
            return 0;
        }
        String ownId = Session.getInstance().getLoginData().getProfile().getMemberId();
        DaoSession daoSession = DatabaseController.getDaoSession();
        int count = 0;
        for (ChatOverview chat : daoSession.getChatOverviewDao().loadAll()) {
            if (!chat.getPartner().equals(exceptPartnerId) && hasNewMessage(daoSession, chat, ownId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same rule as the chat overview list: an own message without answer is not new; otherwise
     * the chat is new unless exactly one read record holds a message ID not lower than the chat's.
     */
    private boolean hasNewMessage(DaoSession daoSession, ChatOverview chat, String ownId) {
        List<ChatDetail> details = daoSession.getChatDetailDao().queryBuilder().where(ChatDetailDao.Properties.MessageID.eq(chat.getMessageID())).list();
        if (details.size() == 1 && details.get(0).getFromID().equals(ownId)) {
            return false;
        }
        List<ReadedMessage> read = daoSession.getReadedMessageDao().queryBuilder().where(ReadedMessageDao.Properties.PartnerID.eq(chat.getPartner())).list();
        if (read.size() != 1) {
            return true;
        }
        Long lastRead = read.get(0).getLastestMessage();
        return lastRead != null && chat.getMessageID() != null && lastRead < chat.getMessageID();
    }

    private void storeCounter(int count) {
        Main.getAppContext().getSharedPreferences(Const.meaSharedPrevs, Context.MODE_PRIVATE).edit().putInt(Const.newChatMessages, count).commit();
        MainMenuFragment.updateMenuCounter();
    }
}
