/*
 * Tests coin packages, the task center and the daily sign-in streak against the shared test
 * backend. Each test first sets the seeded user's coins, and any sign-in record it depends on, so
 * that earlier tests do not change the expected numbers. openTaskCenter signs in and opens the
 * task center; checkIn taps check-in and returns the SignInModel the result dialog receives. The
 * app's balance is compared by refreshing it and waiting until UserManager's sessionStartTime
 * equals the server's coins.
 */
package com.cydelor.challenge.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftSelectorActivity;
import com.cydelor.challenge.gift.GiftsTestSupport;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;

import backend.BackendServer;
import backend.GiftRoutes;
import backend.User;

/** Coin packages (unpaid), the task center and the daily sign-in streak. */
@RunWith(RobolectricTestRunner.class)
public class GoldJobsTest {

    /**
     * Starts the backend once, before any test uses seeded users.
     */
    @BeforeClass
    public static void startBackend() {
        GiftsTestSupport.server();
    }

    /** Coin packages after a sign-in on the login screen (Facebook stand-in), in that same app process. */
    @Test
    public void signedInFromTheLoginScreenCoinPackagesHavePricesAndAPurchaseEndsUnpaid() throws IOException {
        // A new account of type 2 signs in through the login screen and lands on MatchActivity.
        User me = TestBackend.newUser("Robin", 2);
        AppRunner app = TestBackend.signIn(me);
        MatchActivity main = (MatchActivity) app.top();
        ViewGroup bar = main.findViewById(R.id.ll_swipe_bottom_menu);
        // The last child of the bottom bar is the tab that holds the buy-coins button.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        app.settle();
        main.findViewById(R.id.tv_buy_gold_coin).performClick();
        app.until(() -> app.top() instanceof GoldCoinPackageActivity);

        RecyclerView list = app.top().findViewById(R.id.rcv_gold_bag_list);
        // Prices fill in after the packages appear, so the wait is for three rows with the middle
        // row's price already set.
        app.until(() -> list.getChildCount() == 3
                && ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_gold_selling_price)).length() > 0);
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.tv_item_gold_amount)).getText().toString().contains("550"));
        long coins = me.coins;
        list.getChildAt(1).performClick();
        app.settle();
        // A purchase that reached billing must not end on the toast that sends the user to check
        // the Google service.
        assertNotEquals(app.top().getString(R.string.sc_toast_check_you_google_server), ShadowToast.getTextOfLatestToast());
        // Refreshes the app's balance and waits until it matches the server. An unpaid purchase
        // must leave the server's coins where they were.
        GoldTaskManager.refreshGoldAmount(null);
        app.until(() -> UserManager.getInstance().sessionStartTime == coins);
        assertEquals(coins, me.coins);
    }

    /**
     * Signs in as uid, opens the gold page from a plain host, and builds the task center from the
     * intent the host recorded.
     */
    private static TaskCenterActivity openTaskCenter(String uid) {
        GiftsTestSupport.loginAs(uid);
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        ChallengeSdk.openGoldPage(me, "test");
        return GiftsTestSupport.launched(me, TaskCenterActivity.class);
    }

    /**
     * Each call first moves the clock on a minute, so consecutive check-ins in one test are a
     * minute apart on the clock.
     */
    private static SignInModel checkIn(TaskCenterActivity center) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        center.findViewById(R.id.ll_task_center_check_in).performClick();
        Intent[] dialog = new Intent[1];
        // Polls for the result dialog's intent, keeping it in an array because the lambda cannot
        // assign a local.
        TestBackend.idleUntil(() -> (dialog[0] = shadowOf(center).getNextStartedActivity()) != null);
        return (SignInModel) dialog[0].getSerializableExtra("data");
    }

    /**
     * With 10004's streak removed, the first check-in is count 1 and takes 100 to 110. A second
     * one the same day is flagged as a duplicate and adds nothing.
     */
    @Test
    public void dailySignInAddsTheDaysCoinsOnce() {
        BackendServer server = GiftsTestSupport.server();
        server.state().user("10004").coins = 100;
        GiftRoutes.gifts(server.state()).signIns.remove("10004");
        TaskCenterActivity center = openTaskCenter("10004");

        SignInModel first = checkIn(center);
        assertFalse(first.ifDuplicate);
        assertEquals(1, first.count);
        assertEquals(110, server.state().user("10004").coins);

        SignInModel again = checkIn(center);
        assertTrue(again.ifDuplicate);
        assertEquals(110, server.state().user("10004").coins);
    }

    /**
     * A three-day streak last signed yesterday continues to day 4, whose reward takes 0 coins to
     * 30.
     */
    @Test
    public void signInTheDayAfterContinuesTheStreak() {
        BackendServer server = GiftsTestSupport.server();
        server.state().user("10005").coins = 0;
        GiftRoutes.SignIn streak = new GiftRoutes.SignIn();
        streak.lastDay = LocalDate.now().toEpochDay() - 1;
        streak.count = 3;
        streak.total = 3;
        GiftRoutes.gifts(server.state()).signIns.put("10005", streak);
        TaskCenterActivity center = openTaskCenter("10005");

        SignInModel day4 = checkIn(center);
        assertEquals(4, day4.count);
        assertEquals(30, server.state().user("10005").coins);
    }

    /**
     * 100 coins minus the 10-coin rose plus the 5-coin task reward gives 95, which the task
     * center's balance must then show.
     */
    @Test
    public void theDaysFirstGiftCompletesItsTaskAndTheRewardReachesTheBalance() {
        BackendServer server = GiftsTestSupport.server();
        server.state().user("10001").coins = 100;
        GiftSelectorActivity panel = GiftsTestSupport.openChatGiftPanel("10001", "10003");
        GiftsTestSupport.pick(panel, "Rose");
        panel.findViewById(R.id.tv_gift_send).performClick();
        // the rose takes 10 coins and "Send a gift" gives its 5
        TestBackend.idleUntil(() -> server.state().user("10001").coins == 95);

        TaskCenterActivity center = openTaskCenter("10001");
        TextView balance = center.findViewById(R.id.tv_task_center_gold_coin_number);
        TestBackend.idleUntil(() -> "95".contentEquals(balance.getText()));
    }
}
