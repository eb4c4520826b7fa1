/*
 * Drives the one-to-one chat screen end to end under Robolectric. Before each test a fresh chat
 * with the match Olivia is opened; the test then acts on the views as a user would and checks both
 * what the screen shows and what the IM server keeps. Helpers fall into view lookups (message,
 * itemView, firstGif, gifShown), user actions (send, pick, confirm) and reads of the server or the
 * local database (stored, savedHistory, oliviaIm). Waits poll a condition through s.app.until or
 * run pending work through s.app.settle, so the asserts that follow do not race the asynchronous
 * sends and loads.
 */
package com.cydelor.challenge.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.emoji.ImagePreviewActivity;
import com.cydelor.challenge.push.im.emoji.NetworkImagePreviewActivity;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.util.AppConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.TIMManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import backend.User;

/**
 * One-to-one chat and image viewers from the app's start: the chat is opened
 * from the chat list; messages go through the IM stand-in to the backend stand-in, GIFs come from
 * the GIF service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone screen: the chat list shows beside the open game card
public class ChatJobsTest {
    /**
     * Gives the app driver (s.app), the server (s.server) and the signed-in user (s.me); each test
     * gets a new one from the setup method.
     */
    private ChatScreens s;
    private User olivia;
    private ChatActivity chat;

    @Before
    public void openTheChatWithAMatch() {
        ChallengeSdk.imLoginStarted = false; // a new app process: no IM session yet
        // With the login flag reset and ChatManager logged out, opening the chat below has to log
        // in to IM again, which the wait on getLoginStatus() then checks.
        com.cydelor.chat.ChatManager.logout();
        // Gallery saving, image picking and voice recording all need these permissions, so they
        // are granted before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        s = new ChatScreens();
        // The two type strings are passed to the friend helper exactly as they stand.
        olivia = s.friend("Olivia", "AddSource_Type_formal", "formal");
        s.startOnChatTab(olivia.uid);
        // The chat list loads its rows asynchronously, so the row is looked up again on each poll
        // before it is clicked.
        s.app.until(() -> ChatScreens.row(s.chatRows(), "Olivia") != null);
        ChatScreens.row(s.chatRows(), "Olivia").performClick();
        // Waits for both the chat screen and the IM login, so the sends in the tests go through a
        // logged-in session.
        s.app.until(() -> s.app.top() instanceof ChatActivity && TIMManager.getInstance().getLoginStatus() == 1);
        // Pending work runs before the activity is captured; every helper below reads views from
        // this same instance.
        s.app.settle();
        chat = (ChatActivity) s.app.top();
    }

    /** The shown chat row whose message text reads text, or null. */
    private static View message(Activity chat, String text) {
        // Only rows currently attached to the RecyclerView are scanned, so a row scrolled out of
        // view is not found.
        RecyclerView list = chat.findViewById(R.id.rv_message_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_message);
            // The whole text must match and the text view must be shown; rows without tv_message,
            // such as image rows, are skipped.
            if (tv != null && tv.isShown() && text.equals(tv.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Counts the adapter's items rather than the attached rows, so rows off screen are counted
     * too.
     */
    private int shownMessages() {
        return ((RecyclerView) chat.findViewById(R.id.rv_message_list)).getAdapter().getItemCount();
    }

    /**
     * append keeps whatever is already in the input, so an emoji picked from the panel followed by
     * send(" bye") goes out as one message: the emoji followed by " bye".
     */
    private void send(String text) {
        ((EditText) chat.findViewById(R.id.et_panel_input)).append(text);
        chat.findViewById(R.id.tv_panel_send).performClick();
    }

    /** First elements of the messages the server keeps for me with Olivia, oldest first. */
    private List<JsonObject> stored() {
        // The server's page lists the newest message first; the loop walks it backwards so that
        // index 0 is the oldest.
        JsonArray page = s.imHistory(olivia.uid);
        List<JsonObject> elems = new ArrayList<>();
        for (int i = page.size() - 1; i >= 0; i--) {
            // Only the first element of each message is kept, which is enough for the one-element
            // messages these tests send.
            elems.add(page.get(i).getAsJsonObject().getAsJsonArray("elems").get(0).getAsJsonObject());
        }
        return elems;
    }

    /** Olivia's app calls the IM server (headers uid + token). */
    private JsonObject oliviaIm(String path, byte[] body, String contentType) throws Exception {
        // A raw HTTP call made as Olivia's client, so messages can reach me without a second app
        // driving the UI.
        HttpURLConnection c = (HttpURLConnection) new URL(s.server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("uid", olivia.uid);
        c.setRequestProperty("token", olivia.token);
        c.setRequestProperty("Content-Type", contentType);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // The "\\A" delimiter makes the whole response body a single token, which is then parsed
        // as one JSON object.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(in.next()).getAsJsonObject();
        }
    }

    /** Long-presses the message and picks the item of the action menu. */
    private void pick(View message, String item) {
        message.findViewById(R.id.tv_message).performLongClick();
        // The long click shows the action menu as a popup; the latest popup window is taken to be
        // that menu.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView items = menu.getContentView().findViewById(R.id.rcv_popup);
        // Menu items may be bound after the popup is shown, so the lookup is polled until the item
        // appears.
        s.app.until(() -> itemView(items, item) != null);
        itemView(items, item).performClick();
        s.app.settle();
    }

    private static View itemView(RecyclerView items, String text) {
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every item row must contain tv_item, otherwise the cast or the getText call fails.
            if (text.equals(((TextView) items.getChildAt(i).findViewById(R.id.tv_item)).getText().toString())) {
                return items.getChildAt(i);
            }
        }
        return null;
    }

    private void confirm() {
        // Clicks confirm on the most recently shown dialog, then settles so the deletion has taken
        // effect before the caller asserts.
        ShadowDialog.getLatestDialog().findViewById(R.id.alter_dialog_confirm).performClick();
        s.app.settle();
    }

    private List<ChatMessageModel> savedHistory() {
        List<ChatMessageModel> saved = new ArrayList<>();
        // A one-element array lets the callback lambda set the flag, since a captured local must
        // be effectively final.
        boolean[] loaded = new boolean[1];
        // Reads the stored history between me and Olivia from page 0 and waits until the callback
        // has delivered it.
        ChatMessageHelper.loadMessageHistory(chat, s.me.uid, olivia.uid, 0, (list, ok) -> {
            saved.addAll(list);
            loaded[0] = true;
        });
        s.app.until(() -> loaded[0]);
        return saved;
    }

    @Test
    public void textEmojiImageAndVoiceAreSentStoredAndShown() throws Exception {
        send("Hi Olivia");
        chat.findViewById(R.id.tv_panel_emotion).performClick(); // an emoji of the panel's first page
        ViewPager pages = chat.findViewById(R.id.vp_panel_emotion);
        s.app.until(() -> pages.getChildCount() > 0 && ((GridView) pages.getChildAt(0)).getChildCount() > 0);
        GridView emojis = (GridView) pages.getChildAt(0);
        // Clicking the first emoji cell puts its text into the input box, where it is read back
        // just below.
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        String emoji = ((EditText) chat.findViewById(R.id.et_panel_input)).getText().toString();
        assertFalse(emoji.isEmpty());
        send(" bye");

        chat.findViewById(R.id.iv_chat_hot_key).performClick(); // a quick reply from the hot-key list
        RecyclerView[] replies = new RecyclerView[1];
        s.app.until(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            replies[0] = popup == null ? null : popup.getContentView().findViewById(R.id.rv_hot_key);
            return replies[0] != null && replies[0].getChildCount() > 0;
        });
        // Picks the first quick reply; further down it is checked to be stored with the text of
        // snap_chat_chat_page_fast_reply_where_are.
        replies[0].getChildAt(0).performClick();

        chat.findViewById(R.id.tv_panel_image).performClick(); // the gallery, then the preview's send
        // One step lets the screen fire its pick intent, which the test takes instead of a real
        // gallery.
        s.app.step();
        assertEquals(Intent.ACTION_PICK, s.app.nextExternal().getAction());
        File picked = new File(chat.getCacheDir(), "picked.png");
        Files.copy(new File("stubs/server/images/user1.png").toPath(), picked.toPath());
        // The copied PNG comes back as the gallery result with request code 2, which moves the
        // screen on to the image preview.
        shadowOf(chat).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        s.app.until(() -> s.app.top() instanceof ImagePreviewActivity);
        s.app.top().findViewById(R.id.tv_title_bar_right).performClick();
        s.app.until(() -> s.app.top() == chat);

        chat.findViewById(R.id.tv_panel_voice_toggle).performClick(); // hold to talk for over a second
        View record = chat.findViewById(R.id.tv_panel_record);
        // Pressing the record button starts a recording, which creates a file in recordDir; the
        // wait below polls for that file.
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        File clips = new File(AppConfig.StorageConfig.recordDir);
        s.app.until(() -> clips.listFiles() != null && clips.listFiles().length > 0);
        try (FileOutputStream microphone = new FileOutputStream(clips.listFiles()[0])) {
            microphone.write(new byte[4000]); // what the recorder would have written
        }
        // A real 1100 ms pass before the release, whose event time is read from SystemClock, so
        // that the hold counts as longer than a second.
        Thread.sleep(1100);
        s.app.step();
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

        // Five messages in sending order: plain text, emoji plus " bye", the quick reply, the
        // image and the voice clip.
        s.app.until(() -> stored().size() == 5);
        List<JsonObject> stored = stored();
        assertEquals("Hi Olivia", stored.get(0).get("text").getAsString());
        assertEquals(emoji + " bye", stored.get(1).get("text").getAsString());
        assertEquals(chat.getString(R.string.snap_chat_chat_page_fast_reply_where_are), stored.get(2).get("text").getAsString());
        assertEquals("Image", stored.get(3).get("type").getAsString());
        assertEquals("Sound", stored.get(4).get("type").getAsString());
        // Besides the server copy, all five messages must appear in the list and the first text
        // must be on screen.
        s.app.until(() -> shownMessages() == 5 && message(chat, "Hi Olivia") != null);
    }

    @Test
    public void aTrendingGifIsSentStoredAndShownInBothChats() throws Exception {
        chat.findViewById(R.id.tv_panel_emotion).performClick();
        ViewPager pages = chat.findViewById(R.id.vp_panel_emotion);
        s.app.until(() -> pages.getAdapter().getCount() > 4); // the four emoji pages, then the GIF service's
        // Index 4 is the first page after the four emoji pages (indexes 0 to 3).
        pages.setCurrentItem(4);
        s.app.until(() -> firstGif(pages) != null && firstGif(pages).isClickable()); // once the GIF has loaded
        firstGif(pages).performClick();

        String url = s.server.url() + "/gifs/circle_blue.gif";
        s.app.until(() -> stored().size() == 1 && gifShown(chat, url));
        // The stored element carries Base64 text that decodes to JSON; its msg field is itself a
        // JSON string that holds the GIF url.
        JsonObject sent = JsonParser.parseString(new String(
                Base64.getDecoder().decode(stored().get(0).get("data").getAsString()), "UTF-8")).getAsJsonObject();
        assertEquals(7, sent.get("msgType").getAsInt());
        assertEquals(url, JsonParser.parseString(sent.get("msg").getAsString()).getAsJsonObject().get("url").getAsString());

        ChatScreens hers = new ChatScreens(olivia); // Olivia's app
        hers.startOnChatTab(s.me.uid);
        hers.app.until(() -> ChatScreens.row(hers.chatRows(), "Tester") != null);
        ChatScreens.row(hers.chatRows(), "Tester").performClick();
        // Olivia's copy of the message must show the same url in her received-image view.
        hers.app.until(() -> hers.app.top() instanceof ChatActivity && gifShown(hers.app.top(), url));
    }

    /** The first cell of the emoji panel's first GIF page, when shown. */
    private static View firstGif(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            GridView grid = (GridView) pages.getChildAt(i);
            // ViewPager holds only the pages it has created, so the page-0 GIF grid is found among
            // them by its adapter and page field.
            if (grid.getAdapter() instanceof EmotionGifAdapter && ((EmotionGifAdapter) grid.getAdapter()).page == 0
                    && grid.getChildCount() > 0) {
                return grid.getChildAt(0).findViewById(R.id.item_view);
            }
        }
        return null;
    }

    /** Whether a shown chat row holds the GIF (sent: iv_image; received: iv_user_image). */
    private static boolean gifShown(Activity chat, String url) {
        RecyclerView list = chat.findViewById(R.id.rv_message_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.iv_image, R.id.iv_user_image}) {
                View image = list.getChildAt(i).findViewById(id);
                // The url is matched against the tag stored under sc_glide_tag, not against the
                // bitmap that was drawn.
                if (image != null && image.isShown() && url.equals(image.getTag(R.id.sc_glide_tag))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void friendsMessageArrivesAndHistorySurvivesReopening() {
        send("Are you there?");
        // Olivia's reply goes out through the server, so it reaches this screen as a received
        // message.
        s.imSend(olivia, "Yes, hello!");
        s.app.until(() -> message(chat, "Are you there?") != null && message(chat, "Yes, hello!") != null);
        s.imSend(olivia, "[h]99999[/h]"); // a tag past the emoji table shows as it was typed
        s.app.until(() -> message(chat, "[h]99999[/h]") != null);
        List<ChatMessageModel> saved = savedHistory(); // kept in the local database
        assertTrue(saved.stream().anyMatch(m -> m.toString().contains("Are you there?")));
        assertTrue(saved.stream().anyMatch(m -> m.toString().contains("Yes, hello!")));

        // Back is pressed as often as needed, since one press may only close a panel.
        while (s.app.top() == chat) { // the first back closes the open panel
            chat.onBackPressed();
            s.app.settle();
        }
        s.app.until(() -> ChatScreens.row(s.chatRows(), "Olivia") != null);
        ChatScreens.row(s.chatRows(), "Olivia").performClick();
        // Requiring a different instance from chat proves that the screen was rebuilt and its
        // messages reloaded.
        s.app.until(() -> s.app.top() instanceof ChatActivity && s.app.top() != chat);
        Activity reopened = s.app.top();
        s.app.until(() -> message(reopened, "Are you there?") != null && message(reopened, "Yes, hello!") != null);
    }

    @Test
    public void deleteOneMessageThenClearTheChat() {
        send("first");
        send("second");
        // Both messages must be stored and shown before one is deleted, so the deletion cannot
        // race the send.
        s.app.until(() -> stored().size() == 2 && message(chat, "first") != null && message(chat, "second") != null);

        pick(message(chat, "first"), chat.getString(R.string.sc_text_chat_message_delete));
        confirm();
        // Deleting one message removes only that row; the other one stays.
        assertNull(message(chat, "first"));
        assertNotNull(message(chat, "second"));

        chat.findViewById(R.id.iv_title_bar_right_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_remove_all_message).performClick();
        s.app.settle();
        confirm();
        // Clearing empties the list immediately, while the server copy is polled until it empties
        // and the local database must be empty too.
        assertEquals(0, shownMessages());
        s.app.until(() -> stored().isEmpty());
        assertTrue(savedHistory().isEmpty());

        send("after clearing"); // the chat goes on
        // Exactly one stored message proves that the chat cleared earlier still accepts new ones.
        s.app.until(() -> stored().size() == 1);
    }

    @Test
    public void translateAReceivedMessage() {
        // Translation is offered only once the switch has been saved, so the test waits for it
        // first.
        s.app.until(() -> ChallengePrefs.isTranslateOpen(chat)); // the server's googleTranslate switch
        s.imSend(olivia, "Hola amigo");
        s.app.until(() -> message(chat, "Hola amigo") != null);

        pick(message(chat, "Hola amigo"), chat.getString(R.string.sc_text_chat_message_translate));
        ViewGroup translation = message(chat, "Hola amigo").findViewById(R.id.tv_message_translate);
        // The translation is added as a child view of tv_message_translate, and its first child
        // must read "Hello friend".
        s.app.until(() -> translation.getChildCount() > 0
                && "Hello friend".equals(((TextView) translation.getChildAt(0)).getText().toString()));

        // a randomMatch switch with no expire config doesn't keep the switches after it from being saved
        JsonObject seed = s.server.state().seed();
        // The original switches are kept so the finally block can put them back for other tests
        // that share the server state.
        JsonArray switches = seed.getAsJsonArray("featureSwitches");
        seed.add("featureSwitches", JsonParser.parseString("[{\"funcSwitch\": \"randomMatch\", \"status\": 1, \"config\": {}},"
                + " {\"funcSwitch\": \"googleTranslate\", \"status\": 0, \"config\": {}}]"));
        try {
            // Fetching again and waiting until translation reads as off shows that googleTranslate
            // was saved even though randomMatch came before it.
            ChallengeSdk.fetchSwitches(chat);
            s.app.until(() -> !ChallengePrefs.isTranslateOpen(chat));
        } finally {
            seed.add("featureSwitches", switches);
        }
    }

    @Test
    public void receivedImageOpensThePreviewAndIsSavedToTheGallery() throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/server/images/user1.png").toPath());
        // The upload returns the image's uuid under d; the send then refers to that uuid in an
        // Image element.
        String uuid = oliviaIm("/im/upload?name=beach.png", png, "image/png").getAsJsonObject("d").get("uuid").getAsString();
        oliviaIm("/im/send", ("{\"to\":\"" + s.me.uid + "\",\"elems\":[{\"type\":\"Image\",\"uuid\":\"" + uuid + "\"}]}")
                .getBytes("UTF-8"), "application/json");

        RecyclerView list = chat.findViewById(R.id.rv_message_list);
        // The received image is the first attached row, and it holds iv_user_image.
        s.app.until(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.iv_user_image) != null);
        list.getChildAt(0).findViewById(R.id.iv_user_image).performClick();
        s.app.until(() -> s.app.top() instanceof NetworkImagePreviewActivity);
        Activity preview = s.app.top();
        s.app.until(() -> preview.findViewById(R.id.iv_chat_img_preview_save) != null
                && preview.findViewById(R.id.iv_chat_img_preview_save).getVisibility() == View.VISIBLE);
        // The save button is clicked only once it is visible, and the success toast is awaited
        // before the files are checked.
        preview.findViewById(R.id.iv_chat_img_preview_save).performClick();
        s.app.until(() -> preview.getString(R.string.sc_text_chat_message_successfully_saved)
                .equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ufoto").listFiles();
        assertEquals(1, saved.length);
        // The saved file must hold exactly the uploaded PNG bytes, and it must be the only file in
        // the DCIM "ufoto" folder.
        assertTrue(Arrays.equals(png, Files.readAllBytes(saved[0].toPath())));
    }
}
