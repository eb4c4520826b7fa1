/*
 * Handles the current user's subscriptions by talking to the server: it verifies a billing
 * purchase, reads subscription status, reads VIP discount offers and loads subscription goods.
 * Each request formats a path (usually with the uid), passes it through UserManager.buildApiUrl
 * and is enqueued asynchronously, so results arrive later in ResponseCallback's onSuccess,
 * onOtherCode or onFail. Purchase and status responses both go through applyUserIdentity, which
 * copies the returned identity into UserManager, CountdownManager and ChallengePrefs.
 * ChallengePrefs also holds flags that link the calls: the subscription sync state, whether
 * discount offers must be requested again, and the saved offer that decides which goods are asked
 * for.
 */
package com.cydelor.challenge.subscription;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.UserIdentityResult;
import com.cydelor.challenge.server.model.VIPSalesBean;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.server.response.SubGoodsResponse;
import com.cydelor.challenge.util.CountdownManager;
import com.cydelor.challenge.util.KeyedCountdownTimer;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SubscriptionRepository {
    /**
     * Used for the package name sent to the server and for every ChallengePrefs read and write.
     */
    private Context context;

    public SubscriptionRepository(Context context) {
        this.context = context;
    }

    /**
     * Sends the purchase's sku, token, order id and raw JSON for checking by the server. With no
     * current user it returns at once and the callback is never called. Otherwise the callback
     * gets (true, 0) on success, (false, -1) for a non-success server code, and (false, code) on a
     * failed request.
     */
    public void verifyPurchase(Purchase purchase, final PurchaseCallback callback) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("uid", UserManager.getInstance().getCurrentUser().uid);
        data.put("packageName", context.getPackageName());
        data.put("subscriptionId", purchase.getSku());
        data.put("token", purchase.getPurchaseToken());
        data.put("orderId", purchase.getOrderId());
        data.put("type", "1");
        data.put("originJson", purchase.getOriginalJson());

        // The sync state is cleared before the request and set back to true only in onSuccess. A
        // rejected or failed request therefore leaves it false in prefs.
        ChallengePrefs.saveSubsSyncState(context, false);
        // The uid goes into the path, so uid 42 gives /user/42/subscription/callback before
        // buildApiUrl completes it.
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/subscription/callback", UserManager.getInstance().getCurrentUser().uid));

        ServerApiFactory.getApi().handleSubscriptionCallback(UserManager.getInstance().getCurrentUser().uid, data, UserManager.getInstance().getCurrentUser().uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<UserIdentityResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<UserIdentityResult> responseModel) {
                ChallengePrefs.saveSubsSyncState(context, true);
                // The response data may be null; applyUserIdentity then returns without changing
                // anything.
                applyUserIdentity(responseModel.data);
                if (callback != null) {
                    callback.onResult(true, 0);
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<UserIdentityResult> responseModel) {
                if (callback != null) {
                    callback.onResult(false, -1);
                }
            }

            @Override
            protected void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onResult(false, code);
                }
            }
        });
    }

    /**
     * Applies a server identity result to local state. It does nothing when the result is null or
     * no user is logged in.
     */
    private void applyUserIdentity(UserIdentityResult result) {
        if (result == null || UserManager.getInstance().getCurrentUser() == null) {
            return;
        }

        // This must be read before the new type is saved at the end of the method, so the
        // comparison sees the previous value.
        int localType = ChallengePrefs.getUserIdentityStatus(context);
        // A drop from a stored non-zero type to 0 (for example stored 1, server now 0) sets the
        // flag that makes discount offers be requested again. queryDiscount clears that flag on
        // success.
        if (localType != 0 && result.type == 0) {
            ChallengePrefs.saveShouldRequestVipSales(context, true);
        }

        UserManager.getInstance().getCurrentUser().subType = result.type;
        // remainingTime goes to lastRequestTime, while remainingSecond feeds both
        // lastFriendSyncTime and the countdown.
        UserManager.getInstance().lastRequestTime = result.remainingTime;
        UserManager.getInstance().lastFriendSyncTime = result.remainingSecond;
        CountdownManager.getInstance().setRemainingTime(result.remainingSecond);
        CountdownManager.getInstance().setState(result.type);
        ChallengePrefs.saveUserIdentityStatus(context, result.type);
    }

    /**
     * Uses the uid it is given, not the current user's, but applyUserIdentity still needs a
     * logged-in user. The callback gets the result data only on success and null otherwise.
     */
    public void queryStatus(String uid, final StatusCallback callback) {
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/subscription/status", uid));
        ServerApiFactory.getApi().getSubscriptionStatus(uid, uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<UserIdentityResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<UserIdentityResult> responseModel) {
                applyUserIdentity(responseModel.data);
                if (callback != null) {
                    callback.onResult(true, 0, responseModel.data);
                }
            }

            @Override
            protected void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onResult(false, code, null);
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<UserIdentityResult> responseModel) {
                if (callback != null) {
                    callback.onResult(false, -1, null);
                }
            }
        });
    }

    public void queryDiscount(String uid, final DiscountCallback callback) {
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/subscription/discount", uid));
        ServerApiFactory.getApi().getVipDiscounts(uid, uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<VIPSalesBean>>() {

            @Override
            protected void onSuccess(BaseResponseModel<VIPSalesBean> responseModel) {
                // A success clears the re-request flag. Both failure paths set it back to true so
                // a later check knows to retry.
                ChallengePrefs.saveShouldRequestVipSales(context, false);
                VIPSalesBean bean = responseModel.data;
                // Stamps the local receive time in milliseconds onto the bean before it is saved.
                bean.mUpdateTime = System.currentTimeMillis();

                // When a sale is running, the goods list is saved only if it is non-empty, so an
                // empty list keeps the goods stored earlier, and the "vip_sales" countdown is set
                // to mFreeCountdown.
                if (bean.isInSales()) {
                    UserManager.getInstance().hasChanged = true;
                    if (!CollectionUtils.isEmpty(bean.mSubscriptionList)) {
                        ChallengePrefs.saveSubGoodsList(context, bean.mSubscriptionList);
                    }

                    KeyedCountdownTimer.getInstance().setDuration("vip_sales", bean.mFreeCountdown);
                } else {
                    UserManager.getInstance().hasChanged = false;
                }

                // Saved whether or not a sale is running; querySubGoods reads this saved bean to
                // choose the goods type.
                ChallengePrefs.saveVipSalesInfo(context, bean);
                if (callback != null) {
                    // On success this passes the server's code on, where the other methods pass 0.
                    callback.onResult(true, responseModel.code, bean);
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<VIPSalesBean> responseModel) {
                ChallengePrefs.saveShouldRequestVipSales(context, true);
                if (callback != null) {
                    callback.onResult(false, responseModel.code, null);
                }
            }

            @Override
            protected void onFail(int code, String msg) {
                ChallengePrefs.saveShouldRequestVipSales(context, true);
                if (callback != null) {
                    callback.onResult(false, code, null);
                }
            }
        });
    }

    /**
     * Loads goods with no callback; an empty uid returns at once, and failures are ignored.
     */
    public void querySubGoods(String uid) {
        if (StringUtils.isEmpty(uid)) {
            return;
        }

        String url = UserManager.buildApiUrl("/user/subscription/goods");
        VIPSalesBean bean = ChallengePrefs.getVipSalesInfo(context);
        String responseType;
        // With no saved offer or no running sale the type is "1"; otherwise it is the saved bean's
        // mSubscriptionType. Running queryDiscount first can therefore change which goods are
        // loaded.
        if (bean == null || !bean.isInSales()) {
            responseType = "1";
        } else {
            responseType = bean.mSubscriptionType;
        }

        ServerApiFactory.getApi().getSubscriptionGoods(context.getPackageName(), uid, responseType, 1, uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<List<SubGoodsResponse>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<SubGoodsResponse>> responseModel) {
                // An empty or null list leaves the previously stored goods untouched.
                if (CollectionUtils.isEmpty(responseModel.data)) {
                    return;
                }

                ChallengePrefs.saveSubGoodsList(context, responseModel.data);
            }

            @Override
            protected void onFail(int code, String msg) {
            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<SubGoodsResponse>> responseModel) {
            }
        });
    }

    /**
     * Receives the outcome of verifyPurchase: success, plus 0, -1 or the failure code.
     */
    public interface PurchaseCallback {
        void onResult(boolean success, int code);
    }

    public interface StatusCallback {
        void onResult(boolean success, int code, UserIdentityResult result);
    }

    public interface DiscountCallback {
        void onResult(boolean success, int code, VIPSalesBean bean);
    }
}
