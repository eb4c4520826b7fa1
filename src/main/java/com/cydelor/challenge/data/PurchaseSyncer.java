/*
 * Reports store purchases to the app's backend and hands back a result through SyncCallback.
 * Subscriptions go through SubscriptionRepository.verifyPurchase, while in-app purchases use one
 * of three endpoints that the caller picks by SKU. Each in-app call needs a current user from
 * UserManager and signs a path built from that user's uid. A false result from the server is also
 * tracked as a purchase_sync_fail event carrying the purchase's original JSON.
 */
package com.cydelor.challenge.data;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.subscription.SubscriptionRepository;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.common.utils.LogUtils;

import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * <p> * Description: 购买同步服务器
 */
public class PurchaseSyncer {
    public interface SyncCallback {
        void onResult(boolean result, int code, String message);
    }

    /**
     * The repository's verdict is passed on with an empty message. A null callback is allowed,
     * since the old-order replay passes one.
     */
    public static void syncGooglePurchase(Context context, Purchase purchase, SyncCallback callback) {
        SubscriptionRepository repository = new SubscriptionRepository(context);
        repository.verifyPurchase(purchase, new SubscriptionRepository.PurchaseCallback() {
            @Override
            public void onResult(boolean result, int code) {
                if (callback != null) {
                    callback.onResult(result, code, "");
                }
            }
        });
    }

    /**
     * With no current user the method returns without calling back, so the purchase is neither
     * reported to listeners nor consumed.
     */
    public static void syncCoinBagOrder(String packageName, final Purchase purchase, final SyncCallback callback) {
        final UserBaseInfo info = UserManager.getInstance().getCurrentUser();
        if (info == null) {
            return;
        }
        // One map feeds both the JSON request body and, on a false result, the tracked event; the
        // original purchase JSON is added to it only for the event.
        final HashMap<String, String> params = new HashMap<>();
        params.put("uid", info.uid);
        params.put("packageName", packageName);
        params.put("productId", purchase.getSku());
        params.put("token", purchase.getPurchaseToken());
        params.put("orderId", purchase.getOrderId());

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject(params).toString());

        // Example: uid "42" gives the path "/user/42/buy/coinbag", which UserManager.buildApiUrl
        // turns into the signature string passed to purchaseCoinBag.
        String signUrl = String.format(Locale.ENGLISH, "/user/%s/buy/coinbag", info.uid);
        final String signString = UserManager.buildApiUrl(signUrl);
        Call<BaseResponseModel<Boolean>> call = ServerApiFactory.getApi().purchaseCoinBag(info.uid, body, info.uid, signString);
        call.enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
            // All three endpoints map the server answer the same way: onSuccess reports model.data
            // as the result, while onFail and onOtherCode report false with the code and message
            // received. Only onSuccess tracks a failure event.
            @Override
            protected void onSuccess(BaseResponseModel<Boolean> model) {
                if (callback != null) {
                    callback.onResult(model.data, model.code, model.message);
                }
                LogUtils.log("GooglePay", "sync order result:" + String.valueOf(model.data));
                if (!model.data) {
                    params.put("json", purchase.getOriginalJson());
                    ChallengeSdk.trackEventWithMap("purchase_sync_fail", "result_false", params);
                }
            }

            @Override
            protected void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onResult(false, code, msg);
                }
            }


            @Override
            protected void onOtherCode(BaseResponseModel<Boolean> baseResponseModel) {
                if (callback != null) {
                    callback.onResult(false, baseResponseModel.code, baseResponseModel.message);
                }

            }

            @Override
            protected void onAfter() {
                super.onAfter();
            }
        });

    }

    /**
     * Same flow as the coin-bag sync, including the silent return when no user is signed in. The
     * fields go as separate call arguments instead of a JSON body, and the orderId is not sent.
     */
    public static void syncRewindOrder(String packageName, final Purchase purchase, final SyncCallback callback) {
        final UserBaseInfo info = UserManager.getInstance().getCurrentUser();
        if (info == null) {
            return;
        }
        String signUrl = String.format(Locale.ENGLISH, "/user/%s/buy/rewind", info.uid);
        final String signString = UserManager.buildApiUrl(signUrl);
        Call<BaseResponseModel<Boolean>> call = ServerApiFactory.getApi().buyRewind(info.uid, packageName, purchase.getSku(), purchase.getPurchaseToken(), info.uid, signString);
        call.enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseResponseModel<Boolean> model) {
                if (callback != null) {
                    callback.onResult(model.data, model.code, model.message);
                }
                LogUtils.log("GooglePay", "sync order result:" + String.valueOf(model.data));
                if (!model.data) {
                    // A fresh map holds only the uid and the original JSON for the failure event.
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("uid", info.uid);
                    params.put("json", purchase.getOriginalJson());
                    ChallengeSdk.trackEventWithMap("purchase_sync_fail", "result_false", params);
                }
            }

            @Override
            protected void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onResult(false, code, msg);
                }
            }


            @Override
            protected void onOtherCode(BaseResponseModel<Boolean> baseResponseModel) {
                if (callback != null) {
                    callback.onResult(false, baseResponseModel.code, baseResponseModel.message);
                }
            }
        });

    }


    /**
     * Super-like counterpart of syncRewindOrder, with the same arguments and result mapping,
     * signed against the superLike path.
     */
    public static void syncSuperLikeOrder(String packageName, final Purchase purchase, final SyncCallback callback) {
        final UserBaseInfo info = UserManager.getInstance().getCurrentUser();
        if (info == null) {
            return;
        }
        String signUrl = String.format(Locale.ENGLISH, "/user/%s/buy/superLike", info.uid);
        final String signString = UserManager.buildApiUrl(signUrl);

        Call<BaseResponseModel<Boolean>> call = ServerApiFactory.getApi().buySuperLike(info.uid, packageName, purchase.getSku(), purchase.getPurchaseToken(), info.uid, signString);
        call.enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseResponseModel<Boolean> model) {
                if (callback != null) {
                    callback.onResult(model.data, model.code, model.message);
                }
                LogUtils.log("GooglePay", "sync order result:" + String.valueOf(model.data));
                if (!model.data) {
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("uid", info.uid);
                    params.put("json", purchase.getOriginalJson());
                    ChallengeSdk.trackEventWithMap("purchase_sync_fail", "result_false", params);
                }
            }

            @Override
            protected void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onResult(false, code, msg);
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<Boolean> baseResponseModel) {
                if (callback != null) {
                    callback.onResult(false, baseResponseModel.code, baseResponseModel.message);
                }

            }
        });
    }
}
