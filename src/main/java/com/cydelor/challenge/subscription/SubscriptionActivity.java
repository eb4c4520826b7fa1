/*
 * Lets the user spend coins on a VIP item chosen from a price list. The VIPGoods list arrives in
 * the intent and is copied into SubsGoods for the price layout, with the second entry preselected.
 * selectedProductId is shared by the item listener, the confirm button and startPurchase. Confirm
 * compares the price against the value shown as the coin balance, then either opens the
 * not-enough-coins dialog or calls the consume API. Success is reported back to the caller through
 * setResult before the screen closes.
 */
package com.cydelor.challenge.subscription;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.ConsumeResult;
import com.cydelor.challenge.server.model.VIPGoods;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.SubscriptionChecker;
import com.cydelor.challenge.widget.SubscribePriceLayout;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SubscriptionActivity extends BaseActivity {

    private SubscriptionBanner banner;
    private SubscribePriceLayout priceLayout;
    private TextView confirmView, cancelView;

    private Dialog loadingDialog;

    private String selectedProductId;
    /**
     * Raw goods from the intent, kept for price lookups in startPurchase.
     */
    private List<VIPGoods> goodsList;
    /**
     * Display copies of goodsList in the same order, so positions in the price layout index into
     * both lists.
     */
    private List<SubsGoods> subsGoodsList = new ArrayList<>();

    @Override
    protected void initLayout() {
        overridePendingTransition(R.anim.anim_dialog_enter, 0);
        setContentView(R.layout.sc_activity_subscription);
        applyWindowStyle();
    }

    private void applyWindowStyle() {
        // Unchecked cast of the serialized extra; when the extra is absent, both lists stay empty.
        goodsList = (List<VIPGoods>) getIntent().getSerializableExtra("extras_goods");
        if (goodsList != null) {
            for (VIPGoods vipGoods : goodsList) {
                SubsGoods subsGoods = new SubsGoods();
                // Every converted item is marked as a gold coin item, and its unit price is the
                // VIPGoods price turned into a string.
                subsGoods.mType = SubsGoods.GOODS_TYPE_GOLD_COIN;
                subsGoods.mProductId = vipGoods.mGoodsNo;
                subsGoods.mTotalPeriod = vipGoods.mNum;
                subsGoods.mPeriodCode = vipGoods.mPeriodCode;
                subsGoods.mUnitPrice = String.valueOf(vipGoods.mPrice);
                subsGoods.tag = vipGoods.tag;
                subsGoodsList.add(subsGoods);
            }
        }
    }

    @Override
    public void initViews() {
        AppUtils.setTranslucentStatusBar(this);
        banner = findViewById(R.id.sb_subscribe_banner);
        priceLayout = findViewById(R.id.spl_subscribe_price);
        TextView earnCoinView = findViewById(R.id.tv_subscribe_gold_coin_balance);
        confirmView = findViewById(R.id.tv_subscribe_vip_confirm);
        cancelView = findViewById(R.id.tv_subscribe_cancel);
        banner.setData(AppConfig.createSubscriptionBanners());
        // Index 1 is preselected only when there are at least two items; with fewer,
        // selectedProductId stays null and confirm never starts a purchase.
        if (1 < subsGoodsList.size()) {
            selectedProductId = subsGoodsList.get(1).mProductId;
            priceLayout.setPriceList(subsGoodsList, 1);
        }
        // UserManager.sessionStartTime is what the coin balance view shows, and startPurchase
        // compares that same value with the price.
        earnCoinView.setText(EmojiUtils.formatNumber(UserManager.getInstance().sessionStartTime));
        loadingDialog = DialogUtils.createBaseDialog(this);
        bindListeners();
    }

    private void bindListeners() {
        priceLayout.setOnItemClickListener(new SubscribePriceLayout.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions outside the list are ignored, so selectedProductId keeps its previous
                // value.
                if (position >= 0 && position < subsGoodsList.size()) {
                    SubsGoods subsGoods = subsGoodsList.get(position);
                    selectedProductId = subsGoods.mProductId;
                    ChallengeSdk.trackEventWithExtras("dialog_subscription_normal_click", "type", selectedProductId);
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("ok");
                // The purchase steps run only when ClickUtils.isFastClick returns false.
                if (!ClickUtils.isFastClick()) {
                    if (CollectionUtils.isEmpty(subsGoodsList)) {
                        showToast(R.string.sc_toast_subscription_item_not_available_country);
                    }
                    // Network check and purchase happen only once a product is selected, and only
                    // when checkNetworkAndToast returns false.
                    if (selectedProductId != null) {
                        if (!ChatTimeUtils.checkNetworkAndToast(SubscriptionActivity.this)) {
                            startPurchase();
                        }
                    }
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("cancel");
                onBackPressed();
            }
        });
    }



    private void startPurchase() {
        UserBaseInfo currentUser = UserManager.getInstance().getCurrentUser();
        ChallengeSdk.trackEventWithExtras("social_dialog_redeem_vip_pv", "user_action", selectedProductId);

        // Not enough coins for the selected goods: offer the exchange dialog instead
        for (VIPGoods goodsItem:goodsList) {
            if (goodsItem.mGoodsNo.equals(selectedProductId)) {
                if (UserManager.getInstance().sessionStartTime - goodsItem.mPrice < -150L) {
                    showExchangeDialog();
                    return;
                }
                else {
                    // On a match that passes the check, the loop stops; with no match at all, the
                    // purchase also proceeds.
                    break;
                }
            }
        }

        loadingDialog.show();
        // The user id fills the path of the consume URL and is also passed twice as a call
        // argument.
        String apiUrl = UserManager.buildApiUrl(String.format(Locale.ENGLISH
                , "/user/%s/coin/consume", currentUser.uid));
        ServerApiFactory.getApi().consumeCoins(currentUser.uid
                , selectedProductId
                , Locale.getDefault().getLanguage()
                , currentUser.uid
                , apiUrl)
                .enqueue(new ResponseCallback<BaseResponseModel<ConsumeResult>>() {
                    // Runs after the request completes; it skips the dismiss if the activity is
                    // already finishing, where onDestroy handles the dialog.
                    @Override
                    protected void onAfter() {
                        super.onAfter();
                        if (isFinishing()) {
                            return;
                        }
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    protected void onSuccess(BaseResponseModel<ConsumeResult> data) {
                        // Status 1 or 3 re-checks the subscription and closes with a positive
                        // result, and status 2 shows the exchange dialog; any other status leaves
                        // the screen open.
                        if (data.data.mStatus == 1
                                || data.data.mStatus == 3) {
                            SubscriptionChecker.checkSubscription(SubscriptionActivity.this);
                            finishWithResult(true);
                        } else if (data.data.mStatus == 2){
                            showExchangeDialog();
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<ConsumeResult> data) {

                    }

                    @Override
                    protected void onFail(int code, String msg) {

                    }
                });
    }

    private void showExchangeDialog() {
        DialogUtils.showNotEnoughCoinsDialog(this, "subscription_exchange");
    }

    /**
     * Sends the same event name as item selection, but with a "click" parameter naming the button.
     */
    private void trackClick(String click) {
        Map params = new HashMap<>();
        params.put("click", click);
        ChallengeSdk.trackEventMap("dialog_subscription_normal_click", params);
    }



    /**
     * Returns RESULT_OK with the boolean under extras_subs_result, then leaves through
     * onBackPressed.
     */
    public void finishWithResult(boolean isAd) {
        Intent intent = new Intent();
        intent.putExtra("extras_subs_result", isAd);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing so it is not left attached to a destroyed window.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        // Removes the banner from the CountdownTimer listeners it joined in its constructor, so
        // the timer stops holding a reference to it.
        banner.unregister();
    }

    @Override
    protected boolean isStatusBarPadded() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation paired with the enter animation set in initLayout.
        overridePendingTransition(0, R.anim.anim_dialog_exit);
    }

    @Override
    protected void initData() {

    }
}
