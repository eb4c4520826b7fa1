/*
 * Tests the main swipe screen as a logged-in user, from MainActivity's launch through AppRunner
 * against the backend started once for the class. Each test's @Before creates a new server user
 * and logs the client in with that user's login result, and startApp then launches the app, waits
 * for a first card and backs out of anything shown above MatchActivity. Tests act through views
 * and drags, then read the server's like, dislike, match and coin records through small helpers
 * that lock the shared state. Because the server answers asynchronously, results are polled with
 * app.until instead of asserted at once.
 */
package com.cydelor.challenge.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydelor.challenge.R;
import com.cydelor.challenge.card.MatchPagerAdapter;
import com.cydelor.challenge.card.MatchViewNew;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.profile.UserProfileActivity;
import com.cydelor.challenge.setting.SettingActivity;
import com.cydelor.challenge.setting.view.AgeSeekbar;
import com.cydelor.chat.ChatManager;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import backend.BackendServer;
import backend.MatchRoutes;
import backend.User;

/** The main screen, from the app's start as a logged-in user, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MatchScreenTest {
    /**
     * Shared by every test; its state object is read here while the backend changes it, so reads
     * go through synchronized blocks.
     */
    private static BackendServer server;
    /**
     * The user created for the current test; its fields are the server's live record, which is why
     * coins are read back through it.
     */
    private User me;
    private AppRunner app;
    /**
     * The MatchActivity found by startApp; tests compare app.top() with it to know the main screen
     * is in front.
     */
    private MatchActivity activity;

    @BeforeClass
    public static void startBackend() {
        server = TestBackend.start();
    }

    /** A fresh account with a complete profile, logged in as the app stores a login. */
    @Before
    public void login() {
        // newUser gives a new uid per test, so likes and dislikes from earlier tests do not carry
        // over.
        me = TestBackend.newUser("Tester", 1);
        me.coins = 345;
        // a new process starts with no counts cached and no click remembered
        setField(UserManager.getInstance(), "challengeInit", null);
        setField(ClickUtils.class, "lastClickTime", -1000L);
        // The login is stored before the app starts, so MainActivity opens as signed in.
        UserManager.getInstance().onLogin(new Gson().fromJson(me.loginResult(false), LoginResultModel.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void startApp() {
        app = AppRunner.launch(MainActivity.class);
        // Both null checks matter: cards() is null until a MatchActivity exists, and its stack can
        // still be empty until the first page of users arrives.
        app.until(() -> cards() != null && cards().getMatchUser(0) != null);
        // app.last gives the most recent MatchActivity; after a restart startApp stores the new
        // instance here.
        activity = app.last(MatchActivity.class);
        app.settle();
        // what opens over the main screen at start (the daily sign-in reward) is closed
        while (app.top() != activity) {
            app.top().onBackPressed();
            app.settle();
        }
    }

    private static void setField(Object owner, String field, Object value) {
        try {
            // A Class owner means a static field, so set() gets null as its target; any other
            // owner is set as an instance field looked up on its own class, where getDeclaredField
            // does not see inherited fields.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a field that does not exist, becomes an
            // IllegalStateException so the test fails in setup.
            throw new IllegalStateException(e);
        }
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given milliseconds and runs everything that
        // became due, so delayed posts finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MatchPagerAdapter pages() {
        return (MatchPagerAdapter) ((ViewPager) activity.findViewById(R.id.vp_main_view)).getAdapter();
    }

    private MatchViewNew cards() {
        // Looks the view up in the latest MatchActivity every time, so it stays correct after the
        // app is started again.
        MatchActivity shown = app.last(MatchActivity.class);
        return shown == null ? null : (MatchViewNew) shown.findViewById(R.id.mv_match_view);
    }

    /** A drag across the top card; the first drag each way asks first, and the user confirms. */
    private void swipe(float dx) {
        app.swipe(cards(), dx);
    }

    private boolean liked(String uid) {
        // Reads under the state's monitor, the same lock the tests hold when they write to the
        // state.
        synchronized (server.state()) {
            return MatchRoutes.likes(me).containsKey(uid);
        }
    }

    private boolean superLiked(String uid) {
        synchronized (server.state()) {
            MatchRoutes.Like like = MatchRoutes.likes(me).get(uid);
            // A missing entry and a plain like both give false; only a like stored with superLike
            // set counts.
            return like != null && like.superLike;
        }
    }

    private long coins() {
        synchronized (server.state()) {
            return me.coins;
        }
    }

    private boolean disliked(String uid) {
        synchronized (server.state()) {
            return MatchRoutes.dislikes(me).containsKey(uid);
        }
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The IM friend list the IM service keeps for a user (GET /im/friends as that user). */
    private static String imFriends(User u) {
        // The uid and token are passed as extra request arguments, so the list is the one kept for
        // that user; the raw JSON text is returned for the tests to search.
        return TestBackend.http("GET", "/im/friends", null, "uid", u.uid, "token", u.token).toString();
    }

    @Test
    public void bottomBarSwitchesTheFourTabs() {
        startApp();
        ViewPager pager = activity.findViewById(R.id.vp_main_view);
        ViewGroup bar = activity.findViewById(R.id.ll_swipe_bottom_menu);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, bar.getChildCount());
        // Going from the last tab down to the first, each click targets a different tab than the
        // one before, and 500 ms lets the page change finish.
        for (int i = 3; i >= 0; i--) {
            bar.getChildAt(i).performClick();
            idle(500);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(bar.getChildAt(i).isSelected());
        }
    }

    @Test
    public void swipeRightLikesAndSwipeLeftDislikesOnTheServer() {
        startApp();
        String first = cards().getMatchUser(0).uid;
        // A drag of 0.6 of the card width to the right is a like; the same drag to the left below
        // is a dislike.
        swipe(cards().getWidth() * 0.6f);
        app.until(() -> liked(first));
        String second = cards().getMatchUser(0).uid;
        // After the like the top card must be a different user, showing the stack moved on.
        assertFalse(first.equals(second));
        swipe(-cards().getWidth() * 0.6f);
        app.until(() -> disliked(second));
        assertFalse(liked(second));
    }

    @Test
    public void swipingThroughTheStackShowsEachPersonOnce() {
        startApp();
        List<String> seen = new ArrayList<>();
        // At most 30 swipes, stopping early once the stack is empty; directions alternate,
        // starting with a dislike on i = 0.
        for (int i = 0; i < 30 && cards().getMatchUser(0) != null; i++) {
            String top = cards().getMatchUser(0).uid;
            seen.add(top);
            swipe(i % 2 == 0 ? -cards().getWidth() * 0.6f : cards().getWidth() * 0.6f);
            app.until(() -> disliked(top) || liked(top));
            app.settle(); // the stack runs low: the app asks for more, from page 0 again after an empty page
        }
        assertTrue(seen.size() > 1);
        // No uid may appear twice, so the set of seen uids must be as large as the list.
        assertEquals(seen.size(), new HashSet<>(seen).size());
    }

    /** Cards handed out and not swiped come again when the app starts over, and when Settings narrow the ages. */
    @Test
    public void unswipedCardsComeAgainInANewStartAndWithANarrowerAgeRange() {
        startApp();
        List<String> first = stack();
        // the app is closed and started again: a new process, still signed in, with no IM session yet
        while (app.top() != null) {
            app.top().finish();
            app.step();
        }
        AppProcess.fresh();
        ChatManager.logout();
        startApp();
        // Since none were swiped, the same cards come back in the same order after the restart.
        assertEquals(first, stack());

        ViewGroup bar = activity.findViewById(R.id.ll_swipe_bottom_menu);
        // Child 3 of the bottom bar is the tab holding the settings entry.
        bar.getChildAt(3).performClick();
        app.settle();
        pages().voteFragment.getView().findViewById(R.id.ll_menu_setting).performClick();
        app.until(() -> app.top() instanceof SettingActivity);
        app.settle();
        AgeSeekbar ages = app.top().findViewById(R.id.asb_age_seekbar);
        // The drag starts 12 dp in from the bar's left edge and ends at 30% of its width, raising
        // getLeftProgress, the minimum age read next.
        app.drag(ages, 12 * ages.getResources().getDisplayMetrics().density, ages.getWidth() * 0.3f);
        int min = ages.getLeftProgress();
        List<String> fit = new ArrayList<>();
        synchronized (server.state()) {
            for (String uid : first) {
                // Only cards from the first stack whose server age is at least the new minimum
                // must come back; younger ones may drop out.
                if (server.state().user(uid).age() >= min) {
                    fit.add(uid);
                }
            }
        }
        // An empty fit list would let the final wait pass trivially, so the test fails here, with
        // the minimum age as the message.
        assertFalse(min + "", fit.isEmpty());
        app.top().onBackPressed();
        // Leaving Settings applies the new range; the wait ends once the main screen is back on
        // top and its stack holds every fitting uid.
        app.until(() -> app.top() == activity && stack().containsAll(fit));
    }

    /** The uids of the cards on the stack, top first. */
    private List<String> stack() {
        List<String> uids = new ArrayList<>();
        // The index grows until getMatchUser returns null, which marks the end of the stack.
        for (int i = 0; cards().getMatchUser(i) != null; i++) {
            uids.add(cards().getMatchUser(i).uid);
        }
        return uids;
    }

    @Test
    public void likeOfSomeoneWhoLikedYouShowsTheMatchDialogAndMakesFriends() throws Exception {
        startApp();
        User other;
        synchronized (server.state()) {
            // the user on the top card has liked this user meanwhile
            other = server.state().user(cards().getMatchUser(0).uid);
            // A like from the top card's user to this user is planted before the swipe, so the
            // swipe completes a mutual like.
            MatchRoutes.likes(other).put(me.uid, new MatchRoutes.Like());
        }
        swipe(cards().getWidth() * 0.6f);
        // Waiting for the friend on the client first means the match response has been handled
        // before the dialog is checked.
        app.until(() -> UserManager.getInstance().getFriend(other.uid) != null);
        app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("It's a match!", ((TextView) dialog.findViewById(R.id.tv_matched)).getText().toString());
        synchronized (server.state()) {
            // The match is stored for both users, and the IM service then lists each as the
            // other's friend.
            assertTrue(MatchRoutes.matches(me).containsKey(other.uid));
            assertTrue(MatchRoutes.matches(other).containsKey(me.uid));
        }
        assertTrue(imFriends(me).contains("\"identifier\":\"" + other.uid + "\""));
        assertTrue(imFriends(other).contains("\"identifier\":\"" + me.uid + "\""));
    }

    @Test
    public void superLikeUsesTheDaysFreeOneThenCoins() {
        startApp();
        String first = cards().getMatchUser(0).uid;
        // The first super like of the day is free but shows a tips dialog that must be confirmed
        // before the request goes out.
        cards().getSuperLikeItem().performClick();
        idle(300);
        // the first super like explains itself first
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips_dialog_confirm).performClick();
        app.until(() -> superLiked(first));
        app.until(() -> !first.equals(cards().getMatchUser(0).uid));
        String second = cards().getMatchUser(0).uid;
        // The balance is taken just before the second super like, so the 50-coin drop asserted
        // below is that super like's price alone.
        long coins = coins();
        cards().getSuperLikeItem().performClick();
        idle(300);
        // none left today: VIP or coins; coins are chosen
        ((ViewGroup) latestPopup().getContentView()).getChildAt(1).performClick();
        app.until(() -> superLiked(second));
        assertEquals(coins - 50, coins());
    }

    @Test
    public void tappingTheCardOpensThatProfile() {
        startApp();
        String first = cards().getMatchUser(0).uid;
        MatchViewNew v = cards();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, not a drag, so the card opens
        // its profile instead of moving.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        app.until(() -> app.top() instanceof UserProfileActivity);
        assertEquals(first, app.top().getIntent().getStringExtra("user_id"));
    }

    @Test
    public void rewindBringsTheLastCardBackWithinTheQuota() {
        startApp();
        String first = cards().getMatchUser(0).uid;
        swipe(-cards().getWidth() * 0.6f);
        app.until(() -> disliked(first));
        activity.findViewById(R.id.iv_rewind_in_main_title).performClick();
        idle(300);
        // The first rewind asks for confirmation in a tips dialog; confirming removes the dislike
        // on the server and puts the card back on top.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips_dialog_confirm).performClick();
        app.until(() -> !disliked(first));
        app.until(() -> first.equals(cards().getMatchUser(0).uid));

        // the day's one free rewind is used: the next rewind is offered for VIP or coins only
        swipe(-cards().getWidth() * 0.6f);
        app.until(() -> disliked(first));
        idle(2000);
        activity.findViewById(R.id.iv_rewind_in_main_title).performClick();
        idle(1000);
        // With the day's rewind used, the second tap leaves the dislike in place and the card off
        // the top, and shows a popup instead.
        assertTrue(disliked(first));
        assertFalse(first.equals(cards().getMatchUser(0).uid));
        PopupWindow popup = latestPopup();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
    }

    @Test
    public void likesToastShowsAtEightyLikesLeft() {
        synchronized (server.state()) {
            // With 19 likes already counted for today, the one swipe below makes it 20, and the
            // toast is expected to read 80 likes left.
            MatchRoutes.today(server.state(), me).likes = 19;
        }
        startApp();
        swipe(cards().getWidth() * 0.6f);
        app.until(() -> latestPopup() != null);
        View content = latestPopup().getContentView();
        String text = ((TextView) content.findViewById(R.id.tv_toast_tips)).getText().toString();
        assertTrue(text, text.startsWith("80 likes left today"));
    }

    @Test
    public void meTabShowsTheCoinBalanceFromTheServer() {
        startApp();
        ViewGroup bar = activity.findViewById(R.id.ll_swipe_bottom_menu);
        bar.getChildAt(3).performClick();
        idle(500);
        TextView coins = pages().voteFragment.getView().findViewById(R.id.tv_gold_qty);
        long balance;
        synchronized (server.state()) {
            balance = me.coins; // 345, plus the day's sign-in reward
        }
        assertTrue(balance >= 345);
        // The label is polled until it shows exactly the server balance, which was read after
        // startApp closed the start-up dialogs.
        app.until(() -> String.valueOf(balance).equals(coins.getText().toString()));
        assertEquals("Tester", ((TextView) pages().voteFragment.getView().findViewById(R.id.tv_menu_user_name)).getText().toString());
    }
}
