/*
 * Shows one list row per chat overview entry, with the partner's name, a formatted timestamp, the
 * message text, a letter-tile avatar that may be swapped for a photo URL, and an unread marker.
 * The constructor fetches three greenDAO DAOs and builds a partner-ID to photo-path map once, so
 * persons added later are not seen until a new adapter is made. getView reuses rows through a
 * ViewHolder kept in the view tag and calls hasNewMessage, which queries chat details and read
 * markers for each row. A click on a row replaces the main view with a ChatDetailFragment for that
 * partner.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import net.caldetra.mea.model.greenDao.ChatDetailDao;
import net.caldetra.mea.model.greenDao.ChatOverview;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.model.greenDao.ReadedMessage;
import net.caldetra.mea.model.greenDao.ReadedMessageDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.view.customViews.RoundedImageView;
import net.caldetra.mea.view.fragments.ChatDetailFragment;

public class ChatOverviewAdapter extends BaseAdapter {
	private static final String TAG = "ChatOverviewAdapter";
	private int mLayoutResourceId;

	private ChatDetailDao mChatDao;
	private PersonDao mParticipantDao;
	private ReadedMessageDao mMessageDao;
	private List<ChatOverview> mChatList;
	private LayoutInflater mInflater;
	private HashMap<String, String> mPhotoMap;
	private Activity mActivity;
	private FragmentManager mFragmentManager;
	private GlobalPreferences mGlobalPreferences;


	public ChatOverviewAdapter(Activity activity, int layoutResId, FragmentManager fragmentManager, List<ChatOverview> chatList) {
		mGlobalPreferences = GlobalPreferences.getInstance();
		this.mChatList = chatList;
		this.mLayoutResourceId = layoutResId;
		this.mFragmentManager = fragmentManager;

		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mChatDao = DatabaseController.getDaoSession().getChatDetailDao();
		mMessageDao = DatabaseController.getDaoSession().getReadedMessageDao();
		mParticipantDao = DatabaseController.getDaoSession().getPersonDao();

		// loadPhotoMap reads mParticipantDao, so this call must stay after the DAO assignments
		// above.
		mPhotoMap = loadPhotoMap();
		mActivity = activity;
	}

	@Override
	public int getCount() {
		return mChatList != null ? mChatList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mChatList != null && mChatList.size() >= position ? mChatList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are the message IDs of the entries, and 0 when the list is null.
		return mChatList != null && mChatList.size() >= position ? mChatList.get(position).getMessageID() : 0L;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatOverview chat = mChatList.get(position);
		ViewHolder viewHolder;

		// Only a freshly inflated row looks up its child views; recycled rows take them from the
		// tag, so every value set below must be set on each call or a recycled row keeps the
		// previous chat's values.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutResourceId, parent, false);
			convertView.setBackgroundColor(GlobalPreferences.getInstance().getListItemBackgroundColor());
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.text = (TextView) convertView.findViewById(R.id.text);
			viewHolder.newMessage = convertView.findViewById(R.id.newMessageIndicator);
			viewHolder.speakerImage = (RoundedImageView) convertView.findViewById(R.id.picture);
			viewHolder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrowIcon);
			viewHolder.listEntry = (RelativeLayout) convertView.findViewById(R.id.listEntryLinLayout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.name.setText(chat.getFirstname() + " " + chat.getLastname());
		viewHolder.name.setTextColor(mGlobalPreferences.getContentTextColor());

		viewHolder.date.setText(parseDate(chat.getTimestamp()));
		viewHolder.date.setTextColor(mGlobalPreferences.getLighterContentTextColor());
		viewHolder.text.setText(chat.getText());
		viewHolder.text.setTextColor(mGlobalPreferences.getLighterContentTextColor());

		// hasNewMessage runs two database queries for every row that is bound.
		if (hasNewMessage(chat)) {
			viewHolder.newMessage.setVisibility(View.VISIBLE);
			viewHolder.newMessage.setBackgroundColor(mGlobalPreferences.getCorporateColor());
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
			// shift.
			viewHolder.newMessage.setVisibility(View.INVISIBLE);
		}

		final LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
		final Bitmap letterTile = tileProvider.getLetterTile(chat.getFirstname(), chat.getLastname());
		viewHolder.speakerImage.setBorderColor(mGlobalPreferences.getCorporateColor());
		// The letter tile is always set as placeholder; the photo URL is only added when profile
		// pictures are enabled, and commitCachedImage applies what was set.
		viewHolder.speakerImage.setCachedImagePlaceholder(letterTile);

		if(mGlobalPreferences.getUserProfilePictureEnabled()){
			viewHolder.speakerImage.setCachedImageUrl(getFriendPhotoUrl(chat.getPartner()));
		}
		viewHolder.speakerImage.commitCachedImage();
		viewHolder.arrowIcon.setColorFilter(mGlobalPreferences.getCorporateColor());

		viewHolder.listEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatDetailFragment fragment = new ChatDetailFragment();
				// The listener reads the list at click time with the captured position, so it
				// opens whatever entry sits at that index when the click happens.
				fragment.setReceiverID(mChatList.get(position).getPartner());
				fragment.setReceiverName(mChatList.get(position).getFirstname() + " " + mChatList.get(position).getLastname());
				mFragmentManager.beginTransaction().replace(R.id.mainView, fragment).addToBackStack("chat overview").commit();
			}
		});

		return convertView;
	}

	private String getFriendPhotoUrl(String memberID) {
		return mPhotoMap.get(memberID);
	}

	/**
	 * Keeps only persons whose primary group is exactly "member"; if two share an ID, the later
	 * one in loadAll order wins. Partners not in the map give a null URL from getFriendPhotoUrl.
	 */
	private HashMap<String, String> loadPhotoMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		List<Person> participantsList = new ArrayList<>();

		for (Person currentSpeaker : mParticipantDao.loadAll()) {
			if (currentSpeaker.getPrimaryGroup().equals("member")) {
				participantsList.add(currentSpeaker);
			}
		}

		for (Person currentParticipant : participantsList) {
			map.put(currentParticipant.getID(), currentParticipant.getFotoPath());
		}

		return map;
	}

	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" text into day, full month name, year and hour:minute in the
	 * device locale; text that does not parse is logged and returned unchanged, so "14:05" alone
	 * comes back as "14:05".
	 */
	private String parseDate(String timeStamp) {
		String ret = timeStamp;

		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(timeStamp);
			SimpleDateFormat df = new SimpleDateFormat("dd. MMMM yyyy HH:mm", Locale.getDefault());

			ret = df.format(date);
		} catch (ParseException e) {
			Log.w(TAG, "Can not parse timestamp: " + e.getMessage());
		}

		return ret;
	}

	/**
	 * Returns false when the chat's message has exactly one detail record and it was sent by the
	 * logged-in member. Otherwise it looks up the read marker for the partner: with exactly one
	 * marker, the chat is new only if the last read ID is below the chat's message ID (40 against
	 * 42 gives true, 42 against 42 gives false), and a null on either side gives false. With no
	 * marker, or more than one, the chat counts as new.
	 */
	private boolean hasNewMessage(ChatOverview chat) {
		List<ChatDetail> chatDetails = mChatDao.queryBuilder().where(ChatDetailDao.Properties.MessageID.eq(chat.getMessageID())).list();

		if (chatDetails.size() == 1 && chatDetails.get(0).getFromID().equals(Session.getInstance().getLoginData().getProfile().getMemberId())) {
			return false;
		}

		List<ReadedMessage> readedMessages = mMessageDao.queryBuilder().where(ReadedMessageDao.Properties.PartnerID.eq(chat.getPartner())).list();

		if (readedMessages.size() == 1) {
			ReadedMessage msg = readedMessages.get(0);

			if (msg.getLastestMessage() != null && chat.getMessageID() != null) {
				return msg.getLastestMessage() < chat.getMessageID();
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Caches the child views of one row so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		RoundedImageView speakerImage;
		RelativeLayout listEntry;
		TextView name;
		TextView date;
		TextView text;
		ImageView arrowIcon;
		View newMessage;
	}
}
