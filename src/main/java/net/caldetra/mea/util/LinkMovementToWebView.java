/*
 * Finds the URLSpan under the finger when it lifts by mapping the touch point into the TextView's
 * text layout; a web URL there makes it swap the main content for a web fragment, and any other
 * case goes to LinkMovementMethod.
 */
package net.caldetra.mea.util;

import android.support.v4.app.FragmentManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.fragments.WebViewFragment;

/**
 * Opens tapped http(s) links of a text in the in-app WebViewFragment (on the back stack). Other
 * links (mailto:, tel:, app schemes) keep the default handling of LinkMovementMethod.
 */
public class LinkMovementToWebView extends LinkMovementMethod {

    /**
     * Used to replace the R.id.mainView content, so it must belong to the activity that holds that
     * container.
     */
    private FragmentManager mFragmentManager;

    public LinkMovementToWebView(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Subtracting the padding and adding the scroll turns screen-relative touch
            // coordinates into layout coordinates.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            // The "http" prefix matches both http: and https: URLs; only the first span at the
            // offset is checked.
            if (links.length > 0 && links[0].getURL().startsWith("http")) {
                WebViewFragment webViewFragment = new WebViewFragment(links[0].getURL(), true);
                // Adding to the back stack lets Back leave the web page and return to the text.
                mFragmentManager.beginTransaction().replace(R.id.mainView, webViewFragment).addToBackStack("WEB_VIEW").commit();
                return true;
            }
        }
        // Non-release events and non-web links reach the default handling here.
        return super.onTouchEvent(widget, buffer, event);
    }
}
