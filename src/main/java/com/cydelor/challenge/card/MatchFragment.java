/*
 * Runs a swipeable stack of match cards and turns the user's gestures into like (1), dislike (2)
 * and super like (3) requests to a UserMatchCardPresenter, which reports back through
 * MatchCardContract methods such as setMatches, showMatchAt, setTabIndex and setItemRange.
 * MatchViewNew reports clicks, swipes and drags through one touch listener, and the top card
 * (index 0) is the one every handler acts on. Loading, empty, network-error and hidden-card
 * screens are switched by toggling layouts inherited from MatchCardFragment. The gold balance
 * label is redrawn from UserManager.sessionStartTime whenever GoldTaskManager notifies its
 * callbacks. onCreateView must build the presenter before onViewCreated runs initViews and calls
 * presenter.onCardsExhausted.
 */
package com.cydelor.challenge.card;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftSelectorActivity;
import com.cydelor.challenge.login.BaseLoginActivity;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.challenge.match.MoreLikesToast;
import com.cydelor.challenge.server.model.GoldCoinMenu;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.util.ViewAnimations;
import com.cydelor.challenge.widget.PulseAnimator;
import com.cydelor.challenge.widget.popup.GoldCoinPopup;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The MatchFragment is a view for movable cards, users can swipe the card to the left/right direction to handle
 * matches.
 */
public class MatchFragment extends MatchCardFragment implements MatchCardContract {

    /**
     * Card stack view; getMatchUser(0) and getItem(0) give the top card's model and its item view.
     */
    MatchViewNew matchView;
    ImageView rewindButton;
    LinearLayout goldEntrance;
    TextView goldCountText;
    FrameLayout swipeTitleLayout;

    /**
     * Consecutive right swipes: onItemSwipedRight adds one and onItemSwipedLeft resets it to 0.
     * setLoading compares it with 10.
     */
    private int swipeCount;
    /**
     * Created lazily in refreshSuperLikeAnimation and re-bound to the current top card each time.
     * It is cancelled when a super like is handled and in onDestroy.
     */
    private PulseAnimator pulseAnimator;

    /**
     * Anchor view for the super like gold popup, taken from matchView.getSuperLikeItem() when
     * first needed.
     */
    private View superLikeView;
    /**
     * Toast for setItemRange type 3. It is set back to null on dismiss, so the next type 3 builds
     * a new one with the new limit; while one exists it is reused with its original limit.
     */
    private MoreLikesToast goldCoinPopup;
    /**
     * True while a swipe guide dialog is open, so drag events do not open it again.
     */
    private boolean swipeDialogShowing;
    /**
     * The first cards slide in over the radar shown in onViewCreated.
     */
    private boolean pendingSlideIn = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sc_fragment_layout_page_match_new, container, false);
        // The presenter is created here so it already exists when onViewCreated calls initViews
        // and then onCardsExhausted.
        presenter = new UserMatchCardPresenter(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before the presenter is asked for cards, because its callbacks
        // (setMatches, setTabIndex) touch matchView, goldEntrance and rewindButton.
        initViews();
        showRadar();
        presenter.onCardsExhausted();
    }


    /**
     * Handles a super like on the top card. Repeated fast taps are dropped before anything else.
     * First-time users only see the guidance notice and nothing is sent. With no free or bought
     * super likes left on a normal card, VIP users send at once with the flag true, and others get
     * a VIP/coin popup. Every other case sends with the flag false. Example: superLikeNum 0,
     * buySuperLikeNum 0, cardType 1, non-VIP, so the popup is shown.
     */
    private void handleSuperLike(final UserMatchModel matchModel) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        if(pulseAnimator != null){
           pulseAnimator.cancel();
        }
        if (matchModel == null) {
            return;
        }
        stopAnimators();

        // The guidance flag is cleared right after the notice, so the next press goes on to the
        // counting branches.
        if (ChallengePrefs.shouldShowSuperLikeGuidance(activity)) {
            showSuperLikeNotice(activity, matchView.getMatchUser(0));
            ChallengePrefs.dismissSuperLikeGuidance(activity);
        } else if (UserManager.getInstance().getChallengeInit().superLikeNum
                + UserManager.getInstance().getChallengeInit().buySuperLikeNum <= 0
                && matchView.getMatchUser(0).cardType != 2) {
            // VIP users skip the popup and send with the same true flag that the coin option
            // (index 1) uses.
            if (UserManager.getInstance().getCurrentUser().isVipUser()) {
                presenter.onMatchItemClick(matchModel,3, true);
            }else{
                if(superLikeView == null){
                    superLikeView = matchView.getSuperLikeItem();
                }
                // The button icon is swapped while the popup is open; the dismiss listener below
                // puts the star icon back.
                matchView.getSuperLikeItem().setImageResource(R.drawable.icon_interact_match);
                GoldCoinPopup popup = new GoldCoinPopup(getContext());
                // Index 0 is the VIP entry with amount 0. Index 1 is the coin entry showing
                // swipeLimit, the same amount setItemRange type 13 later subtracts from
                // sessionStartTime.
                popup.setMenuItems(Arrays.asList(
                        new GoldCoinMenu(R.drawable.sc_icon_interact_vip,0),
                        new GoldCoinMenu(R.drawable.sc_icon_operate_pure_circle, UserManager.getInstance().swipeLimit))
                ).setOnMenuItemClickListener(new GoldCoinPopup.MenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int index) {
                        // Dismissing first runs the dismiss listener, which restores the icon
                        // before the chosen action starts.
                        popup.dismiss();
                        switch (index){
                            case 0:
                                ChallengeSdk.trackEventWithExtras("social_homepage_superlike", "from", "click_vip_coins");
                                if (callback != null) {
                                    callback.onShowCardState(2,matchView.getMatchUser(0));
                                }
                                break;
                            case 1:
                                ChallengeSdk.trackEventWithExtras("social_homepage_superlike", "from", "click_notvip_coins");
                                presenter.onMatchItemClick(matchModel,3, true);
                                break;
                            default:
                                break;
                        }

                    }
                }).showAbove(superLikeView);
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        matchView.getSuperLikeItem().setImageResource(R.drawable.sc_icon_star_with_round_bg);
                    }
                });
            }
        } else {
            // Reached when free plus bought super likes are above zero, or whenever the top card
            // has cardType 2, whatever the count.
            presenter.onMatchItemClick(matchModel,3, false);
        }
    }

    /**
     * Dislike handler. When the profile still needs completing, the card is put back from the
     * right (showMatchAt position 2) and the completion flow is shown instead of sending.
     * Otherwise the inherited matchLimit goes up by one and type 2 is sent.
     */
    private void handleDislike(final UserMatchModel matchModel) {
        if (matchModel == null) {
            return;
        }
        stopAnimators();
        if (UserManager.getInstance().needsProfileComplete(activity)) {
            showMatchAt(matchModel, 2);
            completeProfile();
        } else {
            matchLimit++;
            presenter.onMatchItemClick(matchModel,2, false);
        }
    }

    /**
     * Unlike the super like path there is no fast-click check here; a null model is ignored.
     */
    private void handleLike(final UserMatchModel matchModel) {
        if (matchModel == null) {
            return;
        }
        stopAnimators();
        presenter.onMatchItemClick(matchModel,1, false);
    }

    /**
     * Handler for the rewind button. Fast taps are dropped. On first use a guidance dialog is
     * shown; its second button sends the rewind with false, and the guidance flag is cleared.
     * Later presses send false at once when free plus bought rewinds are above zero or the user is
     * VIP. Otherwise a VIP/coin popup is shown whose coin entry sends true.
     */
    private void isDetached2() {
        if (ClickUtils.isFastClick()) {
            return;
        }
        stopAnimators();
        if (ChallengePrefs.shouldShowCancelGuidance(activity)) {
            // The first listener is empty, so that button only closes the dialog without
            // rewinding.
            DialogUtils.showRewindDialog(activity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            presenter.setSwipeEnabled(false);
                            ChallengeSdk.trackEventWithExtras("social_homepage_rewind_valid_click", "from", "click_in_home");
                        }
                    },
                    null);
            ChallengePrefs.dismissCancelGuidance(activity);
        } else {
            if(UserManager.getInstance().getChallengeInit().cancelNum
                    + UserManager.getInstance().getChallengeInit().buyCancelNum > 0
                    || UserManager.getInstance().getCurrentUser().isVipUser()){
                presenter.setSwipeEnabled(false);
            }else{
               // The icon is swapped while the popup is open and restored to the selector in
               // onDismiss.
               rewindButton.setImageResource(R.drawable.icon_interact_undo);
               GoldCoinPopup popup = new GoldCoinPopup(activity);
               // The coin entry shows cancelLimit, the amount setItemRange type 2 later subtracts
               // from sessionStartTime.
               popup.setMenuItems(Arrays.asList(
                    new GoldCoinMenu(R.drawable.sc_icon_interact_vip, 0),
                    new GoldCoinMenu(R.drawable.sc_icon_operate_pure_circle, UserManager.getInstance().cancelLimit)))
                    .setOnMenuItemClickListener(new GoldCoinPopup.MenuItemClickListener() {
                        @Override
                        public void onMenuItemClick(int index) {
                            popup.dismiss();
                            switch (index){
                                case 0:
                                    ChallengeSdk.trackEventWithExtras("social_homepage_rewind_valid_click", "from", "click_vip_coins");
                                    if (callback != null) {
                                        callback.onShowCardState(3, null);
                                    }
                                    break;
                                case 1:
                                    ChallengeSdk.trackEventWithExtras("social_homepage_rewind_valid_click", "from", "click_notvip_coins");
                                    presenter.setSwipeEnabled(true);
                                    break;
                                default:
                                    break;
                            }
                       }
                }).showBelow(rewindButton);
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        rewindButton.setImageResource(R.drawable.selector_btn_cancel);
                    }
                });
            }
            // Logged on every non-guidance press, whether the rewind was sent directly or the
            // popup was opened.
            ChallengeSdk.trackEventWithExtras("social_homepage_rewind_valid_click", "from", "click_in_home");
        }
    }

    @Override
    public boolean shouldLoadOnDemand() {
        return super.shouldLoadOnDemand();
    }

    @Override
    public void initViews() {
        super.initViews();

        refreshUserData();

        swipeTitleLayout = rootView.findViewById(R.id.fl_title_in_swipe);
        // API 23 and above get a 25dp top margin for the title, older versions get none. Both
        // branches cast to ConstraintLayout.LayoutParams, so the title's parent must be a
        // ConstraintLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                    swipeTitleLayout.getLayoutParams();
            layoutParams.setMargins(0, DisplayUtils.dpToPx(getContext(), 25), 0, 0);
            swipeTitleLayout.setLayoutParams(layoutParams);
        } else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                    swipeTitleLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            swipeTitleLayout.setLayoutParams(layoutParams);
        }

        rewindButton = rootView.findViewById(R.id.iv_rewind_in_main_title);
        // Rewind stays disabled until the presenter calls setLoading(true).
        rewindButton.setEnabled(false);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDetached2();
            }
        });

        goldEntrance = rootView.findViewById(R.id.ll_gold_entrance_in_main_title);
        goldEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.openGoldPage(getActivity(), "main");
            }
        });
        goldCountText = goldEntrance.findViewById(R.id.tv_gold_count);
        // The balance label is always derived from sessionStartTime through formatGoldCount;
        // onRetry repeats this after each gold task notification.
        goldCountText.setText(EmojiUtils.formatGoldCount(UserManager.getInstance().sessionStartTime));

        matchView = rootView.findViewById(R.id.mv_match_view);
        // Touch types: 0 opens the profile, 1 and 2 fling the card right or left, 3 starts a super
        // like, 4 opens the gift picker. After any non-null click the pulse is re-bound to the
        // current top card.
        matchView.setOnItemTouchListener(new MatchViewNew.OnItemTouchListener() {

            @Override
            public void onItemClick(UserMatchModel model, int touchType) {
                if (model == null) {
                    return;
                }
                if (touchType == 0) {
                    openMatcherProfile(model);
                } else if (touchType == 1) {
                    matchView.animateOutRight();
                } else if (touchType == 2) {
                    matchView.animateOutLeft();
                } else if (touchType == 3) {
                    superLikeView = matchView.getSuperLikeItem();
                    handleSuperLike(model);
                } else if (touchType == 4) {
                    ChallengeSdk.trackEventWithExtras("social_homepage_gift_click", "from", "profile");
                    GiftSelectorActivity.launchFromFragment(MatchFragment.this, model.uid, model.userName,
                        model.getHeadImageUrl(), 1, 0);
                }
                refreshSuperLikeAnimation();
            }

            @Override
            public void onItemSwipedRight(UserMatchModel model) {
                if (AppUtils.isActivityDestroyed(activity)) {
                    return;
                }
                // Counted before handleLike so setLoading can see the new streak length.
                swipeCount++;
                handleLike(model);
                // Runs even when handleLike returned early on a null model, so the stack is always
                // checked for refill or emptiness after a swipe.
                showNextMatch();
            }

            @Override
            public void onItemSwipedLeft(UserMatchModel model) {
                if (AppUtils.isActivityDestroyed(activity)) {
                    return;
                }
                swipeCount = 0;
                handleDislike(model);
                showNextMatch();
            }

            @Override
            public void onItemDragging(UserMatchModel model, float x, float y) {
                // Each direction's guide appears once, when the drag passes 12.5% of the view
                // width. Example: width 1080px gives a 135px threshold. The guide is marked shown
                // before the dialog opens, and swiping is disabled with swipeDialogShowing set, so
                // further drag events cannot open a second dialog.
                if (x > 0) {
                    if (x > matchView.getWidth() * 0.125
                            && !swipeDialogShowing
                            && !ChallengePrefs.isSwipeGuideShown(activity, false)) {

                        LogUtils.debug("MatchView", "ShowSwipeRightDialog");

                        ChallengePrefs.markSwipeGuideShown(activity, false);
                        matchView.setEnableSwiped(false);
                        swipeDialogShowing = true;
                        // This dialog cannot be cancelled. The cancel button's listener is empty,
                        // so the dismiss listener re-enables swiping. The like button restores
                        // state itself and flings the card right.
                        DialogUtils.showNormalTipsFull(activity,
                                getString(R.string.sc_dialog_new_title_swiperight),
                                String.format(getString(R.string.sc_dialog_new_content_swiperight),
                                        matchView.getMatchUser(0).userName,
                                        EmojiUtils.toEmoji(10084)),
                                R.drawable.sc_tips_swipe_like,
                                getString(R.string.sc_dialog_new_button_swiperight_cancel),
                                getString(R.string.sc_dialog_new_button_swiperight_like),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        matchView.setEnableSwiped(true);
                                        swipeDialogShowing = false;
                                        matchView.animateOutRight();
                                    }
                                },
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        matchView.setEnableSwiped(true);
                                        swipeDialogShowing = false;
                                    }
                                })
                                .setCancelable(false);
                    }
                } else {
                    if (x < matchView.getWidth() * -0.125
                            && !swipeDialogShowing
                            && !ChallengePrefs.isSwipeGuideShown(activity, true)) {

                        LogUtils.debug("MatchView", "ShowSwipeLeftDialog");

                        ChallengePrefs.markSwipeGuideShown(activity, true);
                        matchView.setEnableSwiped(false);
                        swipeDialogShowing = true;

                        // This dialog has no dismiss listener, so both buttons clear
                        // swipeDialogShowing and re-enable swiping themselves. The second button
                        // also flings the card left.
                        DialogUtils.showNormalTips(activity,
                                getString(R.string.sc_dialog_new_title_swipeleft),
                                String.format(getString(R.string.sc_dialog_new_content_swipeleft),
                                        matchView.getMatchUser(0).userName,
                                        EmojiUtils.toEmoji(128528)),
                                R.drawable.sc_tips_swipe_dislike,
                                getString(R.string.sc_dialog_new_button_swipeleft_cancel),
                                getString(R.string.sc_dialog_new_button_swipeleft_dislike),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        swipeDialogShowing = false;
                                        matchView.setEnableSwiped(true);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        swipeDialogShowing = false;
                                        matchView.setEnableSwiped(true);
                                        matchView.animateOutLeft();
                                    }
                                })
                                .setCancelable(false);
                    }
                }
            }
        });

        // Gold task results redraw the balance, but only while the activity is alive, the fragment
        // is attached and the label has been bound.
        GoldTaskManager.addCallback(new GoldTaskManager.GoldTaskCallback() {
            @Override
            public void onResult(boolean taskDone) {
                if (activity == null || activity.isFinishing() || isDetached() || goldCountText == null) {
                    return;
                }
                onRetry();
            }
        });

        // The inherited rewind animator is built on the rewind background circle and jumped to its
        // end state. A NullPointerException from end() is ignored so that initViews still
        // finishes.
        rewindAnimator = ViewAnimations.createFadeScaleAnimator(rootView.findViewById(R.id.view_rewind_circle_bg));
        try {
            rewindAnimator.end();
        } catch (NullPointerException e) {

        }
    }

    /**
     * The top item changes after every swipe, so the pulse targets are bound again to item 0's
     * button and badge before showAccountDialog starts it.
     */
    private void refreshSuperLikeAnimation(){
        if(pulseAnimator == null){
            pulseAnimator = new PulseAnimator();
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        pulseAnimator.setViews(matchView.getItem(0).superLikeButton, matchView.getItem(0).superLikeCircleBg);
        showAccountDialog();
    }

    /**
     * Shows only the free superLikeNum on the badge (bought ones are not added) and picks the
     * pulse mode from it: above zero starts mode 0, otherwise mode 1. Example: superLikeNum 3
     * shows "3" and starts mode 0. Nothing happens until refreshSuperLikeAnimation has created the
     * animator.
     */
    public void showAccountDialog() {
        if(pulseAnimator != null){
            int superLikeNum = UserManager.getInstance().getChallengeInit().superLikeNum;
            matchView.getItem(0).superLikeCircleBg.setText(superLikeNum + "");
            matchView.getItem(0).superLikeCircleBg.setVisibility(View.VISIBLE);
            if(superLikeNum > 0){
                pulseAnimator.start(0);
            }else{
                pulseAnimator.start(1);
            }
        }
    }

    /**
     * matchNum is read from the presenter's list before any refill. A cardType 2 top card triggers
     * onShowState(1). A count of 4 or fewer calls onCardSwipeLeft (4 does, 5 does not). With no
     * top card, or a count of 0 or 1, the stack is hidden and loading is shown.
     */
    public void showNextMatch() {
        int matchNum = presenter.getMatchUsers().size();
        UserMatchModel currentMatch = matchView.getMatchUser(0);
        if (currentMatch != null && currentMatch.cardType == 2 && callback != null) {
            this.callback.onShowState(1);
        }
        if (matchNum <= 4) {
            this.presenter.onCardSwipeLeft();
        }
        if (matchView.getMatchUser(0) == null || matchNum == 1 || matchNum == 0) {
            matchView.setVisibility(View.GONE);
            showLoading();
        }
        refreshSuperLikeAnimation();
    }

    /**
     * Every tap is logged with the card kind, but cardType 2 cards open no profile. Request code
     * 4387 is the one onActivityResult matches to handle what the user did on the profile.
     */
    private void openMatcherProfile(final UserMatchModel matcher) {
        ChallengeSdk.trackEventWithExtras("social_homepage_card_click", "card_type",
                (matcher.cardType == 2) ? "card_issue" : "card_normal");

        if (matcher.cardType == 2) {
            return;
        }
        ChallengeSdk.trackEventWithExtras("social_homepage_other_profile_pv", "from", "home_page");
        //Open user profile
        ChallengeRouter.openUserProfileFromFragmentNoView(
                this,
                matcher.uid,
                matcher.userName,
                matcher.avatar,
                matcher.subType,
                "show_matcher_profile_from_home",
                4387
        );
    }

    /**
     * The count is passed to updateEmptyState for both null and empty lists. Only a non-empty list
     * fills the stack and shows the gold and rewind controls; otherwise the no-user screen (case
     * 3) is shown.
     */
    @Override
    public void setMatches(List<UserMatchModel> matches) {
        int size = matches == null ? 0 : matches.size();
        updateEmptyState(size);
        if (!CollectionUtils.isEmpty(matches)) {
            matchView.setMatchUsers(matches, false);
            goldEntrance.setVisibility(View.VISIBLE);
            rewindButton.setVisibility(View.VISIBLE);
            refreshSuperLikeAnimation();
        } else {
            setTabIndex(3);
        }
    }

    /**
     * Case 1 shows network error and calls callback.onUndo, case 2 shows the hidden-card layout
     * and hides the title controls, and case 3 shows the no-user layout. Any other index only
     * dismisses accountDialog.
     */
    @Override
    public void setTabIndex(int index) {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        switch (index) {
            case 1:
                //显示网络错误
                networkErrorLayout.setVisibility(View.VISIBLE);
                noUserLayout.setVisibility(View.GONE);
                matchView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                if(callback != null){
                    callback.onUndo();
                }
                findingLayout.setVisibility(View.GONE);
                showEmptyState(false);
                break;
            case 2:
                goldEntrance.setVisibility(View.GONE);
                rewindButton.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                hideCardLayout.setVisibility(View.VISIBLE);
                matchView.setVisibility(View.GONE);
                networkErrorLayout.setVisibility(View.GONE);
                noUserLayout.setVisibility(View.GONE);
                findingLayout.setVisibility(View.GONE);
                break;
            case 3:
                hideCardLayout.setVisibility(View.GONE);
                networkErrorLayout.setVisibility(View.GONE);
                noUserLayout.setVisibility(View.VISIBLE);
                findingLayout.setVisibility(View.GONE);
                showEmptyState(true);
                break;
        }
    }

    @Override
    public void refreshMatches() {
        // Loading is shown even when matchView is not bound yet. In that case the return also
        // skips super.refreshMatches.
        showLoading();
        if (matchView == null) {
            return;
        }
        // The stack is emptied before the inherited refresh runs, so old cards never sit on top of
        // the new set.
        matchView.setMatchUsers(null, true);
        matchView.setVisibility(View.GONE);
        super.refreshMatches();
    }

    /**
     * Called with the new card count. If loading is visible it is stopped and hidden. Otherwise,
     * on the first call only, the radar is stopped and the stack slides up from 500px below over
     * 500ms. In every case it ends by hiding the hidden-card, network-error and no-user layouts,
     * so for an empty list setMatches shows the no-user screen again afterwards.
     */
    public void updateEmptyState(final int size) {
        if (accountDialog != null && accountDialog.isShowing()) {
            accountDialog.dismiss();
        }
        if (networkErrorLayout.getVisibility() == View.GONE && size == 0) {
            noUserLayout.setVisibility(View.VISIBLE);
        }
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.clearAnimation();
            loadingLayout.setVisibility(View.GONE);
        } else if (pendingSlideIn) {
            // Cleared before animating so later loads never repeat the slide-in.
            pendingSlideIn = false;
            radarBackground.clearAnimation();
            findingLayout.setVisibility(View.GONE);

            final TranslateAnimation animation = new TranslateAnimation(0, 0, 500, 0);
            animation.setStartTime(200);
            animation.setDuration(500);
            animation.setAnimationListener(new ViewAnimations.EmptyAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    // For an empty list the slide-in ends with no dismiss listener change and no
                    // state callback.
                    if (size == 0) {
                        return;
                    }
                    if (!ChallengePrefs.shouldShowMainSwipeGuidance(activity)) {
                        setDismissListener(null);
                    }
                    // onShowState(0) is sent only when the fragment is hidden at the moment the
                    // animation ends.
                    if (callback != null && isFragmentHidden()) {
                        callback.onShowState(0);
                    }
                }
            });
            matchView.startAnimation(animation);
        }

        hideCardLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
        noUserLayout.setVisibility(View.GONE);
    }

    /**
     * No state is reported once detached or when the presenter has no cards left.
     */
    @Override
    public void onSwipeEnd() {
        if (activity == null || isDetached()) {
            return;
        }

        if (callback != null) {
            if (presenter.getMatchUsers().size() > 0) {//没有匹配到用户，不显示
                callback.onShowState(0);
            }
        }
    }

    @Override
    public void onPageHidden() {
        if (presenter != null) {
            presenter.onCardsExhausted();
        }
    }

    @Override
    public void showMatch(UserMatchModel match) {
        addMatch(match);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The user's hide-cards setting is checked on every start and overrides whatever stack
        // visibility was set before.
        if (ChallengePrefs.getUserSettingConfig(activity).hideMatchCard()) {
            setHideCardVisible(true);
            matchView.setVisibility(View.GONE);
        } else {
            setHideCardVisible(false);
        }
    }

    /**
     * Position codes: 2 and 4 insert a card from the right or left, 1 and 3 fling the top card
     * right or left, and 5 flings right after 100ms unless the fragment is already detached. The
     * stack is made visible first so the change can be seen.
     */
    @Override
    public void showMatchAt(UserMatchModel match, int position) {
        //还原状态再刷新
        if (matchView.getVisibility() == View.GONE) {
            matchView.setVisibility(View.VISIBLE);
        }

        if (position == 2) {
            matchView.addMatchFromRight(match);
        } else if (position == 1) {
            matchView.animateOutRight();
        } else if (position == 4) {
            matchView.addMatchFromLeft(match);
        } else if (position == 3) {
            matchView.animateOutLeft();
        } else if (position == 5) {
            if (isDetached()) {
                return;
            }
            DisplayUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    matchView.animateOutRight();
                }
            }, 100);
        }
    }

    @Override
    public void onRetry() {
        goldCountText.setText(EmojiUtils.formatGoldCount(UserManager.getInstance().sessionStartTime));
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.info("MatchFragmentNew", "onResume");
    }

    /**
     * Dispatches presenter events by type: 1 not-enough-coins dialog, 2 and 13 paid rewind and
     * super like effects, 3 more-likes toast, 14 card state, 10 expired token, and the rest
     * guidance screens. Nothing is done once detached or while the activity is finishing.
     */
    @Override
    public void setItemRange(int type, int limit) {
        if (isDetached() || activity.isFinishing()) {
            return;
        }
        if (type == 1) {
            // A limit of 0 names the super like; any other value names the rewind.
            DialogUtils.showNotEnoughCoinsDialog(activity, limit == 0 ? "superlike" : "rewind");
        } else if (type == 2) {
            Rect rect = new Rect();
            rewindButton.getGlobalVisibleRect(rect);
            // Centered on the rewind button minus 10dp, 51dp above its top.
            DialogUtils.showLottieMessageRes(activity,   rect.left + rewindButton.getWidth() / 2 - DisplayUtils.dpToPx(activity, 10),
                    rect.top - DisplayUtils.dpToPx(activity, 51));
            // Subtracting cancelLimit and then notifying callbacks with true makes this fragment's
            // GoldTaskManager callback run onRetry, which redraws the lowered balance.
            UserManager.getInstance().sessionStartTime -= UserManager.getInstance().cancelLimit;
            GoldTaskManager.notifyCallbacks(true);
        } else if (type == 3) {
            if (isDetached() || AppUtils.isActivityDestroyed(activity)) {
                return;
            }
            final ImageView goldCoinIcon = rootView.findViewById(R.id.iv_swipe_gold_coin);
            if(goldCoinPopup == null){
                goldCoinPopup = new MoreLikesToast(activity, limit);
                goldCoinPopup.setFocusable(false);
                goldCoinPopup.setTouchable(false);
                goldCoinPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // After the toast closes, the gold coin icon bobs between -2dp and 0 twice
                        // over 800ms.
                        ObjectAnimator gotTranslate = ObjectAnimator.ofFloat(goldCoinIcon, "translationY",
                                DisplayUtils.dpToPx(activity, -2), DisplayUtils.dpToPx(activity, 0),
                                DisplayUtils.dpToPx(activity, -2), DisplayUtils.dpToPx(activity, 0));
                        gotTranslate.setDuration(800);
                        gotTranslate.start();
                        goldCoinPopup = null;
                    }
                });
             }
            goldCoinPopup.showAt(goldEntrance);
        } else if (type == 4) {
            //修改头像引导页
            showUpdatePhotoTips();
        } else if (type == 7) {
            showSuperLikeTips(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    matchView.showSuperLike();
                }
            });
        } else if (type == 11) {
            //显示引导页
            completeProfile();
        } else if (type == 12) {
            ChallengePrefs.clearFlag(activity, "user_profile_update");
            UserBaseInfo userInfo = UserManager.getInstance().getCurrentUser();
            ChallengeRouter.openUserProfileFromFragmentNoView(
                    this,
                    userInfo.uid,
                    userInfo.userName,
                    userInfo.headImg,
                    userInfo.subType,
                    "",
                    2
            );
        } else if (type == 9) {
            showRewindTips();
        } else if (type == 6) {
            showFindUserTips();
        } else if (type == 13) {
            Rect rect = new Rect();
            matchView.getSuperLikeItem().getGlobalVisibleRect(rect);
            // Same placement as type 2 but anchored on the super like button and 12dp left of its
            // centre; swipeLimit is the amount deducted.
            DialogUtils.showLottieMessageRes(activity,  rect.left + matchView.getSuperLikeItem().getWidth() / 2 - DisplayUtils.dpToPx(activity, 12),
                    rect.top - DisplayUtils.dpToPx(activity, 51));
            UserManager.getInstance().sessionStartTime -= UserManager.getInstance().swipeLimit;
            GoldTaskManager.notifyCallbacks(true);
        } else if (type == 14) {
            if (callback != null) {
                // Here limit carries the card state code passed on with the top card.
                callback.onShowCardState(limit,matchView.getMatchUser(0));
            }
        } else if (type == 10) {
            // Expired token: a toast is shown, the login fragment is opened, and LoginActivity is
            // also started with request code 1 and jumpToMatch false.
            showToast(DisplayUtils.getString(activity, R.string.text_token_invalid));
            ChallengeSdk.openLoginFragment(this, 1);
            ChallengeSdk.trackEventWithExtras("loginpage_from", "from", "socialpage");
            BaseLoginActivity.ActivityBundleInfo bundleInfo = new BaseLoginActivity.ActivityBundleInfo();
            bundleInfo.jumpToMatch = false;
            bundleInfo.fromPage = "invalid";
            ActivityLauncher.startActivityForResult(this, LoginActivity.class, bundleInfo, 1);
        } else if (type == 5) {
            showOtherInfoTips();
        } else if (type == 8) {
            showQuitTips();
        }
    }

    @Override
    public void onDestroy() {
        // The toast is closed and the pulse cancelled before the inherited teardown, so neither
        // outlives the fragment's views.
        if(this.goldCoinPopup != null && this.goldCoinPopup.isShowing()){
            this.goldCoinPopup.dismiss();
            this.goldCoinPopup = null;
        }
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 only logs the reward count returned.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                LogUtils.debug("onActivityResult", "receiveRewards = " + data.getIntExtra("receiveRewards", 0));
            }
        } else if (requestCode == 4387) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                int clickType = data.getIntExtra("click_type", -1);
                String currentPhotoUrl = data.getStringExtra("image_url");
                int changedPhotoIndex = data.getIntExtra("image_index", 0);
                boolean giftClicked = data.getBooleanExtra("gift_clicked", false);

                if (clickType == 0) {
                    LogUtils.debug("MatchProfileVIew", "Click image");
                } else if (clickType == 1) {
                    // Returning here when there is no top card with a uid also skips the photo and
                    // gift updates below.
                    if (matchView.getMatchUser(0) == null || StringUtils.isEmpty(matchView.getMatchUser(0).uid)) {
                        return;
                    }
                    trackLike(true, true);
                    // The 200ms delay lets the profile screen close first; the runnable checks
                    // attachment again because the fragment may be gone by then.
                    DisplayUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isDetached() || activity == null || activity.isFinishing()){
                                return;
                            }
                            matchView.animateOutRight();
                        }
                    }, 200);
                } else if (clickType == 2) {
                    if (matchView.getMatchUser(0) == null || StringUtils.isEmpty(matchView.getMatchUser(0).uid)) {
                        return;
                    }
                    trackDislike(true, true);
                    DisplayUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if(isDetached() || activity == null || activity.isFinishing()){
                                return;
                            }
                            matchView.animateOutLeft();
                        }
                    }, 200);
                } else if (clickType == 3) {
                    ChallengeSdk.trackEventWithExtras("social_homepage_superlike","from","click_in_other");
                    handleSuperLike(matchView.getMatchUser(0));
                }

                // The top card keeps the photo index and URL last viewed on the profile, and
                // refreshItem(0) redraws it.
                if (!TextUtils.isEmpty(currentPhotoUrl)) {
                    UserMatchModel matcher = matchView.getMatchUser(0);
                    if (matcher == null) {
                        return;
                    }
                    matcher.mHeadImageIndex = changedPhotoIndex;
                    matcher.headImg = currentPhotoUrl;
                    matchView.refreshItem(0);
                }

                if (giftClicked) {
                    matchView.getItem(0).resetGiftAnimation();
                }
            }
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // Rewind is usable only while the presenter reports loading as true.
        this.rewindButton.setEnabled(loading);
        // Only an exact streak of 10 right swipes triggers state 2; at 11 or after any left swipe
        // it does not.
        if (swipeCount == 10 && callback != null) {
            callback.onShowState(2);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public void onStateChanged(int type) {

    }

    @Override
    public Context getActivityContext() {
        return activity;
    }

    @Override
    public void onUserTapped() {
        // Both peek hints are skipped when the card stack has not been bound.
        if (matchView != null) {
            matchView.peekLeft();
        }
    }

    @Override
    public void onMatchLoaded() {
        if (matchView != null) {
            matchView.peekRight();
        }
    }

    @Override
    public void onRefresh() {

    }
}
