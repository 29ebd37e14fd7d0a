/*
 * Fills the inherited event list with the blocks of today's Day whose time span contains the
 * current time, sorted by start time. The constructor sets the inherited fields and loads once;
 * refreshDataFromDB can be called again later to rebuild the list.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.constants.Formats;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.MyScheduleHelper;
import net.caldetra.mea.util.comparators.EventStartTimeComparator;

public class CurrentEventsListViewAdapter extends EventListAdapterBase {

	public CurrentEventsListViewAdapter(Activity activity, int layResId, FragmentManager fManager) {
		super();
		this.mEventDataList = new ArrayList<>();
		this.mLayoutResourceId = layResId;
		this.mFragmentManager = fManager;
		this.mGlobalPreferences = GlobalPreferences.getInstance();
		refreshDataFromDB();
	}

	public void refreshDataFromDB() {
		// Clearing first keeps repeated refreshes from piling up duplicate entries.
		mEventDataList.clear();
		Day currentDay=null;
		List<Day> daysList = DatabaseController.getDaoSession().getDayDao().queryBuilder().list();

		//aktuelles Datum und aktuelle Uhrzeit holen
		String today = Formats.DAY_FORMAT.format(new Date());
		// Times are compared as bare HH:mm:ss values, so dates play no part in the span check.
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date());

		//Tag von heute suchen
		for (int IndexForDays = 0; IndexForDays < daysList.size(); IndexForDays++) {
			if (daysList.get(IndexForDays).getDay_date().equals(today)) {
				currentDay = daysList.get(IndexForDays);
				break;
			}
		}

		if (currentDay != null) {
			// Drops the cached block list so that getBlockList loads it again.
			currentDay.resetBlockList();
			//daten ins Objekt schreiben für die Ausgabe in der Liste
			for (Block block : currentDay.getBlockList()) {

				boolean isInTime = false;
				try {
					SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
					Date startTime = dateFormatter.parse(block.getStart());
					Date actualTime = dateFormatter.parse(time);
					Date endTime;
					String end = block.getEnd();
					// An end stored as the text "null" means open-ended; the lenient parser reads
					// "24:00:00" as midnight of the following day, which is after every time of
					// day.
					if(end.equals("null")){
						endTime = dateFormatter.parse("24:00:00");
					} else {
						endTime = dateFormatter.parse(end);
					}

					// Both bounds are strict, so a block starting or ending exactly now is left
					// out.
					if(startTime.before(actualTime) && endTime.after(actualTime)){
						isInTime = true;
					} else {
						isInTime = false;
					}

				} catch (Exception e) {
					// Any parse failure leaves isInTime false, and the block is skipped.
					e.printStackTrace();
				}

				if (isInTime) {
					Event event = block.getEvent();
					boolean isInPlaner = MyScheduleHelper.isInPlaner(block);
					mEventDataList.add(new EventData(currentDay, block, event, isInPlaner));
				}
			}
			Collections.sort(mEventDataList, new EventStartTimeComparator());
		}

		notifyDataSetChanged();
	}

}
