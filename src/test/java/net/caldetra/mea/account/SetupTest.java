/*
 * Walks the first-login setup wizard: a member whose setup is marked incomplete logs in and lands
 * on SetupFragment, then fills each page and presses next. The pages run through info text,
 * password, own tags, searched tags and picture, then settings, whose button reads finish. The
 * last step sends one /me/profile form, whose fields the tests read back from the server. Feature
 * flags on the server's configuration remove pages and fields; settingsPageOnly sets them, and the
 * tests restore them in finally blocks. The picture page is served by Gallery, a content provider
 * that answers every query with one local image file.
 */
package net.caldetra.mea.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Map;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.SetupFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.cms.CmsServer;

/** The setup wizard after clara's first login, its page checks and the pages the flags leave out. */
public class SetupTest extends AccountBase {

    /** The gallery: every picked image is the stand-in's person-1.png. */
    public static class Gallery extends ContentProvider {
        /**
         * Returning true reports the provider as loaded; it holds no state.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every URI yields the same single row, an absolute file path in _data and a display
            // name, so whichever image URI the app resolves, it gets this file.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_display_name"});
            cursor.addRow(new Object[]{new File("stubs/cms/data/pictures/person-1.png").getAbsolutePath(), "person-1.png"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG, matching the file that query returns.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported here: insert returns no URI, and delete and update report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void loginAsClara() {
        // Marking setup incomplete is what sends the login into the wizard, and the password is
        // set so the login below can use it.
        cms.member("clara@example.org").put("member_setup_complete", "no").put("password", "clara-pass");
        startApp();
        typeLogin("clara@example.org", "clara-pass", false);
        waitFor(() -> visibleFragment() instanceof SetupFragment && visibleFragment().isResumed());
    }

    /** Flags that leave out every page but the settings, and the e-mail field there; returns the features to restore. */
    private ObjectNode settingsPageOnly() {
        // The node is changed in place, so the caller restores the flags on the returned node; the
        // version bump comes last, once every flag is set.
        ObjectNode features = (ObjectNode) cms.data("configuration").get("features");
        ((ObjectNode) features.get("setup")).put("infotext", false);
        ((ObjectNode) features.get("user_profile")).put("picture_available", false).put("show_email", false);
        features.put("skip_password", true).put("matchmaking", false);
        cms.bumpVersion("configuration");
        return features;
    }

    private View view(int id) {
        return visibleFragment().getView().findViewById(id);
    }

    private void next() {
        view(R.id.nextButton).performClick();
        idle(0);
    }

    /**
     * Indexes are child positions in the page's box list, and each click toggles a box, so a box
     * picked twice ends unchecked.
     */
    private void pickTags(int... indexes) {
        ViewGroup boxes = (ViewGroup) view(R.id.checkBoxes);
        for (int index : indexes) {
            boxes.getChildAt(index).performClick();
        }
    }

    private void setPasswords(String password, String repeat) {
        type(R.id.passwordInput, password);
        type(R.id.repeatPasswordInput, repeat);
        next();
    }

    @Test
    public void wizardSendsTheProfile() {
        loginAsClara();
        // The info page mentions choosing a password, and the password page follows it.
        assertTrue(((TextView) view(R.id.setupInfoText)).getText().toString().contains("choose a password"));
        next();
        assertTrue(view(R.id.setupPassword).isShown());
        setPasswords("clara-new", "clara-new");
        // The titles tell the two tag pages apart, since both use the same box list.
        assertEquals(activity.getString(R.string.myTagsTitle), ((TextView) view(R.id.title)).getText().toString());
        pickTags(0, 1, 2);
        next();
        assertEquals(activity.getString(R.string.searchedTagsTitle), ((TextView) view(R.id.title)).getText().toString());
        pickTags(3, 4, 5);
        next();
        assertTrue(view(R.id.imageContent).isShown());
        // Gallery serves both authorities, so the picked document URI and any lookup under the
        // media authority reach the same file.
        Robolectric.setupContentProvider(Gallery.class, "com.android.providers.media.documents");
        Robolectric.setupContentProvider(Gallery.class, "media");
        view(R.id.imageWrapper).performClick();
        ShadowActivity shadow = shadowOf((Activity) activity);
        // Tapping the picture opens a document picker for a result, and the test answers that
        // request with RESULT_OK and a document URI.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Intent picked = new Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:7"));
        shadow.receiveResult(picker, Activity.RESULT_OK, picked);
        next();
        ((CheckBox) view(R.id.chatCheckbox)).setChecked(true);
        ((CheckBox) view(R.id.emailCheckbox)).setChecked(true);
        // The settings page is last, so its button reads finish instead of next.
        assertEquals(activity.getString(R.string.finish), ((TextView) view(R.id.nextButton)).getText().toString());
        // Counting requests first makes the wait below need a new /me/profile request.
        int sent = cms.received("/me/profile").size();
        next();
        // The wizard ends on the start page, and the wait also needs the new request and the
        // session's profile marked setup complete.
        waitFor(() -> visibleFragment() instanceof StartPageFragment && cms.received("/me/profile").size() > sent
                && "yes".equals(Session.getInstance().getLoginData().getProfile().getSetupComplete()));
        Map<String, String> form = lastSent("/me/profile");
        // Boxes 0 to 2 were sent as tags 1,2,3 and boxes 3 to 5 as 4,5,6, joined with commas.
        assertEquals("1,2,3", form.get("has_tags"));
        assertEquals("4,5,6", form.get("search_tags"));
        ObjectNode clara = cms.member("clara@example.org");
        assertEquals("clara-new", clara.get("password").asText());
        assertEquals("yes", clara.get("member_chat").asText());
        assertEquals("yes", clara.get("member_email_flag").asText());
        // The picked picture was uploaded and stored under the server's upload path.
        assertTrue(clara.get("member_photo").asText().contains("/pictures/upload/103-"));
    }

    @Test
    public void passwordPageRefusesEmptyAndMismatch() {
        loginAsClara();
        next();
        // A password of one space counts as missing and a mismatch gives its own dialog; after
        // both, the page stays on the password step.
        setPasswords(" ", " ");
        assertEquals(activity.getString(R.string.registrationMissingFields), dialogMessage());
        setPasswords("one", "two");
        assertEquals(activity.getString(R.string.passwordsNotMatch), dialogMessage());
        assertTrue(view(R.id.setupPassword).isShown());
    }

    @Test
    public void tagPagesWantExactlyThree() {
        loginAsClara();
        next();
        setPasswords("clara-new", "clara-new");
        // Two tags are refused with a dialog and the page stays on own tags. The third pick is
        // taken, but the fourth is refused at the tap and its box stays unchecked.
        pickTags(0, 1);
        next();
        assertEquals(activity.getString(R.string.selectThreeTags), dialogMessage());
        assertEquals(activity.getString(R.string.myTagsTitle), ((TextView) view(R.id.title)).getText().toString());
        pickTags(2, 3);
        assertEquals(activity.getString(R.string.selectOnlyThreeTags), dialogMessage());
        assertFalse(((CheckBox) ((ViewGroup) view(R.id.checkBoxes)).getChildAt(3)).isChecked());
    }

    @Test
    public void flagsLeaveOutPagesAndFields() {
        ObjectNode features = settingsPageOnly();
        try {
            loginAsClara();
            // With these flags the settings page is both first and last, so the e-mail field is
            // gone and the button reads finish.
            assertTrue(view(R.id.settings).isShown());
            assertEquals(View.GONE, view(R.id.emailLayout).getVisibility());
            assertEquals(activity.getString(R.string.finish), ((TextView) view(R.id.nextButton)).getText().toString());
            ((CheckBox) view(R.id.chatCheckbox)).setChecked(true);
            int sent = cms.received("/me/profile").size();
            next();
            waitFor(() -> cms.received("/me/profile").size() > sent);
            Map<String, String> form = lastSent("/me/profile");
            assertEquals("yes", form.get("member_chat"));
            // Fields of the left-out pages and of the hidden e-mail choice are absent from the
            // form, not sent empty.
            assertFalse(form.containsKey("password"));
            assertFalse(form.containsKey("has_tags"));
            assertFalse(form.containsKey("member_email_flag"));
        } finally {
            ((ObjectNode) features.get("setup")).put("infotext", true);
            ((ObjectNode) features.get("user_profile")).put("picture_available", true).put("show_email", true);
            features.put("skip_password", false).put("matchmaking", true);
        }
    }

    @Test
    public void setupThatDoesNotReachTheServerIsReported() throws Exception {
        try {
            // The server is stopped only after login, so only the final save fails; the wizard
            // then reports it and logs out.
            settingsPageOnly();
            loginAsClara();
            cms.stop();
            next();
            waitFor(() -> "Your settings could not be saved. Please log in again.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The server is restarted even when the wait fails, so later tests have one.
            cms = CmsServer.start();
        }
        assertFalse(Session.getInstance().isLoggedIn());
    }

    @Test
    public void backFromFirstPageLogsOut() {
        loginAsClara();
        // On the first page the back button leaves the wizard for login and ends the session.
        view(R.id.backButtonLayout).performClick();
        waitFor(() -> visibleFragment() instanceof LoginFragment && visibleFragment().isResumed());
        assertFalse(Session.getInstance().isLoggedIn());
    }
}
