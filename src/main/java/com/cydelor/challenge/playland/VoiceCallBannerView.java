/*
 * Shows a banner that lets the user join a random voice match, wait in it, cancel it, or watch a
 * countdown until the next try. Clicks go through joinCall and its guidance and profile checks to
 * requestJoin, and cancelling goes through a confirm dialog to requestCancelMatch. Both requests
 * use the `requesting` flag and the shared `state` (0 waiting, 1 idle, 2 no tries left).
 * refreshStatus asks the server for the real state and the remaining seconds. It then restarts the
 * one-second countdown that is kept on `handler`, which is paused on detach and resumed on attach.
 * Navigation and host checks are sent to the BannerJumpListener set from outside.
 */
package com.cydelor.challenge.playland;

import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.challenge.util.ViewAnimations;
import com.cydelor.challenge.vote.DatingStatusResponse;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.NetworkUtils;

import java.util.HashMap;

public class VoiceCallBannerView extends RelativeLayout {
    private ImageView ruleIcon;

    private TextView titleView;

    private TextView contentView;

    private TextView actionButton;

    private TextView timerView;

    private TextView desView;

    /**
     * Display state that the click handlers route on: 0 means matching (the button cancels), 1
     * means idle (the button joins), 2 means no tries left (clicks do nothing). It changes only
     * through updateState.
     */
    int state;

    private Handler handler;

    /**
     * One Runnable is built once and reposted each second; it is never recreated, so
     * removeCallbacks on it removes every pending tick.
     */
    private Runnable countdownTask = null;

    /**
     * Holds 3 only until the first status reply, which overwrites it with the server's surplus.
     */
    private int timesLeft = 3;

    private long remainingTime; // unit is second

    private HashMap<String, String> extras = new HashMap<>();

    private PlayLandApi requestManager = new PlayLandApi();

    /**
     * Read again from prefs before every join attempt, so a change made elsewhere takes effect on
     * the next click.
     */
    int callQuota = 0;

    /**
     * While true, updateState ignores every call, so the shown state stays fixed during a join or
     * cancel request.
     */
    private boolean requesting;

    boolean matchPending;

    /**
     * Built lazily on first show and reused afterwards; it is dismissed but never released.
     */
    private Dialog ringDialog;

    AnimatorSet joinAnimator;

    AnimatorSet cancelAnimator;

    Context context;

    private int layoutMode;

    BannerJumpListener jumpListener;

    public VoiceCallBannerView(Context context, int layoutMode) {
        super(context);
        this.context = context;
        this.layoutMode = layoutMode;
        initViews();
    }

    public VoiceCallBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public VoiceCallBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public VoiceCallBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // The no-argument Handler binds to the constructing thread's Looper, the UI thread for
        // inflated views, so the countdown ticks can touch views directly.
        handler = new Handler();


        inflate(context, R.layout.item_ring_banner_in_playland, this);
        ruleIcon = findViewById(R.id.sc_iv_ring_rule);
        titleView = findViewById(R.id.sc_tv_ring_title);
        contentView = findViewById(R.id.sc_tv_ring_content);
        actionButton = findViewById(R.id.sc_tv_ring_action_btn);
        timerView = findViewById(R.id.sc_tv_ring_timer);
        desView = findViewById(R.id.sc_tv_ring_des);
        ImageView backgroundView = findViewById(R.id.sc_iv_ring_background);
        // Center crop is applied first and the 8dp corners after, so the rounding is cut into the
        // already cropped bitmap.
        RequestOptions requestOptions = RequestOptions
                .bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(DisplayUtils.dp2px(getContext(), 8.0F))));
        Glide.with(context).load(R.drawable.background_ring)
                .apply(requestOptions)
                .into(backgroundView);


        actionButton.setSelected(true);

        bindListeners();
        callQuota = ChallengePrefs.getGenderDatingWant(context);
        // The view starts in the idle state; refreshStatus must be called from outside to load the
        // server's real state.
        updateState(1);
    }

    private void bindListeners() {
        ruleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRules();
            }
        });
        // The whole banner and its button share the same routing, so a tap anywhere acts like the
        // button; in state 2 neither reacts.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == 1) {
                    joinCall();
                } else if (state == 0) {
                    onCancelClick();
                }
            }
        });
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == 1) {
                    joinCall();
                } else if (state == 0) {
                    onCancelClick();
                }
            }
        });
    }

    /**
     * Each tick subtracts one second and then redraws. For example, remainingTime 3 gives ticks at
     * 2, 1 and 0, and the 0 tick calls refreshStatus instead of reposting. If it starts at 0, the
     * first tick lands on -1 and the loop stops without a refresh.
     */
    private void startCountdown() {

        if (this.countdownTask == null) {
            this.countdownTask = new Runnable() {
                @Override
                public void run() {
                    remainingTime--;
                    if (timesLeft > 0) {
                        // In state 2 the remaining time replaces the button label. In the other
                        // states it goes into desView together with the tries left.
                        if (state == 2) {
                            actionButton.setText(ChatTimeUtils.formatDuration(remainingTime));
                        } else {
                            desView.setText(String.format(DisplayUtils.getString(context, R.string.sc_text_ring_entrance_ring_times_left), timesLeft, ChatTimeUtils.formatDuration(remainingTime)));
                            desView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (state == 2) {
                            actionButton.setText(ChatTimeUtils.formatDuration(remainingTime));
                        } else {
                            desView.setText(String.format(DisplayUtils.getString(context, R.string.sc_text_ring_entrance_ring_times_left), timesLeft, ChatTimeUtils.formatDuration(remainingTime)));
                            desView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (remainingTime > 0) {
                        DisplayUtils.removeCallbacks(countdownTask);
                        if (countdownTask != null) {
                            handler.postDelayed(countdownTask, 1000);
                        }
                    } else if (remainingTime == 0) {
                        refreshStatus();
                    }
                }
            };
        }
        // Removing any pending tick first keeps a single tick chain alive. Two chains would
        // subtract two seconds per real second.
        handler.removeCallbacks(countdownTask);
        handler.postDelayed(countdownTask, 1000);
    }

    private void onCancelClick() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showShort(context, R.string.sc_dialog_subscription_network);
            return;
        }
        // The first listener is the "no" button and does nothing. The second confirms, closing the
        // ringing dialog before the cancel request is sent.
        DialogUtils.showConfirmDialogStyled(context,
                context.getString(R.string.sc_dialog_ring_title_cancel),
                context.getString(R.string.sc_dialog_game_center_connecting_cancel_are_you_sure),
                context.getString(R.string.sc_dialog_ring_button_no),
                context.getString(R.string.sc_dialog_ring_button_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissRingDialog();
                        requestCancelMatch();
                    }
                }, null, false);
    }

    public void showRingDialog() {
        if (ringDialog == null) {
            // Not cancelable, so back or an outside tap cannot close it; leaving goes only through
            // the cancel label and its confirm dialog.
            ringDialog = new Dialog(getContext(), R.style.Theme_chat_dialog);
            ringDialog.setContentView(R.layout.sc_dialog_ringing);
            ringDialog.setCancelable(false);
            TextView cancelView = ringDialog.findViewById(R.id.tv_cancel);
            cancelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelClick();
                }
            });
        }

        ImageView backgroundBig = ringDialog.findViewById(R.id.iv_background_big);
        ImageView backgroundSmall = ringDialog.findViewById(R.id.iv_background_small);
        // The pulse is restarted on every show, because a reused dialog keeps the same background
        // views.
        ViewAnimations.startPulseAnimation(backgroundBig, backgroundSmall);
        ringDialog.show();
    }

    public void dismissRingDialog() {
        if(ringDialog != null) {
            ringDialog.dismiss();
        }
    }

    /**
     * onJump is reported before any checks, so it fires even when there is no network or the
     * join is blocked.
     */
    private void joinCall() {
        if (jumpListener != null) {
            jumpListener.onJump();
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showShort(context, R.string.sc_dialog_subscription_network);
            return;
        }
        ChallengeSdk.trackEventWithExtras("chat_voice_random_match_entry_click", "value", "join now");
        // Confirming the guidance dialog re-enters joinCall from the top, so onJump and the
        // network check run again. The "cancel" button opens the rules instead.
        if (ChallengePrefs.shouldShowRingGuidance(context)) {
            DialogUtils.showRingGuidanceDialog(context, new DialogUtils.ConfirmListener() {
                @Override
                public void onConfirmClick() {
                    joinCall();
                }

                @Override
                public void onCancelClick() {
                    openRules();
                }
            }, timesLeft);
            ChallengePrefs.dismissRingGuidance(context);
            return;
        }

        if (UserManager.getInstance().needsProfileComplete(context)) {
            // Builds a String from one Unicode code point above the 16-bit range (a surrogate
            // pair), which is formatted into the tip text.
            String smile = new String(Character.toChars(0x1F60A));
            DialogUtils.showNormalTips(context, context.getString(R.string.sc_dialog_tips_title_basic_info_1),
                    String.format(DisplayUtils.getString(context, R.string.sc_dialog_tips_content_basic_info_1),
                            smile),
                    R.drawable.sc_image_tips_avator, DisplayUtils.getString(context, R.string.sc_dialog_tips_button_basic_cancel),
                    DisplayUtils.getString(context, R.string.sc_dialog_tips_button_basic_info_update_info),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The profile tip ends the join attempt; the user has to tap again
                            // after completing the profile.
                            if (jumpListener != null) {
                                jumpListener.onCompleteProfile();
                            }
                        }
                    });
            return;
        }
        requestJoin();
    }

    private void openRules() {
        if (jumpListener != null) {
            jumpListener.onShowHelp();
        }
    }

    private void updateState(int newState) {
        if (requesting) {
            return;
        }

        if (state == 1) {
            ChallengeSdk.trackEventWithExtras("chat_voice_random_match_entry_show", "state", "unjoin");
        } else if (state == 2) {
            ChallengeSdk.trackEventWithExtras("chat_voice_random_match_entry_show", "state", "timer");
        } else if (state == 0) {
            ChallengeSdk.trackEventWithExtras("chat_voice_random_match_entry_show", "state", "waitting");
        }

        state = newState;

        switch (state) {
            case 0:
                titleView.setText(context.getString(R.string.sc_text_winking_title_winking));
                contentView.setText(context.getString(R.string.sc_text_winking_content_connecting));
                contentView.setMaxLines(2);
                actionButton.setText(context.getString(R.string.sc_text_ring_entrance_button_cancel));
                actionButton.setTextColor(context.getResources().getColor(R.color.sc_playland_ring_join_text_color));
                actionButton.setBackgroundResource(R.drawable.sc_selector_solid_btn_white_corner_20);
                timerView.setVisibility(GONE);
                break;
            case 1:
                titleView.setText(R.string.sc_text_ring_entrance_title_ring);
                contentView.setText(context.getString(R.string.sc_text_ring_entrance_content_random_anonymous_chat));
                titleView.setVisibility(View.VISIBLE);
                contentView.setMaxLines(1);
                actionButton.setText(R.string.sc_text_ring_entrance_button_call);
                actionButton.setTextColor(context.getResources().getColor(R.color.sc_playland_ring_join_text_color));
                actionButton.setBackgroundResource(R.drawable.sc_selector_solid_btn_white_corner_20);
                timerView.setVisibility(GONE);
                matchPending = false;
                if (joinAnimator != null) {
                    joinAnimator.cancel();
                    joinAnimator = null;
                }
                if (cancelAnimator != null) {
                    cancelAnimator.cancel();
                    cancelAnimator = null;
                }
                break;
            case 2:
                titleView.setText(R.string.sc_text_next_ring_title_next_call);
                contentView.setText(context.getString(R.string.sc_text_next_ring_content_next_wink));
                contentView.setMaxLines(2);
                timerView.setVisibility(GONE);
                matchPending = false;
                if (joinAnimator != null) {
                    joinAnimator.cancel();
                    joinAnimator = null;
                }
                if (cancelAnimator != null) {
                    cancelAnimator.cancel();
                    cancelAnimator = null;
                }
                actionButton.setTextColor(context.getResources().getColor(R.color.text_color_white));
                actionButton.setBackgroundResource(R.drawable.background_gray_round_corner_20dp);
                break;
        }
    }

    /**
     * Stops if a request is already running or if checkNetworkAndToast returns true. Otherwise the
     * join goes ahead only if one of these holds: the app check passes, the user is VIP or female,
     * the session-time condition holds, or the quota is 0. In any other case the listener gets
     * onGenderFilterLocked.
     */
    private void requestJoin() {
        // Reloaded here so the gender-filter check below and the delay choice in onSuccess use the
        // current pref value.
        callQuota = ChallengePrefs.getGenderDatingWant(context);
        if (!(requesting || ChatTimeUtils.checkNetworkAndToast(context))) {
            if (PackageHelper.isSnapPackage() ||
                    UserManager.getInstance().getCurrentUser().isVipOrFemale() ||
                    UserManager.getInstance().sessionStartTime >= UserManager.getInstance().superLikeLimit ||
                    callQuota == 0) {

            } else {
                jumpListener.onGenderFilterLocked();
                return;
            }
        } else {
            return;
        }

        // The state is set to waiting before `requesting` turns true, because updateState would
        // ignore the change afterwards.
        updateState(0);
        actionButton.setSelected(false);
        requesting = true;
        requestManager.fetchActivity102(context, new PlayLandApi.ActivityCallback() {
            @Override
            public void onSuccess(String result) {
                // Replies that arrive after the host became invalid are dropped, and `requesting`
                // stays true in that case.
                if (context == null ||
                        jumpListener != null && jumpListener.isHostInvalid()) {
                    return;
                }
                // The ringing dialog opens at once for VIP or female users, when the button is not
                // on screen, or when the quota is 0. Otherwise it opens one second later, after
                // checking the host again.
                if (UserManager.getInstance().getCurrentUser().isVipOrFemale() ||
                        !actionButton.isShown() || callQuota == 0) {
                    showRingDialog();
                } else {
                    VoiceCallBannerView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (jumpListener != null && jumpListener.isHostInvalid()) {
                                return;
                            }
                            showRingDialog();
                        }
                    }, 1000);
                }
                // The flag is cleared when the delay is scheduled, not when the delayed dialog
                // shows.
                requesting = false;
                actionButton.setSelected(true);
            }

            @Override
            public void onError(int code, String msg) {
                if (context == null ||
                        jumpListener != null && jumpListener.isHostInvalid()) {
                    return;
                }
                // Cleared before resetToIdle so that its updateState(1) is not ignored. The status
                // refresh then replaces the reset with the server's view.
                requesting = false;
                resetToIdle();
                refreshStatus();
                // Code 1004 sends the user to profile editing instead of showing the generic
                // network error.
                if (code == 1004) {
                    if (jumpListener != null) {
                        jumpListener.onEditProfile();
                    }
                } else {
                    ChatTimeUtils.showNetworkError(context);
                }
            }
        });
    }

    private void requestCancelMatch() {
        if (!(requesting || ChatTimeUtils.checkNetworkAndToast(context))) {
            ;
        } else {
            return;
        }

        // The banner switches to idle before the server confirms, and does so while `requesting`
        // is still false so updateState accepts it.
        updateState(1);
        actionButton.setSelected(false);
        requesting = true;
        requestManager.fetchActivity102Alt(context, new PlayLandApi.ActivityCallback() {
            @Override
            public void onSuccess(String result) {
                if (context == null ||
                        jumpListener != null && jumpListener.isHostInvalid()) {
                    return;
                }
                requesting = false;
                actionButton.setSelected(true);
            }

            @Override
            public void onError(int code, String msg) {
                if (context == null ||
                        jumpListener != null && jumpListener.isHostInvalid()) {
                    return;
                }
                // On failure the banner goes back to waiting, since the match is presumably still
                // running, and then asks the server to settle the real state.
                requesting = false;
                ChatTimeUtils.showNetworkError(context);
                showWaiting();
                refreshStatus();
            }
        });
    }

    public void refreshStatus() {
        // Skips silently without context or a logged-in user. The network helper returns true when
        // it has shown its own toast.
        if (context == null || ChatTimeUtils.checkNetworkAndToast(context) || UserManager.getInstance().getCurrentUser() == null) {
            return;
        }
        requestManager.fetchDatingStatus102(new PlayLandApi.DatingStatusCallback() {
            @Override
            public void onSuccess(DatingStatusResponse result) {
                if (context == null ||
                        jumpListener != null && jumpListener.isHostInvalid()) {
                    return;
                }
                timesLeft = result.surplus;
                // The server's state goes through updateState alone, which skips it while a join
                // or leave request runs, so the click handlers keep routing on the shown state.
                int newState;
                // Mapping example: surplus 2 with expireTime 90 and no match gives state 1 and a
                // 90-second countdown. A negative expireTime keeps the previous remainingTime.
                if (result.inTheMatch) {
                    newState = 0;
                } else if (result.surplus > 0) {
                    newState = 1;
                    if (result.expireTime >= 0) {
                        remainingTime = result.expireTime;
                    }
                } else {
                    newState = 2;
                    if (result.expireTime >= 0) {
                        remainingTime = result.expireTime;
                    }
                }
                // The countdown restarts on every successful reply, even while a match is running.
                startCountdown();
                updateState(newState);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }

    /**
     * May be left null; most callers check for null before use.
     */
    public void setJumpListener(BannerJumpListener listener) {
        jumpListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a countdown paused on detach, but only if seconds remain, so a finished timer
        // does not tick below zero again.
        if (countdownTask != null && remainingTime > 0) {
            handler.removeCallbacks(countdownTask);
            handler.postDelayed(countdownTask, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (countdownTask != null) {
            // Stops ticks while off screen. remainingTime does not advance meanwhile, so detached
            // time is not subtracted.
            handler.removeCallbacks(countdownTask);
        }
    }

    private void resetToIdle() {
        updateState(1);
        actionButton.setSelected(true);
    }

    private void showWaiting() {
        updateState(0);
        actionButton.setSelected(true);
    }

    /**
     * Lets the host retry a join, for example after returning from another screen, but only while
     * the banner is idle.
     */
    public void resumeJoin() {
        if (state == 1) {
            joinCall();
        }
    }
}
