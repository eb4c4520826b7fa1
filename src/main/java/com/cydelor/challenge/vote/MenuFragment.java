/*
 * Builds the menu page: a user card with avatar, name and VIP state, a gold balance, a looping
 * subscription banner, a who-likes-me count, and entries for settings, invite and feedback.
 * onCreateView loads the banner models; onViewCreated then binds the views, wires the click
 * handlers, registers with the profile broadcaster and countdown manager, and runs the first
 * refresh. refreshUserInfo redraws the card from UserManager's current user and, for non-VIP
 * users, starts a billing query whose result sets the sale label through applyDiscount. Profile
 * changes, countdown ticks, gold-task results and returns from the login or profile screens redraw
 * parts of the page, and onDestroy removes the countdown and profile listeners.
 */
package com.cydelor.challenge.vote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.SkuDetails;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.BaseFragment;
import com.cydelor.challenge.card.CardListener;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.GooglePayManager;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gold.GoldCoinPackageActivity;
import com.cydelor.challenge.server.model.VIPSalesBean;
import com.cydelor.challenge.server.response.SubGoodsResponse;
import com.cydelor.challenge.setting.FeedbackActivity;
import com.cydelor.challenge.setting.SettingActivity;
import com.cydelor.challenge.subscription.BannerModel;
import com.cydelor.challenge.subscription.SubsDescription;
import com.cydelor.challenge.subscription.SubsGoods;
import com.cydelor.challenge.server.UserService;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.userprofile.ProfileChangeBroadcaster;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.CountdownManager;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.widget.BannerBaseLinearLayout;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.challenge.widget.RoundCornerImageView;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.glide.GlideBitmapLoader;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MenuFragment extends BaseFragment implements CountdownManager.CountdownListener, ProfileChangeBroadcaster.ChangeListener {
    private View scrollContainer;

    private LinearLayout goldEntrance;
    private TextView buyGoldCoinText;
    private TextView goldQtyText;

    private CircleImageView userIconView;
    private TextView userNameText;
    private FrameLayout getVipLayout;
    private ImageView vipTagView;
    private TextView subscriptionSaleText;
    private ImageView vipIconView;
    private LinearLayout whoLikeMeLayout;
    private TextView whoLikeMeNumText;

    private MenuSubscriptionBanner subscriptionBanner;

    private ImageView profileBackground;
    private RoundCornerImageView userInfoBackground;
    private ShimmerLayout vipTipsShimmer;
    private TextView vipTipsCountdownText;
    private View vipTipsLayout;

    /**
     * Current user cached by refreshUserInfo; shareInvite and loadWhoLikeMeCount return early
     * while it is null, and the avatar load callback compares its URL against this field.
     */
    private UserBaseInfo userInfo;
    private List<BannerModel> bannerModels;
    /**
     * Set through setCallback; openSubscription hands it card state 6, so with no callback set,
     * subscription clicks do nothing.
     */
    private CardListener callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_menu, container, false);
        // Loads the banner models here so that bannerModels is already filled when bindViews
        // passes it to the banner in onViewCreated.
        initBanners();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void initBanners() {
        bannerModels = AppConfig.createSubscriptionBanners();
    }

    private void bindViews(View view) {
        scrollContainer = view.findViewById(R.id.sc_container);
        view.findViewById(R.id.sc_container).setBackgroundColor(ContextCompat.getColor(activity, R.color.background_white));

        View llTopBar = view.findViewById(R.id.ll_top_bar);

        // 设置顶部间距
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, adds the status bar height as a top margin on the top bar;
            // these are the same versions on which setUserVisibleHint switches the status bar
            // style.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) llTopBar.getLayoutParams();
            lp.topMargin = DisplayUtils.getStatusBarHeight(activity);
            llTopBar.setLayoutParams(lp);
        }

        profileBackground = view.findViewById(R.id.iv_profile_bg);
        userInfoBackground = view.findViewById(R.id.iv_user_info_background);

        TextView titleTextView = view.findViewById(R.id.tv_title_in_new_ui);
        titleTextView.setVisibility(View.VISIBLE);

        goldEntrance = view.findViewById(R.id.ll_gold_entrance);
        buyGoldCoinText = view.findViewById(R.id.tv_buy_gold_coin);
        goldQtyText = view.findViewById(R.id.tv_gold_qty);

        userIconView = view.findViewById(R.id.riv_image_user_icon);
        userNameText = view.findViewById(R.id.tv_menu_user_name);
        vipIconView = view.findViewById(R.id.iv_menu_vip_icon);
        vipTagView = view.findViewById(R.id.iv_icon_vip_tag);
        whoLikeMeLayout = view.findViewById(R.id.ll_who_like_me);
        whoLikeMeNumText = view.findViewById(R.id.tv_who_like_me_num);
        subscriptionBanner = view.findViewById(R.id.scv_banner);
        getVipLayout = view.findViewById(R.id.fl_menu_subscription_get_vip);
        subscriptionSaleText = view.findViewById(R.id.iv_menu_subscription_vip_sale);
        vipTipsLayout = view.findViewById(R.id.ll_menu_subscription_vip_tips);
        vipTipsShimmer = view.findViewById(R.id.layout_menu_vip_tips_shimmer);
        vipTipsCountdownText = view.findViewById(R.id.tv_menu_subscription_vip_tips_countdown);

        view.findViewById(R.id.ll_menu_help).setVisibility(View.GONE);
        view.findViewById(R.id.ll_menu_invite).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ll_menu_bundled_account).setVisibility(View.GONE);
        view.findViewById(R.id.view_above_bind_account).setVisibility(View.GONE);
        view.findViewById(R.id.ll_menu_switch_account).setVisibility(View.GONE);
        view.findViewById(R.id.view_above_switch_account).setVisibility(View.GONE);
        view.findViewById(R.id.ll_bottom_menu).setVisibility(View.GONE);

        // Uses the models loaded in onCreateView; the adapter repeats them endlessly.
        subscriptionBanner.setData(bannerModels);

        bindClickListeners(view);
        // The order matters: refreshUserInfo sets userInfo, which loadWhoLikeMeCount needs. The
        // cached like count is shown first and then replaced once the server answers.
        ProfileChangeBroadcaster.getInstance().addListener(this);
        refreshUserInfo();
        showWhoLikeMeCount(UserManager.getInstance().getReceiveLikeCount());
        loadWhoLikeMeCount();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Uses a light status bar while this page is visible and a translucent one when it is
        // hidden, on API 23 and above only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isVisibleToUser) {
                AppUtils.setLightStatusBar(activity);
            } else {
                AppUtils.setTranslucentStatusBar(activity);
            }
        }
    }

    private void bindClickListeners(View view) {
        goldEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.openGoldPage(getActivity(), "menu");
            }
        });
        buyGoldCoinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoldPurchase();
            }
        });
        userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserProfile();
                ChallengeSdk.trackEventWithExtras("user_click", "from", "preview");
            }
        });
        subscriptionBanner.setOnBannerItemClickListener(new BannerBaseLinearLayout.BannerItemListener() {
            @Override
            public void onItemClick(int position) {
                UserBaseInfo currentUser = UserManager.getInstance().getCurrentUser();
                if (currentUser != null && currentUser.isVipUser()) {
                    return;
                }
                openSubscription();
            }
        });
        getVipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubscription();
            }
        });
        view.findViewById(R.id.ll_menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSetting();
            }
        });
        view.findViewById(R.id.ll_menu_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite();
            }
        });
        view.findViewById(R.id.ll_setting_menu_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });
        // Registers for countdown ticks (see onTick); onDestroy removes this listener again.
        CountdownManager.getInstance().addListener(this);

        GoldTaskManager.addCallback(new GoldTaskManager.GoldTaskCallback() {
            @Override
            public void onResult(boolean isSdkTask) {
                // The gold-task callback can arrive after the page has finished or been detached,
                // so it only updates the text while the page is still live.
                if (isPageGone()) {
                    return;
                }
                refreshGoldQty();
            }
        });
        view.findViewById(R.id.rl_user_info_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile();
            }
        });
    }


    private void openGoldPurchase() {
        GoldCoinPackageActivity.start(activity, "user_center");
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setCallback(CardListener callback) {
        this.callback = callback;
    }


    /**
     * Does nothing without an activity or on a fast repeated click, and stops when
     * checkNetworkAndToast returns true; otherwise it asks the callback to show card state 6.
     */
    private void openSubscription() {
        if (activity == null) {
            return;
        }
        if (!ClickUtils.isFastClick()) {
            if (ChatTimeUtils.checkNetworkAndToast(activity)) {
                return;
            }
            if (callback != null) {
                callback.onShowCardState(6, null);
            }
        }
    }

    /**
     * Without a current user, opens login with request 101; otherwise opens the profile with
     * request 105 and passes the card background view. onActivityResult refreshes the page for
     * both codes.
     */
    private void openUserProfile() {
        UserBaseInfo userInfo = UserManager.getInstance().getCurrentUser();
        if (userInfo == null) {
            ChallengeSdk.openLoginFragment(this, 101);
        } else {
            ChallengeRouter.openUserProfileFromFragment(this , userInfo.uid, userInfo.userName, userInfo.headImg, userInfo.subType, "", userInfoBackground, 105);
        }
    }

    private void openFeedback() {
        ChallengeSdk.trackEventWithExtras("user_click", "from", "feedback");
        ActivityLauncher.startActivity(activity, FeedbackActivity.class, null);
    }

    private void shareInvite() {
        // Both events are tracked before the checks, so they are counted even when the share does
        // not start.
        ChallengeSdk.trackEventWithExtras("chat_share_click", "from", "center");
        ChallengeSdk.trackEventWithExtras("user_click", "from", "invite");
        // The share needs checkNetworkAndToast to return false and a user already cached by
        // refreshUserInfo.
        if (ChatTimeUtils.checkNetworkAndToast(activity) || userInfo == null) {
            return;
        }
        ChallengeSdk.shareEarnCoins(activity, "center");
    }

    private void openSetting() {
        ChallengeSdk.trackEventWithExtras("user_click", "from", "setting");
        ActivityLauncher.startActivityForResult(activity, SettingActivity.class, new BaseActivityInfo(), 6);
    }

    public void refreshUserInfo() {
        // Returns early until the view has been created and whenever the page is gone, because
        // every step below writes to bound views.
        if (!viewCreated) {
            return;
        }
        if (isPageGone() || activity == null) {
            return;
        }

        // The gold label shows UserManager's sessionStartTime formatted by EmojiUtils.formatGold,
        // the same value that refreshGoldQty writes.
        goldQtyText.setText(EmojiUtils.formatGold(UserManager.getInstance().sessionStartTime));
        userInfo = UserManager.getInstance().getCurrentUser();
        if (userInfo != null) {
            if (!StringUtils.isEmpty(userInfo.userName)) {
                userNameText.setText(userInfo.userName);
            }

            boolean isVipUser = UserManager.getInstance().getCurrentUser().isVipUser();
            if (isVipUser) {
                profileBackground.setImageResource(R.drawable.sc_image_menu_background_vip);
                userInfoBackground.setImageResource(R.drawable.sc_image_user_card_background_vip);
                vipIconView.setVisibility(View.VISIBLE);
                subscriptionSaleText.setVisibility(View.GONE);
                getVipLayout.setVisibility(View.GONE);
                vipTipsLayout.setVisibility(View.VISIBLE);
                vipTagView.setVisibility(View.VISIBLE);
                String vipTipsText;
                // A live countdown is shown only when lastRequestTime is 0 and time remains;
                // otherwise the days-left string is filled with lastRequestTime. For example, 0
                // and 5000 ms give formatCountdown(5000), while a lastRequestTime of 3 gives the
                // days-left text with "3".
                if (UserManager.getInstance().lastRequestTime == 0 && CountdownManager.getInstance().getRemainingTime() > 0){
                    vipTipsText = EmojiUtils.formatCountdown(CountdownManager.getInstance().getRemainingTime());
                } else {
                    vipTipsText = String.format(getString(R.string.sc_text_subscription_days_left), String.valueOf(UserManager.getInstance().lastRequestTime));
                }
                vipTipsCountdownText.setText(vipTipsText);
                vipTipsShimmer.startShimmerAnimation();
            } else {
                profileBackground.setImageResource(R.drawable.sc_image_menu_background);
                userInfoBackground.setImageResource(R.drawable.sc_image_user_card_background);
                vipIconView.setVisibility(View.GONE);
                getVipLayout.setVisibility(View.VISIBLE);
                vipTipsLayout.setVisibility(View.GONE);
                // For non-VIP users the shimmer stops and the sale label is left to loadSkuDetails
                // and applyDiscount, which show or hide it once the billing query returns.
                vipTipsShimmer.stopShimmerAnimation();
                vipTagView.setVisibility(View.GONE);
                loadSkuDetails();
            }

            if (!StringUtils.isEmpty(userInfo.headImg)) {
                GlideBitmapLoader.of((Context) activity).setScale(BitmapServerUtil.Scale.C_300_300).setUrl(userInfo.headImg).setCallback(new GlideBitmapLoader.LoadCallback() {
                    @Override
                    public void onResourceReady(Bitmap resource, String url) {
                        // The image is applied only if the URL still matches the cached user's
                        // headImg, so a late load for an earlier avatar cannot overwrite a newer
                        // one.
                        if (userInfo != null && url.equals(userInfo.headImg)) {
                            userIconView.setImageBitmap(resource);
                        }
                    }

                    @Override
                    public void onLoadFailed() {
                        // A failed load uses the 432 placeholder, while a missing URL or a missing
                        // user uses the 100 placeholder.
                        userIconView.setImageResource(R.drawable.sc_image_default_place_hold_432);
                    }
                }).load();
            } else {
                userIconView.setImageResource(R.drawable.sc_image_default_place_hold_100);
            }
        } else {
            userIconView.setImageResource(R.drawable.sc_image_default_place_hold_100);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CountdownManager.getInstance().removeListener(this);
        ProfileChangeBroadcaster.getInstance().removeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from login (101), code 102 or the profile screen (105) redraws the user card;
        // any other request code is ignored.
        switch (requestCode) {
            case 101:
                refreshUserInfo();
                break;
            case 102:
            case 105:
                refreshUserInfo();
                break;
            default:
        }
    }

    /**
     * True once the activity is null, finishing, or this fragment is detached; async callbacks
     * check it before they touch views.
     */
    private boolean isPageGone() {
        return activity == null || activity.isFinishing() || isDetached();
    }

    /**
     * Skipped while isActivityDestroyed is true, when the network check fails, or before userInfo is
     * set. The callbacks check isActivityDestroyed again because it can change during the request.
     */
    public void loadWhoLikeMeCount(){
        if (isActivityDestroyed() ||ChatTimeUtils.checkNetworkAndToast(activity) ||  userInfo == null) {
            return;
        }
        UserService.loadTotalLikedNum(userInfo.uid, new UserService.LikeCountCallback() {
            @Override
            public void onSuccess(int totalNum) {
                if (isActivityDestroyed()) {
                    return;
                }
                showWhoLikeMeCount(totalNum);
            }

            // An account exception leaves the displayed count unchanged.
            @Override
            public void onAccountException() {

            }

            @Override
            public void onFailure(int errorCode) {
                if (isActivityDestroyed()) {
                    return;
                }
                // On failure, falls back to the count cached in UserManager, the same value
                // bindViews showed first.
                showWhoLikeMeCount(UserManager.getInstance().getReceiveLikeCount());
            }
        });
    }

    /**
     * A count of zero or less hides the badge with INVISIBLE, which keeps its space in the layout;
     * a positive count shows the number.
     */
    private void showWhoLikeMeCount(int num) {
        if (num <= 0) {
            whoLikeMeLayout.setVisibility(View.INVISIBLE);
        } else {
            whoLikeMeLayout.setVisibility(View.VISIBLE);
            whoLikeMeNumText.setText(String.valueOf(num));
        }
    }

    @Override
    public void onTick(long remainingTime) {
        if (UserManager.getInstance().lastRequestTime == 0 && remainingTime > 0){
            String vipTipsText = EmojiUtils.formatCountdown(remainingTime);
            vipTipsCountdownText.setText(vipTipsText);
        }
    }

    /**
     * Builds the SKU id list from the cached subscription goods, or from three fixed ids when none
     * are cached. When hasChanged is set, the list holds more than one id and the cached sales
     * info has a subscription list, those ids replace the list. For example, 3 cached goods plus
     * hasChanged with a 2-item sales list makes the query use the 2 sales ids.
     */
    private void loadSkuDetails() {
        boolean hasChanged = UserManager.getInstance().hasChanged;
        Map<String, SubGoodsResponse> subGoodsMap = new HashMap<>();
        final ArrayList<String> skuIds = new ArrayList<>();
        List<SubGoodsResponse> subGoodsResponseList = ChallengePrefs.getSubGoodsList(activity);
        if (!CollectionUtils.isEmpty(subGoodsResponseList)) {
            for (SubGoodsResponse subGoodsResponse : subGoodsResponseList) {
                subGoodsMap.put(subGoodsResponse.subscriptionId, subGoodsResponse);
                skuIds.add(subGoodsResponse.subscriptionId);
            }
        } else {
            skuIds.add("vip_1_week_no_free");
            skuIds.add("vip_1_month_no_free");
            skuIds.add("vip_6_months");
        }
        VIPSalesBean vipSalesBean = ChallengePrefs.getVipSalesInfo(activity);
        // AB测试
        if (hasChanged && skuIds.size() > 1 && vipSalesBean != null && vipSalesBean.mSubscriptionList != null) {
            skuIds.clear();
            for (SubGoodsResponse subGoodsResponse : vipSalesBean.mSubscriptionList) {
                subGoodsMap.put(subGoodsResponse.subscriptionId, subGoodsResponse);
                skuIds.add(subGoodsResponse.subscriptionId);
            }
        }
        // Queries the ids as "subs" items; an empty or null result leaves the sale label
        // untouched.
        GooglePayManager.getInstance().querySkuDetails(skuIds, "subs", new GooglePayManager.SkuDetailsCallback() {
            @Override
            public void onSkuDetails(List<SkuDetails> skuDetailsList) {
                if (!CollectionUtils.isEmpty(skuDetailsList)) {
                    applyDiscount(skuDetailsList);
                }
            }
        });
    }

    private void applyDiscount(List<SkuDetails> skuDetailsList) {
        // The billing result arrives asynchronously, so the same liveness checks as the other
        // callbacks run before any view is changed.
        if (isActivityDestroyed() || activity == null || activity.isFinishing()) {
            return;
        }
        if (CollectionUtils.isEmpty(skuDetailsList)) {
            return;
        }
        // 100 marks that no discount has been found yet; the loop keeps the smallest non-zero
        // discount below it.
        int minOff = 100;
        for (int i = 0; i < skuDetailsList.size(); i++) {
            String orgJson = skuDetailsList.get(i).getOriginalJson();
            SubsGoods mSubsGood = JsonUtils.fromJson(orgJson, SubsGoods.class);
            // If any item fails to parse or has no subscription period, the method returns without
            // touching the label, which keeps its previous state.
            if (mSubsGood == null) {
                return;
            }

            String mPlace = mSubsGood.mSubscriptionPeriod;
            if (TextUtils.isEmpty(mPlace)) {
                return;
            }

            try {
                // A description that is not valid JSON for SubsDescription is logged and skipped;
                // the other items are still checked.
                SubsDescription des = JsonUtils.fromJson(mSubsGood.mDescription, SubsDescription.class);
                if (des != null && minOff > des.mDiscount && des.mDiscount != 0) {
                    minOff = des.mDiscount;
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        // Example: discounts 30, 0 and 50 give minOff 30 and a visible label. If no item has a
        // usable discount, minOff stays 100 and the label is hidden.
        if (minOff != 100 && minOff != 0) {
            //判断语言
            String language = Locale.getDefault().getLanguage().toLowerCase();
            // For Spanish and Portuguese the value is shown negated, for example "-30", in one
            // line at 18dp; other languages show "30" plus the continue_off string on a second
            // line at 14dp.
            if ("es".equals(language) || "pt".equals(language)) { //如果是西班牙语或葡萄牙语
                subscriptionSaleText.setText(String.format(getString(R.string.sc_dialog_subscription_activity_continue_xx), String.valueOf(-minOff)));
                subscriptionSaleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            } else {
                subscriptionSaleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                subscriptionSaleText.setText(String.format(getString(R.string.sc_dialog_subscription_activity_continue_xx), String.valueOf(minOff)) + "\n" + getString(R.string.sc_dialog_subscription_activity_continue_off));
            }
            subscriptionSaleText.setVisibility(View.VISIBLE);
        } else {
            subscriptionSaleText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStateChanged(int userProfileChangeFrom) {
        refreshUserInfo();
    }

    public void refreshGoldQty() {
        // The null check lets callers run this before bindViews has set the view.
        if (goldQtyText != null) {
            goldQtyText.setText(EmojiUtils.formatGold(UserManager.getInstance().sessionStartTime));
        }
    }

    @Override
    public void onClear() {
        if (scrollContainer != null) {
            // Resets to full opacity first so that the fade always starts from 1, even if an
            // earlier fade was still running.
            scrollContainer.setAlpha(1.0f);
            // Fades the content out over 250 ms, then restores full alpha unless isActivityDestroyed
            // is true.
            scrollContainer.animate().alpha(0.f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (!isActivityDestroyed()) {
                        scrollContainer.setAlpha(1.0f);
                    }
                }
            }).setDuration(250).start();
        }
    }

    @Override
    public void onTagAdded(String s) {
        if (scrollContainer != null) {
            // Fades the content in from fully transparent to opaque over 250 ms, the reverse of
            // onClear.
            scrollContainer.setAlpha(0.f);
            scrollContainer.animate().alpha(1.0f).setDuration(250).start();
        }
    }

    @Override
    public void onRefresh() {
    }

}
