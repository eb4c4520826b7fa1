/*
 * A bottom-sheet share screen that sends an invite text, optionally with an image, to a messaging
 * app, the clipboard or the system chooser. Setup reads share data into activityInfo, picks the
 * invite wording by its "from" value and, when needed, starts building a short app link in the
 * background. A button tap either shares at once or waits for that link, then a dispatcher routes
 * it to one share method. Each share method records shareDestination and logs a result event.
 * Closing slides the panel out and fades the background before the activity really finishes.
 */
package com.cydelor.sweetchat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cam001.selfie.route.Activity;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.DynamicLinkHelper;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.PackageUtils;
import com.cydelor.common.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Route annotation exposing this screen under the "web/share" path.
 */
@Activity(path = "web/share")
public class ScShareActivity extends BaseActivity<ScShareActivity.ActivityBundleInfo> implements View.OnClickListener {
    private View rootView;
    private View elementContainer;
    private View whatsAppButton;
    private View messengerButton;
    private View copyLinkButton;
    private View moreButton;
    private LinearLayout goldInviteLayout;
    private ImageView goldInviteIcon;

    /**
     * True while a link build is in flight, so taps and setup never start a second build.
     */
    private boolean isBuildingLink;
    private Dialog loadingDialog;
    /**
     * Empty means no share outcome has been logged yet; onBackPressed uses this to log a cancel
     * only once.
     */
    private String shareDestination = "";

    /**
     * 记录点击的分享按钮，链接生成后继续执行该分享
     */
    private int pendingClickId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_share);
    }

    @Override
    protected void initViews() {
        // Runs first so activityInfo exists before the text choice and link logic below read it.
        loadShareInfo();

        rootView = findViewById(R.id.fl_share_root);
        elementContainer = findViewById(R.id.rl_share_element_container);
        whatsAppButton = findViewById(R.id.iv_share_whats_app);
        messengerButton = findViewById(R.id.iv_share_facebook_message);
        copyLinkButton = findViewById(R.id.iv_share_copy_lnk);
        moreButton = findViewById(R.id.iv_share_more);

        goldInviteLayout = findViewById(R.id.ll_share_gold_invite);
        TextView goldInviteTitle = findViewById(R.id.tv_share_gold_title);
        TextView goldInviteDescription = findViewById(R.id.iv_share_gold_description);
        goldInviteIcon = findViewById(R.id.iv_share_gold_invite_icon);

        loadingDialog = DialogUtils.createBaseDialog(this);
        // Shown unconditionally here; initData sets their final visibility from showGetCoins.
        goldInviteLayout.setVisibility(View.VISIBLE);
        goldInviteIcon.setVisibility(View.VISIBLE);
        // 设置对应文案
        if ("task".equals(activityInfo.from) || "center".equals(activityInfo.from)) {
            goldInviteTitle.setText(R.string.sc_text_earn_coins_invite_friends);
            goldInviteDescription.setText(String.format(getString(R.string.sc_text_earn_coins_invite_friends_if_download),
                    String.valueOf(UserManager.getInstance().tabIndex),
                    String.valueOf(UserManager.getInstance().dailyLimit),
                    String.valueOf(UserManager.getInstance().swipeCount)));
        }  else if ("bySelf".equals(activityInfo.from)) {
            goldInviteTitle.setText(R.string.sc_text_personal_profile_share_invite_friends);
            goldInviteDescription.setText(String.format(getString(R.string.sc_text_personal_profile_share_if_your_friends),
                    String.valueOf(UserManager.getInstance().tabIndex),
                    String.valueOf(UserManager.getInstance().dailyLimit),
                    String.valueOf(UserManager.getInstance().swipeCount)));
        } else if ("others".equals(activityInfo.from)) {
            goldInviteTitle.setText(R.string.sc_text_other_profiles_invite_friends);
            goldInviteDescription.setText(String.format(getString(R.string.sc_text_other_profiles_invite_friends_if_download),
                    String.valueOf(UserManager.getInstance().tabIndex),
                    String.valueOf(UserManager.getInstance().dailyLimit),
                    String.valueOf(UserManager.getInstance().swipeCount)));
        }

        // A fresh link is fetched silently when coins are offered or no link was passed. Otherwise
        // the given link is appended to the title now, e.g. title "Join me" and appLink "L" give
        // "Join me L".
        if (activityInfo.showGetCoins || TextUtils.isEmpty(activityInfo.appLink)) {
            fetchAppLink(false);
        } else {
            activityInfo.title += " " + activityInfo.appLink;
        }

        playEnterAnimation();
        bindClickListeners();
    }

    /**
     * Fades the background and slides the icon panel up from one panel height below its place,
     * both over 500 ms.
     */
    private void playEnterAnimation() {
        // 背景不透明度动画
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                // Maps the 0..1 fraction to a 0..255 alpha; 0.5 gives 127.5, truncated to 127.
                int bgAlpha = (int) (currentValue * 255);
                // mutate() gives this view its own drawable state, so changing alpha does not
                // affect other users of the same background drawable.
                rootView.getBackground().mutate().setAlpha(bgAlpha);
            }
        });
        valueAnimator.start();
        // 图标列表动画（从底部滑到原位）
        TranslateAnimation elementAnimator = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        elementAnimator.setDuration(500);
        elementContainer.startAnimation(elementAnimator);
    }

    /**
     * Builds activityInfo from the intent extras only when no bundle info is set yet, then logs
     * the show and page-view events.
     */
    private void loadShareInfo() {
        Intent intent = getIntent();
        if (activityInfo == null) {
            activityInfo = new ActivityBundleInfo();
            activityInfo.title = intent.getStringExtra("web_share_title");
            activityInfo.imageUri = intent.getStringExtra("web_share_thumb");
            if (intent.getStringExtra("from") != null) {
                activityInfo.from = intent.getStringExtra("from");
            }
        }
        ChallengeSdk.trackEventWithExtras("chat_share_social_show", "from", activityInfo.from);
        trackSharePageView();
    }

    /**
     * With startShare true the loading dialog is shown even if a build is already running, so a
     * tap during the background build waits for that same result instead of starting another.
     */
    private void fetchAppLink(boolean startShare) {
        if (startShare) {
            loadingDialog.show();
        }
        if (isBuildingLink) {
            return;
        }
        isBuildingLink = true;
        // On success the link is appended to the title and the remembered tap is replayed. If no
        // button was tapped, pendingClickId is still -1, which matches no branch in
        // dispatchShareClick, so nothing is shared.
        DynamicLinkHelper.buildDynamicLink(0, DynamicLinkHelper.buildInviteParams(this), new DynamicLinkHelper.LinkCallback() {
            @Override
            public void onLinkReady(Uri shortLink) {
                // Cleared before the finishing check so the flag never stays stuck once the
                // callback fires.
                isBuildingLink = false;
                if (isFinishing()) {
                    return;
                }
                DialogUtils.dismissQuietly(loadingDialog);
                LogUtils.d("DynamicLinkModule", "onBuildFinish: uri = " + shortLink);
                if (shortLink != null) {
                    activityInfo.appLink = shortLink.toString();
                    activityInfo.title += " " + activityInfo.appLink;
                    dispatchShareClick(pendingClickId);
                } else if (startShare) {
                    ToastUtils.showShort(ScShareActivity.this, R.string.toast_network_error_and_retry);
                }
            }
        });
    }

    private void bindClickListeners() {
        rootView.setOnClickListener(this);
        // Makes the invite banner consume taps so they do not reach rootView, whose click closes
        // the screen.
        goldInviteLayout.setClickable(true);
        goldInviteIcon.setClickable(true);
        whatsAppButton.setOnClickListener(this);
        messengerButton.setOnClickListener(this);
        copyLinkButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    /**
     * Sets the final visibility of the invite banner and icon from showGetCoins, which defaults to
     * true.
     */
    @Override
    protected void initData() {
        if (activityInfo.showGetCoins) {
            goldInviteLayout.setVisibility(View.VISIBLE);
            goldInviteIcon.setVisibility(View.VISIBLE);
        } else {
            goldInviteLayout.setVisibility(View.GONE);
            goldInviteIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The parent back handling ends up in the overridden finish(), so the exit animation plays. A
     * cancel is logged only if no share destination was recorded first.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (TextUtils.isEmpty(shareDestination)) {
            shareDestination = "user_cancel";
            trackShareResult();
        }
    }

    /**
     * Closing is deferred: the real finish runs only when the exit animation ends.
     */
    @Override
    public void finish() {
        playExitAnimation();
    }

    /**
     * Mirror of the enter animation: alpha goes from 255 down to 0 while the panel slides down by
     * its own height.
     */
    private void playExitAnimation() {
        // 背景不透明度动画
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                int bgAlpha = (int) (currentValue * 255);
                rootView.getBackground().mutate().setAlpha(bgAlpha);
            }
        });
        valueAnimator.start();
        // 图标列表动画（从原位滑到底部）
        TranslateAnimation elementAnimator = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        elementAnimator.setDuration(500);
        elementContainer.startAnimation(elementAnimator);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Calls Activity.finish directly, since this class's finish() would only restart
                // the animation.
                ScShareActivity.super.finish();
                // A zero transition stops the system window animation from running on top of the
                // custom one.
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        // A tap on the dimmed background behaves like back.
        if (clickId == R.id.fl_share_root) {
            onBackPressed();
        } else {
            // Stored before the fast-click check so a link build already waiting still replays the
            // latest button tapped.
            pendingClickId = clickId;
            if (ClickUtils.isFastClick()) {
                return;
            }
            // Shares wait for the link: if one is being built or none exists yet, the tap starts a
            // build or joins the running one and is replayed from its callback.
            if (isBuildingLink || TextUtils.isEmpty(activityInfo.appLink)) {
                fetchAppLink(true);
            } else {
                dispatchShareClick(clickId);
            }
        }
    }

    /**
     * Logs which button was tapped, then runs that share path; ids that match no button do
     * nothing.
     */
    private void dispatchShareClick(int clickId) {
        if (clickId == R.id.iv_share_whats_app) {
            ChallengeSdk.trackEventWithExtras("chat_share_social_click", "type", "whatsapp");
            shareToWhatsApp();
        } else if (clickId == R.id.iv_share_facebook_message) {
            ChallengeSdk.trackEventWithExtras("chat_share_social_click", "type", "messenger");
            shareToMessenger();
        } else if (clickId == R.id.iv_share_copy_lnk) {
            ChallengeSdk.trackEventWithExtras("chat_share_social_click", "type", "copy");
            copyLink();
        } else if (clickId == R.id.iv_share_more) {
            ChallengeSdk.trackEventWithExtras("chat_share_social_click", "type", "other");
            shareViaSystem();
        }
    }

    /**
     * Sends the screen's origin and the chosen destination, e.g. from "task" to "copy_link".
     */
    private void trackShareResult() {
        Map<String, String> params = new HashMap<>();
        params.put("from", activityInfo.from);
        params.put("to", shareDestination);
        ChallengeSdk.trackEventMap("chat_share_pv", params);
    }

    private void trackSharePageView() {
        ChallengeSdk.trackEventWithExtras("chat_share_pv_pv", "from", activityInfo.from);
    }

    /**
     * The copied text is the title, which holds the link once one is ready. The success event and
     * toast depend on the copy result, but the destination is recorded either way.
     */
    private void copyLink() {
        if (AppUtils.copyToClipboard(this, activityInfo.title)) {
            ChallengeSdk.trackEventWithExtras("chat_share_success", "type", "copy");
            showToast(R.string.toast_copy_success);
        }
        shareDestination = "copy_link";
        trackShareResult();
    }

    /**
     * Sends plain text when there is no image, otherwise the image stream plus the title as text.
     * The success event is logged as soon as the chooser is launched.
     */
    private void shareViaSystem() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (StringUtils.isEmpty(activityInfo.imageUri)) {
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, activityInfo.title);
        } else {
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, toShareUri(activityInfo.imageUri));
            shareIntent.putExtra(Intent.EXTRA_TEXT, activityInfo.title);
        }
        startActivity(Intent.createChooser(shareIntent, DisplayUtils.getString(this, R.string.text_send_for_share)));
        ChallengeSdk.trackEventWithExtras("chat_share_success", "type", "other");
        shareDestination = "more";
        trackShareResult();
    }

    /**
     * Targets the com.whatsapp package directly after an install check. If it is not installed,
     * only a toast is shown and nothing is tracked.
     */
    private void shareToWhatsApp() {
        if (PackageUtils.isAppInstalled(this, "com.whatsapp")) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            if (StringUtils.isEmpty(activityInfo.imageUri)) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, activityInfo.title);
            } else {
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, toShareUri(activityInfo.imageUri));
                shareIntent.putExtra(Intent.EXTRA_TEXT, activityInfo.title);
            }
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
                ChallengeSdk.trackEventWithExtras("chat_share_success", "type", "whatsapp");
            } catch (ActivityNotFoundException e) {
                // A failed launch is only printed; the destination is still recorded below.
                e.printStackTrace();
            }
            shareDestination = "whats_app";
            trackShareResult();
        } else {
            showToast("Please install the latest APP before post!");
        }
    }

    private void shareToMessenger() {
        // Shows the toast and returns before any tracking when the com.facebook.orca package is
        // missing.
        if (!PackageUtils.isAppInstalled(this, "com.facebook.orca")) {
            showToast("Please install the latest APP before post!");
            return;
        }

        // Recorded before sending, so the result is logged even if the launch below fails.
        shareDestination = "facebook_messenger";
        trackShareResult();

        if (StringUtils.isEmpty(activityInfo.imageUri)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, activityInfo.title);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setPackage("com.facebook.orca");
            try {
                startActivity(shareIntent);
                ChallengeSdk.trackEventWithExtras("chat_share_success", "type", "messenger");
            } catch (ActivityNotFoundException e) {
                showToast("Please install the latest APP before post!");
            }
        } else {
            // Image shares go through the Messenger SDK with request code 1 and a JPEG type; this
            // path logs no success event.
            MessengerUtils.shareToMessenger(this, 1,
                    ShareToMessengerParams.newBuilder(toShareUri(activityInfo.imageUri), "image/jpeg").build());
        }
    }

    /**
     * Turns a local file path into a shareable Uri, or null for an empty path. API 24 and above
     * use a FileProvider with authority package name plus ".provider"; older versions use a plain
     * file Uri.
     */
    public Uri toShareUri(String file) {
        if (TextUtils.isEmpty(file)) {
            return null;
        }
        Uri uri = null;
        File file1 = new File(file);
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                uri = FileProvider.getUriForFile( getApplicationContext(), getPackageName()+".provider", file1);
            } catch (NullPointerException e) {
                LogUtils.e("provider", "cannot found provider");
                return null;
            }
        } else {
            uri = Uri.fromFile(file1);
        }

        return uri;
    }

    /**
     * Share parameters: title is the text sent, imageUri is a local file path, appLink is the
     * invite link and from selects the wording and tracking origin. showGetCoins defaults to true,
     * which shows the banner and forces a fresh link fetch.
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;

        public String title;
        public String imageUri;
        public String appLink;
        public String from;
        public boolean showGetCoins = true;
    }
}
