package com.cydelor.challenge.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.card.MatchPagerAdapter;
import com.cydelor.challenge.card.MatchViewNew;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.help.HelpActivity;
import com.cydelor.challenge.help.TextActivity;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.challenge.push.pushCore.PushNotifier;
import com.cydelor.challenge.server.model.UserSettingRespond;
import com.cydelor.challenge.setting.view.AgeSeekbar;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.common.network.update.UpdateDialog;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.sweetchat.ScSettingWebActivity;
import com.cydelor.sweetchat.ScShareActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import backend.BackendServer;
import backend.Json;
import backend.MatchRoutes;
import backend.SettingsRoutes;
import backend.User;

/** Settings and more: each from the app's start as a signed-in user, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Shared by all tests and by the static helpers; set once before the class runs.
     */
    private static BackendServer server;
    /**
     * Recreated before each test, so no two tests share an account.
     */
    private User me;
    /**
     * Set by startApp, which every screen helper goes through.
     */
    private AppRunner app;

    @BeforeClass
    public static void startBackend() {
        server = TestBackend.start();
    }

    /** A fresh account with a complete profile, signed in as the app stores a login. */
    @Before
    public void signIn() {
        // A new account each time keeps one test's settings, likes, pause or deletion out of the
        // next test.
        me = TestBackend.newUser("Zed", 1);
        // Cleared so that no value left by the previous test's user carries over into this login.
        setField(UserManager.getInstance(), "challengeInit", null);
        // Resets the static lastClickTime to a negative time, so a click time kept from the
        // previous test cannot affect clicks in this one.
        setField(ClickUtils.class, "lastClickTime", -1000L);
        ChallengeSdk.imLoginStarted = false; // as in a new process: the user's services start again
        // Hands the new user's login result to UserManager, parsed into the same model the login
        // response uses.
        UserManager.getInstance().onLogin(new Gson().fromJson(me.loginResult(false), LoginResultModel.class));
    }

    // ---- jobs ----

    @Test
    public void ageRangeDistanceAndShowMeAreSavedOnTheServerAndReadBack() {
        SettingActivity settings = openSettings();
        ((SeekBar) settings.findViewById(R.id.sb_distance_seekbar)).setProgress(50);
        AgeSeekbar ages = settings.findViewById(R.id.asb_age_seekbar);
        // Pixels from dp: with a density of 2.0 the thumb centre is 12 × 2.0 = 24 px from the
        // bar's left edge.
        float leftThumb = 12 * ages.getResources().getDisplayMetrics().density; // AgeSeekbar's thumb radius
        // Dragging to 40% of the width lands on an age that depends on the bar's mapping, so only
        // min > 13 is asserted and min is reused below.
        app.drag(ages, leftThumb, ages.getWidth() * 0.4f);
        int min = ages.getLeftProgress();
        // Only the left thumb moved, so the right one stays at the top value 55.
        assertTrue(min + "-" + ages.getRightProgress(), min > 13 && ages.getRightProgress() == 55);
        settings.findViewById(R.id.rl_setting_gender).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_male).performClick();
        // The test expects leaving the screen to save the settings, and reads the server only once
        // the activity is finishing.
        settings.onBackPressed();
        app.until(settings::isFinishing);
        synchronized (server.state()) {
            assertEquals(50, me.settings.maxDistance);
            assertEquals(min, me.settings.minAge);
            assertEquals(-1, me.settings.maxAge); // the top of the bar is sent as "no limit"
            // Picking Male in the gender dialog is stored as showMeGender 1.
            assertEquals(1, me.settings.showMeGender);
        }

        // the device forgets its copy: the screen shows what the server holds
        ChallengePrefs.saveUserSettingConfig(settings, new UserSettingRespond.UserSettingConfig());
        SettingActivity again = openSettingsFromMeTab();
        // Polls because the values arrive asynchronously after the screen opens.
        app.until(() -> "50 km".equals(text(again, R.id.tv_distance)));
        // A stored maxAge of -1 reads back as "55+": with min 20 the label is "20-55+".
        assertEquals(min + "-55+", text(again, R.id.tv_age_range));
        assertEquals("Male", text(again, R.id.tv_gender));
    }

    @Test
    public void newMatchesSwitchOffKeepsMatchPushesOffTheNotificationBar() throws IOException {
        SettingActivity settings = openSettings();
        // A single click flips the new-match switch, which the test expects to end up off.
        settings.findViewById(R.id.sw_new_match).performClick();
        settings.onBackPressed();
        app.until(settings::isFinishing);

        User matcher = TestBackend.newUser("Amy", 2), superLiker = TestBackend.newUser("Liv", 2);
        synchronized (server.state()) {
            // Putting this user's like of matcher straight into the server lets matcher's like
            // below complete a match without going through the cards.
            MatchRoutes.likes(me).put(matcher.uid, new MatchRoutes.Like());
        }
        call(matcher, "POST", "/v1/sns/" + matcher.uid + "/like/" + me.uid); // a match, pushed to this device
        call(superLiker, "POST", "/v1/sns/" + superLiker.uid + "/superlike/" + me.uid); // pushed after it
        NotificationManager manager = (NotificationManager) app.top().getSystemService(Context.NOTIFICATION_SERVICE);
        // The super like is pushed after the match, so once its notification (index 2) is shown,
        // the match push (index 3) has been handled too and its absence means something.
        app.until(() -> shadowOf(manager).getNotification(PushNotifier.notifyIconIds[2]) != null);
        assertNull(shadowOf(manager).getNotification(PushNotifier.notifyIconIds[3]));
    }

    @Test
    public void pausingHidesTheUserFromOthersCards() throws IOException {
        User other = TestBackend.newUser("Ann", 2);
        // Precondition: before pausing, the other user's recommendations include this user, so the
        // later absence comes from the pause.
        assertTrue(recommendedTo(other).contains("\"uid\":\"" + me.uid + "\""));
        SettingActivity settings = openSettings();
        // The delete-account entry first asks for confirmation, then opens the pause-or-delete
        // choice.
        settings.findViewById(R.id.tv_delete_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alter_dialog_confirm).performClick();
        app.until(() -> app.top() instanceof PauseAccountActivity);
        app.top().findViewById(R.id.tv_pause_account_action_pause).performClick();
        // Waits both for the main screen on top and for the settings screen to finish.
        app.until(() -> app.top() instanceof MatchActivity && settings.isFinishing());
        synchronized (server.state()) {
            assertEquals(1, me.settings.pauseAccount);
            // Pausing sets both fields; the recommendation check below depends on the server
            // honouring them.
            assertTrue(me.settings.hideMe);
        }
        assertFalse(recommendedTo(other).contains("\"uid\":\"" + me.uid + "\""));
    }

    @Test
    public void deletingWithATypedReasonRemovesTheUserAndReturnsToLogin() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_delete_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alter_dialog_confirm).performClick();
        app.until(() -> app.top() instanceof PauseAccountActivity);
        app.top().findViewById(R.id.tv_pause_account_action_delete).performClick();
        app.until(() -> app.top() instanceof DeleteAccountReasonActivity);
        ViewGroup reasons = app.top().findViewById(R.id.ll_delete_reason_item);
        // The free-text reason field is in the last row of the reason list.
        EditText other = reasons.getChildAt(reasons.getChildCount() - 1).findViewById(R.id.edt_item_other_reason);
        other.performClick();
        // Spaces around the text are typed on purpose: the stored description must be the trimmed
        // text.
        other.setText("  Too many notifications  ");
        app.top().findViewById(R.id.tv_delete_reason_submit).performClick();
        // Three dialogs follow in turn, and in each the button with the cancel id is the one that
        // goes on with deleting.
        for (int i = 0; i < 3; i++) { // offer of help, risk, last word: "Delete" (the left button) each time
            ShadowDialog.getLatestDialog().findViewById(R.id.alter_dialog_cancel).performClick();
        }
        app.until(() -> app.top() instanceof LoginActivity);
        synchronized (server.state()) {
            assertNull(server.state().user(me.uid));
            JsonObject reason = null;
            // Scans every log and keeps the last deleteAccount entry for this uid.
            for (JsonObject log : server.state().logs()) {
                if ("deleteAccount".equals(Json.str(log, "kind", "")) && me.uid.equals(Json.str(log, "uid", ""))) {
                    reason = log.getAsJsonObject("log");
                }
            }
            assertEquals("Too many notifications", Json.str(reason, "description", null));
        }
        // Deleting the account also clears the local session.
        assertNull(UserManager.getInstance().getCurrentUser());
    }

    @Test
    public void feedbackWithTextAndAnImageReachesTheServerAndEmptyTextIsRefused() throws IOException {
        startApp();
        meTab().findViewById(R.id.ll_setting_menu_feedback).performClick();
        app.until(() -> app.top() instanceof FeedbackActivity);
        Activity feedback = app.top();
        ((EditText) feedback.findViewById(R.id.edt_feedback_email)).setText("zed@example.com");
        // The count taken first makes the checks below hold whatever earlier tests sent.
        int before = feedbackCount();
        feedback.findViewById(R.id.tv_feedback_submit).performClick();
        // With no problem text, submit is refused with a toast and nothing is sent.
        assertEquals("Please tell us about the problem", ShadowToast.getTextOfLatestToast());

        // Granting the storage permission lets the attach click go on to start the pick intent
        // checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        feedback.findViewById(R.id.tv_feedback_attach_file).performClick();
        Intent pick = external();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers a picked image back to the screen as a gallery would, pointing at the small PNG
        // written by photo().
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        assertEquals(1, ((ViewGroup) feedback.findViewById(R.id.ll_feedback_upload_file)).getChildCount());
        ((EditText) feedback.findViewById(R.id.edt_feedback_problem)).setText("The chat list does not refresh.");
        app.settle();
        // The count is unchanged after attaching, so attaching alone sends no feedback.
        assertEquals(before, feedbackCount());
        feedback.findViewById(R.id.tv_feedback_submit).performClick();
        app.until(feedback::isFinishing);
        synchronized (server.state()) {
            List<JsonObject> all = SettingsRoutes.feedback(server.state());
            assertEquals(before + 1, all.size());
            JsonObject sent = all.get(all.size() - 1);
            assertEquals("zed@example.com", Json.str(sent, "email", null));
            assertEquals("The chat list does not refresh.", Json.str(sent, "description", null));
            JsonArray images = sent.getAsJsonArray("images");
            assertEquals(1, images.size());
            assertTrue(images.get(0).getAsString().startsWith(server.url() + "/files/"));
        }
        assertEquals("Thanks! Your feedback was sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensAQuestionWithItsAnswers() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_setting_help).performClick();
        app.until(() -> app.top() instanceof HelpActivity);
        app.top().findViewById(R.id.tv_how_to_use).performClick();
        app.until(() -> app.top() instanceof TextActivity);
        assertEquals("How do I use the app?", text(app.top(), R.id.tv_question_info));
        ListView answers = app.top().findViewById(R.id.lv_help_info);
        // This question has three answer rows.
        assertEquals(3, answers.getAdapter().getCount());
    }

    @Test
    public void termsAndPrivacyPagesOpen() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_terms_of_service).performClick();
        app.until(() -> app.top() instanceof ScSettingWebActivity);
        assertEquals("Terms of Use", text(app.top(), R.id.tv_title_bar_center));
        assertEquals("http://res.appmaker.example/aboutus/src/Service.html",
                shadowOf((WebView) app.top().findViewById(R.id.setting_web)).getLastLoadedUrl());
        app.top().findViewById(R.id.iv_title_bar_left).performClick();
        // Returns to the same settings instance and settles before the second page, so the next
        // checks read the new web screen rather than the first.
        app.until(() -> app.top() == settings);
        app.settle();
        settings.findViewById(R.id.tv_privacy_policy).performClick();
        app.until(() -> app.top() instanceof ScSettingWebActivity);
        assertEquals("Privacy Policy", text(app.top(), R.id.tv_title_bar_center));
        assertEquals("http://res.appmaker.example/aboutus/src/policy.chat.html",
                shadowOf((WebView) app.top().findViewById(R.id.setting_web)).getLastLoadedUrl());
    }

    @Test
    public void shareOpensTheChooserWithTheInviteLink() {
        startApp();
        meTab().findViewById(R.id.ll_menu_invite).performClick();
        app.until(() -> app.top() instanceof ScShareActivity);
        app.settle();
        app.top().findViewById(R.id.iv_share_more).performClick();
        Intent chooser = external();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is in the intent wrapped by the chooser.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=sweetchat.localdatingtinder.meet"));
        // The referral parameter is URL-encoded inside the link, so its = appears as %3D.
        assertTrue(text, text.contains("invitedby%3D" + me.uid));
    }

    @Test
    public void aReportFromTheProfileReachesTheServer() {
        // Seeding her like of this user puts her first on the cards.
        User emma = likedBy("10001"); // she liked this user, so she is first on the cards
        startApp();
        MatchViewNew cards = firstCard(emma);
        // A down and an up at the card's centre, 20 ms apart, make a tap that opens the profile.
        long t = SystemClock.uptimeMillis();
        float x = cards.getWidth() / 2f, y = cards.getHeight() / 2f;
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Waits until the profile's more button is both present and shown.
        app.until(() -> app.top().findViewById(R.id.iv_more) != null && app.top().findViewById(R.id.iv_more).isShown());
        app.top().findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.tv_report_other).performClick();
        ((EditText) report.findViewById(R.id.edt_other_detail)).setText("Fake photos");
        report.findViewById(R.id.sc_dialog_confirm).performClick();
        // The report reaches the server asynchronously, so the stored reports are polled.
        app.until(() -> reportBy(me, emma) != null);
        JsonObject sent = reportBy(me, emma);
        // The other-reason choice is stored as report type 3.
        assertEquals(3, Json.integer(sent, "type", 0));
        assertEquals("Fake photos", Json.str(sent, "detail", null));
    }

    @Test
    public void rateUsAfterAMatchOpensTheStorePage() {
        User emma = likedBy("10001");
        startApp();
        // Because she already liked this user, liking her card makes a match, which opens the
        // match dialog.
        firstCard(emma).findViewById(R.id.miv_match_item_0).findViewById(R.id.iv_like_button_in_card).performClick();
        app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss(); // the match dialog
        app.settle();
        app.top().onBackPressed(); // the first back closes the how-to-use guide over the cards
        assertEquals(View.GONE, app.top().findViewById(R.id.ll_guidance_how_to_use).getVisibility());
        app.settle();
        // With nothing left over the cards, this back shows the rate dialog instead of leaving.
        app.top().onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.tv_rate).performClick();
        Intent store = external();
        assertEquals("https://play.google.com/store/apps/details?id=sweetchat.localdatingtinder.meet", store.getDataString());
        // The store intent is aimed at the store app's package rather than left to any browser.
        assertEquals("com.android.vending", store.getPackage());
        // Tapping rate also closes the dialog.
        assertFalse(rate.isShowing());
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpdateDialog() {
        // versionCode 2 and name 1.1 are newer than the app's 1.0, so the start-up check shows the
        // dialog.
        JsonObject published = Json.GSON.fromJson("{\"packageName\": \"sweetchat.localdatingtinder.meet\", \"versionCode\": 2,"
                + " \"versionName\": \"1.1\", \"description\": \"Faster chats.\"}", JsonObject.class);
        synchronized (server.state()) {
            server.state().seedArray("appVersions").add(published);
        }
        // The finally removes the seeded version so later tests do not see an update dialog.
        try {
            startApp();
            Dialog[] shown = new Dialog[1];
            // The lambda keeps the dialog that ended the wait, so it need not be searched for
            // again.
            app.until(() -> (shown[0] = updateDialog()) != null);
            Dialog update = shown[0];
            assertEquals("Latest version: 1.1\nYour version: 1.0", text(update.findViewById(R.id.tv_version_compare)));
            assertEquals("Faster chats.", text(update.findViewById(R.id.tv_update_desc)));
            update.findViewById(R.id.alter_dialog_confirm).performClick();
            Intent market = external();
            assertEquals("market://details?id=sweetchat.localdatingtinder.meet", market.getDataString());
        } finally {
            synchronized (server.state()) {
                server.state().seedArray("appVersions").remove(published);
            }
        }
    }

    // ---- the way there ----

    private void startApp() {
        app = AppRunner.launch(MainActivity.class);
        // Waits for the main screen to exist even if another screen has opened over it.
        app.until(() -> app.last(MatchActivity.class) != null);
        app.settle();
        // what opens over the main screen at start (the daily sign-in reward) is closed
        while (!(app.top() instanceof MatchActivity)) {
            // Backs out one screen at a time; settling after each lets the next one appear before
            // the loop checks again.
            app.top().onBackPressed();
            app.settle();
        }
    }

    private SettingActivity openSettings() {
        startApp();
        return openSettingsFromMeTab();
    }

    private SettingActivity openSettingsFromMeTab() {
        meTab().findViewById(R.id.ll_menu_setting).performClick();
        app.until(() -> app.top() instanceof SettingActivity);
        app.settle();
        return (SettingActivity) app.top();
    }

    /** The main screen's Me tab (the last of the bottom bar). */
    private View meTab() {
        MatchActivity main = app.last(MatchActivity.class);
        ViewGroup bar = main.findViewById(R.id.ll_swipe_bottom_menu);
        // Opens the Me tab by clicking the last child of the bottom bar, then settles so the page
        // is laid out.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        app.settle();
        ViewPager pager = main.findViewById(R.id.vp_main_view);
        // The Me page's view is read from the adapter's voteFragment field.
        return ((MatchPagerAdapter) pager.getAdapter()).voteFragment.getView();
    }

    /** The cards, once that user is on top. */
    private MatchViewNew firstCard(User u) {
        MatchViewNew cards = app.last(MatchActivity.class).findViewById(R.id.mv_match_view);
        // Polls until the first card holds that user, since the cards load asynchronously.
        app.until(() -> cards.getMatchUser(0) != null && u.uid.equals(cards.getMatchUser(0).uid));
        return cards;
    }

    private static Dialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only an UpdateDialog that is still showing counts; a dismissed one can still be in
            // the shown list.
            if (d instanceof UpdateDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /** The next intent started for another app (gallery, chooser, store). */
    private Intent external() {
        Intent[] next = new Intent[1];
        // Polls until nextExternal returns an intent and keeps that first non-null one.
        app.until(() -> (next[0] = app.nextExternal()) != null);
        return next[0];
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static File photo() throws IOException {
        // A real 40×40 PNG on disk, so the picked URI points to an image that can be decoded.
        File f = File.createTempFile("feedback", ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    // ---- the server side ----

    /** A user of the seed who has liked this one. */
    private User likedBy(String uid) {
        synchronized (server.state()) {
            User u = server.state().user(uid);
            MatchRoutes.likes(u).put(me.uid, new MatchRoutes.Like());
            return u;
        }
    }

    private static int feedbackCount() {
        synchronized (server.state()) {
            return SettingsRoutes.feedback(server.state()).size();
        }
    }

    private static JsonObject reportBy(User from, User reported) {
        synchronized (server.state()) {
            for (JsonObject r : SettingsRoutes.reports(server.state())) {
                // Matches on both the reporter's and the reported uid; null when no such report
                // has arrived yet, which keeps the caller polling.
                if (from.uid.equals(Json.str(r, "uid", "")) && reported.uid.equals(Json.str(r, "reportUid", ""))) {
                    return r;
                }
            }
            return null;
        }
    }

    /** The cards the server recommends to that user (all of them, on one page). */
    private static String recommendedTo(User u) {
        // pageSize=1000 asks for every card on one page, so a missing uid means the user is not
        // recommended, not that it is on a later page.
        return call(u, "GET", "/v1/sns/" + u.uid + "/recommend?pageSize=1000");
    }

    /** An app call as that user, signed as the app signs: sign = md5(path + "?token=" + token). */
    private static String call(User as, String method, String pathAndQuery) {
        // POST sends an empty JSON object and GET no body; any answer without code 200 fails the
        // test with the answer as its message.
        String answer = TestBackend.callAs(as, method, pathAndQuery, "POST".equals(method) ? "{}" : null).toString();
        assertTrue(answer, answer.contains("\"c\":200"));
        return answer;
    }

    private static void setField(Object owner, String field, Object value) {
        try {
            // A Class owner means a static field, set with a null target; any other owner means an
            // instance field looked up in its own class only, since getDeclaredField does not
            // search superclasses.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so signIn needs no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
