/*
 * Drives the whole app under Robolectric, from launch to the chat tab, and checks both what the
 * screen shows and what the server recorded. Each test gets a fresh ChatScreens in login() and
 * seeds friends on the server through it. It then passes those friends' uids to startOnChatTab,
 * which waits until they are loaded before switching to the chat tab. Screen changes are polled
 * with s.app.until, and server effects are read back through imFriend and custom, so every
 * assertion follows an asynchronous round trip.
 */
package com.cydelor.challenge.chat;

import static com.cydelor.challenge.chat.ChatScreens.row;
import static com.cydelor.challenge.chat.ChatScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.addressBook.AddressBookActivity;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.subscription.LikesListActivity;
import com.cydelor.challenge.subscription.UserLikeAdapter;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.widget.recyclerview.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import com.cydelor.testing.TestBackend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.User;

/** Chat list (13), friend lists and filters (15) and address book (16), from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatListJobsTest {
    /**
     * Rebuilt for each test; its constructor starts a new app process and clears the in-memory
     * system user and friend map, so no friends or login carry over from one test to the next.
     */
    private ChatScreens s;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start(); // before the app is created: it talks to the server at start
    }

    @Before
    public void login() {
        s = new ChatScreens();
    }

    /**
     * Returns null while the named row is not laid out or is hidden, which is why tests poll this
     * inside until(...) instead of reading it once.
     */
    private View chatRow(String name) {
        return row(s.chatRows(), name);
    }

    /**
     * Reads from the most recently shown popup window, so it must be called after performLongClick
     * has opened the row's menu; otherwise an older popup would be searched.
     */
    private static TextView popupItem(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void chatListShowsMatchesOnlineDotAndAnUnreadBadgeForTheirMessage() {
        User emma = s.friend("Emma", "AddSource_Type_formal", "formal");
        User liam = s.friend("Liam", "AddSource_Type_formal", "formal");
        synchronized (s.server.state()) {
            // The edit is made while holding the server state's lock, the same lock friend() takes
            // when it writes that state.
            liam.lastActive -= 3600_000L; // away for an hour: offline
        }
        s.startOnChatTab(emma.uid, liam.uid);
        // The wait also covers Emma's online dot, so the assertions below run after the online
        // states have been applied, not merely after the rows appear.
        s.app.until(() -> chatRow("Emma") != null && chatRow("Liam") != null
                && chatRow("Emma").findViewById(R.id.view_online_state).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, chatRow("Liam").findViewById(R.id.view_online_state).getVisibility());
        assertEquals(View.GONE, chatRow("Emma").findViewById(R.id.iv_red_point).getVisibility());

        // The message is sent through the IM server as Emma; the row's preview changing to this
        // text shows the app received it before the red point is checked.
        s.imSend(emma, "Hello from Emma");
        s.app.until(() -> chatRow("Emma") != null && "Hello from Emma".equals(text(chatRow("Emma"), R.id.tv_message)));
        assertEquals(View.VISIBLE, chatRow("Emma").findViewById(R.id.iv_red_point).getVisibility());
    }

    @Test
    public void longPressPinsAndUnmatchesOnTheServer() {
        User mia = s.friend("Mia", "AddSource_Type_formal", "formal");
        s.startOnChatTab(mia.uid);
        s.app.until(() -> chatRow("Mia") != null);

        // Pinning is checked on both sides: the test waits until the server's customInfo for Mia
        // holds Top = "1", then checks that the local friend cache holds isTop 1.
        chatRow("Mia").performLongClick();
        assertEquals(s.main.getString(R.string.text_dialog_topper), popupItem(R.id.tv_topper).getText().toString());
        popupItem(R.id.tv_topper).performClick();
        s.app.until(() -> "1".equals(s.custom(s.me, mia.uid, "Top")));
        assertEquals(1, UserManager.getInstance().getFriend(mia.uid).isTop);

        chatRow("Mia").performLongClick();
        popupItem(R.id.tv_cancel_match).performClick();
        // Unmatching opens a reason dialog as the latest dialog; the test picks the third reason
        // and then confirms.
        Dialog reasons = ShadowDialog.getLatestDialog();
        reasons.findViewById(R.id.ll_dialog_cancel_match_reason_3).performClick();
        reasons.findViewById(R.id.sc_dialog_confirm).performClick();
        // Done only when Mia is gone from both the server's IM friend list and the chat list; the
        // next check reads Mia's own entry for me, not mine.
        s.app.until(() -> s.imFriend(s.me, mia.uid) == null && chatRow("Mia") == null);
        assertEquals("2", s.custom(mia, s.me.uid, "Tostatus"));
    }

    @Test
    public void strangerListFiltersByWhereTheyMet() {
        // Two temporary friends who met in different ways, one through a wink and one through a
        // letter; only the letter one should remain under the post-office filter.
        User winker = s.friend("Winker", "AddSource_Type_wink", "temp");
        User penpal = s.friend("Penpal", "AddSource_Type_letter", "temp");
        s.startOnChatTab(winker.uid, penpal.uid);
        s.app.until(() -> s.chatRows().getChildCount() > 0);
        // The test clicks the first chat row and expects it to open FriendListActivity, which
        // lists both temp friends.
        s.chatRows().getChildAt(0).performClick();
        s.app.until(() -> s.app.top() instanceof FriendListActivity);
        Activity strangers = s.app.top();
        RecyclerView rows = ((PullLoadMoreRecyclerView) strangers.findViewById(R.id.rcv_friend_list)).getRecyclerView();
        s.app.until(() -> row(rows, "Winker") != null && row(rows, "Penpal") != null);

        // The title-bar right button shows the filter tags; the tag is found by its localized
        // label, so the test does not depend on the order of the tags.
        strangers.findViewById(R.id.iv_title_bar_right).performClick();
        ViewGroup tags = strangers.findViewById(R.id.ftl_filter_layout);
        String postOffice = strangers.getString(R.string.snap_chat_chat_stranger_filter_mysterious_post_office);
        View tag = null;
        // There is no break, so if two tags carried the label, the last one would be clicked.
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (postOffice.equals(text(tags.getChildAt(i), R.id.tv_flow_tag))) {
                tag = tags.getChildAt(i);
            }
        }
        assertNotNull(tag);
        tag.performClick();
        // settle lets the filter apply; the rows are then checked once, with no polling.
        s.app.settle();
        assertNotNull(row(rows, "Penpal"));
        assertNull(row(rows, "Winker"));
        // a temporary chat counts down the day it lasts from when they met
        assertTrue(text(row(rows, "Penpal"), R.id.sc_tv_dating_list_time_remainder).startsWith("23:59:"));
    }

    @Test
    public void likesRowCountsWhoLikedMeAndOpensThemInTheLikesList() {
        // The likers are new users, not friends; each likes me through the app API signed with its
        // own token, so the likes row should count 2.
        User ada = TestBackend.newUser("Ada", 2);
        User eve = TestBackend.newUser("Eve", 2);
        for (User liker : new User[]{ada, eve}) {
            s.callAs(liker, "POST", "/v1/sns/" + liker.uid + "/like/" + s.me.uid);
        }
        s.startOnChatTab();
        // The likes entry is the first child of this separate list, rlv_compare_list, not a row of
        // the chat list.
        RecyclerView compare = s.chatList().rootView.findViewById(R.id.rlv_compare_list);
        s.app.until(() -> compare.getChildCount() > 0
                && "2".equals(text(compare.getChildAt(0), R.id.tv_match_list_like_number)));

        compare.getChildAt(0).performClick();
        s.app.until(() -> s.app.top() instanceof LikesListActivity);
        UserLikeAdapter likes = (UserLikeAdapter) ((RecyclerView) s.app.top().findViewById(R.id.rcv_like_list)).getAdapter();
        s.app.until(() -> likes.getUsers().size() == 2);
        List<String> shown = new ArrayList<>();
        for (UserMatchModel u : likes.getUsers()) {
            shown.add(u.uid);
        }
        // The likes list must hold exactly Ada then Eve, in that order, compared by uid.
        assertEquals(Arrays.asList(ada.uid, eve.uid), shown);
    }

    @Test
    public void sleepersAreAllDeletedOnTheServer() {
        // A friend with the letter-b source and no group; the test expects it to show as the last
        // chat row, the one holding rl_item_chat_list_old.
        User oldie = s.friend("Oldie", "AddSource_Type_bLetter", null);
        s.startOnChatTab(oldie.uid);
        RecyclerView list = s.chatRows();
        // Rows load asynchronously, so the wait repeats until the last child is that entry.
        s.app.until(() -> list.getChildCount() > 0
                && list.getChildAt(list.getChildCount() - 1).findViewById(R.id.rl_item_chat_list_old) != null);
        list.getChildAt(list.getChildCount() - 1).performClick();
        s.app.until(() -> s.app.top() instanceof FriendListActivity);
        s.app.top().findViewById(R.id.iv_title_bar_right).performClick();
        // Each getLatestDialog call reads the newest dialog, so the second call gets the
        // confirmation that the report click opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_report).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alter_dialog_confirm).performClick();
        // Complete only when the server no longer lists the friend and the app is back on the main
        // screen.
        s.app.until(() -> s.imFriend(s.me, oldie.uid) == null && s.app.top() == s.main);
        assertFalse(UserManager.getInstance().hasFriendState(2));
    }

    @Test
    public void addressBookListsFriendsAndOpensTheChat() {
        User zoe = s.friend("Zoe", "AddSource_Type_formal", "formal");
        User ann = s.friend("Ann", "AddSource_Type_formal", "formal");
        s.startOnChatTab(zoe.uid, ann.uid);
        s.chatList().rootView.findViewById(R.id.iv_friend_list).performClick();
        s.app.until(() -> s.app.top() instanceof AddressBookActivity);
        Activity book = s.app.top();
        RecyclerView rows = book.findViewById(R.id.rcv_friend_list);
        s.app.until(() -> rows.getChildCount() >= 2);
        // Ann is expected first although Zoe was added first, so the order is not the order in
        // which friends were added.
        assertEquals("Ann", text(rows.getChildAt(0), R.id.tv_user_name));
        assertEquals("Zoe", text(rows.getChildAt(1), R.id.tv_user_name));
        assertEquals(View.GONE, book.findViewById(R.id.fl_friend_empty).getVisibility());

        // Clicking Zoe's row opens ChatActivity; its Activity_Info extra names the uid opened and
        // the source event, which is "contacts" when the chat is opened from the address book.
        rows.getChildAt(1).performClick();
        s.app.until(() -> s.app.top() instanceof ChatActivity);
        ChatActivity.ActivityBundleInfo opened =
                (ChatActivity.ActivityBundleInfo) s.app.top().getIntent().getSerializableExtra("Activity_Info");
        assertEquals(zoe.uid, opened.uid);
        assertEquals("contacts", opened.fromEvent);
    }
}
