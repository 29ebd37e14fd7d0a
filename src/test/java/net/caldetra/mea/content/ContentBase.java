package net.caldetra.mea.content;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.AppTest;
import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.fragments.WebViewFragment;

import org.robolectric.RuntimeEnvironment;

/** Helpers for the event-content tests: look into the content area, tap in it, go offline, read the web view. */
abstract class ContentBase extends AppTest {

    /** The shown TextView in the content area whose text contains the given text, or null. */
    protected TextView shown(String contained) {
        for (View view : views(visibleFragment().getView())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(contained)) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** Texts of the shown views with the given id in the content area, top to bottom. */
    protected List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (View view : views(visibleFragment().getView())) {
            if (view.getId() == id && view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** A finger tap near the view's top left corner. */
    protected static void touch(View view) {
        touch(view, 1, 1);
    }

    /** Taps the content-area view that shows the text (or its nearest clickable parent). */
    protected void tapShown(String text) {
        View view = shown(text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    /** Taps the row of an adapter view as a user does. */
    protected static void tapRow(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(0);
    }

    protected static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** The address the in-app web view shows. */
    protected String webViewUrl() {
        waitFor(() -> visibleFragment() instanceof WebViewFragment);
        WebView webView = visibleFragment().getView().findViewById(R.id.meaWebView);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
