/*
 * Launches the app from MainActivity as a freshly logged-in user and opens the Playland tab. It
 * then checks the rank lists, the party with its tickets and reward ad, the game grid, Wink and
 * Ring pairing, and the ad country lookup against the test backend. The backend starts once per
 * class in startBackend, while login runs before each test to make a new user, reset the process
 * and log that user in; openPlayland must then run before anything reads app or main. Each step
 * polls with app.until until the screen, or the server state read through PlaylandRoutes and
 * GiftRoutes, matches, and the edits to friends and the party start are made inside
 * synchronized(server.state()).
 */
package com.cydelor.challenge.playland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.ad.AdManager;
import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftSelectorActivity;
import com.cydelor.challenge.gift.GiftsTestSupport;
import com.cydelor.challenge.match.MatchDialogActivity;
import com.cydelor.challenge.party.LotteryShareActivity;
import com.cydelor.challenge.party.LotteryResultActivity;
import com.cydelor.challenge.party.PartyActivity;
import com.cydelor.challenge.party.ShareToFriendActivity;
import com.cydelor.challenge.rank.RankActivity;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.game.GameActivity;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;
import com.google.gson.Gson;
import com.tencent.gcloud.voice.GCloudVoiceEngine;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import backend.BackendServer;
import backend.GiftRoutes;
import backend.ImRoutes;
import backend.PlaylandRoutes;
import backend.User;

/** From the app's start: game invite, Wink and Ring, rank lists, party with a reward ad, country lookup. */
@RunWith(RobolectricTestRunner.class)
public class PlaylandMoreJobsTest {
    /**
     * Started once in startBackend and shared by every test in the class; nothing here clears it,
     * so users and gifts from earlier tests stay in its state.
     */
    private static BackendServer server;
    private User me;
    private AppRunner app;
    /**
     * The main screen as found by openPlayland; it stays null until that runs, and joinAndPair,
     * the party tests and the country test use it as their Context.
     */
    private MatchActivity main;

    @BeforeClass
    public static void startBackend() {
        server = TestBackend.start();
    }

    @Before
    public void login() {
        // A new account each test, so each test logs in as a user no earlier test has used.
        me = TestBackend.newUser("Player", 2);
        AppProcess.fresh(); // a new app process: no IM session yet
        // Logs the chat layer out before the app starts so that any IM login later waited for
        // belongs to this test's user.
        com.cydelor.chat.ChatManager.logout();
        // Parses the user's login reply into LoginResultModel as the app stores a login; this
        // comes before the launch in openPlayland, so the app opens already logged in.
        UserManager.getInstance().onLogin(new Gson().fromJson(me.loginResult(false), LoginResultModel.class));
    }

    /**
     * Launches the app, waits for the main screen and backs out of every activity stacked over it
     * at start. It then taps the second bottom-menu entry and returns the PlaylandFragment found
     * among the main screen's fragments, failing with an AssertionError if none is there.
     */
    private PlaylandFragment openPlayland() {
        app = AppRunner.launch(MainActivity.class);
        app.until(() -> app.last(MatchActivity.class) != null);
        main = app.last(MatchActivity.class);
        app.settle();
        // Each pass backs out of the top activity and settles, repeating until the main screen is
        // on top again.
        while (app.top() != main) {
            app.top().onBackPressed();
            app.settle();
        }
        ((ViewGroup) main.findViewById(R.id.ll_swipe_bottom_menu)).getChildAt(1).performClick();
        app.settle();
        // The tab is found by its type among the added fragments, not by tag or position.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylandFragment) {
                return (PlaylandFragment) f;
            }
        }
        throw new AssertionError("no playland tab");
    }

    /** The first three names of the server's list (blank where it has fewer). */
    private String[] serverTop3(int rankType) {
        // Blanks fill the places the server lacks, so the joined form always has two commas: a
        // list of A and B gives "A,B,", which a header with an empty third name also yields.
        String[] names = {"", "", ""};
        // Asks for the server's gift rank as the logged-in user and walks the reply's d object to
        // its ranks array.
        com.google.gson.JsonArray ranks = GiftsTestSupport.callAs(me.uid, "GET", "/v1/user/" + me.uid
                + "/gift/rank?rankType=" + rankType, null).getAsJsonObject().getAsJsonObject("d").getAsJsonArray("ranks");
        for (int i = 0; i < 3 && i < ranks.size(); i++) {
            names[i] = ranks.get(i).getAsJsonObject().get("userName").getAsString();
        }
        return names;
    }

    /**
     * Joins the three names in the list's header row with commas. It returns "" while the list has
     * no rows or its first row is not the header, and because "" never equals a joined server top
     * three, app.until keeps polling.
     */
    private static String shownTop3(RankActivity rank) {
        RecyclerView list = rank.findViewById(R.id.rcv_rank_list);
        if (list.getChildCount() == 0 || list.getChildAt(0).findViewById(R.id.tv_first_user_name) == null) {
            return "";
        }
        View header = list.getChildAt(0);
        return ((TextView) header.findViewById(R.id.tv_first_user_name)).getText() + ","
                + ((TextView) header.findViewById(R.id.tv_second_user_name)).getText() + ","
                + ((TextView) header.findViewById(R.id.tv_third_user_name)).getText();
    }

    @Test
    public void rankScreenListsCharmAndWealthInTheServersOrder() {
        // Each row is sender uid, receiver uid and gift goodsNo; every send gets its own orderId
        // built from the goodsNo.
        String[][] gifts = {{"10004", "10005", "gift_diamond"}, {"10002", "10003", "gift_crown"}, {"10001", "10004", "gift_ring"}};
        for (String[] g : gifts) {
            // The sender gets 10000 coins just before its send, so the gift can be paid for.
            server.state().user(g[0]).coins = 10000;
            GiftsTestSupport.callAs(g[0], "POST", "/v1/user/" + g[0] + "/send/gift/" + g[1],
                    "{\"goodsNo\":\"" + g[2] + "\",\"orderId\":\"rk-" + g[2] + "\",\"comment\":\"\"}");
        }
        PlaylandFragment tab = openPlayland();

        tab.getView().findViewById(R.id.iv_charm_rank).performClick();
        app.until(() -> app.top() instanceof RankActivity);
        RankActivity charm = (RankActivity) app.top();
        // The charm screen is compared with rankType 4 and the wealth screen with rankType 1; the
        // server's list is read after the gifts above were sent.
        String[] charmTop = serverTop3(4);
        app.until(() -> shownTop3(charm).equals(String.join(",", charmTop)));
        // Finishing the charm screen lets the wait below tell the next RankActivity apart from it.
        charm.finish();
        app.settle();

        tab.getView().findViewById(R.id.iv_rich_rank).performClick();
        app.until(() -> app.top() instanceof RankActivity && app.top() != charm);
        RankActivity wealth = (RankActivity) app.top();
        String[] wealthTop = serverTop3(1);
        app.until(() -> shownTop3(wealth).equals(String.join(",", wealthTop)));
        // Besides matching the server, the wealth leader must be this fixed user, which an empty
        // server list of all blanks would fail.
        assertEquals("Noah", wealthTop[0]);
    }

    @Test
    public void partyShowsTicketsAndARewardAdAddsATimeThroughTheServer() {
        // the party's finger hint animates without end: frames run only as the clock moves on
        ShadowChoreographer.setPaused(true);
        openPlayland();
        ChallengePrefs.dismissPartyGuidance(main);
        ChallengeSdk.openPartyPage(main);
        app.until(() -> app.top() instanceof PartyActivity);
        PartyActivity party = (PartyActivity) app.top();
        RecyclerView tickets = party.findViewById(R.id.rcv_my_lottery_list);
        // The first row is a title, so more than one row means at least one ticket is listed.
        app.until(() -> tickets.getAdapter().getItemCount() > 1);
        TextView send = party.findViewById(R.id.tv_send_gift_btn);
        // the party's own answer labels Send (the button is enabled before it comes)
        String moreTimes = String.format(party.getString(R.string.sc_party_button_get_more_times),
                "" + PlaylandRoutes.partyTaskRemain(server.state(), me));
        app.until(() -> moreTimes.contentEquals(send.getText()));

        // With no time left, this Send leads to a time the server counts; the test waits for the
        // server's count to reach 1 and then for the app's activity2019Times to match it.
        send.performClick();
        app.until(() -> PlaylandRoutes.partyTimes(server.state(), me) == 1);
        app.until(() -> UserManager.getInstance().getChallengeInit().activity2019Times == 1);

        // with a time, Send lists where the gift can go: no friends yet, so Wink and Swipe
        send.performClick();
        app.until(() -> app.top() instanceof ShareToFriendActivity);
        RecyclerView targets = app.top().findViewById(R.id.rcv_share_to_game);
        // Exactly two rows are expected, Wink first, as the user has no friends.
        app.until(() -> targets.getChildCount() == 2);
        assertEquals(party.getString(R.string.sc_text_wink_entrance_title_wink),
                ((TextView) targets.getChildAt(0).findViewById(R.id.tv_user_name)).getText().toString());
        // Backing out of the share list must return to this same PartyActivity instance.
        app.top().onBackPressed();
        app.until(() -> app.top() == party);

        // the share card fades in with its backdrop
        party.findViewById(R.id.sc_iv_share).performClick();
        app.until(() -> app.top() instanceof LotteryShareActivity);
        View card = app.top().findViewById(R.id.layout_share_container);
        // Polls until the card's alpha is exactly 1, the end of the fade.
        app.until(() -> card.getAlpha() == 1f);
    }

    /** A party ticket sent to a friend from the party's Send is counted; when the party's time is up it is drawn and the result shown. */
    @Test
    public void aTicketSentToAFriendIsDrawnWhenThePartysTimeIsUp() {
        ShadowChoreographer.setPaused(true);
        // A second user who becomes my friend below.
        User pal = TestBackend.newUser("Pal", 1);
        // Friendship is written in both directions, each under the state's lock.
        synchronized (server.state()) {
            ImRoutes.putFriend(server.state(), me.uid, pal.uid, "AddSource_Type_formal", "formal");
            ImRoutes.putFriend(server.state(), pal.uid, me.uid, "AddSource_Type_formal", "formal");
        }
        // a rewarded ad watched earlier today gave one time
        TestBackend.callAs(me, "POST", "/v1/activity/" + me.uid + "/inspire/2019", "{}");
        openPlayland();
        // Waits until the app has loaded this friend and the IM SDK reports the login status the
        // other tests also wait for, since the ticket goes out through chat.
        app.until(() -> UserManager.getInstance().getFriend(pal.uid) != null
                && com.tencent.imsdk.TIMManager.getInstance().getLoginStatus() == 1);
        ChallengePrefs.dismissPartyGuidance(main);
        ChallengeSdk.openPartyPage(main);
        app.until(() -> app.top() instanceof PartyActivity);
        TextView send = app.top().findViewById(R.id.tv_send_gift_btn);
        // With one time available, Send must read the send-gift label formatted with 1.
        String sendOne = String.format(main.getString(R.string.sc_party_button_send_gift), "1");
        app.until(() -> sendOne.contentEquals(send.getText()));
        // the party's Send lists the friends: Pal's chat opens
        send.performClick();
        app.until(() -> app.top() instanceof ShareToFriendActivity);
        RecyclerView friends = app.top().findViewById(R.id.rcv_share_to_friend);
        // namedRow sees only laid-out rows and returns null until the friend's row is bound, so it
        // is polled before the click.
        app.until(() -> namedRow(friends, "Pal") != null);
        namedRow(friends, "Pal").performClick();
        app.until(() -> app.top() instanceof ChatActivity);
        app.top().findViewById(R.id.tv_panel_gift).performClick();
        app.until(() -> app.top() instanceof GiftSelectorActivity
                && app.top().findViewById(R.id.ll_gift_item_container).getVisibility() == View.VISIBLE);
        // while the party takes tickets, its free ticket comes first in the gift panel
        app.top().findViewById(R.id.tv_gift_send).performClick();
        // The send counts once a ticket gift from me is in the server's sent gifts and the party
        // time it used is gone.
        app.until(() -> ticketsOf(me) == 1 && PlaylandRoutes.partyTimes(server.state(), me) == 0);

        // The party start is saved so the finally block can restore it; the server outlives this
        // test, and later tests would otherwise see a party already past its draw.
        long start = PlaylandRoutes.playland(server.state()).partyStart;
        try {
            synchronized (server.state()) {
                // Moving the start back (72 + 1) * 3600_000 = 262,800,000 ms, that is 73 h, puts
                // now past the 72 h ticket window and the hour after it given for the draw.
                PlaylandRoutes.playland(server.state()).partyStart -= (72 + 1) * 3600_000L; // tickets 72 h, draw 1 h later
            }
            ChallengePrefs.dismissPartyGuidance(main);
            ChallengeSdk.openPartyPage(main);
            // Reopening the page starts a new PartyActivity; the wait ends only once its Send
            // reads the check-result label.
            app.until(() -> app.top() instanceof PartyActivity && ((TextView) app.top().findViewById(R.id.tv_send_gift_btn)).getText().toString()
                    .equals(main.getString(R.string.sc_party_button_check_result)));
            PartyActivity drawn = (PartyActivity) app.top();
            RecyclerView tickets = drawn.findViewById(R.id.rcv_my_lottery_list);
            app.until(() -> tickets.getAdapter().getItemCount() == 2); // a title and my ticket
            // mine is the only ticket: its number is the lucky one
            String mine = TestBackend.callAs(me, "GET", "/v1/activity/" + me.uid + "/2019/coupon", null).getAsJsonObject()
                    .getAsJsonObject("d").getAsJsonArray("coupon").get(0).getAsJsonObject().get("content").getAsString();
            assertEquals(mine, ((TextView) drawn.findViewById(R.id.tv_total_bonus_count)).getText().toString());

            drawn.findViewById(R.id.tv_send_gift_btn).performClick();
            app.until(() -> app.top() instanceof LotteryResultActivity);
            // The result screen is opened with is_win set.
            assertTrue(app.top().getIntent().getBooleanExtra("is_win", false));
            // the server's result: the winner is asked for the proof to claim the prize
            app.until(() -> app.top().findViewById(R.id.group_winning_fill_in).getVisibility() == View.VISIBLE);
        } finally {
            synchronized (server.state()) {
                PlaylandRoutes.playland(server.state()).partyStart = start;
            }
        }
    }

    /**
     * Searches only the rows the RecyclerView has laid out, not every adapter item, and returns
     * the first row whose tv_user_name equals the name, or null.
     */
    private static View namedRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_user_name);
            if (tv != null && name.contentEquals(tv.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Counts the gifts in the server's sent list whose goodsNo is the party ticket gift and whose
     * sender is the user; after one ticket is sent the result is 1.
     */
    private int ticketsOf(User user) {
        int n = 0;
        for (GiftRoutes.Sent g : GiftRoutes.sentGifts(server.state())) {
            n += PlaylandRoutes.TICKET_GIFT.equals(g.goodsNo) && g.from.equals(user.uid) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void gameFromTheGridWaitsForAPlayerAndOpensTheGameWhenOneJoins() {
        PlaylandFragment tab = openPlayland();
        app.until(() -> com.tencent.imsdk.TIMManager.getInstance().getLoginStatus() == 1);
        RecyclerView games = tab.getView().findViewById(R.id.rcv_game_list);
        games.getChildAt(0).findViewById(R.id.tv_play).performClick();
        app.until(() -> PlaylandRoutes.playland(server.state()).squares.containsKey("game/00")
                && !PlaylandRoutes.playland(server.state()).squares.get("game/00").isEmpty());

        User other = TestBackend.newUser("Other", 1);
        // The second player asks for the same square; the app then has to open GameActivity with
        // that player as friendUid and the square's game type.
        GiftsTestSupport.callAs(other.uid, "GET", "/v1/square/" + other.uid + "/game/00?flag=1", null);
        app.until(() -> app.top() instanceof GameActivity);
        assertEquals(other.uid, app.top().getIntent().getStringExtra("friendUid"));
        assertEquals("00", app.top().getIntent().getStringExtra("gameType"));
    }

    /** Wink puts me among the waiting users; the next player to join is matched with me and we chat. */
    @Test
    public void winkWaitsForARandomPartnerAndShowsTheMatch() {
        // the connecting banner animates without end: frames run only as the clock moves on
        ShadowChoreographer.setPaused(true);
        PlaylandFragment tab = openPlayland();
        // Wink uses activity 101 here and Ring uses 102.
        User other = joinAndPair(tab, R.id.sc_tv_dating_wink_action_btn, "101");
        app.until(() -> app.top() instanceof MatchDialogActivity && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sc_riv_dating_match_friend) != null);
        // Confirming the match dialog opens the chat with the partner.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips_dialog_confirm).performClick();
        app.until(() -> app.top() instanceof ChatActivity);
        assertEquals(other.uid, ((ChatActivity.ActivityBundleInfo) app.top().getIntent().getSerializableExtra("Activity_Info")).uid);
        // the chat lasts a day from the match, and its clock runs
        TextView left = app.top().findViewById(R.id.sc_tv_dating_chat_time_remaining);
        // Right after a match the countdown starts near a full day, so its first seconds read
        // 23:59:.
        app.until(() -> left.getText().toString().startsWith("23:59:"));
        String shown = left.getText().toString();
        // The text must then change, which shows the timer ticks.
        app.until(() -> !shown.equals(left.getText().toString()));
    }

    /** Ring waits the same way; the match puts us both in a voice room and the call connects. */
    @Test
    public void ringWaitsForARandomPartnerAndConnectsTheCall() {
        ShadowChoreographer.setPaused(true);
        // The microphone permission is granted before Ring so the voice room can open the mic.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PlaylandFragment tab = openPlayland();
        User other = joinAndPair(tab, R.id.sc_tv_ring_action_btn, "102");
        app.until(() -> app.top() instanceof ChatActivity);
        ChatActivity.ActivityBundleInfo chat = (ChatActivity.ActivityBundleInfo) app.top().getIntent().getSerializableExtra("Activity_Info");
        assertEquals(other.uid, chat.uid);
        assertTrue(chat.isVoiceCallMatch);
        // Polls OpenMic until it returns 0.
        app.until(() -> GCloudVoiceEngine.getInstance().OpenMic() == 0);
        // the room's match messages are taken, not listed as chat bubbles
        app.settle();
        assertFalse(shows(app.top().findViewById(R.id.rv_message_list), main.getString(R.string.text_unknown_message_type)));
    }

    /**
     * Depth-first search of the view tree for a shown TextView whose text equals the given text; a
     * view that is neither a TextView nor a ViewGroup ends its branch with false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && text.contentEquals(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the banner's join button and, on the guidance shown the first time, Join; waits among the activity's users, and has another player join. */
    private User joinAndPair(PlaylandFragment tab, int joinButton, String activity) {
        // Robolectric keeps no task list: it reports the main screen on top, as Android does here
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // One task whose top activity is the main screen.
        task.topActivity = new ComponentName(main, MatchActivity.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // The join waits for the IM login first.
        app.until(() -> com.tencent.imsdk.TIMManager.getInstance().getLoginStatus() == 1);
        tab.getView().findViewById(joinButton).performClick();
        // Waits for the guidance dialog to show its join button before tapping it.
        app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.sc_iv_dating_dialog_join) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.sc_iv_dating_dialog_join).performClick();
        app.until(() -> PlaylandRoutes.playland(server.state()).squares.containsKey("activity/" + activity)
                && !PlaylandRoutes.playland(server.state()).squares.get("activity/" + activity).isEmpty());
        User other = TestBackend.newUser("Other", 1);
        // The second player's request for the same square; the partner is returned for the
        // caller's checks.
        GiftsTestSupport.callAs(other.uid, "GET", "/v1/square/" + other.uid + "/activity/" + activity + "?flag=1", null);
        return other;
    }

    @Test
    public void countryCodeIsFetchedOncePerDay() {
        openPlayland();
        // Waits until the first lookup has stored both a request time and a country code.
        app.until(() -> ChallengePrefs.getAdCountryCodeRequestTime(main) != 0
                && !ChallengePrefs.getAdCountryCode(main).isEmpty());
        long first = ChallengePrefs.getAdCountryCodeRequestTime(main);
        // A second lookup on the same day must leave the stored request time as it was.
        AdManager.INSTANCE.requestCountry(RuntimeEnvironment.getApplication());
        assertEquals(first, ChallengePrefs.getAdCountryCodeRequestTime(main));
        // The stored code has two letters.
        assertTrue(ChallengePrefs.getAdCountryCode(main).length() == 2);
    }
}
