/*
 * Tests the chat overview and a conversation as member 101. Messages are added straight into the
 * cms object's "messages" data before or between screens. The tests read back what the list
 * adapters render: partner names, the unread indicator and the side each message is on. A sent
 * message is checked on screen as well as in cms.messages() and cms.received("/me/messages").
 */
package net.caldetra.mea.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.fragments.ChatDetailFragment;
import net.caldetra.mea.view.fragments.ChatOverviewFragment;

import org.junit.Test;

/** The chat overview with unread marks, reading a conversation and sending a message. */
public class ChatTest extends PeopleSteps {

    private List<String> partners() {
        return rowTexts(R.id.chatListView, R.id.name);
    }

    /**
     * Binds a fresh row at the partner's adapter position and reads its indicator. The partner
     * must be listed, since indexOf gives -1 otherwise.
     */
    private boolean unread(String partner) {
        ListView list = (ListView) activity.findViewById(R.id.chatListView);
        View row = list.getAdapter().getView(partners().indexOf(partner), null, list);
        return row.findViewById(R.id.newMessageIndicator).getVisibility() == View.VISIBLE;
    }

    /** The shown messages, "me: text" or "them: text". */
    private List<String> conversation() {
        ListView list = (ListView) activity.findViewById(R.id.messagesList);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row is ours exactly when the "me" layout is visible. Its text is then read from
            // that layout, otherwise from the receiver layout.
            boolean me = row.findViewById(R.id.chatMeLayout).getVisibility() == View.VISIBLE;
            View side = row.findViewById(me ? R.id.chatMeLayout : R.id.chatReceiverLayout);
            lines.add((me ? "me: " : "them: ") + ((TextView) side.findViewById(R.id.feedText)).getText());
        }
        return lines;
    }

    private void openChat() {
        startApp();
        logIn("anna@example.org", "anna-pass", false);
        openMenu("Chat");
        assertTrue(visibleFragment() instanceof ChatOverviewFragment);
        // The list fills after the screen opens, so the first rows are awaited rather than read at
        // once.
        waitFor(() -> partners().size() > 0);
    }

    private void messageToAnna(String from, String text) {
        // The new id is one above the largest message_id, e.g. 3 when the highest is 2. getAsLong
        // throws when there are no messages, so at least one must exist. The message goes to
        // member 101, the member openChat logs in.
        long id = cms.messages().stream().mapToLong(m -> m.get("message_id").asLong()).max().getAsLong() + 1;
        ((ArrayNode) cms.data("messages")).addObject().put("from_id", from).put("to_id", "101").put("text", text)
                .put("timestamp", "2030-01-01 12:00:00").put("message_id", id);
    }

    @Test
    public void overviewShowsOneLinePerPartnerAndMarksUnreadOnes() {
        messageToAnna("104", "Coffee at ten?");
        openChat();
        assertEquals(List.of("Ben Carter", "David Evans"), partners());
        assertTrue(unread("David Evans"));
        tapRow(R.id.chatListView, R.id.name, "David Evans");
        waitFor(() -> conversation().contains("them: Coffee at ten?"));
        // Going back and idling lets the overview rebuild. The wait also requires both partners,
        // so the unread check reads the reloaded rows.
        activity.onBackPressed();
        idle(100);
        waitFor(() -> visibleFragment() instanceof ChatOverviewFragment && partners().size() == 2);
        assertTrue("read after opening", !unread("David Evans"));

        // A second message from the same partner must not add a row. It joins that partner's line
        // and marks it unread again.
        messageToAnna("104", "Or at eleven?");
        openMenu("Chat");
        waitFor(() -> text("Or at eleven?") != null);
        assertEquals("one line per partner after new messages", List.of("Ben Carter", "David Evans"), partners());
        assertTrue(unread("David Evans"));
    }

    @Test
    public void conversationIsReadAndAMessageSentButNotAnEmptyOne() {
        openChat();
        tapRow(R.id.chatListView, R.id.name, "Ben Carter");
        assertTrue(visibleFragment() instanceof ChatDetailFragment);
        waitFor(() -> conversation().equals(List.of("them: Hi Anna, shall we meet at booth 7?",
                "me: Sure, right after the keynote.")));

        EditText input = (EditText) activity.findViewById(R.id.messageInput);
        // Whitespace only: after the click and a pause, the conversation still has just its two
        // seeded lines.
        input.setText("   ");
        activity.findViewById(R.id.sendButton).performClick();
        idle(100);
        assertEquals(2, conversation().size());

        input.setText("See you at booth 7");
        activity.findViewById(R.id.sendButton).performClick();
        // The post lands as the third message, index 2, from member 101 to member 102, and the
        // input is cleared afterwards.
        waitFor(() -> cms.messages().size() == 3);
        JsonNode sent = cms.messages().get(2);
        assertEquals("101", sent.get("from_id").asText());
        assertEquals("102", sent.get("to_id").asText());
        assertEquals("See you at booth 7", sent.get("text").asText());
        assertEquals("", input.getText().toString());
        assertEquals("me: See you at booth 7", conversation().get(2));
        // Counting the posts to /me/messages shows the whitespace send never went out, which the
        // screen check alone would not prove.
        assertEquals("no empty message was posted", 1, cms.received("/me/messages").size());
    }
}
