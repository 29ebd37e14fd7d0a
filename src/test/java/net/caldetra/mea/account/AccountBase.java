package net.caldetra.mea.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import net.caldetra.mea.AppTest;

import org.robolectric.shadows.ShadowAlertDialog;

/** Login-screen steps shared by the account tests. */
abstract class AccountBase extends AppTest {

    protected void type(int id, String value) {
        ((EditText) visibleFragment().getView().findViewById(id)).setText(value);
    }

    /** The latest form the stand-in received at the path. */
    protected static Map<String, String> lastSent(String path) {
        List<Map<String, String>> all = cms.received(path);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The message of the latest dialog shown, or null. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null
                : String.valueOf(shadowOf(dialog).getMessage());
    }
}
