/*
 * Runs the UI around the match-card deck. It switches between the loading, radar search, empty,
 * network-error and hidden-card layouts, shows queued match-success dialogs one after another, and
 * raises tip, rate and purchase dialogs while logging analytics events through ChallengeSdk. Card
 * actions and reloading go to the presenter (MatchCardCallback). Results from activities started
 * here come back through onActivityResult, which mostly ends in refreshMatches. initViews must run
 * after rootView is set and before any method that touches the views; counters filled by
 * onInitResult and push messages are saved back to UserManager in onDestroy.
 */
package com.cydelor.challenge.card;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.BaseFragment;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.help.HelpActivity;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.server.model.ChallengeInitResult;
import com.cydelor.challenge.server.model.UserSettingRespond;
import com.cydelor.challenge.setting.FeedbackActivity;
import com.cydelor.challenge.setting.SettingActivity;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.userprofile.GenderAndBirthdayEditActivity;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.CountdownManager;
import com.cydelor.challenge.util.CountdownTimer;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.ViewAnimations;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LocationUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.glide.GlideBitmapLoader;
import com.cydelor.login.LoginController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MatchCardFragment extends BaseFragment implements CountdownManager.CountdownListener {
    /**
     * Receives card events from this fragment: refreshMatches calls onCardsExhausted,
     * showAccountDialog calls onCardSwipeRight and showSuperLikeNotice calls onMatchItemClick.
     * Nothing in this class assigns it, so it must be set before any of those paths run.
     */
    MatchCardCallback presenter;

    public View rootView;

    public FrameLayout animationLayout;
    public View noUserLayout;
    public ImageView emptyIcon;
    public TextView emptyFeedbackText;
    public TextView emptyTryWinkText;
    public LinearLayout networkErrorLayout;
    public TextView networkErrorRetryText;
    public RelativeLayout findingLayout;
    public LinearLayout loadingLayout;
    public CircleImageView userImage;

    /**
     * Snapshot of the current user, reloaded from UserManager by refreshUserData, refreshMatches,
     * showNextMatch and onActivityResult; isMatchFiltered and showRadar read it.
     */
    public UserBaseInfo userInfo;
    public ObjectAnimator rewindAnimator;
    public ObjectAnimator radarAnimator;
    public FrameLayout radarBackground;
    public ImageView radarImage;
    public ImageView radarLargeImage;
    /**
     * One-shot flag for trackLike and trackDislike: when set, the next swipe-sourced event is
     * dropped and the flag cleared, while click events ignore it and leave it set.
     */
    public boolean suppressNextSwipe;
    public boolean superLikeTipShown;
    public boolean quitTipsShown = false;
    public boolean otherInfoPrompted = false;
    public boolean resumed = false;
    public boolean findUserPrompted = false;
    public boolean swipeEnabled = true;
    /**
     * Set while the purchase dialog or a match-success dialog is open and cleared by their dismiss
     * listeners; showPurchaseDialog and showNextMatch both return early while it is true.
     */
    public boolean dialogShowing = false;
    /**
     * Countdown length from the last successful init result, passed to
     * CountdownTimer.startCountdown.
     */
    public long ttl;
    public View hideCardLayout;
    public Dialog accountDialog;
    public TextView hideCardAccountText;
    public CardListener callback;

    /**
     * Pending match-success entries. showNextMatch takes index 0 and addMatch inserts at index 0,
     * so the newest match is shown first. The list copies its array on every add or remove.
     */
    public List<UserMatchModel> matchQueue = new CopyOnWriteArrayList<>();
    public int superLikeCount = 0;
    public int beLikedNum = 0;
    public int matchNum = 0;
    public int sentSuperLikeNum = 0;
    public int rewindNum = 0;
    /**
     * Formatted into the super-like purchase dialog text; onStateChanged raises it to 6 for VIP
     * users.
     */
    public int freeSuperLikeNum = 1;
    /**
     * Formatted into the rewind purchase dialog text.
     */
    public int freeRewindNum = 1;
    public Dialog purchaseDialog;
    /**
     * Raised by onLikeMessage for a like push, and read and cleared through hasPendingLike and
     * setPendingLike.
     */
    public boolean likeReceived;
    public TextView goldQtyText;

    /**
     * Counts the entries showNextMatch takes from the queue; together with matchLimit it is passed
     * to ChallengePrefs.shouldShowRateDialog in shouldLoadOnDemand.
     */
    public int matchCount = 0;
    public int matchLimit = 0;
    /**
     * Result of the last showEmptyState check: true when there is no current user or
     * isMatchFiltered reports the settings as filtering.
     */
    public boolean noOneFound = false;
    public boolean pendingRefresh = false;

    /**
     * Replaced by today's date string in refreshUserData.
     */
    public String sessionId = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onTick(long ms) {
    }


    @Override
    public void onStop() {
        // Persists UserManager's cached init result on every stop, including any counts
        // refillPurchase wrote into it.
        UserManager.getInstance().saveChallengeInit();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Animators are cancelled here rather than ended, so they stop where they are instead of
        // jumping to their final values as in stopAnimators.
        if (rewindAnimator != null) rewindAnimator.cancel();
        if (radarAnimator != null) radarAnimator.cancel();
        if (UserManager.getInstance().getChallengeInit() != null) {
            // The first argument is 100 minus the init result's likeNum; for example, likeNum 30
            // saves 70. The null check skips only this daily save when no init result has loaded,
            // and the total counts below are saved regardless.
            UserManager.getInstance().saveDailyCounts(100 - UserManager.getInstance().getChallengeInit().likeNum, superLikeCount, matchNum);
        }
        UserManager.getInstance().saveTotalCounts(beLikedNum, matchNum, sentSuperLikeNum, rewindNum);

        if (animationLayout != null) {
            animationLayout.clearAnimation();
        }

        if ((accountDialog != null) && (accountDialog.isShowing())) {
            accountDialog.dismiss();
            accountDialog.cancel();
        }
        // Stops location updates, clears CountdownTimer's listeners and removes this listener from
        // CountdownManager, so neither timer calls back into the destroyed fragment.
        LocationUtils.stopLocation(activity);
        CountdownTimer.getInstance().clearListeners();
        CountdownManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean shouldLoadOnDemand() {

        // The rate dialog shows at most once per fragment instance, because quitTipsShown is set
        // after the first showing and short-circuits later calls. The method returns true only
        // when the dialog was shown; a gone activity returns false without setting the flag.
        if (!quitTipsShown && ChallengePrefs.shouldShowRateDialog(activity, matchCount, matchLimit)) {
            if (activity == null || activity.isFinishing()) {
                return false;
            }
            DialogUtils.showRateDialog(activity);
            quitTipsShown = true;
            return true;
        }
        return false;
    }

    public void refreshUserData() {
        this.userInfo = UserManager.getInstance().getCurrentUser();
        sessionId = ChatTimeUtils.todayDateString();
    }

    /**
     * Needs rootView inflated first. Every view field and accountDialog are assigned here, and
     * later methods such as setHideCardVisible, showEmptyState and showAccountDialog dereference
     * them without null checks.
     */
    public void initViews() {
        animationLayout = rootView.findViewById(R.id.rl_background_animation);
        radarBackground = animationLayout.findViewById(R.id.fl_background_radar);
        userImage = animationLayout.findViewById(R.id.riv_user_image);
        radarImage = animationLayout.findViewById(R.id.iv_radar);
        radarLargeImage = animationLayout.findViewById(R.id.iv_radar_large);
        findingLayout = rootView.findViewById(R.id.rl_finding);
        loadingLayout = rootView.findViewById(R.id.ll_loading);
        noUserLayout = rootView.findViewById(R.id.rl_background_no_user);
        emptyIcon = rootView.findViewById(R.id.iv_match_empty_icon_tips);
        emptyFeedbackText = rootView.findViewById(R.id.tv_empty_feedback);
        emptyTryWinkText = rootView.findViewById(R.id.tv_empty_try_wink);
        networkErrorLayout = rootView.findViewById(R.id.ll_network_error);
        networkErrorRetryText = rootView.findViewById(R.id.tv_network_error_retry);
        hideCardLayout = rootView.findViewById(R.id.layout_match_hide_card);
        hideCardAccountText = rootView.findViewById(R.id.tv_hide_card_enable_account);
        goldQtyText = rootView.findViewById(R.id.tv_gold_qty);

        // Created once here and reused by showAccountDialog on every tap; onDestroy dismisses it
        // if it is still showing.
        accountDialog = DialogUtils.createBaseDialog(activity);

        networkErrorRetryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the ChatTimeUtils network check returns true, the retry click stops here
                // and the error layout stays visible; otherwise the layout is hidden and matches
                // reload through refreshMatches.
                if (ChatTimeUtils.checkNetworkAndToast(activity)) {
                    return;
                }
                networkErrorLayout.setVisibility(View.GONE);
                refreshMatches();
            }
        });
        emptyFeedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.trackEventWithExtras("swipe_page_feedback_click", "click", "feedback");
                Intent intent = new Intent(activity, FeedbackActivity.class);
                // Request code 103 is matched in onActivityResult, which refreshes matches when
                // the feedback screen returns RESULT_OK.
                startActivityForResult(intent, 103);
            }
        });
        emptyTryWinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.trackEventWithExtras("swipe_page_feedback_click", "click", "trymore");
                startMatchTutorial();
            }
        });
        // The icon reacts only while enabled: showEmptyState disables it in the settings branch
        // and enables it in the feedback branch.
        emptyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatTimeUtils.checkNetworkAndToast(activity)) {
                    return;
                }
                refreshMatches();
            }
        });
        hideCardAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDialog();
            }
        });
    }

    /**
     * Showing the hide-card layout also hides the network-error, no-user and finding layouts, so
     * it is the only one of those visible; hiding it leaves the others as they were.
     */
    public void setHideCardVisible(boolean visible) {
        if (visible) {
            hideCardLayout.setVisibility(View.VISIBLE);
            networkErrorLayout.setVisibility(View.GONE);
            noUserLayout.setVisibility(View.GONE);
            findingLayout.setVisibility(View.GONE);
        } else {
            hideCardLayout.setVisibility(View.GONE);
        }
    }

    protected void startMatchTutorial() {
        ChallengeRouter.openMatchDefault(activity, 1, 3);
    }

    /**
     * Logs one social_homepage_like event whose "from" value is click_in_other, click_in_home or
     * sliding. For example, with suppressNextSwipe true, trackLike(false, x) logs nothing and
     * clears the flag, while trackLike(true, false) still logs click_in_home and keeps the flag.
     */
    public void trackLike(boolean onClick, boolean isOther) {
        if (suppressNextSwipe && !onClick) {
            suppressNextSwipe = false;
            return;
        }

        if (onClick) {
            if (isOther) {
                ChallengeSdk.trackEventWithExtras("social_homepage_like", "from", "click_in_other");
            } else {
                ChallengeSdk.trackEventWithExtras("social_homepage_like", "from", "click_in_home");
            }
        } else {
            // swipe
            ChallengeSdk.trackEventWithExtras("social_homepage_like", "from", "sliding");
        }
    }

    /**
     * Follows the same rules as trackLike for social_homepage_dislike. Both methods share
     * suppressNextSwipe, so a suppressed swipe is consumed by whichever of the two runs first.
     */
    public void trackDislike(boolean onClick, boolean isOther) {
        if (suppressNextSwipe && !onClick) {
            suppressNextSwipe = false;
            return;
        }
        if (onClick) {
            if (isOther) {
                ChallengeSdk.trackEventWithExtras("social_homepage_dislike", "from", "click_in_other");
            } else {
                ChallengeSdk.trackEventWithExtras("social_homepage_dislike", "from", "click_in_home");
            }
        } else {
            // swipe
            ChallengeSdk.trackEventWithExtras("social_homepage_dislike", "from", "sliding");
        }
    }

    public void refreshMatches() {
        // Returns without doing anything when the activity is finishing or NetworkUtils reports no
        // network; no error layout is shown from here.
        if (isActivityGone() || !NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        // get latest
        userInfo = UserManager.getInstance().getCurrentUser();

        // userInfo is reloaded first so code in this fragment that reads it, such as
        // isMatchFiltered, sees the latest profile.
        presenter.onCardsExhausted();
    }

    /**
     * Returns true only when a specific show-me gender is set that differs from the user's own
     * gender and the age and distance settings are exactly 13, 55 and 100. Example: showMeGender
     * 2, gender 1, ages 13–55 and distance 100 give true; any other age range gives false, and
     * showMeGender 0 always gives false. userInfo must be non-null.
     */
    private boolean isMatchFiltered(int showMeGender, int startAge, int endAge, int showMeDistance) {
        if ((showMeGender == 0) || (showMeGender == userInfo.gender)) {
            return false;
        } else if ((startAge == 13) && (endAge == 55) && (showMeDistance == 100)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Relies on initViews having created accountDialog. After showing the dialog it reports a
     * right swipe to the presenter and hides the hide-card layout.
     */
    private void showAccountDialog() {
        if (ChatTimeUtils.checkNetworkAndToast(activity)) {
            return;
        }
        accountDialog.show();
        presenter.onCardSwipeRight();
        hideCardLayout.setVisibility(View.GONE);
    }

    /**
     * reachEnd matters only in the feedback branch, where true selects the try-again message and
     * false the something-went-wrong message.
     */
    public void showEmptyState(boolean reachEnd) {
        if (isActivityGone()) {
            return;
        }
        TextView emptyNotify =  noUserLayout.findViewById(R.id.tv_no_both_data_notify);
        TextView retry =  noUserLayout.findViewById(R.id.tv_empty_retry);
        // A missing current user forces noOneFound to true, which selects the feedback branch
        // below.
        if(UserManager.getInstance().getCurrentUser() == null){
            noOneFound = true;
        }else {
            UserSettingRespond.UserSettingConfig userSettingConfig = ChallengePrefs.getUserSettingConfig(activity);
            int startAge = userSettingConfig.minAge;
            int endAge = userSettingConfig.maxAge;
            int showMeGender = userSettingConfig.showMeGender;
            int showMeDistance = userSettingConfig.maxDistance;
            noOneFound = isMatchFiltered(showMeGender, startAge, endAge, showMeDistance);
        }

        // The settings branch runs when the filters are not the isMatchFiltered case and the build
        // is not the snap package. It disables the icon, hides the feedback links and shows the
        // retry button with the settings label. Every other case, including the snap package,
        // takes the feedback branch, where the retry button is hidden.
        if (!noOneFound && !PackageHelper.isSnapPackage()) {
            emptyIcon.setImageResource(R.drawable.sc_icon_match_empty);
            emptyIcon.setEnabled(false);
            emptyFeedbackText.setVisibility(View.GONE);
            emptyTryWinkText.setVisibility(View.GONE);
            emptyNotify.setText(DisplayUtils.getString(activity, R.string.sc_text_main_no_one_expand));
            retry.setVisibility(View.VISIBLE);
            retry.setText(activity.getString(R.string.sc_text_main_no_one_expand_button_setting));
        } else {
            if (reachEnd) {
                emptyNotify.setText(DisplayUtils.getString(activity, R.string.sc_text_main_no_one_try_again));
            } else {
                emptyNotify.setText(DisplayUtils.getString(activity, R.string.sc_text_main_oh_wrong));
            }

            emptyIcon.setImageResource(R.drawable.sc_icon_match_empty);
            emptyIcon.setEnabled(true);
            ChallengeSdk.trackEvent("swipe_page_feedback_show");
            emptyFeedbackText.setVisibility(View.VISIBLE);
            emptyTryWinkText.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            retry.setText(activity.getString(R.string.sc_button_swipe_page_retry));
        }

        // The retry listener is replaced on every call and always opens SettingActivity with
        // request code 6 through startActivityWithInfo, whichever branch ran.
        retry.setOnClickListener(v -> {
            startActivityWithInfo(activity, SettingActivity.class, new BaseActivityInfo(), 6);
        });
    }

    /**
     * Builds a new Dialog on each call. cancelType 1002 styles it for super likes and 1003 for
     * rewinds; any other value keeps the layout's own texts and images.
     */
    public void showPurchaseDialog(final int cancelType) {
        if (dialogShowing) {
            return;
        }
        purchaseDialog = new Dialog(activity, R.style.Theme_dialog);
        purchaseDialog.setContentView(R.layout.dialog_purchase);
        if (purchaseDialog.getWindow() != null) {
            // -1 and -2 are the LayoutParams values for match-parent width and wrap-content
            // height.
            purchaseDialog.getWindow().setLayout(-1, -2);
        }
        purchaseDialog.setCancelable(true);
        purchaseDialog.setCanceledOnTouchOutside(true);
        View upperHalfBg = purchaseDialog.findViewById(R.id.view_dialog_upper_half_bg);
        TextView tvDialogTitle = purchaseDialog.findViewById(R.id.tv_dialog_title);
        ImageView ivDialogPurchaseIcon = purchaseDialog.findViewById(R.id.iv_dialog_purchase_icon);
        TextView tvDialogDetailBold = purchaseDialog.findViewById(R.id.tv_detail_bold);
        TextView tvDialogDetailNormal = purchaseDialog.findViewById(R.id.tv_detail_normal);
        View llDialogPurchaseSales = purchaseDialog.findViewById(R.id.ll_dialog_purchase_sales);
        TextView tvPurchaseHeadline = purchaseDialog.findViewById(R.id.tv_purchase_headline);
        TextView tvPurchaseInfo = purchaseDialog.findViewById(R.id.tv_product_info);
        TextView tvPurchase = purchaseDialog.findViewById(R.id.tv_product_new_price);
        TextView tvPrice = purchaseDialog.findViewById(R.id.tv_product_old_price);
        TextView tvCancel = purchaseDialog.findViewById(R.id.tv_cancel);
        TextView tvBuy = purchaseDialog.findViewById(R.id.tv_purchase);
        // Strikes through the old price shown next to the new one.
        tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        if (cancelType == 1002) {
            upperHalfBg.setBackgroundResource(R.drawable.sc_shape_gradient_purchase_superlike);
            tvDialogTitle.setText(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_title_out_of_superlike));
            ivDialogPurchaseIcon.setImageResource(R.drawable.sc_dialog_superlikes);
            tvDialogDetailBold.setText(String.format(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_content_1_free_superlike), freeSuperLikeNum));
            tvDialogDetailNormal.setText(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_content_out_of_superlike));
            llDialogPurchaseSales.setBackgroundResource(R.drawable.sc_shape_dialog_purchase_superlike_price_bg);
            tvPurchaseHeadline.setTextColor(getResources().getColor(R.color.text_color_purchase_superlike));
            tvPurchaseInfo.setText(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_product_info_superlike));
            tvPrice.setText("$1.99");
            tvPurchase.setText("$0.99");
            tvBuy.setText(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_superlike_button_purchase));
            tvBuy.setBackgroundResource(R.drawable.sc_shape_purchase_superlike_confirm);
        } else if (cancelType == 1003) {
            upperHalfBg.setBackgroundResource(R.drawable.sc_shape_gradient_purchase_rewind);
            tvDialogTitle.setText(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_title_out_of_rewind));
            ivDialogPurchaseIcon.setImageResource(R.drawable.sc_dialog_rewind);
            tvDialogDetailBold.setText(String.format(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_content_1_free_rewind), freeRewindNum));
            tvDialogDetailNormal.setText(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_content_get_more_rewind));
            llDialogPurchaseSales.setBackgroundResource(R.drawable.sc_shape_dialog_purchase_rewind_price_bg);
            tvPurchaseHeadline.setTextColor(getResources().getColor(R.color.text_color_purchase_rewind));
            tvPurchaseInfo.setText(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_product_info_rewind));
            tvPrice.setText("$1.99");
            tvPurchase.setText("$0.99");
            tvBuy.setText(DisplayUtils.getString(activity, R.string.sc_dialog_purchase_rewind_button_purchase));
            tvBuy.setBackgroundResource(R.drawable.sc_shape_purchase_rewind_confirm);
        }

        // Dismisses first, so the dismiss listener resets dialogShowing, then passes cancelType to
        // callback.onToast. The tracking below treats any value other than 1002 as a rewind.
        tvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseDialog.dismiss();
                if (callback != null) {
                    callback.onToast(cancelType);
                }

                // tracking
                if (cancelType == 1002) {
                    ChallengeSdk.trackEventWithExtras("tips_dialog_in_purchasing_click", "type", "superlike");
                } else {
                    ChallengeSdk.trackEventWithExtras("tips_dialog_in_purchasing_click", "type", "rewind");
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseDialog.dismiss();
            }
        });

        purchaseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        // When the activity is gone, the dialog is built but never shown and dialogShowing stays
        // false, so a later call can try again.
        if (!isActivityGone()) {
            purchaseDialog.show();
            dialogShowing = true;

            // tracking
            if (cancelType == 1002) {
                ChallengeSdk.trackEventWithExtras("tips_dialog_in_purchasing_show", "type", "superlike");
            } else {
                ChallengeSdk.trackEventWithExtras("tips_dialog_in_purchasing_show", "type", "rewind");
            }
        }
    }

    public void showQuitTips() {
        if (isActivityGone()) {
            return;
        }

        // The shown flag is saved before the dialog opens, so the tip counts as shown even if the
        // user leaves without choosing.
        ChallengePrefs.saveQuitDialogShown(activity, true);

        String headlineText = new String(Character.toChars(10084));//❤

        ChallengeSdk.trackEvent("chat_tips_quit_dialog_pv");

        DialogUtils.showTipsDialog(activity, getString(R.string.sc_dialog_tips_title_quit_1),
                String.format(getString(R.string.sc_dialog_tips_content_quit_1), headlineText),
                R.drawable.sc_tips_dialog_quit, false,
                getString(R.string.sc_dialog_tips_button_quit_see_detail),
                getString(R.string.sc_dialog_tips_button_quit_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The details button opens HelpActivity with an empty bundle info.
                        ActivityLauncher.startActivity(activity, HelpActivity.class,
                                new HelpActivity.ActivityBundleInfo());
                        ChallengeSdk.trackEventWithExtras("chat_tips_quit_dialog_click", "value", "details");
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_tips_quit_dialog_click", "value", "got it");
                    }
                });
    }

    public void showSuperLikeTips(final View.OnClickListener onSuperLikeClickListener) {

        if (isActivityGone()) {
            return;
        }
        // Math.random() is below 1, so index is 0, 1 or 2: 0 picks variant 2, 1 picks variant 3
        // and 2 keeps variant 1. Example: 0.7 × 3 = 2.1, truncated to 2, keeps variant 1.
        int index = (int) (Math.random() * 3);
        String titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_use_superlike_1);
        String contentText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_use_superlike_1);
        if (index == 0) {
            titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_use_superlike_2);
            contentText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_use_superlike_2);
        } else if (index == 1) {
            titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_use_superlike_3);
            contentText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_use_superlike_3);
        }

        String superLikeSymbol = EmojiUtils.fromCodePoint(128152);//带有箭头的丘比特
        // The same symbol is passed three times to fill the content string's placeholders.
        String description = String.format(contentText, superLikeSymbol, superLikeSymbol, superLikeSymbol);
        ChallengeSdk.trackEvent("chat_tips_super_like_dialog_pv");
        DialogUtils.showNormalTips(activity, titleText, description, R.drawable.sc_tips_dialog_superlike,
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_use_superlike_cancel),
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_use_superlike_try_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_tips_super_like_dialog_click", "value", "user_cancel");
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_tips_super_like_dialog_click", "value", "ok");
                        // Calls the caller's listener with a null View, so that listener must not
                        // use its argument.
                        onSuperLikeClickListener.onClick(null);
                    }
                });

        // Runs right after the dialog is requested, not on a button press, so the guidance is
        // dismissed whichever button the user picks, or if none is picked.
        ChallengePrefs.dismissSuperLikeGuidanceDialog(activity);
    }

    public void showRewindTips() {

        if (isActivityGone()) {
            return;
        }

        // index is 0 or 1: 0 switches to variant 2 and 1 keeps variant 1. The emoji is formatted
        // into whichever content string is chosen.
        int index = (int) (Math.random() * 2);
        String emoji = new String(Character.toChars(128526));
        String titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_use_rewind_1);
        String contentText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_use_rewind_1);
        if (index == 0) {
            titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_use_rewind_2);
            contentText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_use_rewind_2);
        }
        String description = String.format(contentText, emoji);

        ChallengeSdk.trackEvent("chat_tips_rewind_dialog_pv");
        DialogUtils.showNormalTips(activity, titleText, description, R.drawable.sc_tips_dialog_rewind,
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_use_rewinds_cancel),
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_use_rewinds_try_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_tips_rewind_dialog_click", "value", "user_cancel");
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_tips_rewind_dialog_click", "value", "ok");
                        // The try-now button replays the rewind animation only if rewindAnimator
                        // has been set; otherwise it only logs the click.
                        if (rewindAnimator != null) {
                            rewindAnimator.start();
                        }
                    }
                });

        ChallengePrefs.dismissCancelGuidanceDialog(activity);
    }

    public void showFindUserTips() {
        if (isActivityGone()) {
            return;
        }

        // Uses the same 0-or-1 choice as showRewindTips. findUserPrompted and the shown mark are
        // set before the dialog appears, whatever the user answers.
        int index = (int) (Math.random() * 2);
        String titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_find_user_1);
        String emoji = new String(Character.toChars(128540));
        String description = String.format(DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_find_user_1), emoji);

        if (index == 0) {
            titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_find_user_2);
            description = String.format(DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_find_user_2), emoji);
        }

        findUserPrompted = true;
        ChallengePrefs.markSettingDialogShown(activity);
        ChallengeSdk.trackEvent("chat_setting_dialog_pv");
        DialogUtils.showNormalTips(activity, titleText, description, R.drawable.sc_tips_dialog_setting,
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_find_user_cancel),
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_find_user_setting),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_setting_dialog_click", "value", "user_cancel");
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_setting_dialog_click", "value", "ok");
                        // Opens the settings screen with request code 6 through the activity, as
                        // the empty-state retry button does.
                        startActivityWithInfo(activity, SettingActivity.class,
                                new BaseActivityInfo(), 6);
                    }
                });
    }

    public void showUpdatePhotoTips() {
        if (isActivityGone()) {
            return;
        }

        // index 0 uses a second emoji with variant 2, index 1 keeps the first emoji with variant
        // 3, and index 2 keeps variant 1.
        int index = (int) (Math.random() * 3);
        String titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_update_photo_1);
        String emoji = new String(Character.toChars(0x1F601));
        String description = String.format(DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_update_photo_1), emoji);
        if (index == 0) {
            String emoji2 = new String(Character.toChars(0x1F609));
            titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_update_photo_2);
            description = String.format(DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_update_photo_2), emoji2);
        } else if (index == 1) {
            titleText = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_update_photo_3);
            description = String.format(DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_update_photo_3), emoji);
        }

        ChallengeSdk.trackEvent("chat_photo_dialog_pv");
        DialogUtils.showNormalTips(activity, titleText, description, R.drawable.sc_tips_dialog_avator_reality,
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_update_photos_cancel),
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_update_photos),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_photo_dialog_pv_click", "value", "user_cancel");
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_photo_dialog_pv_click", "value", "ok");
                        UserBaseInfo myInfo = UserManager.getInstance().getCurrentUser();
                        // Opens the user's own profile, passing 2 as the last argument. Requires a
                        // current user, since its fields are read without a null check.
                        ChallengeRouter.openUserProfileFromFragmentNoView(MatchCardFragment.this, myInfo.uid, myInfo.userName, myInfo.headImg, myInfo.subType, "", 2);
                    }
                });

        ChallengePrefs.markUpdatePictureShown(activity);
    }

    public void showOtherInfoTips() {
        if (isActivityGone()) {
            return;
        }

        // Set before the dialog shows, so the prompt counts as made even if it is dismissed.
        otherInfoPrompted = true;
        // index 0 or 1 switches the title and content to variant 2 or 3 with the second emoji;
        // index 2 keeps variant 1 with the first emoji.
        int index = (int) (Math.random() * 3);
        String title = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_other_info_1);
        String emoji = new String(Character.toChars(0x1F604));
        String content = String.format(DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_other_info_1), emoji);

        String emoji2 = new String(Character.toChars(0x1F618));
        if (index == 0) {
            title = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_other_info_2);
            content = String.format(DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_other_info_2), emoji2);
        } else if (index == 1) {
            title = DisplayUtils.getString(activity, R.string.sc_dialog_tips_title_other_info_3);
            content = String.format(DisplayUtils.getString(activity, R.string.sc_dialog_tips_content_other_info_3), emoji2);
        }

        ChallengeSdk.trackEvent("chat_supplement_dialog_pv");
        DialogUtils.showNormalTips(activity, title, content, R.drawable.sc_tips_dialog_info,
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_other_info_cancel),
                DisplayUtils.getString(activity, R.string.sc_dialog_tips_button_other_info),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_supplement_dialog_click", "value", "user_cancel");
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_supplement_dialog_click", "value", "ok");
                        completeProfile();
                    }
                });
    }

    /**
     * Shows one match-success dialog at a time from matchQueue and chains to the next through the
     * dialog's dismiss listener, so the queue drains one dialog after another. Nothing happens on
     * an empty queue or while dialogShowing is true; in the latter case the entry stays queued,
     * and matchCount rises only for entries actually taken.
     */
    private void showNextMatch() {
        if (CollectionUtils.isEmpty(matchQueue)) {
            return;
        }

        if (dialogShowing) {
            return;
        }

        matchCount++;
        // show popup
        final UserMatchModel nextMatch = matchQueue.get(0);
        matchQueue.remove(0);
        // The own image of the latest user, an empty headImg taking firstImage as
        // UserManager.loadUserFromPrefs fills it (a new avatar sets only firstImage).
        userInfo = UserManager.getInstance().getCurrentUser();
        final String myHeadImg = StringUtils.isEmpty(userInfo.headImg) ? userInfo.firstImage : userInfo.headImg;

        // One callback serves both image loads. count starts at 2 and drops on each
        // onResourceReady call, and the dialog is built only when it reaches 0, after two bitmaps
        // have arrived.
        GlideBitmapLoader.LoadCallback callback = new GlideBitmapLoader.LoadCallback() {
            Bitmap otherBmp;
            Bitmap myheadBmp;
            int count = 2;

            @Override
            public void onResourceReady(Bitmap resource, String url) {
                count--;
                if (url.equals(nextMatch.getHeadImageUrl())) {
                    otherBmp = resource;
                }

                // If both URLs are equal, each callback fills both bitmaps.
                if (url.equals(myHeadImg)) {
                    myheadBmp = resource;
                }

                // On the first of the two callbacks count is 1, so the else branch runs and clears
                // dialogShowing, and the dialog opens on the second. The else branch also runs
                // when the activity is finishing at count 0.
                if (count == 0 && !isActivityGone()) {
                    try {
                        Dialog dialog = DialogUtils.showMatchSuccessDialog(activity, nextMatch,
                                otherBmp, myheadBmp, R.string.dialog_match_success_keep_swiping);
                        dialog.setCancelable(true);
                        dialog.show();
                        // Set after show, so showPurchaseDialog and later showNextMatch calls wait
                        // until this dialog is dismissed.
                        dialogShowing = true;
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogShowing = false;
                                ChallengeSdk.trackEvent("social_match_dialog_cancel_click");
                                // Dismissing re-enters showNextMatch, which takes the next queued
                                // match if there is one.
                                showNextMatch();
                            }
                        });
                    } catch (Exception ex) {
                    }

                } else {
                    dialogShowing = false;
                }
            }

            @Override
            public void onLoadFailed() {
            }
        };
        // Checked after the entry was removed from the queue, so a match taken while the activity
        // is destroyed is dropped.
        if (AppUtils.isActivityDestroyed(activity)) {
            return;
        }
        GlideBitmapLoader.of((Context) activity).setUrl(nextMatch.getHeadImageUrl())
                .setCallback(callback).loadWithSmallScreenWebp();

        GlideBitmapLoader.of((Context) activity).setUrl(myHeadImg)
                .setCallback(callback).loadWithSmallScreenWebp();
    }

    /**
     * Puts the match at the front so it shows before older queued ones; if a dialog is already
     * open, it waits until that dialog is dismissed.
     */
    public void addMatch(final UserMatchModel nextMatch) {
        matchQueue.add(0, nextMatch);
        showNextMatch();
    }

    /**
     * Outside the snap package, checks gender, then birthday, then photo, and opens the first
     * missing step; gender and birthday both open GenderAndBirthdayEditActivity with request code
     * 2, matched in onActivityResult. A missing photo or a complete profile opens the own profile
     * screen. Each path records its step in complete_profile_type before logging the start event.
     */
    public void completeProfile() {
        if (PackageHelper.isSnapPackage()) {
            ChallengeRouter.onFragmentEvent(this, 4, 2);
        } else {
            Map<String, String> paramsMap = new HashMap<>();
            if (!UserManager.getInstance().hasValidGender()) {
                startActivityForResult(new Intent(activity, GenderAndBirthdayEditActivity.class), 2);
                paramsMap.put("complete_profile_type", "complete_profile_gender");
            } else if (!UserManager.getInstance().hasValidBirthday()) {
                startActivityForResult(new Intent(activity, GenderAndBirthdayEditActivity.class), 2);
                paramsMap.put("complete_profile_type", "complete_profile_birthday");
            } else if (!UserManager.getInstance().hasPhoto()) {
                UserBaseInfo myInfo = UserManager.getInstance().getCurrentUser();
                ChallengeRouter.openUserProfileFromFragmentNoView(MatchCardFragment.this, myInfo.uid, myInfo.userName, myInfo.headImg, myInfo.subType, "", 2);
                paramsMap.put("complete_profile_type", "complete_profile_avatar");
            } else {
                UserBaseInfo myInfo = UserManager.getInstance().getCurrentUser();
                ChallengeRouter.openUserProfileFromFragmentNoView(MatchCardFragment.this, myInfo.uid, myInfo.userName, myInfo.headImg, myInfo.subType, "", 2);
                paramsMap.put("complete_profile_type", "complete_profile_all");
            }
            // track action start event
            ChallengeSdk.trackEventMap("event_id_complete_profile_start", paramsMap);
        }
    }

    /**
     * Does nothing before rootView exists. Otherwise it spins the loading icon and shows the
     * loading layout while hiding the finding and no-user layouts; the network-error layout is
     * left as it was.
     */
    public void showLoading() {
        if (rootView == null) return;
        ImageView loadingView = rootView.findViewById(R.id.iv_loading);
        ViewAnimations.startSpin(loadingView);

        loadingLayout.setVisibility(View.VISIBLE);
        findingLayout.setVisibility(View.GONE);
        noUserLayout.setVisibility(View.GONE);
    }

    public void showRadar() {
        noUserLayout.setVisibility(View.GONE);
        animationLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        findingLayout.setVisibility(View.VISIBLE);

        // Requires a current user. VIP users get the VIP border colour and radar images, all
        // others the default ones.
        if (UserManager.getInstance().getCurrentUser().isVipUser()) {
            userImage.setBorderColor(ContextCompat.getColor(activity, R.color.sc_vip_radar_border_color));
            radarImage.setImageResource(R.drawable.sc_image_background_radar_vip);
            radarLargeImage.setImageResource(R.drawable.sc_image_background_radar_vip_big);
        } else {
            userImage.setBorderColor(ContextCompat.getColor(activity, R.color.background_white));
            radarImage.setImageResource(R.drawable.sc_image_background_radar);
            radarLargeImage.setImageResource(R.drawable.sc_image_background_radar_big);
        }

        // Falls back to the bundled drawable when userInfo or its headImg is missing; otherwise
        // the avatar is requested at the 100x100 scale.
        if (userInfo != null && !StringUtils.isEmpty(userInfo.headImg)) {
            GlideBitmapLoader.of((Context) activity).setScale(BitmapServerUtil.Scale.C_100_100).setUrl(userInfo.headImg).setCallback(new GlideBitmapLoader.LoadCallback() {
                @Override
                public void onResourceReady(Bitmap resource, String uniqueId) {
                    if (userImage != null && resource != null) {
                        userImage.setImageBitmap(resource);
                    }
                }

                @Override
                public void onLoadFailed() {
                }
            }).loadWithSmallScreenWebp();
        } else {
            userImage.setImageResource(R.drawable.model_boy);
        }
        ViewAnimations.startRotation(radarBackground);
    }

    /**
     * Sets the bought count to 10 rather than adding to it: 1002 sets buySuperLikeNum, 1003 sets
     * buyCancelNum, and other types change nothing. A cached init result must exist.
     */
    public void refillPurchase(int type) {
        //购买后刷新次数
        if (type == 1002) {
            UserManager.getInstance().getChallengeInit().buySuperLikeNum = 10;
        }
        if (type == 1003) {
            UserManager.getInstance().getChallengeInit().buyCancelNum = 10;
        }
    }

    public void onInitResult(boolean success, ChallengeInitResult result) {
        // Results that arrive while viewCreated is false are dropped entirely, counts included; a
        // failed or null result also changes nothing.
        if (!viewCreated) {
            return;
        }
        if (success && result != null) {
            ttl = result.ttl;

            // Restarts the shared countdown with the new ttl and passes the server's current time
            // to UserManager.checkDailyReset.
            CountdownTimer.getInstance().startCountdown(ttl);
            UserManager.getInstance().checkDailyReset(result.currentTime);

            sentSuperLikeNum = result.sentSuperLIkedNum;
            beLikedNum = result.beLikedNum;
            LogUtils.debug("message", "init match data,save beLikeNum  = " + beLikedNum);
            // The liked count is stored as a string preference under total_liked_num, the same key
            // onLikeMessage reads back.
            if (activity != null)
                LoginController.putPreference(activity, "total_liked_num", String.valueOf(beLikedNum));
            matchNum = result.matchNum;
            // rewindNum comes from local preferences with default "0", not from the server result.
            rewindNum = UserManager.getInstance().getIntPref("total_rewind_num", "0");
            if (result.headIllegal) {
                ChallengePrefs.clearFlag(activity, "user_profile_update");
            }
        }
    }

    /**
     * Unlike the cancel in onDestroy, end() jumps each animator to its final value. A
     * NullPointerException from end() is caught, so a failure on the first animator still lets the
     * second be ended.
     */
    public void stopAnimators() {
        if (rewindAnimator != null) {
            try {
                rewindAnimator.end();
            } catch (NullPointerException ex) {
                // nothing
            }
        }
        if (radarAnimator != null) {
            try {
                radarAnimator.end();
            } catch (NullPointerException ex) {
                // nothing
            }
        }
    }


    /**
     * Handles only non-chat messages of type 5. beLikedNum is reloaded from the total_liked_num
     * preference rather than from the message, and likeReceived is raised so hasPendingLike
     * reports true until setPendingLike clears it.
     */
    public void onLikeMessage(FireBaseMessage message) {
        if (isActivityGone()) {
            return;
        }

        if (!message.isChatMessage()) {
            if (message.msgType == 5) {
                String received = LoginController.getPreference(activity, "total_liked_num", "0");
                beLikedNum = EmojiUtils.parseInt(received);
                likeReceived = true;
            }
        }
    }

    public boolean hasPendingLike() {
        return likeReceived;
    }

    public void setPendingLike(boolean isPending) {
        this.likeReceived = isPending;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activity == null) {
            return;
        }
        // Request 103 comes from the feedback link in initViews and 2 from completeProfile's edit
        // screen. Request 6 is started on the activity and so is not delivered here.
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                refreshMatches();
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                userInfo = UserManager.getInstance().getCurrentUser();

                // Stops before refreshing or notifying the callback when no user is loaded.
                if (userInfo == null) return;

                // An incomplete profile goes to completeProfile instead of reloading;
                // callback.onRefresh runs in both cases.
                if (UserManager.getInstance().needsProfileComplete(activity)) {
                    // complete profile first
                    completeProfile();
                } else {
                    refreshMatches();
                }
                if (callback != null) {
                    callback.onRefresh();
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                userInfo = UserManager.getInstance().getCurrentUser();

                // Matches reload only when both a photo and a valid gender exist; the birthday is
                // not checked here.
                if (UserManager.getInstance().hasPhoto() && UserManager.getInstance().hasValidGender()) {
                    refreshMatches();
                }
            }
        }
    }

    /**
     * Stores info under the "Activity_Info" extra and starts the target from the given activity,
     * so the result returns to that activity's onActivityResult rather than to this fragment.
     */
    public void startActivityWithInfo(Activity activity, Class targetActivity, BaseActivityInfo info, int requestCode) {
        Intent intent = new Intent(activity, targetActivity);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Activity_Info", info);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    private boolean isActivityGone() {
        return activity == null || activity.isFinishing();
    }

    public void setCallback(CardListener callback) {
        this.callback = callback;
    }

    public void onPageHidden() {

    }

    public void onPageShown() {

    }

    @Override
    public void onStateChanged(int state) {
        // VIP users get 6 free super likes in the purchase dialog text; this method never lowers
        // the value back to 1. Requires a current user.
        if (UserManager.getInstance().getCurrentUser().isVipUser()) {
            freeSuperLikeNum = 6;
        }
    }

    public void onRefresh() {

    }

    public void updateGoldQty() {
        if (goldQtyText != null) {
            // Shows UserManager.sessionStartTime passed through EmojiUtils.formatValue; does
            // nothing until initViews has set goldQtyText.
            goldQtyText.setText(EmojiUtils.formatValue(UserManager.getInstance().sessionStartTime));
        }
    }

    public void onUserTapped() {

    }

    public void onMatchLoaded() {

    }

    public void setDismissListener(PopupWindow.OnDismissListener listener) {

    }

    /**
     * Shows the dialog on the given activity but resolves strings through the fragment's own
     * activity field. The only button dismisses the dialog and opens the user through
     * presenter.onMatchItemClick with the arguments 3 and false.
     */
    public void showSuperLikeNotice(Activity activity, UserMatchModel user) {
        String superLikeSymbol = EmojiUtils.fromCodePoint(128152);//带有箭头的丘比特
        String content = String.format(DisplayUtils.getString(this.activity, R.string.sc_dialog_new_content_superlike), superLikeSymbol, superLikeSymbol, superLikeSymbol);
        DialogUtils.showNormalTipsWithIcon(activity, DisplayUtils.getString(this.activity, R.string.sc_dialog_new_title_superlike),
                content, R.drawable.sc_tips_superlike_star,
                null,
                DisplayUtils.getString(this.activity, R.string.text_ok),
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        presenter.onMatchItemClick(user, 3, false);
                    }
                }, null, 0);
    }

    public void onSwipeEnd() {

    }
}
