/*
 * Lets the user pick own tags and searched tags from all stored tags, each group shown as a flow
 * of checkboxes, and writes the choice into the session profile on leaving. onStart loads every
 * tag from the DAO, builds both groups with the profile's stored ids checked, and registers this
 * fragment as back-button listener. Each checkbox listener rejects a fourth check within its group
 * and shows the back button only while six boxes are checked across both groups. backButtonPressed
 * repeats that check, processInput copies the checked ids into the profile, and backToSettings
 * reports to SettingsFragment whether anything changed before popping the back stack.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.entity.json.login.Profile;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.FlowLayout;

public class EditTagsFragment extends MeaFragment implements BackButtonListener {
    /**
     * Limit per group; the back button needs twice this many checks, the literal 6 used in
     * backButtonPressed and checkBackButtonVisibility, so that literal must change with this
     * constant.
     */
    private static final int MAX_SELECTED_TAG_COUNT = 3;
    /**
     * Static, so every instance shares one name.
     */
    private static String mName;

    private FlowLayout mMyTags;
    private FlowLayout mSearchedTags;
    /**
     * Starts false and is only ever set to true, by processInput; backToSettings passes it to
     * SettingsFragment.
     */
    private boolean mTagsChanged;
    private List<Tag> mAllTags;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_tags_fragment, container, false);
        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

        return view;
    }

    @Override
    public void onStart() {
        mGoogleAnalytics.trackScreen("Edit Tags",mActivity.getApplicationContext());
        disableMenuButton();
        mMyTags = (FlowLayout) getView().findViewById(R.id.myTags);
        mSearchedTags = (FlowLayout) getView().findViewById(R.id.searchedTags);
        ((TextView)getView().findViewById(R.id.editTagsHeader)).setTextColor(mGlobalPreferences.getContentTextColor());
        ((TextView)getView().findViewById(R.id.searchedTagsHeader)).setTextColor(mGlobalPreferences.getContentTextColor());

        // Reloaded on every onStart; fillTags sorts this list in place.
        mAllTags = mDaoSession.getTagDao().loadAll();
        // The profile keeps tag ids as decimal strings, which containsTag parses to mark the
        // matching boxes.
        fillTags(mMyTags, mSession.getLoginData().getProfile().getHasTags());
        fillTags(mSearchedTags, mSession.getLoginData().getProfile().getSearchTags());

        mActivity.setBackButtonListener(this);
        checkBackButtonVisibility();
        super.onStart();
    }

    @Override
    protected void handleBackButton() {
        backButtonPressed();
    }

    @Override
    public void backButtonPressed() {
        // leaving is only allowed with three own and three searched tags selected
        if(getSelectedTagsCount(mMyTags) + getSelectedTagsCount(mSearchedTags) == 6) {
            // Input is processed before leaving so that mTagsChanged is final when backToSettings
            // reports it.
            processInput();
            backToSettings();
        }
    }

    @Override
    public void onDestroyView() {
        mActivity.setBackButtonListener(null);
        super.onDestroyView();
    }

    private void processInput() {
        Profile currentProfile = mSession.getLoginData().getProfile();
        List<String> originalTags = currentProfile.getHasTags();
        List<String> originalSearchedTags = currentProfile.getSearchTags();
        // If either stored list is null, no comparison is made: both lists are overwritten and the
        // change is reported.
        boolean availableOriginalTags = originalTags != null && originalSearchedTags != null;

        List<String> changedTags = getTags(mMyTags);
        List<String> changedSearchedTags = getTags(mSearchedTags);

        int countOfDifferentTags;
        if(availableOriginalTags) {
            // Sums the sizes of the differences found for each group; any nonzero sum replaces
            // both lists, even if only one group changed.
            countOfDifferentTags = Utils.getDifferencesListString(originalTags, changedTags, "Own Tags").size();
            countOfDifferentTags += Utils.getDifferencesListString(originalSearchedTags, changedSearchedTags, "Searched Tags").size();

            if(countOfDifferentTags > 0) {
                (currentProfile).setHasTags(changedTags);
                (currentProfile).setSearchTags(changedSearchedTags);
                mTagsChanged = true;
            }
        }else{
            currentProfile.setHasTags(changedTags);
            currentProfile.setSearchTags(changedSearchedTags);
            mTagsChanged = true;
        }
    }

    private void backToSettings() {
        FragmentManager fragmentManager = getFragmentManager();
        SettingsFragment currentFragment;
        // Finds the first SettingsFragment in the manager and skips null entries; it is told the
        // outcome before the back stack is popped.
        for(Fragment fragment: fragmentManager.getFragments()) {
            if(fragment != null && fragment instanceof SettingsFragment) {
                currentFragment = (SettingsFragment) fragment;
                currentFragment.callBackForTags(mTagsChanged);
                break;
            }
        }
        fragmentManager.popBackStack();
    }

    private List<String> getTags(FlowLayout tagsGroup) {
        // Capacity is only a size hint; the list still grows if more boxes are checked.
        List<String> ret = new ArrayList<String>(MAX_SELECTED_TAG_COUNT);
        CheckBox tagCheckbox;
        for(int i = 0; i < tagsGroup.getChildCount(); ++i) {
            tagCheckbox = (CheckBox) tagsGroup.getChildAt(i);
            if(tagCheckbox.isChecked()) {
                // Reads the id from the Tag object that fillTags attached to the box; ids come out
                // in child order, which is ascending id order.
                ret.add(String.valueOf(((Tag)tagsGroup.getChildAt(i).getTag()).getId()));
            }
        }

        return ret;
    }

    private void fillTags(final FlowLayout tagsLayout, List<String> userTags) {
        tagsLayout.removeAllViews();

        // Orders all tags by ascending id, so both groups list the tags in the same order.
        Collections.sort(mAllTags, new Comparator<Tag>() {
            public int compare(Tag tag1, Tag tag2) {
                return tag1.getId() == tag2.getId() ? 0 : tag1.getId() < tag2.getId() ? -1 : 1;
            }
        });

        for(final Tag tag : mAllTags) {
            final CheckBox checkBox = new CheckBox(mActivity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            checkBox.setLayoutParams(params);
            checkBox.setTextColor(mActivity.getResources().getColor(R.color.contentTextColor));
            checkBox.setButtonDrawable(android.R.color.transparent);
            checkBox.setText(tag.getName());
            checkBox.setTag(tag);
            // With the default check mark removed, the checked state is shown only by the
            // background drawables set below.
            checkBox.setButtonDrawable(null);

            StateListDrawable states = new StateListDrawable();
            GradientDrawable checkedDrawable = (GradientDrawable) loadCheckboxResource(R.xml.checked_checkbox);
            GradientDrawable uncheckedDrawable = (GradientDrawable) loadCheckboxResource(R.xml.unchecked_checkbox);
            // Checked boxes are filled with the corporate color and unchecked ones with the
            // background color.
            checkedDrawable.setColor(mGlobalPreferences.getCorporateColor());
            uncheckedDrawable.setColor(mGlobalPreferences.getBackgroundColor());
            states.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
            states.addState(new int[]{-android.R.attr.state_checked}, uncheckedDrawable);
            checkBox.setBackgroundDrawable(states);

            // Checked before the listener is attached, so the initial marking raises no limit
            // alert; onStart then sets the back button once both groups are filled.
            if(containsTag(userTags, tag.getId())) {
                checkBox.setChecked(true);
            }

            setCheckboxTextColor(checkBox);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton btn, boolean status) {
                    // The count already includes this box: with three checked, a fourth makes it 4
                    // > 3, so the alert appears and the box is unchecked, which fires this
                    // listener again with status false and refreshes the color and back button.
                    if(status && getSelectedTagsCount(tagsLayout) > MAX_SELECTED_TAG_COUNT) {
                        Utils.alert(Utils.str(R.string.selectOnlyThreeTags, mActivity), Utils.str(R.string.ok, mActivity), null, mActivity);
                        btn.setChecked(false);
                    }

                    setCheckboxTextColor(checkBox);
                    checkBackButtonVisibility();
                }
            });

            tagsLayout.addView(checkBox);
        }
    }

    private void checkBackButtonVisibility() {
        // For example, 3 + 3 checked shows the back button, while 3 + 2 hides it.
        if(getSelectedTagsCount(mMyTags) + getSelectedTagsCount(mSearchedTags) == 6) {
            enableBackButton();
        }else {
            disableBackButton();
        }
    }

    private int getSelectedTagsCount(FlowLayout tagsGroup) {
        int ret = 0;
        CheckBox tagCheckbox;
        for(int i = 0; i < tagsGroup.getChildCount(); ++i) {
            // The cast holds because fillTags adds nothing but CheckBoxes to either group.
            tagCheckbox = (CheckBox) tagsGroup.getChildAt(i);
            if(tagCheckbox.isChecked()) {
                ++ret;
            }
        }

        return ret;
    }

    private boolean containsTag(List<String> tags, long tagId) {
        boolean ret = false;
        if(tags != null) {
            for(String tag : tags) {
                // parseInt throws on a non-numeric entry; the int is widened to long for the
                // comparison with tagId.
                int tagValue = Integer.parseInt(tag);
                if(tagValue == tagId) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
