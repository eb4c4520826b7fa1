package com.cydelor.challenge.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cydelor.challenge.R;
import com.cydelor.challenge.card.MatchPagerAdapter;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer;
import backend.ImRoutes;
import backend.User;

/** The chat-list tests' session: a logged-in account, its friends on the server, the app on the chat tab. */
public final class ChatScreens {
    static { System.setProperty("backend.log", "true"); }
    final BackendServer server = TestBackend.start();
    final User me;
    AppRunner app;
    MatchActivity main;

    /** A fresh account with a complete profile, logged in as the app stores a login. */
    ChatScreens() {
        this(TestBackend.newUser("Tester", 1));
    }

    /** That account's app, started as a new process. */
    ChatScreens(User me) {
        this.me = me;
        AppProcess.fresh(); // a new app process: no IM session yet
        com.cydelor.chat.ChatManager.logout();
        UserManager.getInstance().systemUser = null; // nor friends in memory
        UserManager.getInstance().friendMap.clear();
        UserManager.getInstance().onLogin(new Gson().fromJson(me.loginResult(false), LoginResultModel.class));
    }

    /** A friend in both IM friend lists, as the server keeps a match (formal) or a dating friend (temp). */
    User friend(String name, String source, String group) {
        synchronized (server.state()) {
            User f = TestBackend.newUser(name, 2);
            ImRoutes.putFriend(server.state(), me.uid, f.uid, source, group);
            ImRoutes.putFriend(server.state(), f.uid, me.uid, source, group);
            return f;
        }
    }

    /** Starts the app, waits for the friends to load, closes what opens over the main screen, shows the chat tab. */
    void startOnChatTab(String... friendUids) {
        app = AppRunner.launch(MainActivity.class);
        app.until(() -> app.last(MatchActivity.class) != null && loaded(friendUids));
        main = app.last(MatchActivity.class);
        app.settle();
        while (app.top() != main) {
            app.top().onBackPressed();
            app.settle();
        }
        ((ViewGroup) main.findViewById(R.id.ll_swipe_bottom_menu)).getChildAt(2).performClick();
        app.settle();
    }

    private static boolean loaded(String... uids) {
        for (String uid : uids) {
            if (UserManager.getInstance().getFriend(uid) == null) {
                return false;
            }
        }
        return true;
    }

    ChatListFragment chatList() {
        return ((MatchPagerAdapter) ((ViewPager) main.findViewById(R.id.vp_main_view)).getAdapter()).chatFragment;
    }

    RecyclerView chatRows() {
        return chatList().rootView.findViewById(R.id.rlv_chat_list);
    }

    /** The shown row of a list whose tv_user_name reads name, or null. */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_user_name);
            if (tv != null && tv.isShown() && name.equals(tv.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Another user's app sends me a text through the IM server. */
    void imSend(User from, String text) {
        TestBackend.http("POST", "/im/send", "{\"to\":\"" + me.uid + "\",\"elems\":[{\"type\":\"Text\",\"text\":\"" + text + "\"}]}",
                "uid", from.uid, "token", from.token);
    }

    /** owner's IM friend entry for friendUid as the IM server lists it, or null. */
    JsonObject imFriend(User owner, String friendUid) {
        JsonElement list = TestBackend.http("GET", "/im/friends", null, "uid", owner.uid, "token", owner.token);
        for (JsonElement e : list.getAsJsonObject().getAsJsonArray("d")) {
            if (friendUid.equals(e.getAsJsonObject().get("identifier").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    String custom(User owner, String friendUid, String key) {
        JsonObject entry = imFriend(owner, friendUid);
        JsonElement v = entry == null ? null : entry.getAsJsonObject("customInfo").get(key);
        return v == null ? null : v.getAsString();
    }

    /** My IM messages with peer, newest first, as the IM server keeps them. */
    JsonArray imHistory(String peer) {
        return TestBackend.http("GET", "/im/history?peer=" + peer + "&count=20", null, "uid", me.uid, "token", me.token)
                .getAsJsonObject().getAsJsonArray("d");
    }

    /** An app endpoint (/social + path) called by a user's app, signed with that user's token. */
    JsonObject callAs(User user, String method, String pathAndQuery) {
        return TestBackend.callAs(user, method, pathAndQuery, method.equals("GET") ? null : "{}").getAsJsonObject();
    }
}
