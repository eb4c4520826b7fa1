/*
 * Shows a three-column grid of gold coin packages, a VIP banner and the user's coin text, and
 * starts in-app purchases through GooglePayManager. Placeholder packages fill the grid first.
 * initViews then loads the user's gift list from the server, collects its goods ids as SKUs and
 * asks billing for their details. Each returned SkuDetails is parsed into a GoldCoinPackage and
 * filled from the gift with the same SKU, replacing the placeholders in the list the adapter
 * shares. Clicks launch the purchase flow for a package's SKU and results come back through
 * onPurchaseResult; initData refreshes the banner and coin text after gold tasks report or the VIP
 * page returns.
 */
package com.cydelor.challenge.gold;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.GooglePayManager;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftBean;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.subscription.SubscriptionVipActivity;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.widget.recyclerview.GridSpacingDecoration;
import com.cydelor.challenge.widget.recyclerview.ItemClickListener;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Gold bag page
 */
public class GoldCoinPackageActivity extends BaseActivity implements GooglePayManager.PurchaseCallback {

    private View titleBar;
    private ImageView backButton;
    private RelativeLayout vipBanner;
    private TextView vipButton;
    private TextView coinAmountText;
    private GoldCoinPackageAdapter packageAdapter;

    private Dialog loadingDialog;
    private UserBaseInfo userInfo;
    private List<GiftBean> gifts;
    /**
     * The same list instance is given to the adapter, so clearing and refilling it and then
     * calling notifyDataSetChanged updates the grid.
     */
    private List<GoldCoinPackage> packages;
    /**
     * Goods ids from the last gift list response, in response order.
     */
    private ArrayList<String> productIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fills the lists before super.onCreate, so packages is non-null by the time initViews
        // hands it to the adapter.
        applyWindowStyle();
        super.onCreate(savedInstanceState);
    }

    private void applyWindowStyle() {
        gifts = new ArrayList<>();
        packages = new ArrayList<>();
        // Three placeholders with "--" text and no product id give the grid cells before billing
        // answers.
        for (int i = 0; i < 3; i++) {
            GoldCoinPackage pack = new GoldCoinPackage();
            pack.mGoldDesc = "--";
            pack.mPrice = "--";
            packages.add(pack);
        }
        productIds = new ArrayList<>();
        String from = getIntent().getStringExtra("from");
        // A page view is tracked only when a from extra is present, tagged vip or normal and with
        // that source.
        if (from != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("identity", UserManager.getInstance().getCurrentUser().isVipUser() ? "vip" : "normal");
            map.put("from", from);
            ChallengeSdk.trackEventMap("social_coins_package_purchase_pv", map);
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_gold_coin_package);
    }

    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.ll_title_bar);
        // Top padding for the title bar is applied only on Android 6.0 and later.
        if (isMarshmallowOrLater()) {
            applyTopPadding(titleBar);
        }
        backButton = findViewById(R.id.iv_title_bar_left);
        TextView centerView = findViewById(R.id.tv_title_bar_center);
        centerView.setText(R.string.sc_text_purchase_coins_more_coins);
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);
        vipBanner = findViewById(R.id.rl_gold_bag_banner);
        ViewGroup.LayoutParams bannerParams = vipBanner.getLayoutParams();
        bannerParams.width = DisplayUtils.getScreenWidth(this);
        // The banner is full screen width and half as tall: 1080 px gives 540 px.
        bannerParams.height = bannerParams.width / 2;
        vipBanner.setLayoutParams(bannerParams);
        vipButton = findViewById(R.id.tv_gold_bag_get_vip);
        coinAmountText = findViewById(R.id.tv_gold_coin_amount);

        RecyclerView packageView = findViewById(R.id.rcv_gold_bag_list);
        packageView.setFocusable(false);
        loadingDialog = DialogUtils.createBaseDialog(this);
        packageAdapter = new GoldCoinPackageAdapter(this, packages);
        packageView.setLayoutManager(new GridLayoutManager(this, 3));
        // Three columns with 10 dp spacing, so the three placeholders fill one row.
        packageView.addItemDecoration(new GridSpacingDecoration(3, DisplayUtils.dpToPx(this, 10f), true, false));
        packageView.setAdapter(packageAdapter);
        bindListeners();
        checkNetworkAndLoad();
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        packageAdapter.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                // A true result ends the click before any purchase is attempted.
                if (ChatTimeUtils.checkNetworkAndToast(GoldCoinPackageActivity.this)) {
                    return;
                }
                // Packages carry a SKU only once billing has answered, so clicks on the
                // placeholders show the toast.
                if (position >= 0 && position < packages.size()) {
                    String skuId = packages.get(position).mProductId;
                    if (!TextUtils.isEmpty(skuId)) {
                        ChallengeSdk.trackEventWithExtras("social_coins_package_purchase_click", "type", skuId);
                        // Starts the billing flow; the outcome arrives in onPurchaseResult.
                        purchaseProduct(skuId);
                    } else {
                        showToast(getString(R.string.sc_toast_check_you_google_server));
                    }
                } else {
                    showToast(getString(R.string.sc_toast_check_you_google_server));
                }
            }
        });
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.trackEventWithExtras("social_coins_package_purchase_click", "type", "vip");
                openVipSubscription();
            }
        });
        // Registers this activity for purchase results; onDestroy removes it.
        GooglePayManager.getInstance().addListener(this);
        GoldTaskManager.addCallback(new GoldTaskManager.GoldTaskCallback() {
            @Override
            public void onResult(boolean success) {
                // The callback can fire after the activity has started closing; views are not
                // touched then.
                if (isFinishing()) {
                    return;
                }
                initData();
            }
        });
    }

    private void checkNetworkAndLoad() {
        // When the check returns true the server load is skipped and the placeholders stay.
        if (ChatTimeUtils.checkNetworkAndToast(this)) {
            return;
        }
        isTranslucentTheme();
    }

    private UserBaseInfo getUserInfo() {
        // Caches the current user on first use, so later calls return the same object even if the
        // manager's current user changes.
        if (userInfo == null) {
            userInfo = UserManager.getInstance().getCurrentUser();
        }
        return userInfo;
    }

    @Override
    protected void initData() {
        // VIP users get no banner and a 4 dp title bar shadow; others see the banner and a flat
        // title bar, with elevation set only on Lollipop and later.
        if (UserManager.getInstance().getCurrentUser().isVipUser()) {
            vipBanner.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                titleBar.setElevation(DisplayUtils.dpToPx(this, 4f));
            }
        } else {
            vipBanner.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                titleBar.setElevation(0);
            }
        }
        // The coin text is EmojiUtils.formatCoins applied to UserManager's sessionStartTime field.
        coinAmountText.setText(EmojiUtils.formatCoins(UserManager.getInstance().sessionStartTime));
    }

    private void isTranslucentTheme() {
        // The dialog shown here is dismissed in onAfter.
        loadingDialog.show();
        String url = UserManager.buildApiUrl(String.format(Locale.US, "/user/%s/giftlist", getUserInfo().uid));
        ServerApiFactory.getApi().getUserGiftList(getUserInfo().uid, 5, "2019", Locale.getDefault().getLanguage(), 0, getUserInfo().uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<List<GiftBean>>>() {

                    @Override
                    protected void onSuccess(BaseResponseModel<List<GiftBean>> response) {
                        // An empty response keeps the placeholders and queries no SKUs.
                        if (CollectionUtils.isEmpty(response.data)) {
                            return;
                        }
                        // Gifts are appended, not replaced, so a repeat load keeps earlier entries
                        // available for SKU matching.
                        gifts.addAll(response.data);
                        // The SKUs billing is asked about, in response order.
                        productIds.clear();
                        for (GiftBean bean : response.data) {
                            productIds.add(bean.mGoodsId);
                        }
                        resetScreenOrientation();
                    }

                    @Override
                    protected void onFail(int errorCode, String errorMsg) {

                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<List<GiftBean>> response) {

                    }

                    @Override
                    protected void onAfter() {
                        super.onAfter();
                        // A closing activity is left alone here; onDestroy dismisses the dialog.
                        if (isFinishing()) {
                            return;
                        }
                        // Stop loading dialog
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            DialogUtils.dismissQuietly(loadingDialog);
                        }
                    }
                });
    }

    private void resetScreenOrientation() {
        // Asks billing for in-app product details of every collected SKU; packages change only
        // inside this callback.
        GooglePayManager.getInstance().querySkuDetails(productIds, BillingClient.SkuType.INAPP, new GooglePayManager.SkuDetailsCallback() {
            @Override
            public void onSkuDetails(List<SkuDetails> skuDetailsList) {
                // No details leaves whatever packages are currently shown.
                if (CollectionUtils.isEmpty(skuDetailsList)) {
                    return;
                }
                // Placeholders are removed only once real details exist; the new order follows
                // skuDetailsList, not the gift response.
                packages.clear();
                for (int i = 0; i < skuDetailsList.size(); i++) {
                    String json = skuDetailsList.get(i).getOriginalJson();
                    GoldCoinPackage coinPackage = JsonUtils.fromJson(json, GoldCoinPackage.class);
                    // Entries whose JSON cannot be parsed are skipped, so the grid can hold fewer
                    // packages than there are SKUs.
                    if (coinPackage == null) {
                        continue;
                    }
                    // Each SkuDetails is paired with the gift of the same SKU.
                    for (GiftBean gift : gifts) {
                        if (gift.mGoodsId != null && gift.mGoodsId.equals(skuDetailsList.get(i).getSku())) {
                            // Overwrites the product id, gold amount and description from the
                            // gift; without a match the package keeps only what the JSON gave.
                            coinPackage.assignment(gift);
                            break;
                        }
                    }
                    packages.add(coinPackage);
                }
                packageAdapter.notifyDataSetChanged();
            }
        });
    }

    public void purchaseProduct(String sku) {
        GooglePayManager.getInstance().launchPurchaseFlow(this, BillingClient.SkuType.INAPP, sku);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the request code openVipSubscription uses; an OK result with data refreshes the
        // banner and coins, for example hiding the banner for a new VIP.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                initData();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            DialogUtils.dismissQuietly(loadingDialog);
            loadingDialog = null;
        }
        // Pairs with addListener in bindListeners.
        GooglePayManager.getInstance().removeListener(this);
    }

    private void openVipSubscription() {
        if (isFinishing()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(R.string.sc_dialog_subscription_network);
        } else {
            Intent intent = new Intent(this, SubscriptionVipActivity.class);
            // The VIP page is started for a result so onActivityResult can refresh this page when
            // it returns.
            intent.putExtra("extras_from", 7);
            startActivityForResult(intent, 1);
        }
    }

    // Pay fail
    private void showPurchaseFailDialog() {
        // The cancel listener is empty; the retry button calls GooglePayManager.queryDefaultSkus.
        DialogUtils.showConfirmDialog(this, DisplayUtils.getStringRes(this, R.string.toast_purchase_superlike_rewind_order_fail),
                DisplayUtils.getStringRes(this, R.string.text_dialog_cancel),
                DisplayUtils.getStringRes(this, R.string.sc_button_swipe_page_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry Pay
                        GooglePayManager.getInstance().queryDefaultSkus();
                    }
                });
    }

    @Override
    public void onPurchaseResult(boolean success, int responseCode, Purchase purchase) {
        if (isFinishing()) {
            return;
        }
        // Closes the loading dialog if it is showing before handling the result.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (success) {
            // Success asks GoldTaskManager to refresh the gold amount; failure shows the retry
            // dialog.
            GoldTaskManager.refreshGoldAmount(null);
        } else {
            showPurchaseFailDialog();
        }
    }

    /**
     * Launcher that passes the source tag applyWindowStyle reads for tracking.
     */
    public static void start(Activity activity, String from) {
        Intent intent = new Intent(activity, GoldCoinPackageActivity.class);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }
}
