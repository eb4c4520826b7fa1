/*
 * Walks from the chat list's Sweetie system row into the robot chat, follows its post-office link
 * and then checks letters against the server. openPostOffice is the shared path that each test
 * takes. Letters are sent or drained through callAs as other users before the app opens, so the
 * office meets that server state when it first loads. Results are confirmed through the server's
 * IM friend list, message history and letter endpoints.
 */
package com.cydelor.challenge.chat;

import static com.cydelor.challenge.chat.ChatScreens.row;
import static com.cydelor.challenge.chat.ChatScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.chat.robot.RobotChatActivity;
import com.cydelor.challenge.postoffice.PostOfficeMainActivity;
import com.google.gson.JsonObject;

import com.cydelor.testing.TestBackend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.User;

/** Robot/system chat (17) and post office letters (18), reached from the chat list, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RobotAndPostOfficeTest {
    /**
     * Exact title of the welcome system card; the robot chat counts as loaded once a card with
     * this title is shown.
     */
    private static final String WELCOME = "Welcome! Write a letter to a stranger in the mysterious post office.";
    private ChatScreens s;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start(); // before the app is created: it talks to the server at start
    }

    @Before
    public void login() {
        s = new ChatScreens();
    }

    /** The link of a system card in the robot chat that reads label, or null. */
    private static View link(RecyclerView cards, String label) {
        // Searches every shown card's link group; for a card with no ll_page_link the inner loop
        // condition stops at once.
        for (int i = 0; i < cards.getChildCount(); i++) {
            ViewGroup links = cards.getChildAt(i).findViewById(R.id.ll_page_link);
            for (int j = 0; links != null && j < links.getChildCount(); j++) {
                if (label.equals(text(links.getChildAt(j), R.id.tv_detail))) {
                    // Returns the label view itself rather than its container, so the click lands
                    // on tv_detail.
                    return links.getChildAt(j).findViewById(R.id.tv_detail);
                }
            }
        }
        return null;
    }

    /**
     * True when any shown card's title equals title exactly; cards without a title view are
     * skipped.
     */
    private static boolean shows(RecyclerView cards, String title) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView t = cards.getChildAt(i).findViewById(R.id.tv_system_message_title);
            if (t != null && title.equals(t.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** From the chat list's system row to the robot chat, then through its card link to the post office. */
    private Activity openPostOffice() {
        s.startOnChatTab();
        // Sweetie is the system row's name; it appears without any friend being added.
        s.app.until(() -> row(s.chatRows(), "Sweetie") != null);
        row(s.chatRows(), "Sweetie").performClick();
        s.app.until(() -> s.app.top() instanceof RobotChatActivity);
        RecyclerView cards = s.app.top().findViewById(R.id.rv_message_list);
        // Waits for both the welcome card and its link, since either may render after the other.
        s.app.until(() -> shows(cards, WELCOME) && link(cards, "Open the post office") != null);
        link(cards, "Open the post office").performClick();
        s.app.until(() -> s.app.top() instanceof PostOfficeMainActivity);
        // Lets the office finish its first load before a test reads its buttons.
        s.app.settle();
        return s.app.top();
    }

    @Test
    public void robotChatShowsTheServersNoticesAndItsLinkOpensThePostOffice() {
        Activity office = openPostOffice();
        assertEquals(View.VISIBLE, office.findViewById(R.id.tv_get_anonymous_msg).getVisibility());
    }

    @Test
    public void receivedLetterIsAnsweredInAChatWithItsWriter() {
        User writer = TestBackend.newUser("Writer", 2);
        // Another user posts a letter before the app opens, so the office has one to hand out.
        s.callAs(writer, "POST", "/v2/letter/" + writer.uid + "/send?msg=Anyone%20up%20for%20a%20chat&lang=en&type=1");
        Activity office = openPostOffice();
        office.findViewById(R.id.tv_get_anonymous_msg).performClick();
        s.app.until(() -> office.findViewById(R.id.tv_reply).getVisibility() == View.VISIBLE);
        // Kept to compare with the first message the server stores in the chat the reply opens.
        String letter = text(office.getWindow().getDecorView(), R.id.tv_letter_content);
        s.app.settle();

        office.findViewById(R.id.tv_reply).performClick();
        s.app.until(() -> s.app.top() instanceof ChatActivity);
        String penFriend = ((ChatActivity.ActivityBundleInfo) s.app.top().getIntent().getSerializableExtra("Activity_Info")).uid;
        JsonObject entry = s.imFriend(s.me, penFriend);
        assertNotNull(entry);
        // The reply makes the writer an IM friend with the letter source, and the newest history
        // entry is from the writer carrying the letter's text.
        assertEquals("AddSource_Type_letter", entry.get("addSource").getAsString());
        JsonObject last = s.imHistory(penFriend).get(0).getAsJsonObject();
        assertEquals(penFriend, last.get("from").getAsString());
        assertEquals(letter, last.getAsJsonArray("elems").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void withNoLetterLeftTheOwnLetterIsSentToTheServer() {
        User taker = TestBackend.newUser("Taker", 1);
        // Keeps calling receive until its c field is no longer 200, so nothing is left for the app
        // to receive.
        while (s.callAs(taker, "GET", "/v1/letter/" + taker.uid + "/receive?lang=en").get("c").getAsInt() == 200) {
            // another user takes every letter waiting
        }
        Activity office = openPostOffice();
        office.findViewById(R.id.tv_get_anonymous_msg).performClick();
        // With no letter left, the office shows the send button and a prefilled letter in
        // et_letter instead of a reply.
        s.app.until(() -> office.findViewById(R.id.tv_send).getVisibility() == View.VISIBLE);
        String template = text(office.getWindow().getDecorView(), R.id.et_letter);
        office.findViewById(R.id.tv_send).performClick();
        // A fresh reader polls the count until it reads "1", then receives that letter and checks
        // that it came from me with the prefilled text unchanged.
        User reader = TestBackend.newUser("Reader", 1);
        s.app.until(() -> "1".equals(s.callAs(reader, "GET", "/v1/letter/" + reader.uid + "/count").get("d").getAsString()));
        JsonObject got = s.callAs(reader, "GET", "/v1/letter/" + reader.uid + "/receive?lang=en").getAsJsonObject("d");
        assertEquals(s.me.uid, got.get("uid").getAsString());
        assertEquals(template, got.get("msg").getAsString());
    }
}
