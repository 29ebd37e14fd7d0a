/*
 * Abstract adapter that renders EventData rows for a ListView. Subclasses fill mEventDataList,
 * mLayoutResourceId, mFragmentManager and mGlobalPreferences. getView inflates or recycles a row,
 * caches its child views in a ViewHolder stored as the view tag, and binds the times, room, name,
 * speakers and planner marker using colours from GlobalPreferences. Tapping a row that has details
 * opens either a CustomScheduleFragment through the activity or an EventDetailsFragment through
 * the fragment manager, and setCommingFromListAttributte is the hook that flags the details
 * fragment before it is committed.
 */
package net.caldetra.mea.view.adapter;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.fragments.CustomScheduleFragment;
import net.caldetra.mea.view.fragments.EventDetailsFragment;

public abstract class EventListAdapterBase extends BaseAdapter {

    /**
     * Rows to render, in display order; getView indexes it directly by position, so it must hold
     * an entry for every position below getCount.
     */
    protected List<EventData> mEventDataList;
    /**
     * Source of every row colour; it must be set before the first getView call.
     */
    protected GlobalPreferences mGlobalPreferences;
    /**
     * Layout inflated for new rows; it must contain every id looked up in getView, because each
     * lookup result is cast and used without a null check.
     */
    protected int mLayoutResourceId;
    /**
     * Used to push EventDetailsFragment onto the back stack when a row for a non-custom event is
     * tapped.
     */
    protected FragmentManager mFragmentManager;


    /**
     * Caches the child views of one inflated row so that recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        View isInPlannerIndicator;
        MeaRegularTextView timeStart;
        MeaRegularTextView timeDivider;
        MeaRegularTextView timeEnd;
        MeaRegularTextView room;
        MeaRegularTextView eventName;
        MeaRegularTextView speakers;
        MeaRegularTextView noEnd;
        ImageView arrowIcon;
        LinearLayout eventListEntry;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final EventData currentEventData = mEventDataList.get(position);

        // A null convertView means no recycled row is available: inflate one, set its background
        // once, and attach a fresh holder as its tag. Recycled rows reuse that tag, so the
        // background colour is applied only when a row is inflated.
        if (null == convertView) {
            convertView = BasicActivity.mActivity.getLayoutInflater().inflate(mLayoutResourceId, parent, false);
            convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());
            holder = new ViewHolder();
            holder.isInPlannerIndicator = convertView.findViewById(R.id.inPlannerIndicator);
            holder.timeStart = (MeaRegularTextView) convertView.findViewById(R.id.timeStart);
            holder.timeDivider = (MeaRegularTextView) convertView.findViewById(R.id.timeDivider);
            holder.timeEnd = (MeaRegularTextView) convertView.findViewById(R.id.timeEnd);
            holder.noEnd = (MeaRegularTextView) convertView.findViewById(R.id.startEnd);
            holder.room = (MeaRegularTextView) convertView.findViewById(R.id.room);
            holder.eventName = (MeaRegularTextView) convertView.findViewById(R.id.eventName);
            holder.speakers = (MeaRegularTextView) convertView.findViewById(R.id.speaker);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrowIcon);
            holder.eventListEntry = (LinearLayout) convertView.findViewById(R.id.eventListEntryLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each visibility set in one branch is reset in the other, because a recycled row may
        // still carry the state of the event it showed before.
        if(currentEventData.mIsInPlaner) {
            holder.isInPlannerIndicator.setBackgroundColor(mGlobalPreferences.getCorporateColor());
            holder.isInPlannerIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.isInPlannerIndicator.setVisibility(View.GONE);
        }
        // An end time stored as the literal string "null" means the event has no end. The three
        // time fields are then hidden, and one label shows the eventFrom string resource, a line
        // break and the start time on the second line.
        if(currentEventData.mEndTime.equals("null")) {
            holder.timeStart.setVisibility(View.GONE);
            holder.timeDivider.setVisibility(View.GONE);
            holder.timeEnd.setVisibility(View.GONE);
            holder.noEnd.setVisibility(View.VISIBLE);
            holder.noEnd.setTextColor(mGlobalPreferences.getCorporateColor());
            holder.noEnd.setText(BasicActivity.mActivity.getResources().getString(R.string.eventFrom) + '\n' + currentEventData.mStartTime);
        } else {
            holder.noEnd.setVisibility(View.GONE);
            holder.timeStart.setVisibility(View.VISIBLE);
            holder.timeStart.setText(currentEventData.mStartTime);
            holder.timeStart.setTextColor(mGlobalPreferences.getCorporateColor());
            holder.timeDivider.setVisibility(View.VISIBLE);
            holder.timeDivider.setTextColor(mGlobalPreferences.getCorporateColor());
            holder.timeEnd.setVisibility(View.VISIBLE);
            holder.timeEnd.setTextColor(mGlobalPreferences.getCorporateColor());
            holder.timeEnd.setText(currentEventData.mEndTime);
        }

        // Only an empty room string hides the room label; mRoom must not be null, since equals is
        // called on it.
        if (! currentEventData.mRoom.equals("")) {
            holder.room.setVisibility(View.VISIBLE);
            holder.room.setText(currentEventData.mRoom);
            holder.room.setTextColor(mGlobalPreferences.getLighterContentTextColor());
        } else {
            holder.room.setVisibility(View.GONE);
        }

        holder.eventName.setText(currentEventData.mEvent.getName());
        holder.eventName.setTextColor(mGlobalPreferences.getContentTextColor());

        // Speakers are hidden only when the value is null; an empty string still shows an empty,
        // visible label.
        if (currentEventData.mSpeakers != null) {
            holder.speakers.setVisibility(View.VISIBLE);
            holder.speakers.setText(currentEventData.mSpeakers);
            holder.speakers.setTextColor(mGlobalPreferences.getLighterContentTextColor());
        } else {
            holder.speakers.setVisibility(View.GONE);
        }

        // Only a getHasDetail value equal to the string "1" shows the tinted arrow and attaches a
        // navigating listener; any other value takes the else branch.
        if (currentEventData.mEvent.getHasDetail().equals("1")) {
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.arrowIcon.setColorFilter(mGlobalPreferences.getCorporateColor());
            // Custom events open the custom schedule through the activity's changeFragment. Other
            // events replace the mainView container and add an EVENT_DETAIL back stack entry.
            if(currentEventData.mIsCustomEvent) {
                holder.eventListEntry.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // currentEventData is final, so the listener keeps the event bound in this
                        // call; binding the recycled row again replaces the listener.
                        CustomScheduleFragment currentCustomScheduleWrapFragment = new CustomScheduleFragment(currentEventData.mEvent.getId(), currentEventData.mDay);
                        currentCustomScheduleWrapFragment.setComingFromList(true);
                        BasicActivity.mActivity.changeFragment(currentCustomScheduleWrapFragment, true);
                    }
                });
            } else {

                holder.eventListEntry.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EventDetailsFragment eventDetailFragment = new EventDetailsFragment(currentEventData.mEvent.getId(), currentEventData.mBlock.getId());
                        setCommingFromListAttributte(eventDetailFragment);
                        mFragmentManager.beginTransaction().replace(R.id.mainView, eventDetailFragment).addToBackStack("EVENT_DETAIL").commit();
                    }
                });
            }
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space in the layout, so rows with and
            // without details keep the same width for their text.
            holder.arrowIcon.setVisibility(View.INVISIBLE);

            // A no-op listener replaces any navigating listener left over from the row's previous
            // event, so tapping a recycled row without details does nothing.
            holder.eventListEntry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });
        }
        return convertView;
    }

    /**
     * Called just before the details fragment is committed. The base version marks the fragment as
     * opened from a list, and subclasses may override it to set a different flag.
     */
    protected void setCommingFromListAttributte(EventDetailsFragment eventDetailFragment) {
        eventDetailFragment.setComingFromListTrue();
    }


    @Override
    public int getCount() {
        // A list that has not been assigned counts as empty, so the ListView requests no rows.
        return (mEventDataList != null) ? mEventDataList.size() : 0;
    }

    @Override
    public Object getItem(int _Index) {
        // No item objects are exposed; rows read mEventDataList directly.
        return null;
    }

    @Override
    public long getItemId(int _ItemID) {
        return 0;
    }

}
