package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that can be declared in the layouts under the app's own name.
 */
public class MeaListView extends ListView {

    public MeaListView(Context context) {
        super(context);
    }

    public MeaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeaListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
