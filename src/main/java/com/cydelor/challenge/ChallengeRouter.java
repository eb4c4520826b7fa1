/*
 * Routes UI requests to the SDK's screens: the user profile, party, party guidance, and the tabbed
 * match screen. A match tab is chosen either by a "page" extra on the intent or by calling
 * selectPage on a live MatchActivity. initChallenge initializes the base SDK and then registers
 * the chat and match activity class names with ChatTimeUtils. The match helpers either start
 * MatchActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an existing
 * instance in the task, or walk ChallengeSdk.createdActivities by hand to reach an open
 * MatchActivity.
 */
package com.cydelor.challenge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.party.PartyActivity;
import com.cydelor.challenge.party.guidance.PartyGuidanceActivity;
import com.cydelor.challenge.profile.UserProfileActivity;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.vote.MatchActivity;

import java.util.ArrayList;
import java.util.List;

public class ChallengeRouter extends ChallengeSdk {

    public static void clearUserProfileUpdate(Context context) {
        ChallengePrefs.clearUserProfileUpdate(context);
    }

    public static void initChallenge(Application app, EventLogger eventLogger) {
        ChallengeSdk.init(app, eventLogger);
        ChatTimeUtils.addRecordedId(ChatActivity.class.getName());
        ChatTimeUtils.addRecordedId(MatchActivity.class.getName());
    }


    /**
     * Opens the match screen on page 0, then logs the snap_camera_main_button_click event after
     * startActivity has returned.
     */
    public static void openSwipeMatch(Activity activity, int activityFrom, List<UserMatchModel> userMatchModelList, int requestCode, int matchResultRequestCode) {
        Intent intent = new Intent(activity, MatchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("page", 0);
        activity.startActivity(intent);
        ChallengeSdk.trackEventWithExtras("snap_camera_main_button_click","user_action","swipe");
    }

    /**
     * Walks ChallengeSdk.createdActivities from the last entry back to the first. The first
     * MatchActivity found gets selectPage(page) and the walk stops, and every non-match entry
     * passed before it is finished. If no MatchActivity is found, entry 0 is kept and a new
     * MatchActivity is started from the caller, with no page extra. Example: [Home, Match, Chat]
     * finishes Chat and selects the page on Match, while [Home, Chat] finishes Chat and starts
     * MatchActivity. An empty list does nothing.
     */
    private static void openMatchTab(Activity activity, int page) {
        // The loop runs over a copy, so changes to createdActivities during the walk do not affect
        // the indexes.
        List<Activity> activityList = new ArrayList<>();
        activityList.addAll(ChallengeSdk.createdActivities);
        for (int i = activityList.size() - 1; i >= 0; i--) {
            Activity activity1 = activityList.get(i);
            if (activity1 instanceof MatchActivity) {
                ((MatchActivity) activity1).selectPage(page);
                return;
            }
            if (i == 0) {
                Intent intent = new Intent(activity, MatchActivity.class);
                activity.startActivity(intent);
            } else {
                activity1.finish();
            }

        }
    }

    public static void openMatchForResult(Activity activity) {
        openSwipeMatch(activity, -1, null, 10010, -1);
    }

    public static void openMatchForResultWithCode(Activity activity, int requestCode) {
        openSwipeMatch(activity, -1, null, 10010, requestCode);
    }

    public static void openMatchTabFromUi(Activity activity, int page, int requestCode, int matchRequestCode) {
        openMatchTab(activity, 1);
    }

    /**
     * The chain openMatchLauncher, openMatchDefault, openMatchTabFromUi ends in openMatchTab with
     * page 1. This is the same tab-switch path that openMatchWinkTab uses with 2 and
     * openMatchRingTab uses with 3.
     */
    public static void openMatchLauncher(Activity activity) {

        openMatchDefault(activity, 10010, -1);
    }

    public static void openMatchDefault(Activity activity, int requestCode, int matchRequestCode) {
        openMatchTabFromUi(activity, 10010, requestCode, matchRequestCode);
    }

    public static void openMatchWinkTab(Activity activity) {
        openMatchTab(activity, 2);
    }

    public static void openMatchRingTab(Activity activity, int params) {
        openMatchTab(activity, 3);
    }

    /**
     * The three profile openers differ only in the UserProfileActivity.Launcher entry they call:
     * from a fragment with a shared view for the transition, from an activity for a result, or
     * from a fragment without a view.
     */
    public static void openUserProfileFromFragment(Fragment fragment, String id, String userName, String headImage, int subType, String from, View view, int requestCode) {
        UserProfileActivity.Launcher.startWithTransition(fragment, id, userName, headImage,
                subType, from, view, requestCode);
    }

    public static void openUserProfile(Activity activity, String id, String userName, String headImage, int subType, String from, int requestCode) {
        UserProfileActivity.Launcher.startForResult(activity, id, userName, headImage,
                subType, from, requestCode);
    }

    public static void openUserProfileFromFragmentNoView(Fragment fragment, String id, String userName, String headImage, int subType, String from, int requestCode) {
        UserProfileActivity.Launcher.startFromFragment(fragment, id, userName, headImage,
                subType, from, requestCode);
    }

    public static void onActivityEvent(Activity activity, int eventId, int state) {

    }

    public static void onMatchResumed(Activity activity) {

    }

    public static void onMatchPaused(Activity activity) {

    }

    public static void onMatchTabChanged(Activity activity, int eventId) {

    }

    public static void onPartyResumed(Activity activity) {

    }

    /**
     * Only retargets the caller's intent to MatchActivity, keeping its extras and flags; nothing
     * is started here, so the caller must still start it.
     */
    public static void routeIntentToMatch(Context context, Intent userIntent) {
        userIntent.setClass(context, MatchActivity.class);
    }

    /**
     * Opens MatchActivity on page 1 with action "play_land_wink"; CLEAR_TOP removes any activities
     * stacked above an existing MatchActivity in the task.
     */
    public static void playLandWink(Context context) {
        Intent intent = new Intent(context, MatchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("page", 1);
        intent.putExtra("action", "play_land_wink");
        context.startActivity(intent);
    }

    /**
     * Same as playLandWink but with action "play_land_ring"; both use page 1.
     */
    public static void playLandRing(Context context, int fromAction) {
        Intent intent = new Intent(context, MatchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("page", 1);
        intent.putExtra("action", "play_land_ring");
        context.startActivity(intent);

    }

    public static void onFragmentEvent(Fragment fragment, int eventId, int state) {

    }

    public static void startImServices(Context context) {

    }

    /**
     * Opens the party guidance screen for a result under requestCode, passing a default
     * ActivityBundleInfo.
     */
    public static void openPartyGuidance(Activity activity, int requestCode) {
        ActivityLauncher.startActivityForResult(activity, PartyGuidanceActivity.class,
                new PartyGuidanceActivity.ActivityBundleInfo(), requestCode);
    }

    public static void onPartyPaused(Activity activity) {

    }

    public static void openParty(Context context) {
        ActivityLauncher.startActivity(context, PartyActivity.class, new BaseActivityInfo());
    }
}
