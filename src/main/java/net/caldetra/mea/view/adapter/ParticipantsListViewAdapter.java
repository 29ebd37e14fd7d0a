/*
 * Feeds a list view with members: it loads every Person whose primary group is "member" from the
 * greenDAO store, sorts them by last name, company or best match, and builds one row per person
 * with picture, name, company, contact icons and up to two rows of tag chips. The constructor
 * reads login state and feature flags once, then calls refreshData, which reloads tags and members
 * and copies the sorted list into a cache. A non-empty search hands the current, cached and
 * removed lists to a background ParticipantSearchTask, whose callback replaces the shown list only
 * if the result belongs to the latest input. Each sort rebuilds the alphabetical indexer that
 * answers the SectionIndexer calls, so the indexer's positions follow the list's order.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.model.greenDao.TagDao;
import net.caldetra.mea.network.request.RequestWithCallback;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.AlphabeticalIndexerForStringLists;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.ParticipantSearchParams;
import net.caldetra.mea.util.ParticipantSearchResult;
import net.caldetra.mea.util.ParticipantSearchTask;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.ParticipantsBestMatchComparator;
import net.caldetra.mea.util.comparators.ParticipantsCompanyComparator;
import net.caldetra.mea.util.comparators.ParticipantsLastNameComparator;
import net.caldetra.mea.util.comparators.TagWidthComparator;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.RoundedImageView;
import net.caldetra.mea.view.customViews.TagView;
import net.caldetra.mea.view.fragments.ParticipantsDetailsFragment;

public class ParticipantsListViewAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Only persons whose primary group equals this value are loaded by initParticipantsList.
     */
    protected static final String GROUP = "member";
    /**
     * The tag area of a row has this many horizontal rows; addTags places every tag into one of
     * them.
     */
    protected static final int TAG_MAX_ROWS = 2;
    protected static final int TAG_PADDING_ROWS = 3;
    /**
     * Width budget of each tag row in pixels, computed once when the class loads from the screen
     * width known at that moment. Later changes to AppSettings.screenWidth are not seen.
     */
    protected static final int TAG_CONTAINER_WIDTH = AppSettings.screenWidth - (int) Utils.convertDpToPixel(146);

    /**
     * The list getView and getCount read. It is replaced by refreshData and refilled in place by a
     * search result.
     */
    protected List<Person> mParticipantsList;
    protected PersonDao mParticipantDao;
    protected AlphabeticalIndexerForStringLists mParticipantsIndexer;
    protected QueryBuilder<Person> mQbParticipant;
    protected GlobalPreferences mGlobalPreferences;
    protected Activity mActivity;
    protected int mLayoutResourceId;
    protected FragmentManager mFragmentManager;
    /**
     * 0 sorts by last name, 1 by company, 2 by best match. Any other value leaves order and
     * indexer as they are.
     */
    protected int mSortBy;
    protected List<Tag> mTagList;
    protected Session mSession;
    protected float mDensity;
    /**
     * Latest input passed to search. A task result is applied only if it was made for this exact
     * string.
     */
    protected String mSearchInput;
    /**
     * Input of the last applied search result, or null after refreshData. It is passed to the next
     * search task.
     */
    protected String mOldSearchInput;
    /**
     * Full sorted member list as copied by refreshData, given to the search task as its source.
     */
    protected List<Person> mCachedParticipantsList;
    protected List<Person> mSearchedParticipantsList;
    /**
     * Filled from the search result's removed list and passed back to the next search task.
     */
    protected List<Person> mRemovedParticipantsList;
    /**
     * Tag ids, as strings, that the logged-in user searches for. Matching tags are marked in the
     * rows.
     */
    protected List<String> mOwnSearchTags;
    /**
     * The login state and the feature flags below are read once here, so later changes need a new
     * adapter.
     */
    protected boolean mUserIsLoggedIn;
    protected boolean mUserPictureEnabled;
    protected boolean mUserCompanyEnabled;
    protected boolean mUserEmailEnabled;
    protected boolean mChatEnabled;
    protected boolean mMatchmakingEnabled;
    /**
     * The logged-in member's id, or "-1" when nobody is logged in.
     */
    protected String mUserSessionId;

    public ParticipantsListViewAdapter(Activity activity, int layResId, FragmentManager fManager){
        mActivity = activity;
        mLayoutResourceId = layResId;
        mFragmentManager = fManager;
        mSortBy = 0;
        mParticipantDao = DatabaseController.getDaoSession().getPersonDao();
        mGlobalPreferences = GlobalPreferences.getInstance();
        mSession = Session.getInstance();
        mDensity = AppSettings.density;

        mCachedParticipantsList = new ArrayList<Person>();
        mSearchedParticipantsList = new ArrayList<Person>();
        mRemovedParticipantsList = new ArrayList<Person>();

        mOwnSearchTags = new ArrayList<String>();

        mUserIsLoggedIn = mSession.isLoggedIn();
        mUserPictureEnabled = mGlobalPreferences.getUserProfilePictureEnabled();
        mUserCompanyEnabled = mGlobalPreferences.getUserProfileCompanyEnabled();
        mUserEmailEnabled = mGlobalPreferences.getUserProfileEmailEnabled();
        mChatEnabled = mGlobalPreferences.getChatEnabled();
        mMatchmakingEnabled = mGlobalPreferences.getMatchmakingEnabled();

        // getLoginData and getProfile are only called when logged in; a logged-out session does
        // not reach them.
        if(mUserIsLoggedIn){
            mUserSessionId = mSession.getLoginData().getProfile().getMemberId();
        }else{
            mUserSessionId = "-1";
        }

        // Fills the lists, sorts with mSortBy 0 and notifies, so the adapter has rows before the
        // list view first asks.
        refreshData();
    }

    /**
     * Sorts mParticipantsList in place and builds a new indexer from the sorted names or
     * companies. The indexer must be built after the sort, because its position i stands for
     * person i in the sorted list. Example: sortBy(1) orders by company and indexes the company
     * strings, so the fast-scroll letters follow companies. Best match (2) keeps the last-name
     * indexer. This method does not call notifyDataSetChanged; callers do.
     */
    public void sortBy(int sortBy){
        mSortBy = sortBy;
        if(mSortBy == 0){
            Collections.sort(mParticipantsList, new ParticipantsLastNameComparator());
            mParticipantsIndexer = new AlphabeticalIndexerForStringLists(getLastNameListForIndexer(mParticipantsList));
        }else if(sortBy == 1){
            Collections.sort(mParticipantsList, new ParticipantsCompanyComparator());
            mParticipantsIndexer = new AlphabeticalIndexerForStringLists(getCompanyListForIndexer(mParticipantsList));
        }else if(sortBy == 2){
            Collections.sort(mParticipantsList, new ParticipantsBestMatchComparator());
            mParticipantsIndexer = new AlphabeticalIndexerForStringLists(getLastNameListForIndexer(mParticipantsList));
        }
    }

    /**
     * An empty or null input resets to the full list through refreshData. Otherwise the work runs
     * in a ParticipantSearchTask and the result is applied in its callback.
     */
    public void search(String input){
        mSearchInput = input;
        if(mSearchInput == null || mSearchInput.isEmpty() || mSearchInput.equals("")){
            refreshData();
        }else{
            Log.d("searchTask aufrufen mit RemovedSize: ", ""+mRemovedParticipantsList.size());
            // The task receives the live lists, the tag list and the previous input.
            ParticipantSearchParams params = new ParticipantSearchParams(mSortBy, mSearchInput, mTagList, mCachedParticipantsList, mParticipantsList, mOldSearchInput, mRemovedParticipantsList);
            final ParticipantSearchTask searchTask = new ParticipantSearchTask();

            searchTask.setCallback(new RequestWithCallback.Callback() {
                @Override
                public void callback(){
                    try {
                        // Reads the finished task's result. A null result, or one for an input
                        // that has changed since, leaves the list as it is. Any exception is only
                        // printed.
                        ParticipantSearchResult results = searchTask.get();
                        // Typing "Ma" then "Mar" starts two tasks. If the "Ma" result comes back
                        // after "Mar" was entered, its input no longer equals mSearchInput and it
                        // is discarded.
                        if(results != null && results.getOldSearchInput().equals(mSearchInput)){
                            // The four lists are emptied before the result's current and removed
                            // lists are copied in. The cached and searched lists stay empty until
                            // the next refreshData.
                            mParticipantsList.clear();
                            mCachedParticipantsList.clear();
                            mSearchedParticipantsList.clear();
                            mRemovedParticipantsList.clear();
                            mParticipantsList.addAll(results.getCurrentList());
                            mRemovedParticipantsList.addAll(results.getRemovedList());
                            mOldSearchInput = results.getOldSearchInput();

                            // Re-applying the current order also rebuilds the indexer for the new,
                            // shorter list before the view is told to redraw.
                            sortBy(mSortBy);
                            notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            searchTask.execute(params);
        }
    }

    /**
     * Reloads tags and members from the database and resets all search state except mSearchInput.
     */
    public void refreshData(){
        mTagList = initTagsList();
        mParticipantsList = initParticipantsList();
        mOldSearchInput = null;
        mCachedParticipantsList.clear();
        mSearchedParticipantsList.clear();
        mRemovedParticipantsList.clear();

        if(mUserIsLoggedIn) {
            // The user's own search tags are only fetched when logged in; otherwise the list from
            // the constructor, or from an earlier call, is kept.
            mOwnSearchTags = mSession.getLoginData().getProfile().getSearchTags();
        }

        // The cache is filled after sorting, so the search task starts from a list that is already
        // sorted.
        sortBy(mSortBy);
        mCachedParticipantsList.addAll(mParticipantsList);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Person currentParticipant = mParticipantsList.get(position);
        final ViewHolder viewHolder;

        if(convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(mLayoutResourceId, parent, false);
            convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());
            viewHolder = new ViewHolder();

            viewHolder.participantIcon = (RoundedImageView) convertView.findViewById(R.id.participantIcon);
            viewHolder.mailIcon = (ImageView) convertView.findViewById(R.id.mailIcon);
            viewHolder.chatIcon = (ImageView) convertView.findViewById(R.id.chatIcon);
            viewHolder.checkInIcon = (ImageView) convertView.findViewById(R.id.checkinIcon);

            viewHolder.title = (MeaLightTextView) convertView.findViewById(R.id.titleTextView);
            viewHolder.name = (MeaLightTextView) convertView.findViewById(R.id.nameTextView);
            viewHolder.company = (MeaLightTextView) convertView.findViewById(R.id.companyTextView);
            viewHolder.position = (MeaLightTextView) convertView.findViewById(R.id.positionTextView);

            viewHolder.tagLayout = (LinearLayout) convertView.findViewById(R.id.tagView);
            viewHolder.listEntry = (LinearLayout) convertView.findViewById(R.id.participandlistEntryLayout);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final View currentView = convertView;

        // Welche Icons und Daten sollen angezeigt werden
        boolean checkInVisibility = currentParticipant.getCheckin().equals("1");
        if(checkInVisibility) {
            viewHolder.checkInIcon.setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.checkInIcon.setVisibility(View.VISIBLE);
        }else{
            viewHolder.checkInIcon.setVisibility(View.GONE);
        }

        // The letter tile from first and last name is set as placeholder before the image is
        // committed. Without a picture URL, or while the picture is disabled, the tile is what
        // shows.
        LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
        Bitmap letterTile = tileProvider.getLetterTile(currentParticipant.getFirstname(), currentParticipant.getLastname());

        viewHolder.participantIcon.setBorderColor(mGlobalPreferences.getCorporateColor());
        viewHolder.participantIcon.setCachedImagePlaceholder(letterTile);

        if(mUserPictureEnabled) {
            viewHolder.participantIcon.setCachedImageUrl(currentParticipant.getThumbnailPath());
        }

        viewHolder.participantIcon.commitCachedImage();

        String title = currentParticipant.getTitle();
        // The literal text "null" is treated like an empty title and hides the field.
        boolean titleVisibility = !title.equals("null") && !title.isEmpty();
        if(titleVisibility) {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(title);
            viewHolder.title.setTextColor(mGlobalPreferences.getLighterContentTextColor());
        }else{
            viewHolder.title.setVisibility(View.GONE);
        }

        // The last name is wrapped in strong markup and passed to Utils.prepareContent before it
        // is set.
        viewHolder.name.setText(Utils.prepareContent(currentParticipant.getFirstname() + " <strong>" + currentParticipant.getLastname() + "</strong>"));
        viewHolder.name.setTextColor(mGlobalPreferences.getContentTextColor());

        String company = currentParticipant.getCompany();
        // Position is only shown inside a visible company block. It is hidden when empty or the
        // text "null", and with the company whenever the company is hidden.
        boolean companyAndPositionVisibility = mUserCompanyEnabled && !company.isEmpty();
        if(companyAndPositionVisibility){
            viewHolder.company.setVisibility(View.VISIBLE);
            viewHolder.company.setText(company);
            viewHolder.company.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            String companyPosition = currentParticipant.getCompanyPosition();

            boolean positionVisibility = !company.isEmpty() && !companyPosition.isEmpty() && !companyPosition.equals("null");
            if(positionVisibility) {
                viewHolder.position.setVisibility(View.VISIBLE);
                viewHolder.position.setText(companyPosition);
                viewHolder.position.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            }else{
                viewHolder.position.setVisibility(View.GONE);
            }
        }else{
            viewHolder.company.setVisibility(View.GONE);
            viewHolder.position.setVisibility(View.GONE);
        }

        // Email and chat icons each need the feature flag, a logged-in user and the participant's
        // own setting equal to "yes".
        boolean emailVisibility = mUserEmailEnabled && mUserIsLoggedIn && currentParticipant.getEmailAllowed().equals("yes");
        if(emailVisibility) {
            viewHolder.mailIcon.setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.mailIcon.setVisibility(View.VISIBLE);
        }else{
            viewHolder.mailIcon.setVisibility(View.GONE);
        }

        boolean chatVisibility = mChatEnabled && mUserIsLoggedIn && currentParticipant.getChatAllowed().equals("yes");
        if(chatVisibility){
            viewHolder.chatIcon.setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.chatIcon.setVisibility(View.VISIBLE);
        }else{
            viewHolder.chatIcon.setVisibility(View.GONE);
        }

        // Tags need matchmaking on, a logged-in user and a loaded tag list.
        boolean tagsVisibility = mMatchmakingEnabled && mUserIsLoggedIn && mTagList != null;

        if(tagsVisibility) {
            viewHolder.tagLayout.setVisibility(View.VISIBLE);
            // Tag rows from the recycled view's former person are removed before new ones are
            // added; without this, rows would pile up on each reuse.
            viewHolder.tagLayout.removeAllViewsInLayout();
            addTags(currentParticipant, viewHolder);
        }else{
            viewHolder.tagLayout.setVisibility(View.GONE);
        }

        viewHolder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the details fragment replaces the main view. The
                // transaction goes on the back stack, so back returns to this list.
                Utils.hideKeyboard(currentView, mActivity);

                ParticipantsDetailsFragment participantsDetailsFragment = new ParticipantsDetailsFragment(currentParticipant.getID());
                participantsDetailsFragment.setComingFromParticipantsListTrue();
                mFragmentManager.beginTransaction().replace(R.id.mainView, participantsDetailsFragment).addToBackStack("PARTICIPANT_DETAIL").commit();
            }
        });

        // Both measure specs are 0, which is size 0 with mode UNSPECIFIED, so the row measures at
        // its wanted size.
        convertView.measure(0, 0);
        return convertView;
    }

    @Override
    public int getCount() {
        return (mParticipantsList != null) ? mParticipantsList.size(): 0;
    }

    /**
     * Returns no item and id 0 for every position. Rows are built from mParticipantsList inside
     * getView.
     */
    @Override
    public Object getItem(int _Index) {
        return null;
    }

    @Override
    public long getItemId(int _ItemID) {
        return 0;
    }

    public AlphabeticalIndexerForStringLists getIndexer(){
        return mParticipantsIndexer;
    }

    public void setIndexer(AlphabeticalIndexerForStringLists indexer){
        mParticipantsIndexer = indexer;
    }

    @Override
    public Object[] getSections() {
        // Without an indexer the section calls answer with no sections and position or section 0.
        return mParticipantsIndexer == null ? new Object[0] : mParticipantsIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return mParticipantsIndexer == null ? 0 : mParticipantsIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mParticipantsIndexer == null ? 0 : mParticipantsIndexer.getSectionForPosition(position);
    }

    /**
     * Collects up to three own tags of the person. An id of -1 means the slot is empty. Each
     * remaining id is looked up in mTagList, and an id with no matching tag adds nothing. Each
     * found tag becomes a TagView marked if the user searches for it, and the views are sorted by
     * TagWidthComparator before rows are filled.
     */
    private List<TagView> createParticipantTagViewsList(Person currentParticipant){
        List<Integer> tagIds = new ArrayList<Integer>();
        List<Tag> tagsList = new ArrayList<Tag>();
        List<TagView> tagViewsList = new ArrayList<TagView>();
        Integer tagId1, tagId2, tagId3;

        tagId1 = currentParticipant.getOwnTag1();
        tagId2 = currentParticipant.getOwnTag2();
        tagId3 = currentParticipant.getOwnTag3();

        if(!tagId1.equals(-1)){
            tagIds.add(tagId1);
        }

        if(!tagId2.equals(-1)){
            tagIds.add(tagId2);
        }

        if(!tagId3.equals(-1)){
            tagIds.add(tagId3);
        }

        for(Integer currentTagId : tagIds){
            for(Tag currentTag : mTagList){
                if(currentTag.getId() == currentTagId.intValue()){
                    tagsList.add(currentTag);
                    break;
                }
            }
        }

        for(Tag currentTag : tagsList){
            TagView currentTagView = new TagView(mActivity);
            currentTagView.setTagName(currentTag.getName());
            currentTagView.setIsSearchedTag(isTagSearchedFor(currentTag.getId()));
            tagViewsList.add(currentTagView);
        }
        Collections.sort(tagViewsList, new TagWidthComparator());
        return tagViewsList;
    }

    /**
     * Each row starts with the whole container width left; addTags subtracts the width of each tag
     * it places there.
     */
    private int[] createTagRowsPixelsList(){
        int[] tagRowsPixelsList = new int[TAG_MAX_ROWS];
        for (int IndexForRows = 0; IndexForRows < TAG_MAX_ROWS; IndexForRows++) {
            tagRowsPixelsList[IndexForRows] = TAG_CONTAINER_WIDTH;
        }
        return tagRowsPixelsList;
    }

    private LinearLayout[] createTagRowsList(){
        LinearLayout[] rowsList = new LinearLayout[TAG_MAX_ROWS];
        for (int IndexForRows = 0; IndexForRows < TAG_MAX_ROWS; IndexForRows++) {
            LinearLayout newTableRow = new LinearLayout(mActivity);
            newTableRow.setOrientation(LinearLayout.HORIZONTAL);
            newTableRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // With two rows only the first gets the 3 dp bottom padding, which spaces it from the
            // second.
            if (IndexForRows < (TAG_MAX_ROWS - 1)) {//only bottom padding for rows above the last one
                int tagBottomMargin = Math.round(Utils.convertDpToPixel(TAG_PADDING_ROWS));
                newTableRow.setPadding(0, 0, 0, tagBottomMargin);
            }
            rowsList[IndexForRows] = newTableRow;
        }
        return rowsList;
    }

    /**
     * Places the tag views into two rows in sorted order. The first tag always goes into row 0.
     * Each later tag tries the rows in turn: a row whose remaining width is larger than the tag
     * takes it. On the last row a tag wider than the space is added anyway, and every tag in that
     * row gets width 0 and weight 0.5 so they share the row. A tag exactly as wide as a row's
     * remaining space skips that row, and on the last row is not placed at all.
     */
    private void addTags(Person currentParticipant, ViewHolder viewHolder){
        List<TagView> tagViewsList = this.createParticipantTagViewsList(currentParticipant);
        int[] pixelList = this.createTagRowsPixelsList();
        LinearLayout[] tableRowsList = this.createTagRowsList();

        int tagRightMargin = Math.round(Utils.convertDpToPixel(TAG_PADDING_ROWS));
        for (int IndexForTagViews = 0; IndexForTagViews < tagViewsList.size(); IndexForTagViews++) {
            TagView currentTagView = tagViewsList.get(IndexForTagViews);
            // Each tag gets a 3 dp right margin. The widths subtracted below are those reported by
            // getTagWidthBeforeDrawing.
            currentTagView.getLayoutParameter().setMargins(0, 0, tagRightMargin, 0);
            if (IndexForTagViews != 0) {
                for (int IndexForTags = 0; IndexForTags < TAG_MAX_ROWS; IndexForTags++) {
                    int tagWidth = currentTagView.getTagWidthBeforeDrawing();

                    // Example with 600 px rows and tags of 250, 200 and 300 px: the first leaves
                    // 350 in row 0, the second fits and leaves 150, and the third is too wide
                    // there and goes to row 1, leaving 300.
                    if (pixelList[IndexForTags] > tagWidth) {
                        //Tag passt vollständig in eine Zeile

                        tableRowsList[IndexForTags].addView(currentTagView);
                        pixelList[IndexForTags] = pixelList[IndexForTags] - tagWidth;
                        break;
                    } else if (pixelList[IndexForTags] < tagWidth) {
                        //Tag ist breiter als der Platz in der Zeile

                        if (IndexForTags == (TAG_MAX_ROWS - 1)) {
                            //In der LETZTEN ZEILE werden alle Tags gleich breit verteilt

                            tableRowsList[IndexForTags].addView(currentTagView);
                            for (int IndexForChildren = 0; IndexForChildren < tableRowsList[IndexForTags].getChildCount(); IndexForChildren++) {
                                TagView tagToResize = (TagView) tableRowsList[IndexForTags].getChildAt(IndexForChildren);
                                tagToResize.getLayoutParameter().width = 0;
                                tagToResize.getLayoutParameter().weight = 0.5f;
                            }
                            break;
                        }
                    }
                }
            } else {
                //Wenn es sich um den ERSTEN TAG HANDELT wird dieser AUTOMATISCH in die ERSTE REIHE einsortiert
                tableRowsList[0].addView(currentTagView);
                // The first tag is placed without a check, so a tag wider than the row leaves a
                // negative width and every later tag moves on to row 1.
                pixelList[0] = pixelList[0] - currentTagView.getTagWidthBeforeDrawing();
            }
        }

        // Both rows are added, even when one stays empty.
        for (int IndexForRows = 0; IndexForRows < TAG_MAX_ROWS; IndexForRows++) {
            viewHolder.tagLayout.addView(tableRowsList[IndexForRows]);
        }
    }

    public String getSearchTerm(){
        return mSearchInput;
    }

    /**
     * Compares the id as a decimal string with the user's search tags. Without a search tag list
     * nothing is marked.
     */
    private boolean isTagSearchedFor(long tagID){
        return mOwnSearchTags != null && mOwnSearchTags.contains(Long.toString(tagID));
    }

    /**
     * Loads every tag, ascending by id. createParticipantTagViewsList searches this list for each
     * own tag id.
     */
    protected List<Tag> initTagsList(){
        TagDao tagDao = DatabaseController.getDaoSession().getTagDao();

        QueryBuilder<Tag> qb = tagDao.queryBuilder();

        qb.orderAsc(TagDao.Properties.Id);
        return qb.list();
    }

    /**
     * Loads all persons and keeps those whose primary group is exactly "member", in the order the
     * DAO returned them.
     */
    private List<Person> initParticipantsList(){
        List<Person> participantsList = mParticipantDao.loadAll();

        List<Person> onlyMember = new ArrayList<Person>();
        for(Person currentParticipant : participantsList){
            if (currentParticipant.getPrimaryGroup().equals(GROUP)){
                onlyMember.add(currentParticipant);
            }
        }

        return onlyMember;
    }

    /**
     * Builds the last-name list that backs the indexer. Entry i belongs to the person at position
     * i of the given list.
     */
    private List<String> getLastNameListForIndexer(List<Person> participantsList){
        List<String> lastNameList = new ArrayList<String>();
        for(Person currentParticipant : participantsList){
            lastNameList.add(currentParticipant.getLastname());
        }
        return lastNameList;
    }

    /**
     * Same as the last-name list, with company names, for the company sort.
     */
    private List<String> getCompanyListForIndexer(List<Person> participantsList){
        List<String> companyList = new ArrayList<String>();
        for(Person currentParticipant : participantsList){
            companyList.add(currentParticipant.getCompany());
        }
        return companyList;
    }

    /**
     * Holds the child views of one inflated row. It is stored as the row's tag so that recycled
     * rows skip the view lookups.
     */
    static class ViewHolder {
        MeaLightTextView title;
        MeaLightTextView name;
        MeaLightTextView position;
        MeaLightTextView company;
        RoundedImageView participantIcon;
        ImageView mailIcon;
        ImageView chatIcon;
        ImageView checkInIcon;
        LinearLayout tagLayout;
        LinearLayout listEntry;
    }
}
