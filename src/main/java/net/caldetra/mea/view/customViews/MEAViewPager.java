/*
 * ViewPager whose swiping can be switched off, which leaves horizontal drags inside any
 * HorizontalScrollView to that child, and tells MainMenuFragment the page index before a
 * one-argument setCurrentItem call switches pages.
 */
package net.caldetra.mea.view.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import net.caldetra.mea.view.fragments.MainMenuFragment;

public class MEAViewPager extends ViewPager {

    private boolean isPagingEnabled = true;

    public MEAViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is disabled this returns false without calling super, so the pager never
        // starts a drag.
        return this.isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean b) {
        this.isPagingEnabled = b;
    }

    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int x, int y ) {
        // Returning true for a HorizontalScrollView makes the pager treat it as scrollable, so the
        // drag goes to that child instead of flipping pages.
        return view instanceof HorizontalScrollView || super.canScroll( view, checkV, dx, x, y );
    }

    @Override
    public void setCurrentItem(int item) {
        MainMenuFragment.setCurrentStatusInformation(item);
        super.setCurrentItem(item);
    }
}
