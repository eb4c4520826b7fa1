/*
 * Runs the gift flows against the in-process test backend: sending a gift from a chat, refusing
 * one the balance cannot cover, liking a stranger's gift into a match, and finding a gift among
 * received gifts. Each test drives real activities under Robolectric. It then polls with
 * AppRunner.until or TestBackend.idleUntil until both the screen and the backend's state have
 * caught up. GiftsTestSupport supplies sign-in, befriending, panel opening and calls made as other
 * users. Seeded users, matches and sent gifts live in one server state that the tests share, so a
 * test reads its starting count or balance before acting and asserts against that.
 */
package com.cydelor.challenge.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.chat.ChatScreens;
import com.cydelor.challenge.gold.GoldCoinPackageActivity;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.challenge.widget.GiftEventBus;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;
import com.google.gson.JsonElement;
import com.tencent.imsdk.TIMManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import backend.GiftRoutes;
import backend.User;

/** Send a gift in chat, the stranger-gift inbox, received gifts; and the coin check. */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {

    /**
     * Starts the backend before any test runs, so the seeded users the tests address by uid
     * already exist.
     */
    @BeforeClass
    public static void startBackend() {
        GiftsTestSupport.server();
    }

    /**
     * From the app's start, signed in on the login screen: a Rose from the chat with a friend. The
     * server's coin pushes bring the Me tab to its balance and show the day's task reward.
     */
    @Test
    public void chatGiftCostsCoinsReachesTheFriendAndPlaysItsEffect() throws IOException {
        // The new user starts with 100 coins and is befriended with seeded user 10005 so the chat
        // list has a row for it; signIn goes through the login screen and leaves MatchActivity on
        // top.
        BackendServer server = GiftsTestSupport.server();
        User me = TestBackend.newUser("Sam", 1);
        me.coins = 100;
        GiftsTestSupport.befriend(me.uid, "10005");
        AppRunner app = TestBackend.signIn(me);
        MatchActivity main = (MatchActivity) app.top();
        ((ViewGroup) main.findViewById(R.id.ll_swipe_bottom_menu)).getChildAt(2).performClick();
        RecyclerView chats = main.findViewById(R.id.rlv_chat_list);
        // The chat list loads asynchronously, so the test waits until the friend's row, shown
        // under the name Mia, is present.
        app.until(() -> ChatScreens.row(chats, "Mia") != null);
        ChatScreens.row(chats, "Mia").performClick();
        // The gift button is tapped only once the IM login status reads 1, so the gift can go out
        // over IM.
        app.until(() -> app.top() instanceof ChatActivity && TIMManager.getInstance().getLoginStatus() == 1);
        app.top().findViewById(R.id.tv_panel_gift).performClick();
        // The item container turns visible only after the gift list has loaded; picking earlier
        // would find no items.
        app.until(() -> app.top() instanceof GiftSelectorActivity
                && app.top().findViewById(R.id.ll_gift_item_container).getVisibility() == View.VISIBLE);
        GiftSelectorActivity panel = (GiftSelectorActivity) app.top();

        // the party's free ticket comes first; the rose costs 10 coins
        GiftsTestSupport.pick(panel, "Rose");
        // Snapshots the balance after the sign-in's check-in reward. With coins = C, the 10-coin
        // rose and the 5-coin task reward must leave C - 5.
        long coins = me.coins; // the day's check-in at the sign-in added its own
        // the app shows one animated toast at a time: the coin pushes come once the rose's effect is over
        String device;
        // Taking the device token away under the state's lock leaves the server nowhere to push
        // coin updates until the token is put back after the rose's effect.
        synchronized (server.state()) {
            device = me.deviceToken;
            me.deviceToken = null;
        }
        // Waits out any effect still playing, such as the check-in's, so that the rose's effect is
        // the next toast.
        app.until(() -> !GiftEventBus.getInstance().isPlaying());
        panel.findViewById(R.id.tv_gift_send).performClick();
        // 10 coins for the rose, 5 back for the day's "Send a gift" task
        app.until(() -> me.coins == coins - 5);

        // A one-element array lets the lambda keep a result across polls; |= keeps it true once
        // any message has matched.
        boolean[] arrived = new boolean[1];
        app.until(() -> {
            // Reads the friend's IM sync as the friend and base64-decodes each element's data,
            // looking for the rose's goods number.
            JsonElement sync = GiftsTestSupport.imAs("10005", "GET", "/im/sync");
            for (JsonElement m : sync.getAsJsonObject().getAsJsonObject("d").getAsJsonArray("messages")) {
                for (JsonElement e : m.getAsJsonObject().getAsJsonArray("elems")) {
                    String data = e.getAsJsonObject().has("data") ? e.getAsJsonObject().get("data").getAsString() : "";
                    arrived[0] |= new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8).contains("gift_rose");
                }
            }
            return arrived[0];
        });
        // The rose's effect shows as a toast holding the lottie view.
        app.until(() -> ShadowToast.getLatestToast() != null
                && ShadowToast.getLatestToast().getView().findViewById(R.id.view_lottie_gift) != null);
        // Only after the effect ends is the token restored, so the held-back coin push becomes the
        // next toast.
        app.until(() -> !GiftEventBus.getInstance().isPlaying());
        server.state().setDeviceToken(me, device);
        app.until(() -> ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_gold_count) != null);
        // "+ 5" is the day's "Send a gift" task reward, not the rose's cost.
        assertEquals("+ 5", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_gold_count)).getText().toString());
        // The Me tab's balance must end equal to the server's coins for this user.
        app.until(() -> String.valueOf(me.coins).contentEquals(((TextView) main.findViewById(R.id.tv_gold_qty)).getText()));
    }

    /**
     * User 10003 holds 5 coins, which is less than the rose's 10. The send must leave the panel
     * open, the coins untouched and the server's sent-gift count unchanged.
     */
    @Test
    public void giftCostingMoreThanTheBalanceIsNotSent() {
        BackendServer server = GiftsTestSupport.server();
        server.state().user("10003").coins = 5;
        // Counts gifts already sent by earlier tests so that the assertion compares against this
        // count, not against zero.
        int sent = GiftRoutes.sentGifts(server.state()).size();
        GiftSelectorActivity panel = GiftsTestSupport.openChatGiftPanel("10003", "10005");

        GiftsTestSupport.pick(panel, "Rose");
        panel.findViewById(R.id.tv_gift_send).performClick();
        // Drains the main looper so any send, dialog or finish the tap queued has already
        // happened.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(panel.isFinishing());
        assertEquals(5, server.state().user("10003").coins);
        assertEquals(sent, GiftRoutes.sentGifts(server.state()).size());
        // the "Not enough coins" dialog: "Get more coins" opens the coins page
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips_dialog_confirm).performClick();
        // The coins page is opened with "from" set to chat_gift, naming where the purchase began.
        assertEquals("chat_gift", GiftsTestSupport.launched(panel, GoldCoinPackageActivity.class).getIntent().getStringExtra("from"));
    }

    /** From the app's start: the chat tab's gift row opens the gift; Like makes the match, and its dialog leads to the chat. */
    @Test
    public void likingAStrangersGiftMatchesTheSender() {
        // The kiss is sent through the API as 10004 before 10002 signs in, so it is waiting in
        // 10002's gift inbox.
        GiftsTestSupport.callAs("10004", "POST", "/v1/user/10004/send/gift/10002",
                "{\"goodsNo\":\"gift_kiss\",\"orderId\":\"t-kiss\",\"comment\":\"Hi Liam\"}");
        GiftsTestSupport.loginAs("10002");
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.until(() -> app.last(MatchActivity.class) != null);
        MatchActivity main = app.last(MatchActivity.class);
        // Pages or dialogs that open over the main screen at start are backed out one at a time
        // until MatchActivity is on top again.
        app.settle();
        while (app.top() != main) {
            app.top().onBackPressed();
            app.settle();
        }
        ((ViewGroup) main.findViewById(R.id.ll_swipe_bottom_menu)).getChildAt(2).performClick();
        RecyclerView gifts = main.findViewById(R.id.rlv_compare_list);
        // The test waits for at least two children because it opens the child at index 1.
        app.until(() -> gifts.getAdapter() instanceof GiftListAdapter && gifts.getChildCount() > 1);
        gifts.getChildAt(1).performClick();
        app.until(() -> app.top() instanceof GiftViewActivity);
        app.top().findViewById(R.id.tv_gift_accept).performClick();

        // The match dialog is recognised by its tv_next_gift view once it is showing.
        app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_next_gift) != null);
        // Asks the server, from the sender's side, whether the two are now a match.
        JsonElement match = GiftsTestSupport.callAs("10004", "GET", "/v1/friends/10004/match/10002", null);
        assertTrue(match.getAsJsonObject().get("d").getAsBoolean());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send_message).performClick();
        app.until(() -> app.top() instanceof ChatActivity);
        // The chat opened from the dialog must be with the gift's sender.
        assertEquals("10004", ((ChatActivity.ActivityBundleInfo) app.top().getIntent().getSerializableExtra("Activity_Info")).uid);
    }

    /**
     * 10001 sends a cake to 10004 through the API; 10004's received list must then show a row
     * named Cake.
     */
    @Test
    public void receiverSeesTheGiftAmongReceivedGifts() {
        GiftsTestSupport.callAs("10001", "POST", "/v1/user/10001/send/gift/10004",
                "{\"goodsNo\":\"gift_cake\",\"orderId\":\"t-cake\",\"comment\":\"For you\"}");
        GiftsTestSupport.loginAs("10004");
        // A plain activity serves as the host that starts the list; launched then builds the list
        // from the intent it recorded.
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        GiftReceivedListActivity.ActivityBundleInfo info = new GiftReceivedListActivity.ActivityBundleInfo();
        info.uid = "10004";
        ActivityLauncher.startActivity(profile, GiftReceivedListActivity.class, info);
        GiftReceivedListActivity list = GiftsTestSupport.launched(profile, GiftReceivedListActivity.class);

        RecyclerView gifts = list.findViewById(R.id.rcv_gift_list);
        // Waits for the adapter to fill. The loop below checks only attached child views, so the
        // cake must be among the rows laid out.
        TestBackend.idleUntil(() -> gifts.getAdapter().getItemCount() > 0);
        boolean cake = false;
        for (int i = 0; i < gifts.getChildCount(); i++) {
            TextView name = gifts.getChildAt(i).findViewById(R.id.tv_gift_name);
            cake |= "Cake".contentEquals(name.getText());
        }
        assertTrue(cake);
    }
}
