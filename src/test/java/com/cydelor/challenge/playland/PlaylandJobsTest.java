/*
 * Runs the playland tab from a fresh sign-in: gift ranks against the server's own order, the games
 * grid, and the gender filter with Wink joining for a non-VIP male. Each test gets a new male
 * account with location permission granted. openPlayland signs in, backs out to MatchActivity,
 * opens tab index 1 and returns its PlaylandFragment. Private state is read by reflection, and
 * serverOrder asks the rank API directly, so the test can compare what the tab shows with what the
 * server returns.
 */
package com.cydelor.challenge.playland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftsTestSupport;
import com.cydelor.challenge.rank.RankModel;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.User;

/** The playland tab from the app's start (ranks from the server's gifts, games grid, gender filter, Wink). */
@RunWith(RobolectricTestRunner.class)
public class PlaylandJobsTest {
    /**
     * Kept static so the tests can change seeded users' coins in the one backend started for the
     * class.
     */
    private static BackendServer server;
    private User me;
    private AppRunner app;

    @BeforeClass
    public static void startBackend() {
        server = TestBackend.start();
    }

    /** A fresh male account with a complete profile. */
    @Before
    public void account() {
        // Type 1 makes the account male, which the gender-filter test relies on.
        me = TestBackend.newUser("Player", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The playland tab, signed in on the login screen. */
    private PlaylandFragment openPlayland() throws IOException {
        // Signs in, then backs out of anything shown over MatchActivity before tapping tab index 1
        // and finding its fragment.
        app = TestBackend.signIn(me);
        MatchActivity activity = (MatchActivity) app.top();
        app.settle();
        while (app.top() != activity) {
            app.top().onBackPressed();
            app.settle();
        }
        ((ViewGroup) activity.findViewById(R.id.ll_swipe_bottom_menu)).getChildAt(1).performClick();
        app.settle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylandFragment) {
                return (PlaylandFragment) f;
            }
        }
        throw new AssertionError("no playland tab");
    }

    /**
     * getDeclaredField looks only at the owner's own class, so the field must be declared there
     * rather than inherited.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the uids of the rank list of that type, at most 10 and in the server's order.
     */
    private List<String> serverOrder(int rankType) {
        List<String> out = new ArrayList<>();
        JsonElement d = GiftsTestSupport.callAs(me.uid, "GET", "/v1/user/" + me.uid + "/gift/rank?rankType=" + rankType + "&limit=10", null)
                .getAsJsonObject().get("d");
        for (JsonElement r : d.getAsJsonObject().getAsJsonArray("ranks")) {
            out.add(r.getAsJsonObject().get("uid").getAsString());
        }
        return out;
    }

    private static List<String> uids(List<RankModel> ranks) {
        List<String> out = new ArrayList<>();
        for (RankModel r : ranks) {
            out.add(r.uid);
        }
        return out;
    }

    @Test
    public void playlandShowsRanksFromTheServersGiftsAndTheGamesGrid() throws IOException {
        // 10002 gets enough coins for the crown. With 10003 and 10001 receiving, both rank lists
        // have entries from this test.
        server.state().user("10002").coins = 10000;
        GiftsTestSupport.callAs("10002", "POST", "/v1/user/10002/send/gift/10003",
                "{\"goodsNo\":\"gift_crown\",\"orderId\":\"pl-crown\",\"comment\":\"\"}");
        GiftsTestSupport.callAs("10004", "POST", "/v1/user/10004/send/gift/10001",
                "{\"goodsNo\":\"gift_rose\",\"orderId\":\"pl-rose\",\"comment\":\"\"}");
        PlaylandFragment tab = openPlayland();
        // The presenter is private to the fragment, so it is read by reflection.
        PlaylandPresenter presenter = (PlaylandPresenter) field(tab, "presenter");
        app.until(() -> presenter.getFirstRankModel() != null && presenter.getSecondRankModel() != null);

        // charm: who received most first; wealth: who sent most first
        assertEquals(serverOrder(4), uids(presenter.getFirstRankModel().rankModel));
        assertEquals(serverOrder(1), uids(presenter.getSecondRankModel().rankModel));
        assertTrue(uids(presenter.getFirstRankModel().rankModel).contains("10003"));
        assertTrue(uids(presenter.getSecondRankModel().rankModel).contains("10002"));

        RecyclerView games = tab.getView().findViewById(R.id.rcv_game_list);
        // The games grid has four items, and at least one row has been laid out.
        assertEquals(4, games.getAdapter().getItemCount());
        assertTrue(games.getChildCount() > 0);
    }

    @Test
    public void genderFilterCostsCoinsForANonVipMale() throws IOException {
        // the Wink banner's dots animate without end: frames run only as the clock moves on
        ShadowChoreographer.setPaused(true);
        // 5 coins is below the filter's price, so choosing female opens a dialog asking for coins
        // and the preference stays 0.
        me.coins = 5;
        PlaylandFragment tab = openPlayland();
        // below the limit: choosing a gender asks for coins instead
        tab.getView().findViewById(R.id.ll_gender_female_in_dating_banner).performClick();
        app.settle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(0, com.cydelor.challenge.data.ChallengePrefs.getGenderDatingWant(tab.getActivity()));

        // with coins, the filter is chosen and joining Wink with it is charged by the server
        synchronized (server.state()) {
            me.coins = 100;
        }
        UserManager.getInstance().sessionStartTime = 100;
        tab.getView().findViewById(R.id.ll_gender_female_in_dating_banner).performClick();
        // With coins, the preference becomes 2 for female.
        assertEquals(2, com.cydelor.challenge.data.ChallengePrefs.getGenderDatingWant(tab.getActivity()));
        // the first join shows the Wink rules once; the next one joins
        tab.getView().findViewById(R.id.sc_tv_dating_wink_action_btn).performClick();
        app.settle();
        ShadowDialog.getLatestDialog().dismiss();
        tab.getView().findViewById(R.id.sc_tv_dating_wink_action_btn).performClick();
        // Reads the price from superLikeLimit, then waits for the server to charge it: 100 - 30
        // leaves 70, which the Me tab must show.
        int shown = UserManager.getInstance().superLikeLimit; // the price the app shows and checks
        app.until(() -> me.coins == 100 - shown);
        assertEquals(30, shown);
        assertFalse(tab.getActivity().isFinishing());
        // the server's coin push brings the Me tab to its balance
        app.until(() -> "70".contentEquals(((TextView) tab.getActivity().findViewById(R.id.tv_gold_qty)).getText()));
    }
}
