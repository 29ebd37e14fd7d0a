/*
 * Keeps a user's planner in the local greenDAO database. A block counts as planned when a
 * ScheduleEntry exists under a key made by joining the block's day, block and event ids as decimal
 * digits. isInPlaner, addToSchedule and removeFromSchedule read, write and delete that key.
 * addDefaultToMyPlanner uses them to seed the planner from the profile's default blocks and
 * records each one as a DefaultScheduleEntry under the same key. The DAOs are static fields taken
 * from DatabaseController when the class is first used, so the session must exist by then.
 */
package net.caldetra.mea.util;

import java.util.List;

import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.entity.json.login.DefaultBlocks;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.DefaultScheduleEntry;
import net.caldetra.mea.model.greenDao.DefaultScheduleEntryDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.ScheduleEntry;
import net.caldetra.mea.model.greenDao.ScheduleEntryDao;
import net.caldetra.mea.util.manager.MeaUserManager;

public class MyScheduleHelper {

    private static ScheduleEntryDao mScheduleEntryDao = DatabaseController.getDaoSession().getScheduleEntryDao();
    private static DefaultScheduleEntryDao mDefaultScheduleEntryDao = DatabaseController.getDaoSession().getDefaultScheduleEntryDao();

    public static boolean isInPlaner(Block _block) {

        boolean planerStatus = false;
        if (_block != null) {
            // Example: day 3, block 12 and event 7 give "3127", parsed to 3127. A joined string
            // too long for a long makes parseLong throw NumberFormatException.
            String scheduleID = Long.toString(_block.getDayID()) + Long.toString(_block.getId()) + Long.toString(_block.getEventID());
            if (mScheduleEntryDao.load(Long.parseLong(scheduleID)) != null) {
                planerStatus = true;
            }
        } else {
            planerStatus = false;
        }

        return planerStatus;
    }

    public static void addToSchedule(Block _block) {
        if (_block != null) {
            ScheduleEntry newEntry = new ScheduleEntry();

            String scheduleID = Long.toString(_block.getDayID()) + Long.toString(_block.getId()) + Long.toString(_block.getEventID());
            newEntry.setId(Long.parseLong(scheduleID));
            newEntry.setDay(_block.getDay());
            newEntry.setBlock(_block);
            newEntry.setEvent(_block.getEvent());

            // Callers in this class check isInPlaner first, so the same key is not inserted twice.
            mScheduleEntryDao.insert(newEntry);
        }
    }

    public static void removeFromSchedule(Block _block) {
        if (_block != null) {


            String scheduleID = Long.toString(_block.getDayID()) + Long.toString(_block.getId()) + Long.toString(_block.getEventID());

            // The default entry shares this key. Deleting it too stops the stored-defaults branch
            // of addDefaultToMyPlanner from adding the block back on a later call.
            mScheduleEntryDao.deleteByKey(Long.parseLong(scheduleID));

            /*
            Also remove the default
             */
            mDefaultScheduleEntryDao.deleteByKey(Long.parseLong(scheduleID));
        }

    }

    /*
    Adds the user's default blocks to the planner, unless they are already in it.

    If the default blocks were not stored yet, they are taken from the login data and
    remembered as default entries; otherwise the stored default entries are loaded from the DB.
     */
    public static void addDefaultToMyPlanner(ProfileResponse loginData) {
        // Null login data does nothing.
        if (loginData != null) {

            MeaUserManager.UserPreferences currentUser = MeaUserManager.getInstance().getCurrentUserPreferences();
            String memberID = loginData.getProfile().getMemberId();

            BlockDao daoBlocks = DatabaseController.getDaoSession().getBlockDao();

            // The flag in the current user's preferences picks the source. The first call uses the
            // profile's blocks and stores them as defaults, and later calls read only the stored
            // default entries for this member.
            if (!currentUser.getDefaultBlocksExists()) {
                List<DefaultBlocks> defaultBlocks = loginData.getProfile().getBlocks();

                for (DefaultBlocks currentDefaultBlock : defaultBlocks) {
                    Block block = null;

                    // A default block not yet in the database is created from the profile's string
                    // fields, each id parsed to long, so the planner can reference it. Otherwise
                    // the existing row is used.
                    if (daoBlocks.load(Long.parseLong(currentDefaultBlock.getBlockId())) == null) {
                        block = new Block(Long.parseLong(currentDefaultBlock.getBlockId()), currentDefaultBlock.getBlockStart(),
                                currentDefaultBlock.getBlockEnd(), currentDefaultBlock.getBlockRoom(),
                                Long.parseLong(currentDefaultBlock.getDayId()), Long.parseLong(currentDefaultBlock.getEventId()));
                        daoBlocks.insert(block);
                    } else {
                        block = daoBlocks.queryBuilder().where(BlockDao.Properties.Id.eq(currentDefaultBlock.getBlockId())).unique();
                    }

                    if (block == null) {
                        continue;
                    }

                    // A block whose day or event cannot be resolved is skipped and gets neither a
                    // schedule entry nor a default entry.
                    Event event = block.getEvent();
                    Day day = block.getDay();


                    if (event != null && day != null && block != null) {
                        if (!isInPlaner(block)) {
                            MyScheduleHelper.addToSchedule(block);
                        }

                        DefaultScheduleEntry defaultValue = new DefaultScheduleEntry();
                        // Built from the same three ids as the schedule key, so one key removes
                        // both in removeFromSchedule. insertOrReplace overwrites an existing row
                        // with that key instead of failing.
                        String scheduleID = Long.toString(day.getId()) + Long.toString(block.getId()) + Long.toString(event.getId());
                        defaultValue.setId(Long.parseLong(scheduleID));
                        defaultValue.setMemberID(memberID);
                        defaultValue.setBlockID(Long.toString(block.getId()));

                        mDefaultScheduleEntryDao.insertOrReplace(defaultValue);
                    }
                }
                // Set after the loop even if some blocks were skipped, so those are never retried
                // from the profile.
                currentUser.setDefaultBlocksExists(true);
            } else {
                // Only this member's defaults are loaded. Blocks missing from the database are
                // ignored, and blocks already planned are left alone.
                List<DefaultScheduleEntry> defaultEntities = mDefaultScheduleEntryDao.queryBuilder().where(DefaultScheduleEntryDao.Properties.MemberID.eq(memberID)).list();
                for (DefaultScheduleEntry current : defaultEntities) {
                    Block block = daoBlocks.queryBuilder().where(BlockDao.Properties.Id.eq(Long.parseLong(current.getBlockID()))).unique();
                    if (block != null) {
                        if (!MyScheduleHelper.isInPlaner(block)) {
                            MyScheduleHelper.addToSchedule(block);
                        }
                    }
                }

            }
        }
    }
}
