/*
 * Launch screen that decides where the user goes next. initViews reads the current user, then
 * races a Firebase dynamic-link lookup against a 3-second timer. Whichever finishes first calls
 * routeToNextScreen, and the isNavigated flag makes the later call do nothing. Routing goes to
 * login when there is no user or a deep link exists, to a chain of profile-completion screens when
 * the profile is incomplete, and otherwise to a notification target or MatchActivity. Profile
 * screens report back through onActivityResult with request code 18, which restarts the chain
 * until nothing is missing.
 */
package com.cydelor.sweetchat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.login.BaseLoginActivity;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.userprofile.GenderAndBirthdayEditActivity;
import com.cydelor.challenge.userprofile.HeadImageEditActivity;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.IntentParser;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.common.eventcollector.auto.AutoEventStatistics;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import sweetchat.localdatingtinder.meet.R;

public class MainActivity extends BaseActivity<BaseActivityInfo> {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Read once in initViews. routeToNextScreen decides from this value rather than asking
     * UserManager again.
     */
    private UserBaseInfo userInfo;
    /**
     * Filled only when the dynamic-link task succeeds with a result. It stays null when the timer
     * routes first.
     */
    private Uri deepLink;
    /**
     * Guards routeToNextScreen so that the timer and the link callback together navigate only
     * once.
     */
    private boolean isNavigated = false;

    @Override
    protected void initLayout() {
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews() {
        AppUtils.setTranslucentStatusBar(this);
        loadUserInfo();
        startLaunchFlow();
    }

    private void loadUserInfo() {
        userInfo = UserManager.getInstance().getCurrentUser();
    }

    private void startLaunchFlow() {
        fetchDynamicLink();
    }

    private void fetchDynamicLink() {
        // Fallback that routes after 3000 ms without a link. Example: if the lookup completes at
        // 800 ms, that call navigates, and the timer's call at 3000 ms returns early.
        DisplayUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                routeToNextScreen();
            }
        }, 3000);
        // A NullPointerException while starting the lookup is printed, leaving the timer as the
        // only route.
        try {
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                    .addOnCompleteListener(new OnCompleteListener<PendingDynamicLinkData>() {
                        @Override
                        public void onComplete(Task<PendingDynamicLinkData> task) {
                            // A failed task or a null result leaves deepLink null, but routing
                            // still proceeds.
                            if (task.isSuccessful() && task.getResult() != null) {
                                deepLink = task.getResult().getLink();
                            }
                            LogUtils.log(TAG, "getDynamicLink:onComplete, deepLink = " + deepLink);
                            routeToNextScreen();
                        }
                    });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void routeToNextScreen() {
        if (isNavigated) {
            return;
        }
        isNavigated = true;
        // A non-empty deep link sends even a signed-in user to login, with the link passed along.
        if (userInfo == null || (deepLink != null && !StringUtils.isEmpty(deepLink.toString()))) {
            openLoginScreen();
        } else {
            if (UserManager.isUserInfoIncomplete(userInfo)) {
               // Returns without finish, so this activity stays to receive the result for request
               // code 18.
               startProfileCompletion();
               return;
            } else {
                AutoEventStatistics.getInstance().setUid(userInfo.uid);
                int actionType = 0;
                String appActivity = "";
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    // actionType arrives as a string extra that defaults to "0". Only the value 3
                    // together with a non-empty appActivity opens a notification target.
                    actionType = Integer.parseInt(bundle.getString("actionType", "0"));
                    appActivity = bundle.getString("appActivity", "");
                }
                if (actionType == 3
                        && !TextUtils.isEmpty(appActivity)) {
                    // A parsed intent is pinned to this package. When IntentParser yields no
                    // intent, appActivity is used as a class name within this package.
                    Intent intent = IntentParser.parseIntentUri(appActivity);
                    if (intent != null) {
                        intent.setPackage(getPackageName());
                    } else {
                        intent = new Intent();
                        intent.setClassName(this, appActivity);
                    }
                    Map params = new HashMap(1);
                    params.put("value", "firebase");
                    ChallengeSdk.trackEventMap("notification_click", params);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, MatchActivity.class);
                    startActivity(intent);
                }
            }
        }
        // Also reached from the login branch, after openLoginScreen has already called finish.
        finish();
    }

    /**
     * Both branches set jumpToMatch. With a deep link, the link becomes the intent data and the
     * info is passed as a Serializable under "Activity_Info". Otherwise ActivityLauncher starts
     * login with fromPage "first".
     */
    private void openLoginScreen() {
        if (deepLink != null) {
            Bundle extras = new Bundle();
            BaseLoginActivity.ActivityBundleInfo bundleInfo = new BaseLoginActivity.ActivityBundleInfo();
            bundleInfo.jumpToMatch = true;
            extras.putSerializable("Activity_Info", bundleInfo);
            startActivity(new Intent(this, LoginActivity.class)
                    .setData(deepLink)
                    .putExtras(extras));
        } else {
            BaseLoginActivity.ActivityBundleInfo bundleInfo = new BaseLoginActivity.ActivityBundleInfo();
            bundleInfo.jumpToMatch = true;
            bundleInfo.fromPage = "first";
            ActivityLauncher.startActivity(MainActivity.this, LoginActivity.class, bundleInfo);
        }
        ChallengeSdk.trackEventWithExtras("loginpage_from", "from", "chat");
        finish();
    }

    private void startProfileCompletion() {
        // Checks run in a fixed order: gender, birthday, avatar, then the full profile screen, and
        // every step uses request code 18. Example: a valid gender but no valid birthday opens
        // GenderAndBirthdayEditActivity and records "complete_profile_birthday".
        Map pairs = new HashMap();
        if (!UserManager.getInstance().hasValidGender()) {
            startActivityForResult(new Intent(this, GenderAndBirthdayEditActivity.class), 18);
            pairs.put("complete_profile_type", "complete_profile_gender");
        } else if (!UserManager.getInstance().hasValidBirthday()) {
            startActivityForResult(new Intent(this, GenderAndBirthdayEditActivity.class), 18);
            pairs.put("complete_profile_type", "complete_profile_birthday");
        } else if (!UserManager.getInstance().hasAvatar()) {
            startActivityForResult(new Intent(this, HeadImageEditActivity.class), 18);
            pairs.put("complete_profile_type", "complete_profile_avatar");
        } else {
            UserBaseInfo userInfo = UserManager.getInstance().getCurrentUser();
            ChallengeRouter.openUserProfile(this, userInfo.uid, userInfo.userName, userInfo.headImg, userInfo.subType,
                    "", 18);
            pairs.put("complete_profile_type", "complete_profile_all");
        }
        ChallengeSdk.trackEventMap("event_id_complete_profile_start", pairs);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the window background before the activity is destroyed.
        getWindow().setBackgroundDrawable(null);
        super.onDestroy();
    }

    /**
     * Back presses are ignored while this screen is showing.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 opens MatchActivity only on RESULT_OK and finishes either way.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                startActivity(new Intent(MainActivity.this, MatchActivity.class));
            }
            finish();
        } else if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                // After a successful step, the remaining checks run again through
                // startProfileCompletion. Once needsProfileComplete reports nothing left,
                // MatchActivity opens. A cancelled step closes this screen.
                if (UserManager.getInstance().needsProfileComplete(this)) {
                    startProfileCompletion();
                } else {
                    startActivity(new Intent(MainActivity.this, MatchActivity.class));
                    finish();
                }
            } else {
                finish();
            }
        }
    }

}
