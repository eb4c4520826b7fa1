/*
 * Logs in a freshly created user with a complete profile and two public photos, launches the app
 * to the main screen and drives the profile screens. The tests view another user's card, add,
 * crop, delete and hide album photos, edit profile fields and choose the avatar. Native graphics
 * mode makes the crop produce real pixels, which the upload test decodes from the server's stored
 * file. Each test waits with its own until helper, which steps the app and sleeps, and then checks
 * both the screens and the user's record as the server changed it. The backend starts once for the
 * class, login rebuilds the user and app before every test, and quiet lets pending requests finish
 * after each one.
 */
package com.cydelor.challenge.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.card.MatchViewNew;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.userprofile.HobbiesTagEditActivity;
import com.cydelor.challenge.userprofile.JobEditorActivity;
import com.cydelor.challenge.userprofile.ProfileEditActivity;
import com.cydelor.challenge.userprofile.SweetChatCropActivity;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Json;
import backend.Reply;
import backend.State;
import backend.User;

/**
 * From the app's start as a logged-in user: a card's profile, the own album (pick,
 * crop, upload, delete, visibility), edit profile and the avatar, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
    /**
     * Started once and shared; each test adds its own user to its state.
     */
    private static BackendServer server;
    private User me;
    private AppRunner app;

    @BeforeClass
    public static void backend() {
        server = TestBackend.start();
    }

    /** A fresh account with a complete profile and two public photos, logged in as the app stores a login. */
    @Before
    public void login() throws ReflectiveOperationException {
        // each test is a new app process, but Robolectric keeps static fields and restarts the clock:
        // the double-click guard's last click time would block the clicks of the next test
        Field lastClick = ClickUtils.class.getDeclaredField("lastClickTime");
        // The field is private, so reflection opens it.
        lastClick.setAccessible(true);
        // Half of Long.MIN_VALUE puts the last click far in the past, yet a current time minus it
        // still fits in a long, where minus Long.MIN_VALUE itself would overflow.
        lastClick.setLong(null, Long.MIN_VALUE / 2);

        State st = server.state();
        // The user and its token are built under the state's lock.
        synchronized (st) {
            me = st.createUser();
            me.userName = "Robin";
            me.gender = 2;
            // The edit test expects a birthday dragged to an earlier year to store a smaller value
            // than this one.
            me.birthTime = 631152000000L;
            me.headImg = server.url() + "/images/user3.png";
            // The first photo is the avatar image. The album lists photos newest first, so its
            // position 0 is me.photos.get(1) and position 1 is me.photos.get(0).
            me.photos.add(photo(1, me.headImg));
            me.photos.add(photo(2, server.url() + "/images/user3_photo.png"));
            st.issueToken(me);
        }
        UserManager.getInstance().onLogin(new Gson().fromJson(me.loginResult(false), LoginResultModel.class));
        // Granted before the launch so they hold from the first screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        app = AppRunner.launch(MainActivity.class);
        until(() -> app.top() instanceof MatchActivity);
    }

    /** The app's requests still under way answer before the next test logs in another user. */
    @After
    public void quiet() {
        app.settle();
    }

    @Test
    public void tappingACardShowsThatUsersPhotosAndDetails() {
        MatchViewNew cards = app.top().findViewById(R.id.mv_match_view);
        // The card must have a user and a width, because tap aims at the view's center.
        until(() -> cards.getMatchUser(0) != null && cards.getWidth() > 0);
        // The expected details come from the server's record of that user.
        User other = server.state().user(cards.getMatchUser(0).uid);
        tap(cards);
        until(() -> app.top() instanceof UserProfileActivity);
        UserProfileActivity profile = (UserProfileActivity) app.top();

        // others see the public photos only (plus the list's footer row)
        int shown = 0;
        for (JsonObject p : other.photos) {
            shown += Json.integer(p, "isVisible", 1);
        }
        int rows = shown + 1;
        RecyclerView album = profile.findViewById(R.id.rc_photo_list);
        until(() -> album.getAdapter().getItemCount() == rows);
        assertEquals(other.userName, text(profile, R.id.tv_user_name));
        // rl_profile opens the details section where the description and location are shown.
        profile.findViewById(R.id.rl_profile).performClick();
        // A blank description is shown as the default text.
        String about = other.description.trim().isEmpty() ? getString(R.string.user_profile_default_description) : other.description;
        until(() -> about.equals(text(profile, R.id.tv_profile_description)));
        assertEquals(other.location, text(profile, R.id.tv_user_location));
    }

    @Test
    public void aPickedPhotoIsCroppedUploadedShownAndDeleted() throws IOException {
        UserProfileActivity profile = openOwnProfile();
        RecyclerView album = profile.findViewById(R.id.rc_photo_list);
        // Two photos plus the footer row.
        until(() -> album.getAdapter().getItemCount() == 3);

        assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_add_photo).getVisibility());
        profile.findViewById(R.id.iv_add_photo).performClick();
        // One step lets the click start the picker, whose intent nextExternal returns.
        app.step();
        Intent pick = app.nextExternal();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked 640x320 JPEG is handed back as the picker's result.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(640, 320))));
        until(() -> app.top() instanceof SweetChatCropActivity);
        app.top().findViewById(R.id.tv_crop_confirm).performClick();
        until(() -> app.top() instanceof PhotoUploadActivity);
        // Settles the upload screen before its button is tapped.
        app.settle();
        app.top().findViewById(R.id.iv_upload).performClick();
        // The wait ends back on the profile with one more row.
        until(() -> app.top() == profile && album.getAdapter().getItemCount() == 4);

        // the square crop of the 640x320 picture is on the server, first in the album, and the avatar
        String url = Json.str(newest(), "url", "");
        assertTrue(url, url.startsWith(server.url() + "/files/"));
        byte[] stored = server.state().file(url.substring(url.lastIndexOf('/') + 1)).data;
        Bitmap cropped = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // A square from a 640x320 picture is at most 320 wide, so the width is under 640 and
        // equals the height within 1.
        assertTrue(cropped.getWidth() < 640 && Math.abs(cropped.getWidth() - cropped.getHeight()) <= 1);
        // The upload also becomes the logged-in user's first image.
        assertEquals(url, UserManager.getInstance().getCurrentUser().firstImage);

        // The new photo is at position 0; alter_dialog_cancel in the confirmation goes on with the
        // delete here, as the count drops back to 3 and the server keeps 2 photos.
        openMenu(album, 0).findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alter_dialog_cancel).performClick();
        until(() -> album.getAdapter().getItemCount() == 3);
        assertEquals(2, me.photos.size());
    }

    @Test
    public void aPhotoMadePrivateStaysInTheAlbumButTheLastPublicOneCannotBeHidden() {
        UserProfileActivity profile = openOwnProfile();
        RecyclerView album = profile.findViewById(R.id.rc_photo_list);
        until(() -> album.getAdapter().getItemCount() == 3);

        // Album position 0 is me.photos.get(1), the newer of the two.
        setPublic(openMenu(album, 0), false);
        until(() -> Json.integer(me.photos.get(1), "isVisible", 1) == 0);
        // The row's label then reads the private text.
        until(() -> getString(R.string.snap_privaty).equals(text(album.findViewHolderForAdapterPosition(0).itemView, R.id.tv_visible)));

        // the other one is now the last public photo: the server refuses to hide it
        setPublic(openMenu(album, 1), false);
        // Settling lets the server's answer arrive; the default 0 in the check below means a
        // missing field would also fail it.
        app.settle();
        assertEquals(1, Json.integer(me.photos.get(0), "isVisible", 0));
        assertEquals(getString(R.string.snap_public), text(album.findViewHolderForAdapterPosition(1).itemView, R.id.tv_visible));
    }

    @Test
    public void nameBirthdayAboutJobAndHobbiesAreSavedAndShownAgain() {
        ProfileEditActivity edit = openProfileEdit(openOwnProfile());
        ((EditText) edit.findViewById(R.id.edt_name_input)).setText("Robin Lee");
        ((EditText) edit.findViewById(R.id.et_about_me)).setText("Climbing and jazz");

        edit.findViewById(R.id.rl_profile_edit_birthday).performClick();
        // The latest dialog is the birthday picker the click opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        // The year wheel must have a height before it can be dragged.
        until(() -> picker.findViewById(R.id.wv_picker_year).getHeight() > 0);
        // Dragging down moves to an earlier year, checked at the end as a birthTime below the one
        // set in login.
        app.dragDown(picker.findViewById(R.id.wv_picker_year));
        picker.findViewById(R.id.tv_birthday_pick_ok).performClick();
        // OK must close the picker.
        assertFalse(picker.isShowing());

        edit.findViewById(R.id.rl_work_container).performClick();
        until(() -> app.top() instanceof JobEditorActivity);
        // Row 2 of the job list is the one later read as Engineer.
        clickRow(app.top().findViewById(R.id.rv_select_list), 2);
        app.top().findViewById(R.id.tv_title_bar_right).performClick();
        until(() -> app.top() == edit && "Engineer".equals(text(edit, R.id.tv_work)));

        ViewGroup hobbies = edit.findViewById(R.id.view_profile_hobbies_layout);
        // Child 1 of the hobby layout is the group whose first tag is later read as Jazz; row 3 of
        // the list adds that tag.
        hobbies.getChildAt(1).performClick();
        until(() -> app.top() instanceof HobbiesTagEditActivity);
        clickRow(app.top().findViewById(R.id.rv_hobbies_list), 3);
        app.top().findViewById(R.id.tv_title_bar_right).performClick();
        until(() -> app.top() == edit);
        app.settle(); // the result reaches the edit screen

        // Saving returns to the profile, and the server record is read right after.
        edit.findViewById(R.id.tv_title_bar_right).performClick();
        until(() -> app.top() instanceof UserProfileActivity);
        assertEquals("Robin Lee", me.userName);
        assertEquals("Climbing and jazz", me.description);
        assertTrue(me.birthTime < 631152000000L);
        // The job is stored as the employer of the first works entry.
        assertEquals("Engineer", Json.str(me.profile.getAsJsonArray("works").get(0).getAsJsonObject(), "employer", ""));
        // The tag is stored in lower case, while the screen shows Jazz.
        assertTrue(me.profile.get("categoryTags").toString().contains("\"jazz\""));

        ProfileEditActivity again = openProfileEdit((UserProfileActivity) app.top());
        assertEquals("Robin Lee", text(again, R.id.edt_name_input));
        assertEquals("Climbing and jazz", text(again, R.id.et_about_me));
        assertEquals("Engineer", text(again, R.id.tv_work));
        // The birthday is compared between the two screens, not against a computed date.
        assertEquals(text(edit, R.id.tv_birthday), text(again, R.id.tv_birthday));
        View music = ((ViewGroup) again.findViewById(R.id.view_profile_hobbies_layout)).getChildAt(1);
        // Id 0 makes text read the first non-empty TextView inside the tag.
        assertEquals("Jazz", text(((ViewGroup) music.findViewById(R.id.view_hobby_tag)).getChildAt(0), 0));
    }

    @Test
    public void choosingAnotherPhotoAsAvatarSavesIt() {
        ProfileEditActivity edit = openProfileEdit(openOwnProfile());
        edit.findViewById(R.id.iv_user_avatar).performClick();
        until(() -> app.top() instanceof AvatarEditActivity);
        RecyclerView avatars = app.top().findViewById(R.id.rcv_avatar);
        // Both photos are offered.
        until(() -> avatars.getAdapter().getItemCount() == 2);
        // Row 0 must be the photo that is not yet the avatar, since the checks below expect
        // user3_photo.png.
        clickRow(avatars, 0);
        app.top().findViewById(R.id.tv_title_bar_right).performClick();
        until(() -> app.top() == edit);
        app.settle(); // the result reaches the edit screen
        edit.findViewById(R.id.tv_title_bar_right).performClick();
        until(() -> app.top() instanceof UserProfileActivity);

        String chosen = server.url() + "/images/user3_photo.png";
        assertEquals(chosen, me.headImg);
        // The first photo must follow the new avatar.
        assertEquals(chosen, me.firstImg());
    }

    // ---- the way there ----

    /** Runs the app until the condition holds; 30 s, as a loaded machine runs the first screens slowly. */
    private void until(Callable<Boolean> condition) {
        // Wall-clock deadline; each pass steps the app and sleeps 20 ms. An AssertionError, from
        // the timeout or the condition, passes through unchanged, while any other exception from
        // the condition fails at once, wrapped in IllegalStateException, instead of being retried.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; on screen: " + app.top());
                }
                app.step();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Me tab, then the user card, as a user opens the own profile. */
    private UserProfileActivity openOwnProfile() {
        Activity main = app.top();
        ((ViewGroup) main.findViewById(R.id.ll_swipe_bottom_menu)).getChildAt(3).performClick();
        until(() -> main.findViewById(R.id.rl_user_info_card) != null);
        app.settle();
        main.findViewById(R.id.rl_user_info_card).performClick();
        until(() -> app.top() instanceof UserProfileActivity);
        return (UserProfileActivity) app.top();
    }

    /** The Profile tab, then its edit button; the screen has loaded the hobby tags. */
    private ProfileEditActivity openProfileEdit(UserProfileActivity profile) {
        // rl_profile selects the Profile tab that holds the edit button.
        profile.findViewById(R.id.rl_profile).performClick();
        app.settle();
        profile.findViewById(R.id.iv_profile_edit).performClick();
        until(() -> app.top() instanceof ProfileEditActivity);
        ProfileEditActivity edit = (ProfileEditActivity) app.top();
        // The hobby layout must have its 6 groups, as the tests click and read its children by
        // index.
        until(() -> ((ViewGroup) edit.findViewById(R.id.view_profile_hobbies_layout)).getChildCount() == 6);
        app.settle();
        return edit;
    }

    private Dialog openMenu(RecyclerView album, int position) {
        // Scrolling first makes the row exist so its view holder can be found.
        album.scrollToPosition(position);
        until(() -> album.findViewHolderForAdapterPosition(position) != null);
        album.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ll_menu).performClick();
        // The menu is the dialog the row's menu button just opened.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The switch's change reaches the server once iv_close is tapped, as the polls on me.photos
     * show.
     */
    private void setPublic(Dialog menu, boolean visible) {
        ((Switch) menu.findViewById(R.id.sw_visible_match)).setChecked(visible);
        menu.findViewById(R.id.iv_close).performClick();
    }

    private void clickRow(RecyclerView list, int position) {
        // Waits until the row is laid out before clicking it.
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        app.settle();
    }

    private void tap(View v) {
        // A down at the view's center and an up 50 ms later, both built with the same down time.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }


    private JsonObject newest() {
        synchronized (server.state()) {
            // An upload ends up last in me.photos, so the last entry is the newest.
            return me.photos.get(me.photos.size() - 1);
        }
    }

    private static JsonObject photo(int id, String url) {
        // isVisible 1 makes each seeded photo public.
        return Reply.obj("id", id, "url", url, "type", 0, "createTime", 1700000000000L, "isVisible", 1, "status", 1);
    }

    private static File picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(33, 150, 243));
        // The same cache file name is reused, so each call overwrites the last picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The text of a TextView by id, or of the first non-empty TextView inside a view when id is 0. */
    private static String text(Object root, int id) {
        // An Activity is searched by id; a View with id 0 goes to firstText; any other View is
        // searched by id. A missing view gives "".
        View v = root instanceof Activity ? ((Activity) root).findViewById(id)
                : id == 0 ? firstText((View) root) : ((View) root).findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private static View firstText(View v) {
        // A TextView passed in directly is returned even when empty, but TextViews found inside a
        // group must have text: for a group holding an empty label and then a Jazz label, the
        // result is the Jazz view.
        if (v instanceof TextView) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstText(((ViewGroup) v).getChildAt(i));
                if (found != null && ((TextView) found).length() > 0) {
                    return found;
                }
            }
        }
        return null;
    }
}
