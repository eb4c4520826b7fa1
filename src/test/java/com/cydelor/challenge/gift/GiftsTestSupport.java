package com.cydelor.challenge.gift;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.widget.GiftEventBus;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.login.LoginController;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;
import com.cydelor.testing.TestBackend;
import com.google.gson.JsonElement;
import com.tencent.imsdk.TIMManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import backend.BackendServer;
import backend.ImRoutes;
import backend.MatchRoutes;
import backend.User;

/** Session and second-user helpers shared by the gift, gold and VIP tests. */
public final class GiftsTestSupport {

    private GiftsTestSupport() {
    }

    public static BackendServer server() {
        return TestBackend.start();
    }

    /**
     * Signs in as a seeded account through the app's own server login (the third-party step done).
     * Each test is a new app session: no IM session, animated toast or click is left from an earlier one.
     */
    public static void loginAs(String uid) {
        ChallengeSdk.imLoginStarted = false;
        com.cydelor.chat.ChatManager.logout();
        GiftEventBus.getInstance().reset();
        try {
            Field last = ClickUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.set(null, -1000L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        User user = server().state().user(uid);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final LoginResultModel[] result = new LoginResultModel[1];
        LoginController controller = new LoginController(host);
        controller.setCallback(new LoginCallback() {
            @Override
            public void onLoginSuccess(LoginResultModel model, boolean bind) {
                result[0] = model;
            }

            @Override
            public void onUserInfo(UserInfoFromThirdPart info) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        UserInfoFromThirdPart info = new UserInfoFromThirdPart(user.type);
        info.userId = (user.type == 1 ? "seed-fb-" : "seed-google-") + uid;
        info.thirdPartToken = "test-access-token";
        controller.onThirdPartLoginSuccess(info);
        TestBackend.idleUntil(() -> result[0] != null);
        UserManager.getInstance().onLogin(result[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gift panel as the chat with the friend opens it (the two are a match on the server). */
    public static GiftSelectorActivity openChatGiftPanel(String sender, String friendUid) {
        BackendServer server = server();
        befriend(sender, friendUid);
        loginAs(sender);
        GoldTaskManager.refreshGoldAmount(null);
        long coins = server.state().user(sender).coins;
        TestBackend.idleUntil(() -> UserManager.getInstance().sessionStartTime == coins);

        Activity chatList = Robolectric.buildActivity(Activity.class).setup().get();
        ChatActivity.ActivityBundleInfo info = new ChatActivity.ActivityBundleInfo();
        info.uid = friendUid;
        info.userName = server.state().user(friendUid).userName;
        ActivityLauncher.startActivity(chatList, ChatActivity.class, info);
        ChatActivity chat = launched(chatList, ChatActivity.class);
        TestBackend.idleUntil(() -> TIMManager.getInstance().getLoginStatus() == 1);
        chat.findViewById(R.id.tv_panel_gift).performClick();
        GiftSelectorActivity panel = launched(chat, GiftSelectorActivity.class);
        TestBackend.idleUntil(() -> panel.findViewById(R.id.ll_gift_item_container).getVisibility() == View.VISIBLE);
        return panel;
    }

    /** The two are a match on the server and friends on the IM server. */
    public static void befriend(String uid, String friendUid) {
        BackendServer server = server();
        synchronized (server.state()) {
            long now = server.state().now();
            MatchRoutes.matches(server.state().user(uid)).put(friendUid, now);
            MatchRoutes.matches(server.state().user(friendUid)).put(uid, now);
            ImRoutes.putFriend(server.state(), uid, friendUid, "AddSource_Type_formal", "formal");
            ImRoutes.putFriend(server.state(), friendUid, uid, "AddSource_Type_formal", "formal");
        }
    }

    /** Taps the gift of that name in the panel (gifts come cheapest first). */
    public static void pick(GiftSelectorActivity panel, String name) {
        ViewGroup pages = panel.findViewById(R.id.vp_gift_panel_container);
        for (int p = 0; p < pages.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) pages.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                TextView gift = page.getChildAt(i).findViewById(R.id.tv_item_gift_name);
                if (name.contentEquals(gift.getText())) {
                    page.getChildAt(i).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no gift " + name + " in the panel");
    }

    /** The activity the host started last, created and resumed. */
    public static <A extends Activity> A launched(Activity host, Class<A> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Calls an app endpoint (/social + path) as another user, signed with that user's token. */
    public static JsonElement callAs(String uid, String method, String pathAndQuery, String body) {
        return TestBackend.callAs(server().state().user(uid), method, pathAndQuery, body);
    }

    /** Calls the IM server stand-in as another user (headers uid + token). */
    public static JsonElement imAs(String uid, String method, String path) {
        return TestBackend.http(method, path, null, "uid", uid, "token", server().state().user(uid).token);
    }
}
