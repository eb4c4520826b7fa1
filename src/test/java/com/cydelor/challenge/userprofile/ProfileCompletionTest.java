/*
 * Walks a brand-new Facebook sign-up through the profile completion screens end to end and checks
 * the outcome on the backend's in-memory state. Each test gets its own account from the @Before
 * method, then signUpAndCompleteTheProfile starts a fresh app process, taps the Facebook login,
 * picks a gender and birth year, supplies a generated JPEG through the gallery pick result and
 * waits for MatchActivity. The first test then checks what the server stored and that a relaunch
 * skips the completion screens; the second builds a mutual like and expects the match dialog.
 */
package com.cydelor.challenge.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.card.MatchViewNew;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import backend.MatchRoutes;
import backend.State;
import backend.User;

/**
 * After a Facebook login without gender, birthday and photo, the user picks them on the
 * completion screens (GenderAndBirthdayEditActivity, HeadImageEditActivity); the server keeps
 * them and the app goes on to MatchActivity. For such a new user, the match dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileCompletionTest {

    @BeforeClass
    public static void backend() {
        // TestBackend.start() is called again in the tests to reach the state and url, so it has
        // to hand back this running backend.
        TestBackend.start();
    }

    @Before
    public void ownFacebookAccount() throws IOException {
        // a Facebook account of its own, so this user is new on the server
        TestBackend.signInAccount("id=7" + System.nanoTime() + "\nname=Jamie Doe\nemail=jamie@example.com\ntoken=EAAGprofiletoken\n");
    }

    @After
    public void shippedAccount() {
        // Clearing the signin.properties system property after each test keeps the per-test
        // account out of later tests in the same JVM.
        System.clearProperty("signin.properties");
    }

    @Test
    public void genderBirthdayAndPhotoCompleteTheProfileAndOpenMatch() throws IOException {
        signUpAndCompleteTheProfile();

        User onServer = TestBackend.start().state().user(UserManager.getInstance().getCurrentUser().uid);
        // Gender 1 is what the server holds after the male icon was tapped in the sign-up helper.
        assertEquals(1, onServer.gender);
        // birthTime must differ from Long.MIN_VALUE and the derived age must be at least 13 once
        // the year picker was dragged.
        assertNotEquals(Long.MIN_VALUE, onServer.birthTime);
        assertTrue(onServer.age() >= 13);
        // The avatar must be an upload to the backend's /files/ route, and the client's firstImage
        // must hold that same URL.
        assertTrue(onServer.headImg, onServer.headImg.startsWith(TestBackend.start().url() + "/files/"));
        assertEquals(onServer.headImg, UserManager.getInstance().getCurrentUser().firstImage);
        // the next start goes straight to the main screen
        AppRunner again = AppRunner.launch(MainActivity.class);
        again.until(() -> again.top() instanceof MatchActivity);
    }

    /** For a user who got the avatar at sign-up: a right swipe on someone who liked them first opens the match dialog. */
    @Test
    public void freshlySignedUpUserSeesTheMatchDialog() throws IOException {
        AppRunner app = signUpAndCompleteTheProfile();
        MatchActivity main = (MatchActivity) app.top();
        MatchViewNew cards = main.findViewById(R.id.mv_match_view);
        // The first card must exist before the loop backs out of whatever sits above
        // MatchActivity, one back press and settle at a time, until the main screen is on top.
        app.until(() -> cards.getMatchUser(0) != null);
        app.settle();
        while (app.top() != main) { // what opens over the main screen at start
            app.top().onBackPressed();
            app.settle();
        }
        State server = TestBackend.start().state();
        // The like is written under the state's monitor, since the backend works on this same
        // state object.
        synchronized (server) {
            User liker = server.user(cards.getMatchUser(0).uid);
            MatchRoutes.likes(liker).put(UserManager.getInstance().getCurrentUser().uid, new MatchRoutes.Like());
        }
        // A drag of 0.6 of the card width to the right is a like, completing the mutual like
        // planted above.
        app.swipe(cards, cards.getWidth() * 0.6f);
        app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_matched) != null);
        assertEquals("It's a match!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_matched)).getText().toString());
    }

    /** From the login screen: Facebook sign-in as a new user, gender and birthday, then a photo from the gallery. */
    private AppRunner signUpAndCompleteTheProfile() throws IOException {
        // A fresh process, so nothing cached from an earlier test stands between the launch and
        // the login screen.
        AppProcess.fresh();
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        app.top().findViewById(R.id.fl_login_facebook).performClick();
        app.until(() -> app.top() instanceof GenderAndBirthdayEditActivity);

        Activity genderAndBirthday = app.top();
        genderAndBirthday.findViewById(R.id.iv_male).performClick();
        // Dragging the year picker changes the birth year; continue is then awaited until enabled
        // rather than clicked at once.
        app.dragDown(genderAndBirthday.findViewById(R.id.wv_picker_year));
        app.until(() -> genderAndBirthday.findViewById(R.id.tv_continue).isEnabled());
        genderAndBirthday.findViewById(R.id.tv_continue).performClick();
        app.until(() -> app.top() instanceof HeadImageEditActivity);

        Activity headImage = app.top();
        // Write storage is granted before the tap, so no permission request stands between the tap
        // and the gallery intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        headImage.findViewById(R.id.iv_head_image_null).performClick();
        app.step();
        // nextExternal returns the intent sent outside the app, which must be a pick; its result
        // is then fed back with a file URI to the generated photo.
        Intent pick = app.nextExternal();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(headImage).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        app.until(() -> headImage.findViewById(R.id.tv_continue).isEnabled());
        headImage.findViewById(R.id.tv_continue).performClick();
        app.until(() -> app.top() instanceof MatchActivity);
        return app;
    }

    private static File photo() throws IOException {
        // A 320 by 320 single-colour bitmap, written as a JPEG at quality 90 into the app cache,
        // gives the upload a real decodable image.
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(233, 30, 99));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
