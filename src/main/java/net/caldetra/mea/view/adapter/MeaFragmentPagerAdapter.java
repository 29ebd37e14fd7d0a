/*
 * Supplies a view pager with two fixed pages, a paging content container and the main menu, each
 * created once with the adapter and returned again on every matching getItem call.
 * switchToFragment passes a page ID on to the content fragment only, so the menu page is never
 * changed through this adapter.
 */
package net.caldetra.mea.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import net.caldetra.mea.constants.Const;
import net.caldetra.mea.view.fragments.MainMenuFragment;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.PagingContentContainerFragment;

public class MeaFragmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page count reported to the pager; it must match the number of positions that getItem maps to
     * a fragment.
     */
    private static final int numPages = 2;
    private PagingContentContainerFragment content = new PagingContentContainerFragment();
    private MainMenuFragment menu = new MainMenuFragment();

    public MeaFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        MeaFragment item;

        switch(position) {
            case Const.MAIN_CONTENT_POSITION:
                item = content;
                break;
            case Const.MENU_POSITION:
                item = menu;
                break;
            // Any position other than the two Const positions yields null.
            default:
                item = null;
                break;
        }

        return item;
    }

    @Override
    public int getCount() {
        return numPages;
    }

    public void switchToFragment(String pageID) {
        content.setStartPageID(pageID);
    }
}
