/*
 * Dialog-style activity shown when two users are matched, opened through startFromType or
 * startInRoom with the matched user and optionally a room id. initViews reads the extras, then
 * takes one of three paths: with a room id it shows the gift hint and opens the chat 500 ms later
 * before closing; with missing data, or when the preference already marks this uid's dialog as
 * shown, it closes at once; otherwise it shows the match-success dialog. That preference flag is
 * set to true when the dialog is shown and back to false in onPause, so it holds only while an
 * instance is in front.
 */
package com.cydelor.challenge.match;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.common.utils.DisplayUtils;

public class MatchDialogActivity extends BaseActivity<BaseActivityInfo> {
    private UserBaseInfo selfUserInfo;
    private MatchUser matchUser;
    private String matchRoomId;
    /**
     * Defaults to 0 when the extra is absent, as with startInRoom; 0 means the confirm button
     * hands off to the caller through RESULT_OK instead of opening the chat here.
     */
    private int fromType = 0;

    @Override
    protected void initLayout() {
        overridePendingTransition(R.anim.anim_dialog_enter, 0);
        setContentView(R.layout.sc_activity_match_dialog);
    }

    @Override
    protected void initViews() {
        AppUtils.setTranslucentStatusBar(this);
        // Must come first: every branch below reads the fields it fills.
        readIntentExtras();
        bindRootClick();
        if (!TextUtils.isEmpty(matchRoomId)) {
            // 有房间号时不弹匹配成功窗口，直接打开聊天窗口
            showSendGiftHint();
            DisplayUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    // The root click may already have closed the activity during the 500 ms delay;
                    // this check keeps the chat from opening after that.
                    if (isFinishing()) {
                        return;
                    }
                    openChat(matchUser);
                    onBackPressed();
                }
            }, 500);
        } else if (selfUserInfo == null || matchUser == null || ChallengePrefs.isMatchSuccessDialogShown(this, matchUser.uid)) {
            onBackPressed();
        } else {
            showConnectSuccessDialog();
        }
    }

    @Override
    protected void initData() {

    }

    private void readIntentExtras() {
        selfUserInfo = UserManager.getInstance().getCurrentUser();
        fromType = getIntent().getIntExtra("from_type", 0);
        matchUser = (MatchUser) getIntent().getSerializableExtra("match_user");
        matchRoomId = getIntent().getStringExtra("match_room");
    }

    private void bindRootClick() {
        findViewById(R.id.view_match_dialog_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void showSendGiftHint() {
        // Shown only outside the snap package, to users who are neither VIP nor female, and when
        // the matched user's gender is not 0. The hint sits 50 dp left of and 100 dp above the
        // screen center; on a 1080 by 1920 px screen at density 3 that is x 390, y 660.
        if (!PackageHelper.isSnapPackage() && !UserManager.getInstance().getCurrentUser().isVipOrFemale() && matchUser.gender != 0) {
            DialogUtils.showLottieMessageRes(this, DisplayUtils.getScreenWidth(this) / 2 - DisplayUtils.dpToPx(this, 50),
                DisplayUtils.getScreenHeight(this) / 2 - DisplayUtils.dpToPx(this, 100));
        }
    }

    private void showConnectSuccessDialog() {
        if (matchUser == null) {
            onBackPressed();
            return;
        }
        final boolean isRandom = TextUtils.isEmpty(matchRoomId);
        if (isRandom) {
            ChallengeSdk.trackEvent("random_match_connect_success_show");
        } else {
            ChallengeSdk.trackEvent("voice_match_connect_success_show");
        }
        // Marked as shown before the dialog opens, so a second launch for the same uid while this
        // one is in front closes itself instead of stacking another dialog.
        ChallengePrefs.saveMatchSuccessDialogShown(this, matchUser.uid, true);
        DialogUtils.showDatingMatchSuccessDialog(this, matchUser.headImg, selfUserInfo.headImg,
            new DialogUtils.ConfirmListener() {
                @Override
                public void onConfirmClick() {
                    // Confirm or cancel and the dismiss listener may fire one after another for
                    // one interaction; the isFinishing checks let only the first one act and close
                    // the activity.
                    if (isFinishing()) {
                        return;
                    }
                    if (isRandom) {
                        ChallengeSdk.trackEventWithExtras("random_match_connect_success_click", "click", "chat");
                    } else {
                        ChallengeSdk.trackEventWithExtras("voice_match_connect_success_click", "click", "chat");
                    }
                    if (fromType == 0) {
                        setResult(RESULT_OK);
                    } else {
                        openChat(matchUser);
                    }
                    onBackPressed();
                }

                @Override
                public void onCancelClick() {
                    if (isFinishing()) {
                        return;
                    }
                    if (isRandom) {
                        ChallengeSdk.trackEventWithExtras("random_match_connect_success_click", "click", "cancel");
                    } else {
                        ChallengeSdk.trackEventWithExtras("voice_match_connect_success_click", "click", "cancel");
                    }
                    onBackPressed();
                }
            }, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (isFinishing()) {
                        return;
                    }
                    onBackPressed();
                }
            });
        DisplayUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                showSendGiftHint();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (matchUser != null) {
            // Cleared on pause so the same match can show its dialog again in a later launch.
            ChallengePrefs.saveMatchSuccessDialogShown(this, matchUser.uid, false);
        }
    }

    private void openChat(MatchUser userInfo) {
        if (userInfo == null) {
            return;
        }
        ChatActivity.ActivityBundleInfo bundleInfo = new ChatActivity.ActivityBundleInfo();
        bundleInfo.userName = userInfo.userName;
        bundleInfo.uid = userInfo.uid;
        bundleInfo.headImage = userInfo.getHeadImageUrl();
        bundleInfo.fromEvent = "ring";
        // Voice-call fields are set only for a room match; a random match opens a plain chat.
        if (!TextUtils.isEmpty(matchRoomId)) {
            bundleInfo.isVoiceCallMatch = true;
            bundleInfo.roomId = matchRoomId;
        }
        ActivityLauncher.startActivity(this, ChatActivity.class, bundleInfo);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish(), pairing with the enter animation set
        // in initLayout.
        overridePendingTransition(0, R.anim.anim_dialog_exit);
    }

    public static void startFromType(Context context, MatchUser matchUser, int fromType) {
        Intent intent = new Intent(context, MatchDialogActivity.class);
        intent.putExtra("match_user", matchUser);
        intent.putExtra("from_type", fromType);
        // NEW_TASK lets these starters be called with a non-Activity context such as an
        // application or service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startInRoom(Context context, MatchUser matchUser, String roomId) {
        Intent intent = new Intent(context, MatchDialogActivity.class);
        intent.putExtra("match_user", matchUser);
        intent.putExtra("match_room", roomId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
