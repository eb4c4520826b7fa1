package com.cydelor.challenge.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.gift.GiftsTestSupport;
import com.tencent.imsdk.TIMManager;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.PlaylandRoutes;
import backend.User;

/** Job 51: a voice call from the chat: invite, the friend accepts, the GVoice room and timer, hang-up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class VoiceDbgScratchTest {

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

    static Object f(Object o, String n) { try { Class<?> c=o.getClass(); while(c!=null){ try { java.lang.reflect.Field x=c.getDeclaredField(n); x.setAccessible(true); return x.get(o);} catch(NoSuchFieldException e){c=c.getSuperclass();} } return "nofield"; } catch(Exception e){return e;} }
    static void dump(ChatActivity chat, PlaylandRoutes.Room room) {
        Object frag=f(chat,"voiceChatFragment"); Object h=f(chat,"voiceCallsHelper");
        System.out.println("DBG frag="+frag+" state="+(frag==null?null:f(frag,"mState"))+" room.state="+room.state);
        Object ii = h==null?null:f(h,"mInviteInfo");
        System.out.println("DBG helper="+h+" invite="+ii+" chatUid="+(h==null?null:f(h,"chatUid"))+" inInvite="+(h==null?null:f(h,"inInvite")));
        TextView t = chat.findViewById(R.id.tv_voice_calls_duration_time);
        System.out.println("DBG timer="+t+(t==null?"":" shown="+t.isShown()+" text="+t.getText()));
    }
    @Test
    public void voiceCallInvitesTheFriendConnectsOnAcceptAndHangUpLeaves() {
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
        dump(chat, room);
        assertEquals(ava.uid, room.to);

        // the friend accepts: the app joins the GVoice room and the call timer runs
        GiftsTestSupport.callAs(ava.uid, "GET", "/v1/chatmsg/" + ava.uid + "/voice/invite/" + s.me.uid
                + "?msgType=601&actionType=3&roomId=" + room.id, null);
        dump(chat, room);
        dump(chat, room);
        TextView timer = chat.findViewById(R.id.tv_voice_calls_duration_time);
        s.app.until(() -> timer != null && timer.isShown() && !"00:00:00".contentEquals(timer.getText()));

        chat.findViewById(R.id.fl_cancel).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.alter_dialog_confirm).performClick();
        s.app.until(() -> room.state == 8);
    }
}
