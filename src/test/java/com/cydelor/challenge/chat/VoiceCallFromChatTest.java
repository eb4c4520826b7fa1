/*
 * One test drives a whole call. It opens the chat with a formal friend and presses voice call,
 * then finds the server's voice room from me. The friend accepts through the chat-message API, and
 * the test hangs up. The Room object found once is kept and its state field is polled directly at
 * the end.
 */
package com.cydelor.challenge.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.gift.GiftsTestSupport;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.tencent.imsdk.TIMManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import backend.PlaylandRoutes;
import backend.User;

/**
 * A voice call from the chat invites the friend (the server opens a voice room from me to
 * them); when the friend accepts, the GVoice stand-in joins the room and the timer runs; hang-up
 * leaves the room and tells the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class VoiceCallFromChatTest {

    @BeforeClass
    public static void startBackend() {
        com.cydelor.testing.TestBackend.start();
    }

    /**
     * Returns the first voice room whose sender is from, or null while none exists; polling it
     * waits for the app's invite to reach the server.
     */
    private static PlaylandRoutes.Room room(ChatScreens s, User from) {
        for (PlaylandRoutes.Room r : PlaylandRoutes.playland(s.server.state()).rooms.values()) {
            if ("voice".equals(r.kind) && from.uid.equals(r.from)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void voiceCallFromChatInvitesTheFriendAndConnectsOnAccept() {
        // RECORD_AUDIO is granted before the chat opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the ringing animation runs without end: frames run only as the clock moves on
        ShadowChoreographer.setPaused(true);
        ChatScreens s = new ChatScreens();
        User ava = s.friend("Ava", "AddSource_Type_formal", "formal");
        s.startOnChatTab(ava.uid);
        s.app.until(() -> ChatScreens.row(s.chatRows(), "Ava") != null);
        ChatScreens.row(s.chatRows(), "Ava").performClick();
        // The voice panel is used only after the chat is on top and the IM login status reads 1.
        s.app.until(() -> s.app.top() instanceof ChatActivity && TIMManager.getInstance().getLoginStatus() == 1);
        s.app.settle();
        ChatActivity chat = (ChatActivity) s.app.top();

        chat.findViewById(R.id.tv_panel_voice_call).performClick();
        s.app.until(() -> room(s, s.me) != null);
        PlaylandRoutes.Room room = room(s, s.me);
        // The room the app opened must be addressed to Ava.
        assertEquals(ava.uid, room.to);
        s.app.until(() -> chat.findViewById(R.id.tv_voice_calls_connecting_status) != null
                && chat.findViewById(R.id.tv_voice_calls_connecting_status).isShown());

        // Ava answers the invite for this room id through the app API, signed as Ava.
        GiftsTestSupport.callAs(ava.uid, "GET", "/v1/chatmsg/" + ava.uid + "/voice/invite/" + s.me.uid
                + "?msgType=601&actionType=3&roomId=" + room.id, null);
        TextView timer = chat.findViewById(R.id.tv_voice_calls_duration_time);
        // The test treats OpenMic returning 0 as a sign that the call has connected; the next wait
        // needs the timer to have moved past 00:00:00.
        s.app.until(() -> timer.isShown() && GCloudVoiceEngine.getInstance().OpenMic() == 0);
        s.app.until(() -> !"00:00:00".equals(timer.getText().toString()));

        // Hang-up asks for confirmation, and the confirm button is on the latest dialog.
        chat.findViewById(R.id.fl_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alter_dialog_confirm).performClick();
        // Waits for the kept room's state to become 8 and for OpenMic to stop returning 0; only
        // then for the call panel to hide.
        s.app.until(() -> room.state == 8 && GCloudVoiceEngine.getInstance().OpenMic() != 0);
        s.app.until(() -> chat.findViewById(R.id.fl_voice_chat).getVisibility() == View.GONE);
    }
}
