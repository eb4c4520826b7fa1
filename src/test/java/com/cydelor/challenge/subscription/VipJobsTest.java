/*
 * Drives the VIP and coin flows through real activities against the backend that GiftsTestSupport
 * provides, reading results both from the app's UserManager and from the server's in-memory state.
 * Each test logs in as a fixed seeded uid, often sets that user's coin balance on the server
 * directly, clicks through the screens, and polls with TestBackend.idleUntil until the
 * asynchronous server round trip shows in the UI or in the state. openRedeem is the shared setup
 * for the two redeem tests. The subscription and store-update tests check that the user gets no
 * VIP status when no payment stands behind it.
 */
package com.cydelor.challenge.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.data.GooglePayManager;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftsTestSupport;
import com.cydelor.challenge.server.model.SalesPromotion;
import com.cydelor.challenge.server.model.VIPGoods;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.testing.TestBackend;
import com.google.gson.JsonElement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import backend.BackendServer;
import backend.GiftRoutes;
import backend.MatchRoutes;

/** Redeem coins for VIP, subscribe (unpaid), sales promotion, who liked me. */
@RunWith(RobolectricTestRunner.class)
public class VipJobsTest {

    @BeforeClass
    public static void startBackend() {
        // The tests below call server() again and write to its state, which only reaches the app
        // if it is this same running backend.
        GiftsTestSupport.server();
    }

    /** The redeem dialog as the task center's "exchange_vip" goods open it, with the 1-day VIP chosen. */
    private static SubscriptionActivity openRedeem(String uid) {
        GiftsTestSupport.loginAs(uid);
        ArrayList<VIPGoods> vips = new ArrayList<>();
        // The VIP goods come from the first entry of the server's seeded "goldGoods" array, so the
        // dialog offers the same items the server prices; each JSON element is turned back into
        // text and parsed into VIPGoods.
        for (JsonElement e : GiftsTestSupport.server().state().seedArray("goldGoods").get(0).getAsJsonObject().getAsJsonArray("vips")) {
            vips.add(JsonUtils.fromJson(e.toString(), VIPGoods.class));
        }
        // A bare Activity serves as the launching context, the role the task center plays in the
        // app.
        Activity taskCenter = Robolectric.buildActivity(Activity.class).setup().get();
        SubscriptionActivity redeem = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent(taskCenter, SubscriptionActivity.class).putExtra("extras_goods", vips)).setup().get();
        ViewGroup prices = redeem.findViewById(R.id.spl_subscribe_price);
        prices.getChildAt(0).performClick();
        // The one-minute clock jump separates the confirm click in time from the price click just
        // before it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        redeem.findViewById(R.id.tv_subscribe_vip_confirm).performClick();
        return redeem;
    }

    @Test
    public void redeemingCoinsForVipDeductsThem() {
        BackendServer server = GiftsTestSupport.server();
        // With 150 coins set here and 50 asserted after the redeem, the chosen VIP option costs
        // 100 coins.
        server.state().user("10005").coins = 150;
        SubscriptionActivity redeem = openRedeem("10005");

        // Waiting for the activity to finish first means the redeem response has arrived before
        // the server balance is checked.
        TestBackend.idleUntil(redeem::isFinishing);
        assertEquals(50, server.state().user("10005").coins);
        // The VIP flag is polled rather than asserted, since it is read from the client's current
        // user and not from the server state checked just above.
        TestBackend.idleUntil(() -> UserManager.getInstance().getCurrentUser().isVipUser());
    }

    @Test
    public void redeemWithoutEnoughCoinsShowsNotEnoughCoins() {
        BackendServer server = GiftsTestSupport.server();
        server.state().user("10003").coins = 0;
        SubscriptionActivity redeem = openRedeem("10003");

        // The wait only ends on a showing dialog that has the tips confirm button, which is the
        // not-enough-coins dialog here; any other dialog keeps the loop waiting.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips_dialog_confirm) != null);
        // The redeem screen stays open and the zero balance is left untouched, so a failed redeem
        // neither closes the flow nor takes coins.
        assertFalse(redeem.isFinishing());
        assertEquals(0, server.state().user("10003").coins);
    }

    @Test
    public void subscribingEndsUnpaidAndTheUserStaysNonVip() {
        GiftsTestSupport.loginAs("10003");
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        ChallengeSdk.openSubscriptionVip(me);
        SubscriptionVipActivity vip = GiftsTestSupport.launched(me, SubscriptionVipActivity.class);
        TextView sixMonths = vip.findViewById(R.id.tv_six_months_and_price);
        // Waiting for the six-month text to be filled makes sure the screen has its prices before
        // the plan is tapped.
        TestBackend.idleUntil(() -> sixMonths.getText().length() > 0);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        vip.findViewById(R.id.rl_six_month_vip).performClick();
        // Running the main looper's queued work lets any purchase callback and UI change settle
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(vip.isFinishing());
        assertFalse(UserManager.getInstance().getCurrentUser().isVipUser());
        // The status is fetched from the server as user 10003, so the check covers the server's
        // record and not only the client flag; type 0 is the value expected with no subscription.
        JsonElement status = GiftsTestSupport.callAs("10003", "GET", "/v1/user/10003/subscription/status", null);
        assertEquals(0, status.getAsJsonObject().getAsJsonObject("d").get("type").getAsInt());
    }

    @Test
    public void aSubscriptionTheServerCannotVerifyGrantsNoVip() throws Exception {
        GiftsTestSupport.loginAs("10003");
        // result[0] starts true so assertFalse can only pass if the listener reports failure;
        // result[1] records that the listener ran at all and is what the test waits on.
        boolean[] result = {true, false};
        GooglePayManager.getInstance().addListener((ok, code, purchase) -> {
            result[0] = ok;
            result[1] = true;
        });
        // the store reports a subscription that was never paid for
        GooglePayManager.getInstance().purchaseType = BillingClient.SkuType.SUBS;
        // The purchase JSON has a product id, an order id, a made-up purchase token and an empty
        // signature, so only the server's check can decide whether VIP is granted.
        GooglePayManager.getInstance().onPurchasesUpdated(TestStore.purchased(), Collections.singletonList(
                new Purchase("{\"productId\":\"vip_1_month_no_free\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"forged\"}", "")));
        TestBackend.idleUntil(() -> result[1]);

        assertFalse(result[0]);
        assertFalse(UserManager.getInstance().getCurrentUser().isVipUser());
    }

    @Test
    public void likesListShowsLikersAndUnlockingOneCostsCoins() {
        BackendServer server = GiftsTestSupport.server();
        // With 100 coins here and 40 asserted at the end, unlocking one liker costs 60.
        server.state().user("10001").coins = 100;
        GiftsTestSupport.loginAs("10001");
        Activity chatList = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.startActivityForResult(chatList, LikesListActivity.class,
                new LikesListActivity.ActivityBundleInfo(), 4112);
        LikesListActivity likes = GiftsTestSupport.launched(chatList, LikesListActivity.class);

        RecyclerView list = likes.findViewById(R.id.rcv_like_list);
        UserLikeAdapter adapter = (UserLikeAdapter) list.getAdapter();
        TestBackend.idleUntil(() -> adapter.getUsers().size() > 0);
        // Every liker shown must have a like entry for 10001 on the server, so the list holds
        // nobody who has not liked this user.
        for (UserMatchModel liker : adapter.getUsers()) {
            assertTrue(MatchRoutes.likes(server.state().user(liker.uid)).containsKey("10001"));
        }
        UserMatchModel first = adapter.getUser(0);
        // The first liker starts at 0, and the unlock below is only proven by this same field
        // turning 1.
        assertEquals(0, first.mIsCanBeViewed);

        // The unlock button that turns adapter user 0 viewable sits in the holder at adapter
        // position 1, so the test waits until that holder is laid out before clicking it.
        TestBackend.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_like_user_exchange).performClick();
        TestBackend.idleUntil(() -> first.mIsCanBeViewed == 1);

        assertEquals(40, server.state().user("10001").coins);
        // The server's gift state records the unlock under the viewer's uid, listing the uid of
        // the liker who was unlocked.
        assertTrue(GiftRoutes.gifts(server.state()).unlocked.get("10001").contains(first.uid));
    }

    @Test
    public void salesPromotionLeadsToTheVipOffer() {
        GiftsTestSupport.loginAs("10003");
        SalesPromotion promotion = new SalesPromotion();
        promotion.mTitle = "VIP week";
        promotion.mSubtitle = "Half price this week";
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        SalesPromotionActivity.start(main, promotion);
        SalesPromotionActivity sales = GiftsTestSupport.launched(main, SalesPromotionActivity.class);
        // The title set on the SalesPromotion object is what the screen shows, so the promotion
        // reaches the activity intact.
        assertEquals("VIP week", ((TextView) sales.findViewById(R.id.tv_promotion_title)).getText().toString());

        sales.findViewById(R.id.tv_promotion_try).performClick();
        // getNextStartedActivity returns the intent the try button started without running it, so
        // its target class and extras can be checked.
        Intent offer = shadowOf(sales).getNextStartedActivity();
        assertEquals(SubscriptionVipActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(10, offer.getIntExtra("extras_from", 0));
    }
}
