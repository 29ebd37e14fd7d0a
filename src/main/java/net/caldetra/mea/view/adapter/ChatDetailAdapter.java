/*
 * Renders chat messages as list rows. Each row uses either the own-message half or the
 * other-participant half, and shows an avatar, the text, the time, and a date header on the first
 * message of each day. The constructor caches the user's own profile data, plus names and photo
 * paths of Person records in the "member" group, so getView only does map lookups. Timestamps are
 * handled as strings shaped like "yyyy-MM-dd HH:mm:ss": fixed slices give the day and time, and a
 * full parse gives the header text. Header detection compares each message with the previous one,
 * so the list order decides where headers appear.
 */
package net.caldetra.mea.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.ChatDetail;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.RoundedImageView;

/**
 * Chat detail list view adapter.
 */
public class ChatDetailAdapter extends ArrayAdapter<ChatDetail> {

    private final static String mTAG = ChatDetailAdapter.class.getSimpleName();

    private final Context mContext;

    private final List<ChatDetail> mMessages;
    private LayoutInflater mInflater;
    /**
     * First names keyed by member ID, filled by loadPhotoMap.
     */
    private HashMap<String, String> mPersonFirstName = new HashMap<>();
    private HashMap<String, String> mPersonLastName = new HashMap<>();

    private PersonDao mParticipantDao;

    private GlobalPreferences mGlobalPreferences;
    /**
     * Photo paths keyed by member ID, filled by loadPhotoMap together with both name maps.
     */
    private HashMap<String, String> mPhotoMap;
    private String mMyID;
    private String mMyPhotoUrl;
    private String mMyFirstName;
    private String mMyLastName;

    public ChatDetailAdapter(Context context, List<ChatDetail> values) {
        // The resource passed to the superclass is not used for rows; getView inflates
        // item_chat_detail itself.
        super(context, R.layout.item_twitter_odd, values);
        mContext = context;
        mGlobalPreferences = GlobalPreferences.getInstance();
        mParticipantDao = DatabaseController.getDaoSession().getPersonDao();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMessages = values;

        // Needs session login data and a Person record for the user's own member ID, since both
        // are dereferenced here.
        mMyID = Session.getInstance().getLoginData().getProfile().getMemberId();
        mMyPhotoUrl = mParticipantDao.load(mMyID).getFotoPath();
        mMyFirstName = mParticipantDao.load(mMyID).getFirstname();
        mMyLastName = mParticipantDao.load(mMyID).getLastname();

        mPhotoMap = loadPhotoMap();
    }

    /**
     * Keeps only Persons whose primary group is "member". Persons in any other group are absent
     * from all three maps, so lookups for them return null.
     */
    private HashMap<String, String> loadPhotoMap() {
        HashMap<String, String> photoMap = new HashMap<>();

        List<Person> loadedParticipants = mParticipantDao.loadAll();
        List<Person> participantsList = new ArrayList<>();

        for (Person currentSpeaker : loadedParticipants) {
            String memberGroup = currentSpeaker.getPrimaryGroup();
            if (memberGroup.equals("member")) {
                participantsList.add(currentSpeaker);
            }
        }

        for (int IndexForParticipants = 0; IndexForParticipants < participantsList.size(); ++IndexForParticipants) {
            Person currentParticipant = participantsList.get(IndexForParticipants);
            mPersonFirstName.put(currentParticipant.getID(), currentParticipant.getFirstname());
            mPersonLastName.put(currentParticipant.getID(), currentParticipant.getLastname());

            photoMap.put(currentParticipant.getID(), currentParticipant.getFotoPath());
        }
        return photoMap;
    }

    /**
     * Returns null for IDs not collected by loadPhotoMap.
     */
    private String getFriendPhotoUrl(String memberID){
        return mPhotoMap.get(memberID);
    }

    private String getFriendFirstName(String memberID){
        return mPersonFirstName.get(memberID);
    }

    private String getFriendLastName(String memberID){
        return mPersonLastName.get(memberID);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatDetail currentChatDetail = mMessages.get(position);
        String currentMemberId = currentChatDetail.getFromID();
        // Chooses which half of the row layout shows this message.
        boolean isMe = currentMemberId.equals(mMyID);
        final ViewHolder holder;

        // Both halves use the same child IDs, so each lookup is scoped to its own half's layout.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat_detail, parent, false);
            convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

            holder = new ViewHolder();

            holder.meLayout = (RelativeLayout) convertView.findViewById(R.id.chatMeLayout);
            holder.receiverLayout = (RelativeLayout) convertView.findViewById(R.id.chatReceiverLayout);

            holder.imageViewMe = (RoundedImageView) holder.meLayout.findViewById(R.id.icon);
            holder.imageViewReceiver = (RoundedImageView) holder.receiverLayout.findViewById(R.id.icon);

            holder.feedTextMe = (TextView) holder.meLayout.findViewById(R.id.feedText);
            holder.feedTextReceiver = (TextView) holder.receiverLayout.findViewById(R.id.feedText);

            holder.timeTextMe = (TextView) holder.meLayout.findViewById(R.id.feedTimeText);
            holder.timeTextReceiver = (TextView) holder.receiverLayout.findViewById(R.id.feedTimeText);

            holder.dateTextMe = (TextView) holder.meLayout.findViewById(R.id.date);
            holder.dateTextReceiver = (TextView) holder.receiverLayout.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RoundedImageView currentImageView;
        TextView currentFeedText;
        TextView currentTimeText;
        TextView currentDateText;

        // Both visibilities are set on every bind, because a recycled view may arrive with either
        // half showing.
        if (isMe) {
            holder.meLayout.setVisibility(View.VISIBLE);
            holder.receiverLayout.setVisibility(View.GONE);

            currentImageView = holder.imageViewMe;
            currentFeedText = holder.feedTextMe;
            currentTimeText = holder.timeTextMe;
            currentDateText = holder.dateTextMe;
        } else {
            holder.receiverLayout.setVisibility(View.VISIBLE);
            holder.meLayout.setVisibility(View.GONE);

            currentImageView = holder.imageViewReceiver;
            currentFeedText = holder.feedTextReceiver;
            currentTimeText = holder.timeTextReceiver;
            currentDateText = holder.dateTextReceiver;
        }

        /* Display profile image */
        displayImage(currentMemberId, currentImageView);

         /* Fill feed text that contains the message */
        currentFeedText.setText(Utils.prepareContent(currentChatDetail.getText()));

        /* Fill the timestamp text */
        currentTimeText.setTextColor(mGlobalPreferences.getCorporateColor());
        // Shows only the HH:mm slice of the timestamp.
        currentTimeText.setText(parseTime(currentChatDetail.getTimestamp()));

        /* Change date text color */
        currentDateText.setTextColor(mGlobalPreferences.getCorporateColor());

        /* Change corporate color */
        if(isMe){
            // Own bubbles use the corporate colour with its contrast text colour; other bubbles
            // use the contrastColor resource with the content text colour.
            currentFeedText.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
            currentFeedText.setTextColor(mGlobalPreferences.getCorporateContrastColor());
        }else{
            currentFeedText.getBackground().setColorFilter(mContext.getResources().getColor(R.color.contrastColor), PorterDuff.Mode.SRC_ATOP);
            currentFeedText.setTextColor(mGlobalPreferences.getContentTextColor());
        }

        // Header visibility is also set explicitly in both branches so recycled rows do not keep a
        // stale header.
        boolean isFirstMsg = isFirstMessageInDay(position, currentChatDetail);

        if (isFirstMsg) {
            currentDateText.setVisibility(View.VISIBLE);
            String date = parseChatDate(currentChatDetail.getTimestamp());
            currentDateText.setText(date);
        } else {
            currentDateText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A letter tile made from the first and last names is always set as the placeholder. The photo
     * URL is added only when profile pictures are enabled, and commitCachedImage applies the
     * settings.
     */
    private void displayImage(String memberId, RoundedImageView imageView) {
        imageView.setBorderColor(mGlobalPreferences.getCorporateColor());

        LetterTileProvider tileProvider = new LetterTileProvider(mContext);
        if(memberId.equals(mMyID)) {
            Bitmap letterTile = tileProvider.getLetterTile(mMyFirstName, mMyLastName);
            imageView.setCachedImagePlaceholder(letterTile);
        }else{
            Bitmap letterTile = tileProvider.getLetterTile(getFriendFirstName(memberId), getFriendLastName(memberId));
            imageView.setCachedImagePlaceholder(letterTile);
        }

        if(mGlobalPreferences.getUserProfilePictureEnabled()) {
            if(memberId.equals(mMyID)) {
                imageView.setCachedImageUrl(mMyPhotoUrl);
            }else{
                imageView.setCachedImageUrl(getFriendPhotoUrl(memberId));
            }
        }

        imageView.commitCachedImage();
    }

    /*
        Check message order in current data set to decide to show a date header or not.
        NOTE: This logic assumes that messages are in order.
     */
    private boolean isFirstMessageInDay(int currentPosition, ChatDetail currentChatDetail) {
        // Position 0 always gets a header. Later positions get one only when their day slice
        // differs from the previous message's.
        boolean isFirstInDay = true;

        /* Compare with the previous message in the list */
        if (currentPosition > 0) {
            ChatDetail prevChatDetail = mMessages.get(currentPosition - 1);
            String prevDate = parseDate(prevChatDetail.getTimestamp());
            String currDate = parseDate(currentChatDetail.getTimestamp());
            isFirstInDay = !prevDate.equals(currDate);
        }
        return isFirstInDay;
    }

    /* We need to only get yyyy-MM-dd string */
    private String parseDate(String dateStamp) {
        // A null timestamp becomes an empty string after an error log. Otherwise characters 0 to 9
        // are kept, the "yyyy-MM-dd" part, and shorter strings are returned unchanged.
        if (dateStamp == null) {
            Log.e(mTAG, "parseDate() - null date");
            dateStamp = "";
        } else {
            // Just leave yyyy-MM-dd
            int dateLength = 10;

            if (dateStamp.length() >= dateLength) {
                dateStamp = dateStamp.substring(0, dateLength);
            }
        }
        return dateStamp;
    }

    /* We need to only get HH:mm string */
    private String parseTime(String dateStamp) {
        // A null timestamp becomes an empty string after an error log. For the "yyyy-MM-dd
        // HH:mm:ss" shape, characters 11 to 15 give "HH:mm"; strings shorter than 16 are returned
        // unchanged.
        if (dateStamp == null) {
            Log.e(mTAG, "parseTime - null date");
            dateStamp = "";
        } else {
            // Just leave HH:mm
            int dateLength = 16;
            int timeStart = 11;

            if (dateStamp.length() >= dateLength) {
                dateStamp = dateStamp.substring(timeStart, dateLength);
            }
        }
        return dateStamp;
    }

    /**
     * The timestamp is parsed with an English-locale pattern and formatted with the full month
     * name in the device locale. On a ParseException the raw timestamp is returned, and null
     * becomes an empty string.
     */
    private String parseChatDate(String timestamp) {
        String parsedDate = timestamp;

        if (timestamp == null) {
            Log.e(mTAG, "parseChatDate() - null timeStamp");
            parsedDate = "";
        } else {
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(timestamp);
                DateFormat df = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                parsedDate = df.format(date);
            } catch (ParseException e) {
                Log.w(mTAG, "Can not parse timestamp: " + e.getMessage());
            }
        }

        return parsedDate;
    }

    /**
     * Holds the views of both halves, so switching between own and other messages needs no new
     * lookups.
     */
    static class ViewHolder {
        TextView feedTextMe;
        TextView feedTextReceiver;

        TextView timeTextMe;
        TextView timeTextReceiver;

        RoundedImageView imageViewMe;
        RoundedImageView imageViewReceiver;

        TextView dateTextMe;
        TextView dateTextReceiver;

        RelativeLayout meLayout;
        RelativeLayout receiverLayout;
    }
}
