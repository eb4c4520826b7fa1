package com.cydelor.challenge.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cydelor.challenge.R;
import com.tencent.imsdk.TIMManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.PlaylandRoutes;
import backend.User;

/** Job 51: a voice call from the chat invites the friend: the server opens a voice room from me to them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class VoiceCallFromChatTest {

    @BeforeClass
    public static void startBackend() {
        com.cydelor.testing.TestBackend.start();
    }

    private static PlaylandRoutes.Room room(ChatScreens s, User from) {
        for (PlaylandRoutes.Room r : PlaylandRoutes.playland(s.server.state()).rooms.values()) {
            if ("voice".equals(r.kind) && from.uid.equals(r.from)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void voiceCallFromChatInvitesTheFriend() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatScreens s = new ChatScreens();
        User ava = s.friend("Ava", "AddSource_Type_formal", "formal");
        s.startOnChatTab(ava.uid);
        s.app.until(() -> ChatScreens.row(s.chatRows(), "Ava") != null);
        ChatScreens.row(s.chatRows(), "Ava").performClick();
        s.app.until(() -> s.app.top() instanceof ChatActivity && TIMManager.getInstance().getLoginStatus() == 1);
        s.app.settle();
        ChatActivity chat = (ChatActivity) s.app.top();

        chat.findViewById(R.id.tv_panel_voice_call).performClick();
        s.app.until(() -> room(s, s.me) != null);
        PlaylandRoutes.Room room = room(s, s.me);
        assertEquals(ava.uid, room.to);
    }
}
