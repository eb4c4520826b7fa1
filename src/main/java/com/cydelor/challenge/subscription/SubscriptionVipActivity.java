/*
 * Shows a VIP subscription screen: it loads Play Billing subscription details for a list of
 * product ids and launches the purchase of the chosen plan. applyWindowStyle reads the intent and
 * the stored server lists to fill productIds, responseMap and the banner list. initViews binds
 * views, registers listeners and requests SKU details; onSkuDetailsLoaded turns each result into a
 * SubsGoods, sorts by server priority and re-runs initData to fill the price rows and pick a
 * default. The free VIP promotion mode is driven by a shared countdown key, while normal mode
 * shows one-month and six-month rows. Purchase results arrive through onPurchaseResult, which
 * closes the screen with a result intent.
 */
package com.cydelor.challenge.subscription;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.GooglePayManager;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.model.VIPSalesBean;
import com.cydelor.challenge.server.response.SubGoodsResponse;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.KeyedCountdownTimer;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives purchase results from the GooglePayManager singleton and ticks from the
 * KeyedCountdownTimer singleton; both listeners are added in bindListeners and removed in
 * onDestroy, so callbacks stop once the activity is destroyed.
 */
public class SubscriptionVipActivity extends BaseActivity<BaseActivityInfo> implements GooglePayManager.PurchaseCallback, KeyedCountdownTimer.KeyTickListener {

    private SubscriptionBanner subscriptionBanner;
    private TextView priceSalesText;
    private TextView confirmButton;
    private TextView discountText;
    private TextView sixMonthsPriceText;
    private TextView discountTag;
    private TextView oneMonthText;
    private TextView oneMonthPriceText;
    private TextView cancelButton;
    private TextView introTitle;
    private TextView introContent;

    private RelativeLayout sixMonthLayout;
    private RelativeLayout oneMonthLayout;

    /**
     * True when the default language is Spanish, Portuguese or Russian; it changes the discount
     * text format and, in promotion mode, the discount text size.
     */
    private boolean isSpecialLocale;
    /**
     * Copied from UserManager.hasChanged when the screen opens and fixed for the activity's
     * lifetime; it selects the promotion layout, data source and analytics event names.
     */
    private boolean isFreeVipPromo;

    /**
     * Created in initViews and dismissed in onDestroy and onPurchaseResult; both of those read it
     * without a null check, so they rely on initViews having run.
     */
    private Dialog dialog;
    /**
     * Stays null until applyGoods runs; while it is null the confirm path launches no purchase.
     */
    private String selectedProductId;
    /**
     * Product ids sent to the billing query; filled from stored server data, or from three fixed
     * ids when that data is empty.
     */
    private ArrayList<String> productIds = new ArrayList<>();
    private List<BannerModel> banners = new ArrayList<>();
    /**
     * Ordered plan list: in promotion mode it starts with one placeholder entry, and each
     * non-empty SKU result replaces its contents entirely.
     */
    private List<SubsGoods> goodsList = new ArrayList<>();
    /**
     * Maps a subscription id to its server entry so that SKU results can pick up the server's
     * priority and default flag.
     */
    private HashMap<String, SubGoodsResponse> responseMap = new HashMap<>();

    /**
     * 1: 喜欢我的
     * 2: superlike
     * 3：rewind
     * 5:限制
     * 6:个人
     * 9:主页
     */
    private int fromSource;

    @Override
    protected void initLayout() {
        // Plays the enter animation; finish plays the matching exit animation.
        overridePendingTransition(R.anim.anim_dialog_enter, 0);
        setContentView(R.layout.activity_subscription_vip);
        // Must run before initViews, which reads fromSource, isFreeVipPromo and banners set here.
        applyWindowStyle();
    }

    private void applyWindowStyle() {
        // Defaults to 2 (superlike) when the caller passes no source.
        fromSource = getIntent().getIntExtra("extras_from", 2);

        UserMatchModel matchModel = (UserMatchModel) getIntent().getSerializableExtra("extras_user");
        isFreeVipPromo = UserManager.getInstance().hasChanged;
        banners = AppConfig.createSubscriptionBanners();

        // Promotion mode takes its products from the stored VIP sales info, while normal mode
        // takes them from the stored subscription goods list.
        if (isFreeVipPromo) {
            VIPSalesBean vipSalesInfo = ChallengePrefs.getVipSalesInfo(this);
            if (vipSalesInfo!=null && vipSalesInfo.mSubscriptionList != null) {
                for (SubGoodsResponse goods : vipSalesInfo.mSubscriptionList) {
                    productIds.add(goods.subscriptionId);
                    responseMap.put(goods.subscriptionId, goods);
                }
            }
            //freeVip 页面banner显示白色字体
            for (BannerModel bannerModel : banners) {
                // This check is always true inside the promotion branch, so every banner gets
                // white title, countdown and description colours.
                if (isFreeVipPromo) {
                    bannerModel.titleColorRes = R.color.text_color_white;
                    bannerModel.countdownColorRes = R.color.text_color_white;
                    bannerModel.descriptionColorRes = R.color.text_color_white;
                }
            }

            // Placeholder shown before SKU details arrive: initData renders it as "--" price text,
            // and it is selected with a null product id, so confirming does nothing until real
            // data replaces it.
            SubsGoods goods = new SubsGoods();
            goods.mTotalPeriod = 0;
            goods.mUnit = "--";
            goods.mUnitPrice = "--/--";
            goodsList.add(goods);
        } else {
            List<SubGoodsResponse> goodsBeans = ChallengePrefs.getSubGoodsList(this);
            if (!CollectionUtils.isEmpty(goodsBeans)) {
                for (SubGoodsResponse goods : goodsBeans) {
                    productIds.add(goods.subscriptionId);
                    responseMap.put(goods.subscriptionId, goods);
                }
            }
        }

        // Falls back to three fixed product ids when no stored server list exists, so the billing
        // query still has ids to ask for.
        if (productIds.isEmpty()) {
            productIds.add("vip_1_week_no_free");
            productIds.add("vip_1_month_no_free");
            productIds.add("vip_6_months");
        }

        if (matchModel != null) {
            if (fromSource == 2) {
                // Assumes the banner list has at least three entries for source 2 and four for
                // source 3; the user's avatar and name are placed on that banner.
                BannerModel bannerModel = banners.get(2);
                bannerModel.avatar = matchModel.headImg;
                bannerModel.userName = getString(R.string.sc_dialog_subscription_out_of_super_likes);
                bannerModel.subsTips = String.format(getString(R.string.sc_dialog_subscription_out_of_superlikes_dont_miss), matchModel.userName);
            } else if (fromSource == 3) {
                BannerModel bannerModel = banners.get(3);
                bannerModel.avatar = matchModel.headImg;
                bannerModel.userName = getString(R.string.sc_dialog_subscription_out_of_rewinds);
                bannerModel.subsTips = String.format(getString(R.string.sc_dialog_subscription_out_of_rewinds_dont_miss), matchModel.userName);
            }
        }
        String lan = Locale.getDefault().getLanguage().toLowerCase();
        isSpecialLocale = "es".equals(lan) || "pt".equals(lan) || "ru".equals(lan);
        // Sends the page-view analytics event for this source.
        resetScreenOrientation();
    }

    @Override
    public void initViews() {
        AppUtils.setTranslucentStatusBar(this);

        View subscribeTopBgContainer = findViewById(R.id.ll_subscribe_top_bg_container);
        View subscribeTopBg = findViewById(R.id.ll_subscribe_top_bg);

        TextView subscribeTitle = findViewById(R.id.tv_subscribe_title);
        // Chooses the title string according to whether PackageHelper reports the selfie context.
        subscribeTitle.setText(PackageHelper.isSelfieContext(this) ?
                R.string.sc_text_subscription_become_sweet_chat_VIP : R.string.sc_text_subscription_become_VIP);

        subscriptionBanner = findViewById(R.id.sb_subscribe_banner);
        TextView subscribeVipSales = findViewById(R.id.tv_subscribe_vip_sales);
        TextView subscribePriceSalesTip = findViewById(R.id.tv_subscribe_price_sales_tip);
        priceSalesText = findViewById(R.id.tv_subscribe_price_sales);
        FrameLayout flConfirmContainer = findViewById(R.id.fl_confirm);
        confirmButton = findViewById(R.id.tv_subscribe_vip_confirm);
        discountText = findViewById(R.id.tv_subscribe_vip_discount);
        sixMonthLayout = findViewById(R.id.rl_six_month_vip);
        sixMonthsPriceText = findViewById(R.id.tv_six_months_and_price);
        discountTag = findViewById(R.id.tv_discount_tag);
        oneMonthLayout = findViewById(R.id.rl_one_month_vip);
        oneMonthText = findViewById(R.id.tv_one_month);
        oneMonthPriceText = findViewById(R.id.tv_one_month_price);
        cancelButton = findViewById(R.id.tv_subscribe_cancel);
        introTitle = findViewById(R.id.tv_subscribe_intro_title);
        introContent = findViewById(R.id.tv_subscribe_intro_content);

        //FreeVip promotion
        if (isFreeVipPromo) {
            sixMonthLayout.setVisibility(View.GONE);
            oneMonthLayout.setVisibility(View.GONE);

            subscribeTopBgContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.sc_shape_subscribe_bg_white));
            subscribeTopBg.setBackground(ContextCompat.getDrawable(this, R.drawable.sc_icon_vip_sales_bg));
            subscribeTitle.setTextColor(ContextCompat.getColor(this, R.color.text_color_white));
            subscriptionBanner.setIndicatorSelect(ContextCompat.getDrawable(this, R.drawable.sc_shape_subscribe_indicator_white));
            subscriptionBanner.setIndicatorUnSelect(ContextCompat.getDrawable(this, R.drawable.sc_shape_subscribe_indicator_white_50));
            subscriptionBanner.setPadding(0, DisplayUtils.dpToPx(this, 16.0F), 0, DisplayUtils.dpToPx(this, 16.0F));

            subscribeVipSales.setVisibility(View.VISIBLE);
            flConfirmContainer.setVisibility(View.VISIBLE);
            subscribePriceSalesTip.setVisibility(View.VISIBLE);
            priceSalesText.setVisibility(View.VISIBLE);
            introTitle.setVisibility(View.GONE);
            introContent.setVisibility(View.GONE);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP; the longer discount strings for the special
            // locales get 18dp, and the others get 14dp.
            discountText.setTextSize(1, isSpecialLocale ? 18 : 14);
        }

        if (fromSource == 1) {
            cancelButton.setText(R.string.sc_dialog_subscription_go_to_swipe);
        } else if (fromSource == 0 && banners.size() > 0){
            BannerModel bannerModel = banners.get(0);
            bannerModel.titleRes = R.string.sc_dialog_subscription_out_of_likes;
        }

        // Banner models must be fully edited before setData, because later changes to the list are
        // not pushed to the banner here.
        subscriptionBanner.setData(banners);
        if (fromSource == 2) {
            subscriptionBanner.setIndex(2);
        } else if (fromSource == 1) {
            subscriptionBanner.setIndex(1);
        } else if (fromSource == 3) {
            subscriptionBanner.setIndex(3);
        } else if (fromSource == 5) {
            subscriptionBanner.setIndex(5);
        }

        dialog = DialogUtils.createBaseDialog(this);

        bindListeners();
        // The query is asynchronous; its results flow through onSkuDetailsLoaded and back into
        // initData.
        querySkuDetails();
    }

    @Override
    protected void initData() {
        if (isFreeVipPromo) {
            if (!goodsList.isEmpty()) {
                priceSalesText.setText(EmojiUtils.formatCountdown(KeyedCountdownTimer.getInstance().getDuration("vip_sales")));
                SubsGoods goods = goodsList.get(0);
                // Builds the confirm label as price, slash, total period and upper-cased unit; for
                // example, a price of 9.99, a total period of 1 and a unit of "month" give
                // "9.99/1MONTH".
                String priceShow = goods.getFixPrice() + "/" + goods.mTotalPeriod + goods.mUnit.toUpperCase();
                confirmButton.setText(priceShow);

                if (!TextUtils.isEmpty(goods.mSave)) {
                    discountText.setVisibility(View.VISIBLE);
                    discountText.setText(goods.mSave);
                }
                selectGoods(goods);
            }
        } else {
            // After the priority sort, index 2 fills the six-month row and becomes the default
            // selection, and index 1 fills the one-month row; index 0 is not displayed in normal
            // mode.
            if (goodsList.size() > 2) {
                SubsGoods goods = goodsList.get(2);
                String sixMonths = String.format("%s %s %s", goods.mPeriod, getString(R.string.sc_dialog_subscription_months), goods.getFixPrice());
                sixMonthsPriceText.setText(sixMonths);
                if (!TextUtils.isEmpty(goods.mSave)) {
                    discountTag.setText(goods.mSave);
                }
                selectGoods(goods);
            }
            if (goodsList.size() > 1) {
                SubsGoods goods = goodsList.get(1);
                String oneMonths = String.format("%s %s", goods.mPeriod, getString(R.string.sc_dialog_subscription_month));
                oneMonthText.setText(oneMonths);
                oneMonthPriceText.setText(goods.getFixPrice());
            }
        }
    }

    private void bindListeners() {
        // Registered here and removed in onDestroy.
        GooglePayManager.getInstance().addListener(this);
        if(isFreeVipPromo)
            KeyedCountdownTimer.getInstance().addListener(this);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button buys whatever plan is currently selected, without changing
                // the selection.
                isTranslucentTheme();
            }
        });
        oneMonthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one-month row maps to goodsList index 1, so the row needs at least two
                // loaded goods; otherwise it asks the user to check the Google service.
                if (goodsList.size() < 2) {
                    showToast(getString(R.string.sc_toast_check_you_google_server));
                    return;
                }

                // Passing false keeps the intro texts set by the default selection; only the
                // product id changes.
                applyGoods(goodsList.get(1), false);
                ChallengeSdk.trackEventWithExtras("dialog_subscription_normal_click", "type", selectedProductId);

                isTranslucentTheme();
            }
        });
        sixMonthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The six-month row maps to goodsList index 2, so the row needs at least three
                // loaded goods.
                if (goodsList.size() < 3) {
                    showToast(getString(R.string.sc_toast_check_you_google_server));
                    return;
                }

                applyGoods(goodsList.get(2), false);
                ChallengeSdk.trackEventWithExtras("dialog_subscription_normal_click", "type", selectedProductId);

                isTranslucentTheme();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("cancel");

                // The "who likes me" source sends an extra analytics event and returns a result
                // intent with a false outcome, while other sources just go back.
                if (fromSource == 1) {
                    Map<String, String> map = new HashMap<>();
                    map.put("value", "user_cancel");
                    ChallengeSdk.trackEventMap("chat_tips_like_number_pv", map);
                    finishWithResult(false);
                } else {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Default selection: besides setting the product id, it also shows the plan's intro title and
     * content.
     */
    private void selectGoods(SubsGoods goods) {
        applyGoods(goods, true);
    }

    private void applyGoods(SubsGoods goods, boolean isDefault) {
        selectedProductId = goods.mProductId;

        if (isDefault) {
            introTitle.setText(goods.mIntroduce);
            introContent.setText(goods.mIntroduceContent);
        }
    }

    private void querySkuDetails() {
        GooglePayManager.getInstance().querySkuDetails(productIds, BillingClient.SkuType.SUBS, new GooglePayManager.SkuDetailsCallback() {
            @Override
            public void onSkuDetails(List<SkuDetails> skuDetailsList) {
                // Empty or null results are ignored, which leaves the placeholder or any earlier
                // list in place.
                if (!CollectionUtils.isEmpty(skuDetailsList)) {
                    onSkuDetailsLoaded(skuDetailsList);
                }
            }
        });
    }

    private void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList) {
        if (CollectionUtils.isEmpty(skuDetailsList)) {
            return;
        }

        // Clears the old list before rebuilding it; if any JSON entry fails to parse, the method
        // returns inside the loop with a partial list and does not sort it or call initData.
        goodsList.clear();
        for (int i = 0; i < skuDetailsList.size(); i++) {
            LogUtils.logDebug("skuDetails", skuDetailsList.get(i).getOriginalJson());
            SubsGoods goods = JsonUtils.fromJson(skuDetailsList.get(i).getOriginalJson(), SubsGoods.class);
            if (goods == null) {
                return;
            }

            // Derives period numbers, unit names and a per-unit price from the billing period
            // string; for example, a single price "1.99" and a short unit "wk" give mUnitPrice
            // "1.99/wk".
            Pair<String, String> pair = EmojiUtils.parsePeriod(goods.mSubscriptionPeriod);
            if (pair != null) {
                goods.mPeriod = EmojiUtils.parsePeriodValue(pair.first);
                goods.mPeriodCode = pair.second;
                goods.mUnit = EmojiUtils.getPeriodUnit(this, goods.mPeriod, goods.mPeriodCode);
                goods.mUnitShort = EmojiUtils.getPeriodUnitShort(this, goods.mPeriodCode);
                goods.mTotalPeriod = EmojiUtils.calcTotalPeriod(goods.mPeriod, goods.mPeriodCode);
                goods.mSinglePrice = EmojiUtils.formatSinglePrice(goods.mPriceAmountMicros, goods.mTotalPeriod, goods.mPriceCurrencyCode);
                goods.mUnitPrice = String.format("%s/%s", goods.mSinglePrice, goods.mUnitShort);
            }

            // Plans with a free trial get an intro showing the price after the trial, in the form
            // price/total-period plus the lower-cased unit; plans without one get the fixed
            // one-month intro strings.
            if (!TextUtils.isEmpty(goods.mFreeTrialPeriod)) {
                Pair<String, String> freePair = EmojiUtils.parsePeriod(goods.mFreeTrialPeriod);
                if (freePair != null) {
                    goods.mFreePeriod = EmojiUtils.parsePeriodValue(freePair.first);
                    goods.mFreePeriodCode = freePair.second;
                    goods.mFreeUnit = EmojiUtils.getPeriodUnit(this, goods.mFreePeriod, goods.mFreePeriodCode);
                }

                String priceTime = goods.getFixPrice() + "/" + goods.mTotalPeriod + goods.mUnit.toLowerCase();
                goods.mIntroduce = String.format(getString(R.string.sc_dialog_subscription_after_trial_cancel_anytime), priceTime);
                goods.mIntroduceContent = getString(R.string.sc_dialog_subscription_your_payment_will);
            } else {
                goods.mIntroduce = getString(R.string.sc_dialog_subscription_1_month_cancel_anytime);
                goods.mIntroduceContent = getString(R.string.sc_dialog_subscription_1_month_your_payment_will);
            }

            SubGoodsResponse response = responseMap.get(goods.mProductId);
            // Goods missing from responseMap keep their default priority and selection flag.
            if (response != null) {
                goods.mPriority = response.priority;
                goods.mIsSelected = response.isDefault == 1;
            }

            // The SKU description field is parsed as JSON to get a sale label and a discount
            // percentage.
            SubsDescription description = JsonUtils.fromJson(goods.mDescription, SubsDescription.class);
            if (description != null) {
                goods.mSaleLabel = EmojiUtils.getSaleLabel(this, description.mLabel);
                if (description.mDiscount != 0) {
                    // In the special locales the discount is shown as a negative number with no
                    // "off" suffix; for example, a discount of 30 gives the format filled with
                    // "-30" there, and with "30" plus " " and the "off" string elsewhere.
                    if (isSpecialLocale) {
                        goods.mSave = String.format(getString(R.string.sc_dialog_subscription_activity_continue_xx), String.valueOf(-description.mDiscount));
                    } else {
                        goods.mSave = String.format(getString(R.string.sc_dialog_subscription_activity_continue_xx), String.valueOf(description.mDiscount))
                                + " " + getString(R.string.sc_dialog_subscription_activity_continue_off);
                    }
                }
            }

            goodsList.add(goods);
        }

        Collections.sort(goodsList, new Comparator() {
            @Override
            public int compare(Object valueOne, Object valueTwo) {
                return compareGoods((SubsGoods) valueOne, (SubsGoods) valueTwo);
            }

            private int compareGoods(SubsGoods left, SubsGoods right) {
                if (left != null && right != null) {
                    // Sorts by descending priority; for example, a left priority of 3 and a right
                    // priority of 1 give 1 - 3 = -2, so the priority-3 plan comes first.
                    return right.mPriority - left.mPriority;
                } else {
                    return 0;
                }
            }
        });

        // Re-renders the price rows and default selection from the new sorted list.
        initData();
    }

    @Override
    protected void onDestroy() {
        GooglePayManager.getInstance().removeListener(this);

        if (isFreeVipPromo) {
            KeyedCountdownTimer.getInstance().removeListener(this);
        }

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;

        // Unregisters the banner before the activity is destroyed.
        subscriptionBanner.unregister();
        super.onDestroy();
    }

    @Override
    public void onTick(String key, long value) {
        // Ignores ticks for other countdown keys and any tick that arrives before the views are
        // bound.
        if (priceSalesText == null || !"vip_sales".equals(key)) return;

        priceSalesText.setText(EmojiUtils.formatCountdown(value));

        // A value of zero or below means the promotion has ended.
        if (value <= 0) {
            onFreeVipExpired();
        }
    }

    /**
     * Requests a fresh subscription goods list for the current user, clears the promotion flag so
     * the next opening uses the normal layout, and closes with a false outcome.
     */
    private void onFreeVipExpired() {
        final UserBaseInfo userInfo = UserManager.getInstance().getCurrentUser();
        SubscriptionRepository repository = new SubscriptionRepository(this);
        repository.querySubGoods(userInfo.uid);

        UserManager.getInstance().hasChanged = false;
        finishWithResult(false);
    }

    private void isTranslucentTheme() {
        trackClick("ok");

        // Shows a toast when no goods are loaded but does not stop here; the null product-id check
        // below is what prevents the purchase.
        if (CollectionUtils.isEmpty(goodsList)) {
            showToast(R.string.sc_toast_subscription_item_not_available_country);
        }

        // The fast-click check drops repeated taps so that only one purchase flow is launched.
        if (selectedProductId == null || ClickUtils.isFastClick()) {
            return;
        }

        // When the network check returns true, no purchase flow is launched.
        if (ChatTimeUtils.checkNetworkAndToast(this)) {
            return;
        }

        purchase(selectedProductId);
    }

    /**
     * Launches the subscription purchase; the outcome arrives later through onPurchaseResult.
     */
    public void purchase(String productId) {
        GooglePayManager.getInstance().launchPurchaseFlow(this, BillingClient.SkuType.SUBS, productId);
    }

    private void trackClick(String click) {
        Map<String, String> map = new HashMap<>();
        // Maps the source code to an analytics label; a source without a mapping sends only the
        // click value.
        if (fromSource == 1) {
            map.put("from", "who_like_me");
        } else if (fromSource == 6) {
            map.put("from", "profile");
        } else if (fromSource == 0) {
            map.put("from", "like");
        } else if (fromSource == 2) {
            map.put("from", "superlike");
        } else if (fromSource == 3) {
            map.put("from", "rewind");
        } else if (fromSource == 5) {
            map.put("from", "filter_gender");
        } else if (fromSource == 9) {
            map.put("from", "main_page");
        }
        map.put("click", click);

        // Promotion mode and normal mode report clicks under different event names.
        if (isFreeVipPromo) {
            ChallengeSdk.trackEventMap("social_dialog_free_vip_promotion_click", map);
        } else {
            ChallengeSdk.trackEventMap("dialog_subscription_normal_click", map);
        }
    }

    @Override
    protected boolean isStatusBarPadded() {
        return false;
    }

    /**
     * Sends a page-view event only for known sources; source 9 sends one only in promotion mode,
     * and source 6 uses the promotion event name in that mode.
     */
    private void resetScreenOrientation() {
        if (fromSource == 1) {
            ChallengeSdk.trackEventWithExtras("dialog_subscription_normal_pv", "from", "who_like_me");
        } else if (fromSource == 6) {
            if (isFreeVipPromo) {
                ChallengeSdk.trackEventWithExtras("social_dialog_free_vip_promotion_pv", "from", "profile");
            } else {
                ChallengeSdk.trackEventWithExtras("dialog_subscription_normal_pv", "from", "profile");
            }
        } else if (fromSource == 0) {
            ChallengeSdk.trackEventWithExtras("dialog_subscription_normal_pv", "from", "like");
        } else if (fromSource == 2) {
            ChallengeSdk.trackEventWithExtras("dialog_subscription_normal_pv", "from", "superlike");
        } else if (fromSource == 3) {
            ChallengeSdk.trackEventWithExtras("dialog_subscription_normal_pv", "from", "rewind");
        } else if (fromSource == 5) {
            ChallengeSdk.trackEventWithExtras("dialog_subscription_normal_pv", "from", "filter_gender");
        } else if (fromSource == 9) {
            if (isFreeVipPromo) {
                ChallengeSdk.trackEventWithExtras("social_dialog_free_vip_promotion_pv", "from", "main_page");
            }
        }
    }

    /**
     * Always sets RESULT_OK, so callers must read the extras_subs_result boolean to learn whether
     * a purchase succeeded; the extras_from extra tells them which entry point opened the screen.
     */
    public void finishWithResult(boolean hasResult) {
        Intent intent = new Intent();
        intent.putExtra("extras_from", fromSource);
        intent.putExtra("extras_subs_result", hasResult);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.anim_dialog_exit);
    }


    @Override
    public void onPurchaseResult(boolean isSuccess, int responseCode, Purchase purchase) {
        // Skips results that arrive while the activity is already finishing.
        if (isFinishing()) return;

        // Tracked for every result, success or not, with an empty value when no purchase object is
        // given.
        ChallengeSdk.trackEventWithExtras("dialog_subscription_success", "value",purchase == null ? "" : purchase.getSku());
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // Only a successful purchase closes the screen; after a failure the user stays on it and
        // can try again.
        if (isSuccess) {
            showToast(R.string.sc_dialog_subscription_purchase_done);
            finishWithResult(true);
        } else {
            showToast(R.string.sc_dialog_subscription_sorry_error);
        }
    }
}
