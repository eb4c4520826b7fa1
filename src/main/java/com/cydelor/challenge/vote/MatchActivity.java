/*
 * Runs the signed-in home screen: a four-page ViewPager driven by the bottom menu, where page 0 is
 * the match card fragment, 1 the playland fragment, 2 the chat list and 3 the vote fragment.
 * isValidIntent sends a user with no session to login and one with an incomplete profile to the
 * profile editors. initViews binds the pager, reads cached and server user settings, and acts on
 * launch extras before it may show sales, sign-in and update prompts. Card fragment callbacks,
 * push messages, the unread watcher and Play Billing results all lead back into the adapter's
 * fragments. onActivityResult routes each child screen's outcome by request code, and the
 * pendingRefresh and cardReady flags make a settings-driven card refresh wait until both sides are
 * ready.
 */
package com.cydelor.challenge.vote;

import android.Manifest;
import android.animation.Animator;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cam001.selfie.route.Activity;
import com.tencent.imsdk.TIMManager;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.BaseFragment;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.card.CardListener;
import com.cydelor.challenge.card.MatchPagerAdapter;
import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.chat.ChatListFragment.ChatListListener;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.GooglePayManager;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gold.SignInDialog;
import com.cydelor.challenge.gold.SignInModel;
import com.cydelor.challenge.login.BaseLoginActivity;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.challenge.match.StrangerGiftPopup;
import com.cydelor.challenge.playland.PlayLandApi;
import com.cydelor.challenge.push.im.ChatMessageListener;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.push.pushCore.PushNotifier;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.ChallengeInitResult;
import com.cydelor.challenge.server.model.SalesPromotion;
import com.cydelor.challenge.server.model.UserSettingRespond;
import com.cydelor.challenge.server.model.VIPSalesBean;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.setting.SettingActivity;
import com.cydelor.challenge.subscription.SalesPromotionActivity;
import com.cydelor.challenge.subscription.SubscriptionVipActivity;
import com.cydelor.challenge.subscription.SubscriptionRepository.DiscountCallback;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.userprofile.GenderAndBirthdayEditActivity;
import com.cydelor.challenge.userprofile.HeadImageEditActivity;
import com.cydelor.challenge.util.CountdownManager;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.util.KeyedCountdownTimer;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.PermissionUtils;
import com.cydelor.challenge.util.SubscriptionChecker;
import com.cydelor.common.network.update.UpdateDialog;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.im.conversation.ConversationManager;
import com.cydelor.im.conversation.MessageUnreadWatcher;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Social main page
 */
@Activity(path = "challenge/vote/homepage")
public class MatchActivity extends BaseActivity<BaseActivityInfo> implements CountdownManager.CountdownListener {

    private ViewPager viewPager;
    private LinearLayout bottomMenu;
    /**
     * Badge on the bottom menu; only refreshRedPoint changes its visibility, showing it for unread
     * conversations or a pending like.
     */
    private ImageView redPoint;

    /**
     * Current user snapshot, reloaded in initLayout, onResume and after a login result; it may be
     * null, which the server fetches check before they read uid.
     */
    private UserBaseInfo userInfo;
    /**
     * Holds the last sign-in result from loadSignInStatus and is what showSignInDialog passes to
     * SignInDialog.
     */
    private SignInModel signInModel = new SignInModel();
    private MatchPagerAdapter pagerAdapter;
    /**
     * Set by the first back press in the exit confirm and cleared 2000 ms later; a second press
     * inside that window skips the fragment back handling and the confirm, and exits.
     */
    private boolean exitPending = false;
    /**
     * Index of the selected page, written only in onPageSelected after the detached-fragment check
     * passes; selectPage, onNewIntent and onStart read it.
     */
    private int currentPage;

    private LottieAnimationView swipeGuideAnimation;
    private View guidanceHowToUse;
    private View matchQuestionGuidance;
    /**
     * Used in this activity only for fetchSignIn in loadSignInStatus.
     */
    private PlayLandApi signInManager = new PlayLandApi();
    /**
     * Settings as cached before the server fetch; fetchUserSettings compares the fresh copy
     * against it, and the settings screen result reloads it from prefs.
     */
    private UserSettingRespond.UserSettingConfig userSetting;
    /**
     * pendingRefresh records that server settings changed; cardReady records that the card
     * fragment has reported onUndo. Whichever of the two arrives second runs the single
     * refreshMatches call and clears pendingRefresh.
     */
    private boolean pendingRefresh, cardReady;
    /**
     * Created once in onStart and registered with PushMessageHandler; onDestroy removes it.
     */
    private ChatMessageListener messageListener;
    /**
     * Built on first use and reused afterwards; it is neither focusable nor touchable, so touches
     * go to the menu underneath.
     */
    private StrangerGiftPopup matchPopup;
    /**
     * Kept so onDestroy can remove the same watcher that onCreate added.
     */
    private MessageUnreadWatcher unreadWatcher;
    /**
     * Shared by the match and vote fragments, attached in bindViews, so both can call back into
     * this activity.
     */
    private CardListener cardCallback = new CardListener() {

        @Override
        public void onRefresh() {
            fetchChallengeStatus();
        }

        @Override
        public void onShowState(int state) {
            // State 0 asks for the swipe guide, 1 for the match question guidance, and 2 for the
            // gift popup; the popup is skipped once showGiftPopup has marked the discover guidance
            // as shown.
            if (state == 0) {
                showSwipeGuide();
            } else if (state == 1) {
                showMatchQuestionGuidance();
            } else if (state == 2 && !ChallengePrefs.isDiscoverGuidanceShown(MatchActivity.this)) {
                showGiftPopup();
            }
        }

        @Override
        public void onShowCardState(int state, UserMatchModel model) {
            // The state becomes the VIP screen's from value; when that screen returns without a
            // purchase, onActivityResult uses it (2, 3, 1, 9) to pick what to refresh.
            openVipSubscription(state, model);
        }

        @Override
        public void onUndo() {
            // Marks the card page ready; if a settings change is already waiting, the refresh
            // happens here, otherwise fetchUserSettings does it when its result arrives.
            cardReady = true;
            if (pendingRefresh) {
                pendingRefresh = false;
                pagerAdapter.matchFragment.refreshMatches();
            }
        }

        @Override
        public void onToast(int messageId) {
            // 1002 and 1003 select the superlike and rewind in-app products; the purchase listener
            // passes the same codes to refillPurchase when it sees the matching SKU.
            if (1002 == messageId) {
                GooglePayManager.getInstance().launchPurchaseFlow(MatchActivity.this, BillingClient.SkuType.INAPP,
                        "1000_superlike10");
            } else if (1003 == messageId) {
                GooglePayManager.getInstance().launchPurchaseFlow(MatchActivity.this, BillingClient.SkuType.INAPP,
                        "1000_rewind10");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // drop the saved fragment state so the pager fragments are created anew
        if (savedInstanceState != null) {
            // This has to happen before super.onCreate, which is where saved fragments are
            // restored.
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        LogUtils.debug("MatchPage", "onCreate bundle = " + savedInstanceState);
        // Asks only when fine location is not yet granted; the dialog's allow button makes the
        // real request with code 101, answered in onRequestPermissionsResult.
        if (!PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Any failure while showing the dialog is printed and swallowed so onCreate continues.
            try {
                showLocationPermissionDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // runOnUiThread moves the badge update onto the main thread, whichever thread reports the
        // count change.
        ConversationManager.getInstance()
                .addUnreadWatcher(unreadWatcher = new MessageUnreadWatcher() {
                    @Override
                    public void onUnreadChanged(int unreadCount) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshRedPoint();
                            }
                        });
                    }
                });
    }

    @Override
    protected void initLayout() {
        // Read before the layout is set; it can be null when nobody is signed in.
        userInfo = UserManager.getInstance().getCurrentUser();
        setContentView(R.layout.activity_match);
    }

    @Override
    protected boolean isValidIntent() {
        // With no user, login opens flagged jumpToMatch and fromPage first, this instance finishes
        // without animation, and false marks the intent as not valid.
        if (UserManager.getInstance().getCurrentUser() == null) {
            BaseLoginActivity.ActivityBundleInfo bundleInfo = new BaseLoginActivity.ActivityBundleInfo();
            bundleInfo.jumpToMatch = true;
            bundleInfo.fromPage = "first";
            ActivityLauncher.startActivity(this, LoginActivity.class, bundleInfo);
            finishWithoutAnimation();
            return false;
        }
        // An incomplete profile still counts as valid: an editor starts with request code 2, and
        // onActivityResult reruns initViews and initData on success or finishes on cancel.
        if (UserManager.getInstance().needsProfileComplete(this)) {
            startProfileCompletion();
            return true;
        }
        return true;
    }

    private void startProfileCompletion() {
        Map<String, String> map = new HashMap<>();
        // Opens the editor for the first missing piece in the order gender, birthday, avatar, and
        // reports which case was chosen; every branch uses request code 2.
        if (!UserManager.getInstance().hasValidGender()) {
            startActivityForResult(new Intent(this, GenderAndBirthdayEditActivity.class), 2);
            map.put("complete_profile_type", "complete_profile_gender");
        } else if (!UserManager.getInstance().hasValidBirthday()) {
            startActivityForResult(new Intent(this, GenderAndBirthdayEditActivity.class), 2);
            map.put("complete_profile_type", "complete_profile_birthday");
        } else if (!UserManager.getInstance().hasAvatar()) {
            startActivityForResult(new Intent(this, HeadImageEditActivity.class), 2);
            map.put("complete_profile_type", "complete_profile_avatar");
        } else {
            // Reached when needsProfileComplete was true yet gender, birthday and avatar all pass,
            // so the full profile page opens instead.
            ChallengeRouter.openUserProfile(this, userInfo.uid, userInfo.userName,
                    userInfo.headImg, userInfo.subType, "", 2);
            map.put("complete_profile_type", "complete_profile_all");
        }
        ChallengeSdk.trackEventMap("event_id_complete_profile_start", map);
    }

    @Override
    protected void initViews() {
        // When the intent carries activity_data, the notification posted under notifyIconIds[2] is
        // cancelled.
        if (getIntent() != null && !StringUtils.isEmpty(getIntent().getStringExtra("activity_data"))) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(PushNotifier.notifyIconIds[2]);
            }
        }
        bottomMenu = findViewById(R.id.ll_swipe_bottom_menu);
        bottomMenu.setVisibility(View.VISIBLE);
        redPoint = bottomMenu.findViewById(R.id.iv_bottom_red_point);
        bindViews();
        // Cached settings must be read before fetchUserSettings so its callback has an old value
        // to compare with.
        userSetting = ChallengePrefs.getUserSettingConfig(this);
        reportHomepageView();
        fetchUserSettings();

        // Registers for countdown callbacks, though onTick and onStateChanged do nothing here;
        // onDestroy releases the manager.
        CountdownManager.getInstance().addListener(this);
        // Gives the card page the cached init result at once; fetchChallengeStatus replaces it
        // when the card fragment asks for a refresh.
        pagerAdapter.matchFragment.onInitResult(true, UserManager.getInstance().getChallengeInit());
        // The purchase listener is added 3000 ms later and is skipped if the activity is finishing
        // by then.
        DisplayUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                registerPurchaseListener();
            }
        }, 3000);
        // When a launch extra has already switched page or opened a chat, the sale, promotion,
        // sign-in and update prompts below are skipped.
        boolean shouldReturn = handleLaunchExtras(true);
        if (shouldReturn) {
            return;
        }
        // The prompts also wait while the profile is incomplete; after the editor succeeds,
        // onActivityResult runs initViews again and they can appear then.
        if (!UserManager.getInstance().needsProfileComplete(this)) {
            SubscriptionChecker.handleSubscription(this, userInfo.uid, new DiscountCallback() {
                @Override
                public void onResult(boolean success, int code, VIPSalesBean salesBean) {
                    // Only an active sale refreshes the vote page; the VIP screen opens with from
                    // value 9 when the preference allows, and the preference is cleared right
                    // after.
                    if (success && salesBean.isInSales()) {
                        if (pagerAdapter.voteFragment != null) {
                            pagerAdapter.voteFragment.refreshUserInfo();
                        }
                        boolean showVipDialog = ChallengePrefs.shouldShowVipSalesDialog(MatchActivity.this);
                        if (showVipDialog) {
                            openVipSubscription(9, null);
                            ChallengePrefs.dismissVipSalesDialog(MatchActivity.this);
                        }
                    }
                }
            });
            // Posting to the menu's queue delays the promotion until after initViews has returned.
            bottomMenu.post(new Runnable() {
                @Override
                public void run() {
                    showSalesPromotion();
                }
            });

            loadSignInStatus();
            UpdateDialog.show(this, R.drawable.sc_image_update_tips, null, null);
        }
    }

    /**
     * The promotion is stored as JSON in prefs; a null parse result is treated as nothing to show.
     */
    private void showSalesPromotion() {
        String data = ChallengePrefs.getSalesPromotion(this);
        SalesPromotion salesPromotion = JsonUtils.fromJson(data, SalesPromotion.class);
        if (salesPromotion != null && salesPromotion.mShouldShow) {
            // Mark as shown so it is not displayed again
            salesPromotion.mShouldShow = false;
            salesPromotion.mHasShown = true;
            ChallengePrefs.saveSalesPromotion(this, JsonUtils.toJson(salesPromotion));
            SalesPromotionActivity.start(this, salesPromotion);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Countdown ticks are ignored on this screen.
     */
    @Override
    public void onTick(long remain) {
    }

    public void selectPage(int pageIndex) {
        // Skips the pager call when the page is already current; currentPage itself changes only
        // through onPageSelected.
        if (currentPage != pageIndex) {
            viewPager.setCurrentItem(pageIndex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.debug("MatchPage", "onNewIntent" );
        setIntent(intent);
        // The page extra defaults to currentPage, so an intent without it leaves the pager alone.
        // The action goes to playland only when page 1 is current after the switch.
        if (intent.getIntExtra("page", currentPage) != currentPage) {
            selectPage(intent.getIntExtra("page", currentPage));
            if (currentPage == 1 && intent.getStringExtra("action") != null) {
                pagerAdapter.playlandFragment.handleGameEvent(intent.getStringExtra("action"));
            }
        }
        // Launch extras are read again with the return value ignored, and the delete-account extra
        // may then force page 0.
        handleLaunchExtras(false);
        handleDeleteAccountIntent(intent);
    }

    private void reportHomepageView() {
        Map<String, String> map = new HashMap<>();
        // Sends social_homepage_pv with one of four login_status values: a first_ prefix while the
        // main swipe guidance is still due, then with_login or with_logout depending on whether
        // userInfo was found.
        if (ChallengePrefs.shouldShowMainSwipeGuidance(this)) {
            if (userInfo == null) {
                map.put("login_status", "first_with_logout");
                ChallengeSdk.trackEventMap("social_homepage_pv", map);
            } else {
                map.put("login_status", "first_with_login");
                ChallengeSdk.trackEventMap("social_homepage_pv", map);
            }
        } else {
            if (userInfo == null) {
                map.put("login_status", "with_logout");
                ChallengeSdk.trackEventMap("social_homepage_pv", map);
            } else {
                map.put("login_status", "with_login");
                ChallengeSdk.trackEventMap("social_homepage_pv", map);
            }
        }
    }

    private void bindViews() {
        viewPager = findViewById(R.id.vp_main_view);
        bottomMenu = findViewById(R.id.ll_swipe_bottom_menu);
        redPoint = bottomMenu.findViewById(R.id.iv_bottom_red_point);
        guidanceHowToUse = findViewById(R.id.ll_guidance_how_to_use);
        matchQuestionGuidance = findViewById(R.id.layout_match_question_guidance);
        // setupViewPager creates pagerAdapter, so the fragment callbacks can only be attached
        // after it.
        setupViewPager();

        pagerAdapter.matchFragment.setCallback(cardCallback);
        pagerAdapter.voteFragment.setCallback(cardCallback);
    }

    private void showGiftPopup() {
        // Anchored to menu child 1; marking the discover guidance afterwards keeps onShowState
        // state 2 from showing it again.
        if (matchPopup == null) {
            matchPopup = new StrangerGiftPopup(this);
            matchPopup.setFocusable(false);
            matchPopup.setTouchable(false);
        }
        View matchMenu = bottomMenu.getChildAt(1);
        matchPopup.show(matchMenu);
        ChallengePrefs.markDiscoverGuidanceShown(this);
    }

    private void dismissGiftPopup() {
        if (matchPopup != null && matchPopup.isShowing()) {
            matchPopup.dismiss();
        }
    }

    private void setupViewPager() {
        // The four fragments are fields on the adapter, and the activity calls them directly
        // throughout.
        pagerAdapter = new MatchPagerAdapter(getSupportFragmentManager());

        // With four pages, a limit of 3 keeps every page alive from any position, so the fragment
        // fields stay attached while another page shows.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);

        // Toggling the chat list jumps to page 0 and, when showAll is set, refreshes cards unless
        // the cached settings hide the match card.
        pagerAdapter.chatFragment.setListener(new ChatListListener() {
            @Override
            public void onToggle(boolean showAll) {
                viewPager.setCurrentItem(0);
                if (showAll && !ChallengePrefs.getUserSettingConfig(MatchActivity.this).hideMatchCard()) {
                    pagerAdapter.matchFragment.refreshMatches();
                }
            }
        });

        // Menu child i selects page i, so the menu needs one child per page in pager order; a
        // visible swipe guide is closed before switching.
        for (int i = 0; i < bottomMenu.getChildCount(); i++) {
            final int tab = i;
            ((ViewGroup) bottomMenu.getChildAt(i)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (guidanceHowToUse.getVisibility() == View.VISIBLE) {
                        guidanceHowToUse.setVisibility(View.GONE);
                        stopSwipeGuide();
                    }
                    viewPager.setCurrentItem(tab);
                }
            });
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageScrollStateChanged(int i) { }

            @Override
            public void onPageSelected(int pageIndex) {
                // Menu selection styling follows the new index even when the rest of the handler
                // is skipped below.
                dismissGiftPopup();
                for (int i = 0; i < bottomMenu.getChildCount(); i++) {
                    bottomMenu.getChildAt(i).setSelected(i == pageIndex);
                }
                // While the adapter reports a detached fragment, the page work and the currentPage
                // update are both skipped.
                if (pagerAdapter.hasDetachedFragment()) {
                    return;
                }
                if (pagerAdapter.getItem(pageIndex) instanceof BaseFragment) {
                    // Selection state is cleared on all pages before the chosen fragment is
                    // flagged.
                    pagerAdapter.clearSelections();
                    ((BaseFragment) pagerAdapter.getItem(pageIndex)).setHidden(true);
                }

                currentPage = pageIndex;
                // Page 0 refreshes cards once if the chat list's isVisibleToUser flag is set, then
                // clears it; pages 2, 1 and 3 each reload their own data.
                switch (pageIndex) {
                    case 0: {
                        pagerAdapter.matchFragment.setPendingLike(false);
                        pagerAdapter.chatFragment.unregisterMessageListener();
                        if (pagerAdapter.chatFragment.isVisibleToUser) {
                            pagerAdapter.matchFragment.refreshMatches();
                            pagerAdapter.chatFragment.isVisibleToUser = false;
                        }
                        pagerAdapter.matchFragment.onPageShown();
                    } break;
                    case 2: {
                        pagerAdapter.chatFragment.refreshData();
                        pagerAdapter.chatFragment.isVisibleToUser = false;
                    } break;
                    case 1: {
                        ChallengeSdk.trackEvent("play_land_show");
                        pagerAdapter.playlandFragment.reloadData();
                    } break;
                    case 3: {
                        SubscriptionChecker.checkSubscription(MatchActivity.this);
                        pagerAdapter.voteFragment.refreshUserInfo();
                    } break;
                }
            }
        });
        // Select the first button
        viewPager.setCurrentItem(0);
        bottomMenu.getChildAt(0).setSelected(true);
    }

    private void showLocationPermissionDialog() throws Exception {
        Resources resources = getResources();
        // Deny does nothing and allow requests fine location with code 101; the returned dialog is
        // made non-cancelable so one of the two must be chosen.
        DialogUtils.showAlertDialog(this,
                resources.getString(R.string.sc_dialog_request_permission_title),
                resources.getString(R.string.sc_dialog_request_permission_location),
                resources.getString(R.string.sc_dialog_request_permission_button_deny),
                resources.getString(R.string.sc_dialog_request_permission_button_allow),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PermissionUtils.requestPermission(MatchActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION, 101);
                    }
                })
                .setCancelable(false);
    }

    private void showMatchQuestionGuidance() {
        // The preference is cleared on first display, so later calls skip the overlay even if it
        // was never tapped.
        if (ChallengePrefs.shouldShowMatchQuestionGuidance(this)) {
            matchQuestionGuidance.setVisibility(View.VISIBLE);
            matchQuestionGuidance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    matchQuestionGuidance.setVisibility(View.GONE);
                }
            });
            ChallengePrefs.dismissMatchQuestionGuidance(this);
        }
    }

    private void showSwipeGuide() {
        // While the swipe guidance is due, the Lottie guide loops forever (repeat count -1)
        // alongside the card blink; otherwise the notification prompt is tried instead.
        if (ChallengePrefs.shouldShowMainSwipeGuidance(this)) {
            guidanceHowToUse.setVisibility(View.VISIBLE);
            swipeGuideAnimation = guidanceHowToUse.findViewById(R.id.lottie_view_swipe_guide);
            swipeGuideAnimation.setVisibility(View.VISIBLE);
            swipeGuideAnimation.setRepeatCount(-1);
            swipeGuideAnimation.playAnimation();
            // A tap hides and stops the guide, then calls showSwipeGuide again; the guidance
            // preference is already cleared below, so that call ends in the notification branch.
            guidanceHowToUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guidanceHowToUse.setVisibility(View.GONE);
                    stopSwipeGuide();
                    showSwipeGuide();
                }
            });
            // One blink cycle starts now, and another starts on each animation repeat.
            handler.post(guideBlinkTask);
            swipeGuideAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    handler.post(guideBlinkTask);
                }
            });
            // Clearing the preference during the first display is what sends later calls to the
            // notify branch.
            ChallengePrefs.dismissMainSwipeGuidance(this);
        } else if (ChallengePrefs.shouldShowNotifyPrompt(this)) {
            showNotifyDialog();
        }
    }

    private void showNotifyDialog() {
        // The resumed flag, set in onResume, keeps the dialog from opening on a backgrounded or
        // finishing activity.
        if (!resumed || isFinishing()) {
            return;
        }
        String title = DisplayUtils.getString(this, R.string.sc_dialog_tips_title_open_notify_1);
        // Character.toChars turns the code point into its surrogate-pair string, which fills the
        // placeholder in the content text.
        String heart = new String(Character.toChars(0x1F48C));
        String content = String.format(DisplayUtils.getString(this, R.string.sc_dialog_tips_content_open_notify_1), heart);
        ChallengeSdk.trackEvent("chat_notify_dialog_pv");
        DialogUtils.showNormalTips(this, title
                , content
                , R.drawable.sc_tips_dialog_notification
                , DisplayUtils.getString(this, R.string.sc_dialog_tips_button_open_notify_cancel)
                , DisplayUtils.getString(this, R.string.sc_dialog_tips_button_open_notify_settings)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_notify_dialog_click", "value", "user_cancel");
                    }
                }
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("chat_notify_dialog_click", "value", "ok");
                        // Settings opens with request code 6; onActivityResult handles its logout
                        // and refresh extras.
                        ActivityLauncher.startActivityForResult(MatchActivity.this, SettingActivity.class, new BaseActivityInfo(), 6);
                    }
                });
    }

    private boolean handleLaunchExtras(boolean fromCreate) {
        // Returns true when the extras already navigated (tab switch, robot chat, chat screen or
        // chat tab), which tells initViews to skip its prompts. tabIndex takes precedence, then
        // userUid, then a bare messageType of 3.
        if (getIntent() == null || getIntent().getExtras() == null) {
            return false;
        }
        // -1 marks an absent tabIndex; any other value goes straight to setCurrentItem.
        int pageIndex = getIntent().getExtras().getInt("tabIndex", -1);
        if (pageIndex != -1) {
            viewPager.setCurrentItem(pageIndex);
            return true;
        }
        if (!StringUtils.isEmpty(getIntent().getStringExtra("userUid"))) {
            try {
                String userUid = getIntent().getStringExtra("userUid");
                // Repeats the emptiness check on the value it read and also treats "0" as no user.
                if (StringUtils.isEmpty(userUid) || "0".equals(userUid)) {
                    return false;
                }
                // messageType has to parse as an integer: a missing or non-numeric value throws
                // into the catch, which returns false. The systemUser check comes after the parse,
                // so it also needs a numeric type.
                int msgType = Integer.parseInt(getIntent().getStringExtra("messageType"));
                if ("systemUser".equals(userUid)) {
                    ChallengeSdk.openRobotChat(this);
                    return true;
                } else if (msgType == 1 || msgType == 803 || msgType == 601 || msgType == 905 || msgType == 708) {
                    ChatActivity.ActivityBundleInfo bundleInfo = new ChatActivity.ActivityBundleInfo();
                    bundleInfo.uid = userUid;
                    getIntent().getStringExtra("message");
                    ActivityLauncher.startActivityForResult(this, ChatActivity.class, bundleInfo, 3);
                    return true;
                } else if (msgType == 3 || msgType == 906) {
                    // switch to the chat page
                    viewPager.setCurrentItem(2);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Without a userUid, messageType "3" still switches to the chat tab but returns false,
            // so initViews goes on with its prompts.
            if ("3".equals(getIntent().getStringExtra("messageType"))) {
                viewPager.setCurrentItem(2);
            }
        }
        return false;
    }

    private boolean handleDeleteAccountIntent(Intent intent) {
        if (intent == null) return false;
        String startFrom = intent.getStringExtra("start_match_from");
        // A return from account deletion resets to page 0 and tells the card page it is hidden.
        if (!TextUtils.isEmpty(startFrom) && startFrom.equals("start_match_from_delete_account")) {
            viewPager.setCurrentItem(0);
            pagerAdapter.matchFragment.onPageHidden();
            return true;
        }
        return false;
    }

    private void fetchUserSettings() {
        // Skipped when offline or signed out, leaving the cached settings in effect.
        if (!NetworkUtils.isNetworkAvailable(this) || userInfo == null) {
            return;
        }

        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/settings", userInfo.uid));
        ServerApiFactory.getApi().getUserSettings(userInfo.uid, 1, userInfo.uid, url).enqueue(new ResponseCallback<BaseResponseModel<UserSettingRespond>>() {
            @Override
            protected void onSuccess(BaseResponseModel<UserSettingRespond> response) {
                if (isFinishing()) {
                    return;
                }
                // Only a settingFlag of 1 is applied, and -1 fields get defaults before saving,
                // e.g. maxDistance -1 becomes 100, minAge 13, maxAge 55.
                if (response.data.settingFlag == 1) {
                    UserSettingRespond.UserSettingConfig settingConfig = response.data.userSetting;
                    if (settingConfig.maxDistance == -1) {
                        settingConfig.maxDistance = 100;
                    }
                    if (settingConfig.minAge == -1) {
                        settingConfig.minAge = 13;
                    }
                    if (settingConfig.maxAge == -1) {
                        settingConfig.maxAge = 55;
                    }
                    ChallengePrefs.saveUserSettingConfig(MatchActivity.this, settingConfig);
                    // A change to pause or hide-me hides the card page. Otherwise, if the old
                    // settings show cards, any difference sets pendingRefresh, e.g. a new maxAge
                    // with cardReady true refreshes now, and with cardReady false waits for
                    // onUndo.
                    if (userSetting.mPauseAccount != settingConfig.mPauseAccount || userSetting.hideMe != settingConfig.hideMe) {
                        pagerAdapter.matchFragment.onPageHidden();
                    } else if (!userSetting.hideMatchCard()) {
                        pendingRefresh = !settingConfig.equals(userSetting);
                        if (cardReady && pendingRefresh) {
                            pendingRefresh = false;
                            pagerAdapter.matchFragment.refreshMatches();
                        }
                    }
                }
            }

            @Override
            protected void onFail(int code, String msg) {

            }

            @Override
            protected void onOtherCode(BaseResponseModel<UserSettingRespond> response) {
                if (isFinishing()) {
                    return;
                }
                // Server account errors show the invalid-token toast and reopen login with request
                // code 1.
                if (isAccountException(response.code)) {
                    showToast(R.string.text_token_invalid);
                    handleAccountException();
                }
            }
        });
    }


    private void loadSignInStatus() {
        if (userInfo == null) {
            return;
        }
        signInManager.fetchSignIn(new PlayLandApi.SignInCallback() {
            @Override
            public void onSuccess(SignInModel signInModel) {
                if (isFinishing()) {
                    return;
                }
                MatchActivity.this.signInModel = signInModel;
                // Only status 1 that is not a duplicate shows the reward animation, refreshes the
                // gold balance and opens the dialog.
                if (signInModel.status == 1 && !signInModel.ifDuplicate) {
                    // The cast to long drops any fraction, so a reward of 10.0 displays as 10.
                    DialogUtils.showLottieMessage(MatchActivity.this, String.valueOf((long) signInModel.reward));
                    GoldTaskManager.refreshGoldAmount(null);
                    showSignInDialog();
                }

            }

            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    private void showSignInDialog() {
        // The dialog opens only while resumed and not finishing, so a result that arrives in the
        // background is dropped.
        if (isFinishing() || !resumed) {
            return;
        }
        SignInDialog.start(MatchActivity.this, signInModel);
    }

    private void fetchChallengeStatus() {
        // Handles the card page's refresh request: success pushes new stats to the card page and
        // persists them through UserManager.
        if (userInfo == null || StringUtils.isEmpty(userInfo.uid)) {
            return;
        }
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/sns/%s/status/statistics", userInfo.uid));
        ServerApiFactory.getApi().getChallengeStatistics(userInfo.uid, userInfo.uid, url).enqueue(new ResponseCallback<BaseResponseModel<ChallengeInitResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<ChallengeInitResult> response) {
                if (isFinishing()) {
                    return;
                }
                pagerAdapter.matchFragment.onInitResult(true, response.data);
                UserManager.getInstance().setChallengeInit(response.data);
                UserManager.getInstance().saveChallengeInit();
            }

            @Override
            protected void onFail(int code, String msg) {
                if (isFinishing()) {
                    return;
                }
                // 初始化接口没有取到stat数据
                ChallengeSdk.trackEvent("chat_request_init_stat_fail");
                pagerAdapter.matchFragment.onInitResult(false, null);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<ChallengeInitResult> response) {
                if (isFinishing()) {
                    return;
                }
                // Unexpected codes report failure to the card page only once its view is ready,
                // then handle account errors the same way as fetchUserSettings.
                if (pagerAdapter.matchFragment.isViewReady()) {
                    pagerAdapter.matchFragment.onInitResult(false, null);
                }
                if (isAccountException(response.code)) {
                    showToast(R.string.text_token_invalid);
                    handleAccountException();
                }
            }
        });
    }

    private void registerPurchaseListener() {
        GooglePayManager.getInstance().addListener(new GooglePayManager.PurchaseCallback() {
            @Override
            public void onPurchaseResult(boolean isSucceed, int followUp, Purchase purchase) {
                // A successful purchase refills the matching item with the same 1002/1003 codes
                // used in onToast, then reloads stats; a failure offers a retry that resyncs
                // earlier orders.
                if (isSucceed) {
                    if ("1000_superlike10".equals(purchase.getSku())) {
                        pagerAdapter.matchFragment.refillPurchase(1002);
                    } else if ("1000_rewind10".equals(purchase.getSku())) {
                        pagerAdapter.matchFragment.refillPurchase(1003);
                    }
                    fetchChallengeStatus();
                } else {
                    DialogUtils.showConfirmDialog(MatchActivity.this,
                            DisplayUtils.getString(MatchActivity.this, R.string.toast_purchase_superlike_rewind_order_fail),
                            DisplayUtils.getString(MatchActivity.this, R.string.text_dialog_cancel),
                            DisplayUtils.getString(MatchActivity.this, R.string.sc_button_swipe_page_retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GooglePayManager.getInstance().syncOldOrders();
                                }
                            });
                }
            }
        });
    }

    private void createMessageListener() {
        messageListener = new ChatMessageListener() {
            @Override
            public boolean onReceive(FireBaseMessage message) {
                // Dispatch is by message kind: chat messages and likes (type 5) update the badge,
                // coin changes update the gold views, and type 703 refreshes the playland banner.
                // Every branch returns false.
                if (message.isChatMessage()) {
                    refreshRedPoint();
                } else if (message.msgType == 5) {
                    LogUtils.debug("message", "onReceive liked, refreshRedPoint");
                    pagerAdapter.matchFragment.onLikeMessage(message);
                    refreshRedPoint();
                } else if (message.isCoinsChange()) {
                    try {
                        // The amount is read from the body's JSON amount field; a malformed body
                        // is printed and skips the refresh calls that follow.
                        int coins = new JSONObject(message.body).getInt("amount");
                        UserManager.getInstance().sessionStartTime = coins;
                        pagerAdapter.matchFragment.onRetry();
                        pagerAdapter.voteFragment.refreshGoldQty();
                        GoldTaskManager.notifyCallbacks(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.msgType == 703) {
                    pagerAdapter.playlandFragment.refreshDatingBanner();
                }
                return false;
            }
            @Override
            public void onSendSuccess(ChatMessageModel message) {

            }

            @Override
            public void onError(int errCode, ChatMessageModel message) { }
        };
    }

    @Override
    protected void initData() {
        refreshRedPoint();
    }

    private void refreshRedPoint() {
        // Does nothing until the adapter exists. The badge shows for any unread count above 0 or a
        // pending like, e.g. 0 unread with a pending like still shows it.
        if (pagerAdapter == null) {
            return;
        }
        int unreadCount = ConversationManager.getInstance().getUnreadTotal();
        boolean showRedPoint = unreadCount > 0 || pagerAdapter.matchFragment.hasPendingLike();
        redPoint.setVisibility(showRedPoint ? View.VISIBLE : View.GONE);
    }

    private void handleAccountException() {
        ChallengeSdk.openLoginActivity(this, 1);
    }

    private void openVipSubscription(int from, UserMatchModel user) {
        // from tells the VIP screen its entry point and comes back in the result under request
        // code 102.
        Intent intent = new Intent(this, SubscriptionVipActivity.class);
        intent.putExtra("extras_from", from);
        if (user != null) {
            intent.putExtra("extras_user", user);
        }
        startActivityForResult(intent, 102);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed gates the notification and sign-in dialogs.
        resumed = true;
        userInfo = UserManager.getInstance().getCurrentUser();
        // When nobody is signed in and isOtherPackage is true, the screen finishes.
        if (userInfo == null && PackageHelper.isOtherPackage(this)) {
            finish();
        }
        LogUtils.debug("message", "onResume, do onRefreshView");
        initData();
        // Chat data reloads only once the chat view is ready.
        if (pagerAdapter != null && pagerAdapter.chatFragment != null) {
            if (pagerAdapter.chatFragment.isViewReady()) {
                pagerAdapter.chatFragment.refreshData();
            }
        }

        // Kill the game process if it is still running
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The process list can be null or empty, in which case the scan is skipped.
        if (am == null || CollectionUtils.isEmpty(am.getRunningAppProcesses())) {
            return;
        }
        // Stops at the first process whose name matches; killProcess only affects processes
        // running under this app's own uid.
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if ("sweetchat.localdatingtinder.meet:game".equals(process.processName)) {
                android.os.Process.killProcess(process.pid);
                LogUtils.debug("UfotoGame", "kill process ！！！");
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The chat list's message listener is dropped whenever the screen pauses.
        pagerAdapter.chatFragment.unregisterMessageListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The push listener is created once and stays registered across stop and start until
        // onDestroy.
        if (messageListener == null) {
            createMessageListener();
            PushMessageHandler.addListener(messageListener);
        }
        // The cast requires every pager item to be a BaseFragment; the current page is flagged
        // again on each start.
        BaseFragment currentFragment = (BaseFragment) pagerAdapter.getItem(currentPage);
        currentFragment.setHidden(true);
    }

    @Override
    protected void onDestroy() {
        // Tears down the shared managers and listeners set up here, persists the latest stats, and
        // writes the disableDiscardTimMsg preference only when the IM SDK has a logged-in user.
        CountdownManager.getInstance().release();
        GoldTaskManager.clearCallbacks();
        KeyedCountdownTimer.getInstance().stopAll();
        PushMessageHandler.removeListener(messageListener);
        ConversationManager.getInstance().removeUnreadWatcher(unreadWatcher);
        GooglePayManager.getInstance().disconnect();
        UserManager.getInstance().saveChallengeInit();
        resumed = false;
        if (TIMManager.getInstance().getLoginUser() != null) {
            ChallengePrefs.disableDiscardTimMsg(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code belongs to a screen opened here: 4 requeries default SKUs, 102 VIP, 3
        // chat, 1 login, 6 settings, 302 playland, 2 profile completion.
        if (requestCode == 4) {
            GooglePayManager.getInstance().queryDefaultSkus();
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK && data != null) {
                int from = data.getIntExtra("extras_from", -1);
                boolean purchasedVip = data.getBooleanExtra("extras_subs_result", false);

                // A VIP purchase refreshes both card and vote pages. Otherwise the entry point
                // decides: from 2 or 3 reopens the superlike or rewind prompt (1002 or 1003), 1
                // refreshes chat, and 9 refreshes the vote page.
                if (purchasedVip) {
                    pagerAdapter.matchFragment.refreshUserData();
                    pagerAdapter.voteFragment.refreshUserInfo();
                } else if (from == 2) {
                    pagerAdapter.matchFragment.showPurchaseDialog(1002);
                } else if (from == 3) {
                    pagerAdapter.matchFragment.showPurchaseDialog(1003);
                } else if (from == 1) {
                    pagerAdapter.chatFragment.dispatchRefresh(true);
                } else if (from == 9) {
                    pagerAdapter.voteFragment.refreshUserInfo();
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                pagerAdapter.chatFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1) {
            // For a login result, success with a user reloads stats; a cancelled login or a
            // missing user closes this screen.
            if (resultCode == RESULT_OK) {
                userInfo = UserManager.getInstance().getCurrentUser();
                if (userInfo == null) {
                    finish();
                    return;
                }
                pagerAdapter.matchFragment.onActivityResult(requestCode, resultCode, data);
                fetchChallengeStatus();
            } else {
                finish();
            }
        } else if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                // Logout from settings opens login with fromPage logout and closes this screen;
                // refresh reloads the cached settings into userSetting and refreshes cards.
                if (data.getExtras().getBoolean("logout", false)) {
                    BaseLoginActivity.ActivityBundleInfo bundleInfo = new BaseLoginActivity.ActivityBundleInfo();
                    bundleInfo.jumpToMatch = true;
                    bundleInfo.fromPage = "logout";
                    ChallengeSdk.trackEventWithExtras("loginpage_from", "from", "chat");
                    ActivityLauncher.startActivity(MatchActivity.this, LoginActivity.class, bundleInfo);
                    finish();
                } else if (data.getExtras().getBoolean("refresh", false)) {
                    userSetting = ChallengePrefs.getUserSettingConfig(MatchActivity.this);
                    pagerAdapter.matchFragment.refreshMatches();
                }
            }
        } else if (requestCode == 302) {
            pagerAdapter.playlandFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 2) {
            // Successful profile completion reruns initViews and initData, which rebuilds the
            // pager adapter and re-reads settings; cancelling closes the screen.
            if (resultCode == RESULT_OK) {
                initViews();
                initData();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the first permission for code 101 notifies the card page.
        if (requestCode == 101 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pagerAdapter.matchFragment.onSwipeEnd();
        }
    }

    private void stopSwipeGuide() {
        // The null checks let this run before the guide has ever been shown.
        if (swipeGuideAnimation != null) {
            swipeGuideAnimation.cancelAnimation();
        }
        if (handler != null) {
            handler.removeCallbacks(guideBlinkTask);
        }
    }

    /**
     * Created along with the activity, so it posts guideBlinkTask on the main thread.
     */
    Handler handler = new Handler();
    // Toggles the card highlight once while the swipe guide is playing
    Runnable guideBlinkTask = new Runnable() {
        boolean blinkOn = false;

        @Override
        public void run() {
            // Each run reposts itself 1200 ms ahead and then toggles. The first run calls
            // onMatchLoaded and sets blinkOn; the run 1200 ms later calls onUserTapped, clears
            // blinkOn and removes the repost it just made, ending the cycle until the next post.
            handler.postDelayed(this, 1200);
            MatchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (blinkOn) {
                        pagerAdapter.matchFragment.onUserTapped();
                        blinkOn = false;
                        handler.removeCallbacks(guideBlinkTask);
                    } else {
                        pagerAdapter.matchFragment.onMatchLoaded();
                        blinkOn = true;
                    }
                }
            });
        }
    };

    @Override
    public void onBackPressed() {
        ChallengeSdk.trackEvent("social_homepage_back_click");
        // Back first closes a visible guide and re-arms it for when the card page's popup is
        // dismissed; that showSwipeGuide call reaches the notify branch because the guidance
        // preference is already cleared.
        if (guidanceHowToUse.getVisibility() == View.VISIBLE) {
            guidanceHowToUse.setVisibility(View.GONE);
            stopSwipeGuide();
            pagerAdapter.matchFragment.setDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showSwipeGuide();
                }
            });
            return;
        } else if (matchQuestionGuidance.getVisibility() == View.VISIBLE) {
            matchQuestionGuidance.setVisibility(View.GONE);
            return;
        }

        // let the fragments handle back first.
        if (!exitPending) {
            // Any fragment whose shouldLoadOnDemand returns true consumes the press; during the
            // exit window this loop is skipped, so the second press always reaches the exit.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                if (pagerAdapter.getItem(i) instanceof BaseFragment) {
                    if (((BaseFragment) pagerAdapter.getItem(i)).shouldLoadOnDemand()) {
                        return;
                    }
                }
            }
        }

        // exit confirm.
        if (PackageHelper.isOtherPackage(this) && !exitPending) {
            exitPending = true;
            showToast(R.string.toast_home_exit_again);
            DisplayUtils.postDelayed(new Runnable() {
                @Override
                public void run() { exitPending = false; }
            }, 2000);
            return;
        }

        // exit app.
        ChallengePrefs.recordOpenTimes(this, pagerAdapter.matchFragment.matchCount, pagerAdapter.matchFragment.matchLimit);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Clears fragment selection state on stop; skipped if the adapter was never created.
        if (pagerAdapter != null) {
            pagerAdapter.clearSelections();
        }
        super.onStop();
    }

    @Override
    public void onStateChanged(int id) {
    }
}
