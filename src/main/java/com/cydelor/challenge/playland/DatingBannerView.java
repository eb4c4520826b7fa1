/*
 * Renders a banner with three states (ready, gaming and next) and turns clicks into match join or
 * leave requests through PlayLandApi. setState is where the texts, button style and indicator
 * animation change, and it does nothing while the requesting flag is set. For that reason,
 * startJoin and startLeave change the state before setting the flag, and their callbacks clear the
 * flag before changing the state again. refreshStatus lets a host pull the server status and map
 * it onto a state. Help, profile and login actions are handed to a BannerJumpListener.
 */
package com.cydelor.challenge.playland;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.challenge.vote.DatingStatusResponse;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DatingBannerView extends FrameLayout {

    /**
     * STATE_GAMING is 0, so the state field equals it until initViews calls setState; the show
     * event sends READY, GAMING and NEXT as "0", "1" and "2".
     */
    private static final int STATE_GAMING = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_NEXT = 2;

    /**
     * Kept from construction and used for strings, dialogs and toasts; request callbacks stop
     * early when it is null.
     */
    Context context;
    private LinearLayout indicatorContainer;
    private TextView titleView;
    private TextView contentView;
    private TextView actionButton;
    private ImageView windRuleIcon;
    /**
     * Forward and reverse sets for the indicator dots. Each restarts the other when it ends; both
     * are created only in the gaming state and are null outside it.
     */
    AnimatorSet indicatorAnimator;
    AnimatorSet reverseIndicatorAnimator;
    /**
     * Package-private and 0 by default; while it is 0, startJoin never takes its locked branch and
     * onJoinClick tracks a plain join.
     */
    int coinCost = 0;
    /**
     * Current state code; click routing and triggerJoin read it, and setState updates it only when
     * no request is pending.
     */
    int state;
    /**
     * True while the dot sets exist, so that entering the gaming state again does not build a
     * second pair.
     */
    boolean animating;
    private long expireTime;
    private Handler handler;
    private Runnable taskRunnable = null;
    /**
     * Remaining count from the last status response, 3 until a response arrives; it is passed to
     * the guidance dialog.
     */
    private int surplus = 3;
    /**
     * Shared event map for the cancel dialog: cleared and given the type when the dialog opens,
     * then given the answer by whichever button is pressed.
     */
    private HashMap<String, String> eventParams = new HashMap<>();
    /**
     * True from the moment a join or leave request is sent until its callback clears it. While it
     * is set, new requests and all setState calls are ignored.
     */
    private boolean requesting;
    BannerJumpListener jumpListener;
    /**
     * Sends the join, leave and status requests and answers through its callback interfaces.
     */
    private PlayLandApi matchRequester = new PlayLandApi();
    /**
     * Only the two-argument constructor sets this; the other constructors leave it at 0.
     */
    private int styleValue;

    public DatingBannerView(Context context, int styleValue) {
        super(context);
        this.context = context;
        this.styleValue = styleValue;
        initViews();
    }

    public DatingBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public DatingBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public DatingBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews();
    }

    /**
     * Builds the view tree and leaves the banner in the ready state with the button selected.
     */
    private void initViews() {
        handler = new Handler();
        inflate(context, R.layout.item_dating_banner_in_playland, this);
        windRuleIcon = findViewById(R.id.sc_iv_dating_wind_rule);
        RequestManager requestManager = Glide.with(context);
        titleView = findViewById(R.id.sc_tv_dating_wink_title);
        contentView = findViewById(R.id.sc_tv_dating_wink_content);
        indicatorContainer = findViewById(R.id.sc_ll_dating_wink_indicator_container);
        actionButton = findViewById(R.id.sc_tv_dating_wink_action_btn);
        ImageView backgroundView = findViewById(R.id.sc_iv_game_background);

        // Glide applies CenterCrop and then RoundedCorners with an 8dp radius, so the corners are
        // cut from the already cropped bitmap.
        requestManager.load(R.drawable.background_wink).apply(RequestOptions
                .bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(getContext(), 8f))))).into(backgroundView);
        actionButton.setSelected(true);
        bindClickListeners();
        // requesting is still false here, so this first setState always applies.
        setState(STATE_READY);
    }

    /**
     * The banner and its action button share one routing rule: ready joins, gaming asks to cancel,
     * and next does nothing.
     */
    private void bindClickListeners() {
        windRuleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRuleClick();
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_READY) {
                    onJoinClick();
                } else if (state == STATE_GAMING) {
                    onCancelClick();
                }
            }
        });

        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state == STATE_READY) {
                    onJoinClick();
                } else if (state == STATE_GAMING) {
                    onCancelClick();
                }
            }
        });
    }

    /**
     * Asks for confirmation before leaving. Only the second dialog listener goes on to startLeave;
     * the first only records the answer.
     */
    private void onCancelClick() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showShort(context, R.string.sc_dialog_subscription_network);
            return;
        }

        ChallengeSdk.trackEventWithExtras(
                "random_match_entry_click",
                "value", "cancel");
        // Clearing first drops any answer left by an earlier dialog, so the show event carries
        // only the type.
        eventParams.clear();
        eventParams.put("type", "dating");
        ChallengeSdk.trackEventMap("random_match_cancel_tips_show", eventParams);
        DialogUtils.showConfirmDialogStyled(context,
                context.getString(R.string.sc_dialog_winking_title_cancel),
                context.getString(R.string.sc_dialog_game_center_connecting_cancel_are_you_sure),
                context.getString(R.string.sc_dialog_winking_button_no),
                context.getString(R.string.sc_dialog_winking_button_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventParams.put("value", "no");
                        ChallengeSdk.trackEventMap("random_match_cancel_tips_click", eventParams);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventParams.put("value", "yes");
                        ChallengeSdk.trackEventMap("random_match_cancel_tips_click", eventParams);
                        startLeave();
                    }
                }, null, false);
    }

    /**
     * Runs its gates in order: notify the listener, check the network, track the click, show the
     * one-time guidance, check profile completeness, then startJoin. The guidance and profile
     * branches return early, so each can stop the join; confirming the guidance calls this method
     * again.
     */
    private void onJoinClick() {
        if (jumpListener != null) {
            // Called before the network check, so the listener hears of every join click,
            // including one that stops below.
            jumpListener.onJump();
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showShort(context, R.string.sc_dialog_subscription_network);
            return;
        }

        // Tracked as a plain join when isVipOrFemale() is true, the button is not shown, or
        // coinCost is 0; otherwise it is tracked as a join with coins.
        if (UserManager.getInstance().getCurrentUser().isVipOrFemale() || !actionButton.isShown() || coinCost == 0) {
            ChallengeSdk.trackEventWithExtras(
                    "random_match_entry_click",
                    "value", "join now");
        } else {
            ChallengeSdk.trackEventWithExtras(
                    "random_match_entry_click",
                    "value", "join now with coins");
        }

        if (ChallengePrefs.shouldShowDatingGuidance(context)) {
            ChallengeSdk.trackEvent("random_match_rules_tips_show");
            DialogUtils.showDatingGuidanceDialog(context, new DialogUtils.ConfirmListener() {
                @Override
                public void onConfirmClick() {
                    ChallengeSdk.trackEventWithExtras(
                            "random_match_rules_tips_click",
                            "value", "join now");
                    DatingBannerView.this.onJoinClick();
                }

                @Override
                public void onCancelClick() {
                    ChallengeSdk.trackEventWithExtras(
                            "random_match_rules_tips_click",
                            "value", "cancel");
                    onRuleClick();
                }
            }, surplus);
            // Runs right after the dialog is shown, before the user answers, so the confirm
            // button's repeated call to onJoinClick comes after it.
            ChallengePrefs.dismissDatingGuidance(context);
            return;
        }

        if (UserManager.getInstance().needsProfileComplete(context)) {
            // The code point is above 0xFFFF, so Character.toChars yields a two-char surrogate
            // pair, which fills the format argument of the tips text.
            String emoji = new String(Character.toChars(0x1F60A));
            DialogUtils.showNormalTips(context,
                    context.getString(R.string.sc_dialog_tips_title_basic_info_1),
                    String.format(DisplayUtils.getString(context, R.string.sc_dialog_tips_content_basic_info_1), emoji),
                    R.drawable.sc_image_tips_avator,
                    DisplayUtils.getString(context, R.string.sc_dialog_tips_button_basic_cancel),
                    DisplayUtils.getString(context, R.string.sc_dialog_tips_button_basic_info_update_info),
                    new DialogInterface.OnClickListener() {
                        // The first button does nothing, so the join simply stops.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DatingBannerView.this.jumpListener != null) {
                                DatingBannerView.this.jumpListener.onCompleteProfile();
                            }
                        }
                    });
            return;
        }

        startJoin();
    }

    /**
     * The host shows the help; without a listener the click does nothing.
     */
    private void onRuleClick() {
        if (jumpListener != null) {
            jumpListener.onShowHelp();
        }
    }

    /**
     * @param state gaming | ready | next
     */
    private void setState(int state) {
        // A pending request blocks all state changes, so a status refresh cannot overwrite the
        // state that a join or leave has just set. Callers that end a request must clear
        // requesting before calling this.
        if (requesting) {
            return;
        }
        // The show event carries the state held before this call, not the new one.
        if (this.state == STATE_READY) {
            ChallengeSdk.trackEventWithExtras(
                    "random_match_entry_show", "state", "0");
        } else if (this.state == STATE_NEXT) {
            ChallengeSdk.trackEventWithExtras(
                    "random_match_entry_show", "state", "2");
        } else if (this.state == STATE_GAMING) {
            ChallengeSdk.trackEventWithExtras(
                    "random_match_entry_show", "state", "1");
        }
        this.state = state;

        switch (state) {
            case STATE_READY: {
                titleView.setText(context.getString(R.string.sc_text_wink_entrance_title_wink));
                contentView.setText(context.getString(R.string.sc_text_wink_entrance_content_random_anonymous_chat));
                titleView.setVisibility(VISIBLE);
                contentView.setMaxLines(1);
                actionButton.setVisibility(VISIBLE);
                actionButton.setText(context.getString(R.string.sc_text_wink_entrance_button_join));
                actionButton.setTextColor(context.getResources().getColor(R.color.sc_playland_join_text_color));
                actionButton.setBackgroundResource(R.drawable.sc_selector_solid_btn_white_corner_20);

                indicatorContainer.setVisibility(View.VISIBLE);
                animating = false;

                // AnimatorSet.cancel also fires end listeners. Cancelling the forward set can
                // start the reverse set, which the next block then cancels; because
                // indicatorAnimator is already null by then, the reverse set's listener starts
                // nothing.
                if (indicatorAnimator != null) {
                    indicatorAnimator.cancel();
                    indicatorAnimator = null;
                }

                if (reverseIndicatorAnimator != null) {
                    reverseIndicatorAnimator.cancel();
                    reverseIndicatorAnimator = null;
                }

                // Full alpha is restored only after the cancels, because the end listeners that
                // cancel fires set every dot to 0.
                for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                    View indicator = indicatorContainer.getChildAt(i);
                    indicator.setAlpha(1f);
                }
            }
            break;
            case STATE_GAMING: {
                titleView.setText(context.getString(R.string.sc_text_winking_title_winking));
                contentView.setText(context.getString(R.string.sc_text_winking_content_connecting));
                contentView.setMaxLines(2);
                actionButton.setText(context.getString(R.string.sc_text_wink_entrance_button_cancel));
                actionButton.setTextColor(context.getResources().getColor(R.color.sc_playland_join_text_color));
                actionButton.setBackgroundResource(R.drawable.sc_selector_solid_btn_white_corner_20);
                actionButton.setVisibility(VISIBLE);
                indicatorContainer.setVisibility(View.VISIBLE);
                //开始动画
                if (!animating) {
                    // Because of this flag, a repeated gaming state (for example from
                    // refreshStatus) leaves the running sets alone.
                    animating = true;
                    indicatorAnimator = new AnimatorSet();
                    reverseIndicatorAnimator = new AnimatorSet();
                    List<Animator> positiveAnims = new ArrayList<>();
                    List<Animator> negativeAnims = new ArrayList<>();
                    for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                        View indicator = indicatorContainer.getChildAt(i);
                        indicator.setAlpha(0f);
                        // Each dot gets two separate 100ms fade-ins, one per set, so each set owns
                        // its own animators.
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(indicator, "alpha", 0f, 1f).setDuration(100);
                        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(indicator, "alpha", 0f, 1f).setDuration(100);
                        positiveAnims.add(objectAnimator);
                        negativeAnims.add(objectAnimator2);
                    }
                    // Reversing the second list makes the reverse set light the dots from last to
                    // first. With three dots, the forward set lights dots 0, 1 and 2 over 300ms,
                    // then all drop to alpha 0, then the reverse set lights 2, 1 and 0, and this
                    // repeats until the sets are cancelled.
                    Collections.reverse(negativeAnims);
                    indicatorAnimator.playSequentially(positiveAnims);
                    reverseIndicatorAnimator.playSequentially(negativeAnims);
                    indicatorAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                                View indicator = indicatorContainer.getChildAt(i);
                                indicator.setAlpha(0f);
                            }
                            // The null checks end the back-and-forth once setState or
                            // onDetachedFromWindow has cleared the other field.
                            if (reverseIndicatorAnimator != null) {
                                reverseIndicatorAnimator.start();
                            }
                        }
                    });

                    reverseIndicatorAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                                View indicator = indicatorContainer.getChildAt(i);
                                indicator.setAlpha(0f);
                            }
                            if (indicatorAnimator != null) {
                                indicatorAnimator.start();
                            }
                        }
                    });
                    indicatorAnimator.start();
                }
            }
            break;
            // The next state hides the dots (INVISIBLE keeps their space), stops the animation and
            // gives the button its own text, color and background.
            case STATE_NEXT: {
                titleView.setText(context.getString(R.string.sc_text_next_wink_title_next_wink));
                contentView.setText(context.getString(R.string.sc_text_next_wink_content_next_wink));
                contentView.setMaxLines(2);
                actionButton.setVisibility(VISIBLE);

                indicatorContainer.setVisibility(View.INVISIBLE);
                animating = false;

                if (indicatorAnimator != null) {
                    indicatorAnimator.cancel();
                    indicatorAnimator = null;
                }

                if (reverseIndicatorAnimator != null) {
                    reverseIndicatorAnimator.cancel();
                    reverseIndicatorAnimator = null;
                }

                for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                    View indicator = indicatorContainer.getChildAt(i);
                    indicator.setAlpha(1f);
                }
                actionButton.setText(context.getString(R.string.sc_discover_out_of_times));
                actionButton.setTextColor(context.getResources().getColor(R.color.text_color_white));
                actionButton.setBackgroundResource(R.drawable.background_gray_round_corner_20dp);
            }
            break;
            default:
                break;
        }
    }

    /**
     * The gaming dots' two sets restart each other without end, so they are cancelled when the
     * banner leaves the window; the next gaming state starts them again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both fields are cleared first, so neither end listener starts the other set.
        AnimatorSet[] running = {indicatorAnimator, reverseIndicatorAnimator};
        indicatorAnimator = null;
        reverseIndicatorAnimator = null;
        animating = false;
        for (AnimatorSet set : running) {
            if (set != null) {
                set.cancel();
            }
        }
    }

    /**
     * Sends the join request. setState(STATE_GAMING) runs before requesting is set, so it is not
     * ignored, and the button stays deselected until a callback answers.
     */
    private void startJoin() {
        // Returns while another request is pending or when checkNetworkAndToast returns true.
        if (requesting || ChatTimeUtils.checkNetworkAndToast(context)) {
            return;
        }

        // The join goes to onGenderFilterLocked instead of the request when isVipOrFemale() is
        // false, sessionStartTime is below superLikeLimit and coinCost is not 0.
        if (!UserManager.getInstance().getCurrentUser().isVipOrFemale()
                && UserManager.getInstance().sessionStartTime < UserManager.getInstance().superLikeLimit
                && coinCost != 0) {
            jumpListener.onGenderFilterLocked();
            return;
        }

        setState(STATE_GAMING);
        actionButton.setSelected(false);
        requesting = true;

        matchRequester.fetchActivity101(context, new PlayLandApi.ActivityCallback() {
            @Override
            public void onSuccess(String data) {
                // With a null context or an invalid host, the callback returns before touching the
                // view and leaves requesting as it is.
                if (context == null || (jumpListener != null && jumpListener.isHostInvalid())) {
                    return;
                }

                // On success the gaming state set before the request stays; only the flag and the
                // button selection are restored.
                requesting = false;
                actionButton.setSelected(true);
            }

            @Override
            public void onError(int status, String msg) {
                if (context == null || (jumpListener != null && jumpListener.isHostInvalid())) {
                    return;
                }

                // requesting is cleared before showReadyState so that its setState is not ignored.
                // Status 1004 then goes to onEditProfile, 8005 to onGenderFilterLocked and 301 to
                // onLoginRequired, each skipped when no listener is set; any other status shows a
                // network error.
                requesting = false;
                showReadyState();
                if (status == 1004) {
                    if (jumpListener != null) {
                        jumpListener.onEditProfile();
                    }
                } else if (status == 8005) {
                    if (jumpListener != null) {
                        jumpListener.onGenderFilterLocked();
                    }
                } else if (status == 301) {
                    if (jumpListener != null) {
                        jumpListener.onLoginRequired();
                    }
                } else {
                    ChatTimeUtils.showNetworkError(context);
                }
            }
        });
    }

    /**
     * Works like startJoin but for leaving: the banner switches to ready at once, before the
     * request is answered, and a failure restores it.
     */
    private void startLeave() {
        if (requesting || ChatTimeUtils.checkNetworkAndToast(context)) {
            return;
        }

        setState(STATE_READY);
        actionButton.setSelected(false);
        requesting = true;

        matchRequester.fetchActivity101Alt(context, new PlayLandApi.ActivityCallback() {
            @Override
            public void onSuccess(String data) {
                if (context == null || (jumpListener != null && jumpListener.isHostInvalid())) {
                    return;
                }

                requesting = false;
                actionButton.setSelected(true);
            }

            @Override
            public void onError(int status, String msg) {
                if (context == null || (jumpListener != null && jumpListener.isHostInvalid())) {
                    return;
                }

                requesting = false;
                // Status 8001 keeps the ready state. Every other status, whatever accountException
                // returns, shows a network error and puts the banner back in gaming.
                if (status == 8001) {
                    showReadyState();
                } else if (!ResponseCallback.accountException(status)) {
                    ChatTimeUtils.showNetworkError(context);
                    showConnectingState();
                } else {
                    ChatTimeUtils.showNetworkError(context);
                    showConnectingState();
                }
            }
        });
    }

    /**
     * Lets hosts sync the banner with the server. It returns early with no context, when
     * checkNetworkAndToast returns true, or when there is no current user.
     */
    public void refreshStatus() {
        if (context == null || ChatTimeUtils.checkNetworkAndToast(context) || UserManager.getInstance().getCurrentUser() == null) {
            return;
        }

        matchRequester.fetchDatingStatus101(new PlayLandApi.DatingStatusCallback() {
            @Override
            public void onSuccess(DatingStatusResponse response) {
                if (context == null || (jumpListener != null && jumpListener.isHostInvalid())) {
                    return;
                }

                // surplus is stored even while a pending request blocks setState, so the guidance
                // dialog sees the latest count.
                surplus = response.surplus;
                int newState;

                // Being in a match maps to gaming; otherwise the state is ready while surplus is
                // above 0, and next at 0 or below. For example, surplus 2 with inTheMatch false
                // gives ready. expireTime is only overwritten when the response value is not
                // negative.
                if (response.inTheMatch) {
                    newState = STATE_GAMING;
                } else {
                    if (response.surplus > 0) {
                        newState = STATE_READY;
                        if (response.expireTime >= 0) {
                            expireTime = response.expireTime;
                        }
                    } else {
                        newState = STATE_NEXT;
                        if (response.expireTime >= 0) {
                            expireTime = response.expireTime;
                        }
                    }
                }

                // Still returns early while a join or leave request is pending; the state field
                // then keeps the shown state, which the clicks route on.
                setState(newState);
            }

            @Override
            public void onError(int status, String msg) {
                // Only status 301 is acted on; other errors leave the banner unchanged.
                if (status == 301) {
                    if (jumpListener != null) {
                        jumpListener.onLoginRequired();
                    }
                }
            }
        });
    }

    public void setJumpListener(BannerJumpListener listener) {
        jumpListener = listener;
    }

    /**
     * Both helpers run only after requesting has been cleared, so their setState applies, and both
     * reselect the button that the request deselected.
     */
    private void showReadyState() {
        setState(STATE_READY);
        actionButton.setSelected(true);
    }

    private void showConnectingState() {
        setState(STATE_GAMING);
        actionButton.setSelected(true);
    }

    /**
     * 自动触发加入聊天
     */
    public void triggerJoin() {
        // Follows the same rule as a click: only the ready state starts a join.
        if (state == STATE_READY) {
            onJoinClick();
        }
    }
}
