/*
 * Concrete event list adapter that fills the base adapter's rows with the blocks of one day in one
 * block category. displayDayAndTrack clears the list, collects matching blocks through
 * blocksForCategoryAndDay, wraps each block with its event and planner state in an EventData, and
 * sorts the rows by start time. The method does not call notifyDataSetChanged itself.
 */
package net.caldetra.mea.view.adapter;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockCategory;
import net.caldetra.mea.model.greenDao.BlockHasCategory;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MyScheduleHelper;
import net.caldetra.mea.util.comparators.EventStartTimeComparator;

public class EventListViewAdapter extends EventListAdapterBase {

    private static final String TAG = "Mea EventListViewAdapter";
    /**
     * DAO session taken when the adapter is built and reused by every category lookup.
     */
    private DaoSession daoSession = DatabaseController.getDaoSession();

    /**
     * Starts with an empty, non-null list, so getCount returns 0 until displayDayAndTrack fills
     * it.
     */
    public EventListViewAdapter(int layResId, FragmentManager fManager) {
        mEventDataList = new ArrayList<EventData>();
        mLayoutResourceId = layResId;
        mFragmentManager = fManager;
        mGlobalPreferences = GlobalPreferences.getInstance();
    }

    public void displayDayAndTrack(Day currentDay, BlockCategory blockCategory) {
        // Clearing first means a null day or category leaves the list empty instead of showing old
        // rows.
        mEventDataList.clear();
        if (currentDay != null && blockCategory != null) {

            List<Block> blocksList = blocksForCategoryAndDay(blockCategory, currentDay);

            for (Block currentBlock : blocksList) {
                Event currentEvent = currentBlock.getEvent();
                // Planner membership is read once per block while the list is built, so later
                // planner changes appear only after this method runs again.
                boolean isInPlaner = MyScheduleHelper.isInPlaner(currentBlock);
                mEventDataList.add(new EventData(currentDay, currentBlock, currentEvent, isInPlaner));
            }
            // Blocks arrive in link-table order, so sorting by start time puts the rows in
            // chronological order.
            Collections.sort(mEventDataList, new EventStartTimeComparator());
        } else {
            Log.d(TAG, "*** No events to display ***");
        }
    }

    /**
     * Scans every block-category link row and keeps those pointing at the category. For each one
     * it loads the linked block and keeps it if the block's day id matches the given day. Cost
     * grows with the whole link table, not with the size of the category, and a block linked to
     * the category twice appears twice.
     */
    private List<Block> blocksForCategoryAndDay(BlockCategory category, Day currentDay) {

        List<Block> ret = new ArrayList<Block>();
        List<BlockHasCategory> blocksHasCategoriesList = daoSession.getBlockHasCategoryDao().loadAll();

        for (BlockHasCategory blockHasCategory : blocksHasCategoriesList) {
            if (blockHasCategory.getCategoryID().longValue() == category.getId()) {
                Block block = daoSession.getBlockDao().load(blockHasCategory.getBlockID());
                if (block.getDayID() == currentDay.getId()) {
                    ret.add(daoSession.getBlockDao().load(blockHasCategory.getBlockID()));
                }
            }
        }
        return ret;
    }
}
