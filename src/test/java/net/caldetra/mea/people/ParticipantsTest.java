package net.caldetra.mea.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.util.AlphabeticalIndexerForStringLists;
import net.caldetra.mea.view.adapter.ParticipantsListViewAdapter;
import net.caldetra.mea.view.fragments.ParticipantsDetailsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** E3 to E5: the participant list (sorts, search, index), a profile and mailing a participant. */
public class ParticipantsTest extends PeopleSteps {

    private List<String> names() {
        return rowTexts(R.id.participantsListView, R.id.nameTextView);
    }

    private void openParticipants(String email, String password) {
        startApp();
        login(email, password);
        menu("Participants");
        // the member list is fetched again with the session (chat, mail flags and tags)
        waitFor(() -> names().size() == 4 && text("Best match") != null);
        settle();
    }

    private void search(String input) {
        activity.findViewById(R.id.multiPurposeButtonLayout).performClick();
        ((EditText) activity.findViewById(R.id.participantsSearchInputField)).setText(input);
    }

    @Test
    public void participantsAreSortedAndSearchedByNameAndCompanyWithAlphabetIndex() {
        openParticipants("anna@example.org", "anna-pass");
        assertEquals(List.of("Anna Berg", "Ben Carter", "David Evans", "Eva Fischer"), names());
        search("ev");
        waitFor(() -> names().equals(List.of("David Evans", "Eva Fischer")));

        press("Companies");
        assertEquals("switching the sort clears the search", "",
                ((EditText) activity.findViewById(R.id.participantsSearchInputField)).getText().toString());
        assertEquals(List.of("Ben Carter", "Eva Fischer", "Anna Berg", "David Evans"), names());
        AlphabeticalIndexerForStringLists index = ((ParticipantsListViewAdapter)
                ((ListView) activity.findViewById(R.id.participantsListView)).getAdapter()).getIndexer();
        assertEquals(2, index.getPositionForSection("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('N')));
        assertEquals(1, index.getPositionForSection("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('H')));
        search("north");
        waitFor(() -> names().equals(List.of("Anna Berg", "David Evans")));
        search("");
        waitFor(() -> names().size() == 4);
    }

    @Test
    public void profileShowsPhotoCompanyCityTextAndTags() throws Exception {
        openParticipants("anna@example.org", "anna-pass");
        tapRow(R.id.participantsListView, R.id.nameTextView, "David Evans");
        assertTrue(visibleFragment() instanceof ParticipantsDetailsFragment);
        assertShown("Northwind Labs");
        assertShown("Account Manager");
        assertShown("Hamburg");
        assertShown("Ask me about the Smart Badge.");
        assertShown("Security");
        Bitmap photo = BitmapFactory.decodeFile("stubs/cms/data/pictures/person-3.png");
        ImageView icon = (ImageView) activity.findViewById(R.id.participantIcon);
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(photo));
    }

    @Test
    public void mailButtonOpensMailAppWithTheParticipantsAddress() {
        openParticipants("anna@example.org", "anna-pass");
        tapRow(R.id.participantsListView, R.id.nameTextView, "David Evans");
        activity.findViewById(R.id.emailButton).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("david@example.org", mail.getData().getSchemeSpecificPart());
    }
}
