/*
 * Backs an expandable list with nominee categories as groups and their nominees as children.
 * refreshData reads every category, maps each category name to its nominees sorted by
 * NomineeNameComparator, and then sorts the names alphabetically. Group positions index that
 * sorted name list, and children are found through the map by name. Tapping a child swaps a
 * NomineeDetailsFragment for that nominee into the main view, with a back-stack entry. refreshData
 * runs in the constructor and can be called again to reload.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Nominee;
import net.caldetra.mea.model.greenDao.NomineeCategory;
import net.caldetra.mea.model.greenDao.NomineeCategoryDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.comparators.NomineeNameComparator;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.fragments.NomineeDetailsFragment;

public class NomineesExpandableListAdapter extends BaseExpandableListAdapter {
    private GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
    private List<String> mCategoriesStringList = new ArrayList<String>();
    /**
     * Keyed by category name. If two categories share a name, the second list overwrites the
     * first, while the name appears twice in mCategoriesStringList and both groups show the same
     * nominees.
     */
    private HashMap<String, List<Nominee>> mNomineeHashMap = new HashMap<String, List<Nominee>>();
    private FragmentManager mFragmentManager;
    private Activity mActivity;

    public NomineesExpandableListAdapter(Context context, FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        // Rows are inflated with the static BasicActivity.mActivity captured here, so it must be
        // set before the adapter is built.
        mActivity = BasicActivity.mActivity;

        refreshData();
    }

    public void refreshData() {
        mCategoriesStringList.clear();
        mNomineeHashMap.clear();

        final DaoSession daoSession = DatabaseController.getDaoSession();
        NomineeCategoryDao categoryDao = daoSession.getNomineeCategoryDao();
        List<NomineeCategory> categories = categoryDao.queryBuilder().list();

        for (int i = 0; i < categories.size(); i++) {
            String categoryName = categories.get(i).getName();
            mCategoriesStringList.add(categoryName);

            // The category's nominee list is sorted in place and the same list object is stored in
            // the map.
            List<Nominee> sortedNomineeList = categories.get(i).getNomineeList();
            Collections.sort(sortedNomineeList, new NomineeNameComparator());
            mNomineeHashMap.put(categoryName, sortedNomineeList);
        }
        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(mCategoriesStringList);
        notifyDataSetChanged();
    }

    @Override
    public Nominee getChild(int groupPosition, int childPosititon) {
        // Resolves the group position to a category name, then that name to its nominee list, then
        // the child position within that list.
        return this.mNomineeHashMap.get(mCategoriesStringList.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Nominee nominee = getChild(groupPosition, childPosition);
        // Each call inflates a new child row.
        View item = mActivity.getLayoutInflater().inflate(R.layout.item_nominees, parent, false);
        item.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());
        // The row's tag holds the nominee it shows.
        item.setTag(nominee);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail fragment is keyed by the nominee's id.
                NomineeDetailsFragment nomineeFragment = new NomineeDetailsFragment(nominee.getId());

                mFragmentManager.beginTransaction()
                        .replace(R.id.mainView, nomineeFragment)
                        .addToBackStack("NOMINEE_DETAIL")
                        .commit();
            }
        });

        TextView nomineeNameTv = (TextView) item.findViewById(R.id.nomineeNameText);

        nomineeNameTv.setText(nominee.getName());
        nomineeNameTv.setTextColor(mGlobalPreferences.getContentTextColor());
        ImageView arrowIcon = (ImageView) item.findViewById(R.id.nomineeArrowText);
        arrowIcon.setColorFilter(mGlobalPreferences.getCorporateColor());

        return item;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group position must be below getGroupCount, or the name lookup throws.
        return this.mNomineeHashMap.get(mCategoriesStringList.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return mCategoriesStringList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mCategoriesStringList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String category = getGroup(groupPosition);
        View item = convertView;

        // Group rows are reused when a convertView is given, and only the text and color are
        // reset.
        if (item == null) {
            item = mActivity.getLayoutInflater().inflate(R.layout.item_nominees_category, parent, false);
        }

        TextView nomineeCategoryTv = (TextView) item.findViewById(R.id.nomineeCategoryText);
        nomineeCategoryTv.setText(category);
        nomineeCategoryTv.setTextColor(mGlobalPreferences.getContentTextColor());

        return item;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions and change when refreshData re-sorts, so they are not reported
        // as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
