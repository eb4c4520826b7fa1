/*
 * One test logs in through the app, stores a friend and 22 messages through UserManager and
 * ChatMessageHelper, and reads the messages back in pages. It then checks that removing the friend
 * clears both the friend's row and its history. The storage calls finish in the background, so
 * each step waits with TestBackend.idleUntil on a database read before the next one starts.
 */
package com.cydelor.challenge.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftsTestSupport;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A friend and the chat history kept in challenge.db, written and read by
 * UserManager and ChatMessageHelper through FriendDataBaseUtil / MessageHistoryUtil and DBHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStorageTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void historyIsPagedNewestFirstAndLeavesWithTheFriend() {
        // from the start: the login screen waits for a user; a complete profile starts the IM
        // services, which connect challenge.db in the background
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        GiftsTestSupport.loginAs("10002");
        // the IM friend list replaces the friends (and their rows) once after login: let it land
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("challenge_config_10002", Context.MODE_PRIVATE);
        app.until(() -> prefs.getLong("time_for_sync_my_friends", 0) > 0);
        app.settle();
        // Waits until the friend table can be queried, meaning challenge.db is connected; the
        // cursor is closed at once, since only its existence matters.
        TestBackend.idleUntil(() -> {
            Cursor c = DBHelper.getInstance().queryAll(FriendDataBaseUtil.getTableName());
            if (c != null) {
                c.close();
            }
            return c != null;
        });
        MatchUser friend = new MatchUser();
        friend.uid = "10003";
        friend.userName = "Mia";
        friend.friendState = 1;
        // Friend state 1 is stored, and the friend's row is written before any messages.
        UserManager.getInstance().updateFriend(friend);

        // sent after the friend's empty preview was made, so the newest one becomes its recent message
        long now = TimeUtils.getCurrentTimeMillis() / 1000;
        List<ChatMessageModel> messages = new ArrayList<>();
        // Built newest first: i=22 gets msgId m22 and sendTime now+22, down to m1 at now+1, all
        // from 10003 to 10002.
        for (int i = 22; i >= 1; i--) {
            ChatMessageModel m = new ChatMessageModel(1);
            m.msgId = "m" + i;
            m.sendTime = now + i;
            m.fromUid = "10003";
            m.toUid = "10002";
            m.msgType = 1;
            ChatMsgText text = new ChatMsgText();
            text.mContent = "hi " + i;
            m.mChatMsg = text;
            messages.add(m);
        }
        ChatMessageHelper.saveMessages("10002", "10003", messages);
        // Waits until the stored recent message is m22, the one with the latest sendTime, which
        // shows that the batch was written.
        TestBackend.idleUntil(() -> {
            MatchUser stored = FriendDataBaseUtil.getFriendInfo("10002", "10003");
            return stored != null && stored.recentMsg != null && "m22".equals(stored.recentMsg.msgId);
        });

        List<List<ChatMessageModel>> pages = new ArrayList<>();
        // Page 0, then page 1; each load is awaited before the next starts, so pages keep their
        // order in the list.
        ChatMessageHelper.loadMessageHistory(RuntimeEnvironment.getApplication(), "10002", "10003", 0, (list, net) -> pages.add(list));
        TestBackend.idleUntil(() -> pages.size() == 1);
        ChatMessageHelper.loadMessageHistory(RuntimeEnvironment.getApplication(), "10002", "10003", 1, (list, net) -> pages.add(list));
        TestBackend.idleUntil(() -> pages.size() == 2);
        // The 22 messages split as 20 and 2: page 0 opens with hi 22, and page 1 holds m2 then m1,
        // so its second entry is m1.
        assertEquals(20, pages.get(0).size());
        assertEquals("hi 22", ((ChatMsgText) pages.get(0).get(0).mChatMsg).mContent);
        assertEquals("m1", pages.get(1).get(1).msgId);

        // The history is awaited to empty first; then the friend row is checked once.
        UserManager.getInstance().removeFriend("10003");
        TestBackend.idleUntil(() -> MessageHistoryUtil.getAllMessage("10002", "10003").isEmpty());
        assertNull(FriendDataBaseUtil.getFriendInfo("10002", "10003"));
    }
}
