/*
 * Drives Play Billing purchases from connection to server sync. init builds the client and, once
 * setup succeeds, replays any purchases the store still reports. querySkuDetails fills a SKU cache
 * that launchPurchaseFlow needs, and the store then calls onPurchasesUpdated, whose purchased
 * items pass through handlePurchase and syncPurchase to PurchaseSyncer. The sync route depends on
 * purchaseType, which launchPurchaseFlow overwrites. The connected flag gates queries through
 * ensureConnected, which re-runs init when the client is down, but only after init has saved a
 * context once.
 */
package com.cydelor.challenge.data;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton wrapper around the Play Billing client. It syncs purchases to the server, then
 * consumes in-app products. Purchase results go to registered listeners.
 */
public class GooglePayManager implements PurchasesUpdatedListener {
    /**
     * Holds the type from the most recent launchPurchaseFlow call. syncPurchase routes every later
     * purchase update by this value, not by the purchase itself. Starts as in-app.
     */
    public String purchaseType = BillingClient.SkuType.INAPP;
    private BillingClient billingClient;
    /**
     * Set true only by a successful setup callback; cleared by a failed setup, a service
     * disconnect and disconnect().
     */
    private boolean connected;
    /**
     * Created on the first addListener call and null until then, which notifyListeners and
     * removeListener both allow for.
     */
    private List<PurchaseCallback> listeners;
    /**
     * Maps each SKU id to its details from successful queries; a requery replaces the entry, and
     * nothing removes entries.
     */
    private Map<String, SkuDetails> skuDetailsCache = new HashMap<>();
    /**
     * Keeps the application context weakly for reconnects and subscription sync. It is set by the
     * first init and replaced only after it has been cleared.
     */
    private WeakReference<Context> appContext;
    private String packageName;
    public interface PurchaseCallback {
        void onPurchaseResult(boolean result, int code, Purchase data);
    }

    public interface SkuDetailsCallback {
        void onSkuDetails(List<SkuDetails> data);
    }

    private GooglePayManager() {
    }

    private static volatile GooglePayManager instance;

    /**
     * Double-checked locking: the volatile field lets the second null check under the lock see a
     * fully built instance, so only one manager is created.
     */
    public static GooglePayManager getInstance() {
        if (instance == null) {
            synchronized (GooglePayManager.class) {
                if (instance == null) {
                    instance = new GooglePayManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the state from before any reconnect attempt. Example: after a service disconnect,
     * connected is false, so init starts a new asynchronous connection, but this call still
     * returns false and the caller gives up. A later call returns true once setup has finished. If
     * init has never run, appContext is null and nothing reconnects.
     */
    private boolean ensureConnected() {
        boolean isConnected = connected && billingClient != null;
        if (!isConnected && appContext != null) {
            init(appContext.get());
        }
        return isConnected;
    }

    /**
     * Each call that gets past the value check builds a new client and replaces the current one.
     * The context and package name are captured only when missing.
     */
    public void init(Context context) {
        if (appContext==null || appContext.get()==null){
            appContext = new WeakReference<>(context.getApplicationContext());
        }
        if (packageName==null){
            packageName = context.getPackageName();
        }

        // When EmojiUtils.getValue returns empty, no client is built. billingClient keeps its old
        // value (null on a first call), so ensureConnected keeps failing.
        if (StringUtils.isEmpty(EmojiUtils.getValue(context))) {
            return;
        }

        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtils.log("GooglePay", "init Google pay : success");
                    // connected is set before syncOldOrders runs, because that method returns at
                    // once unless ensureConnected sees a live client.
                    connected = true;
                    syncOldOrders();
                } else {
                    LogUtils.log("GooglePay", "init Google pay : fail");
                    connected = false;
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                GooglePayManager.this.connected = false;
                LogUtils.log("GooglePay", "init Google pay : fail");
            }
        });

    }

    /**
     * Only purchased items are synced; pending or unspecified ones are dropped here, with no
     * listener call.
     */
    public void handlePurchase(final Purchase purchase) {
        final int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            syncPurchase(purchase);
        }
    }

    /**
     * Sends the acknowledge and consume requests back to back. Both are asynchronous and their
     * results are only logged, so a failure is not reported to listeners or retried here.
     * Consuming lets the same in-app product be bought again.
     */
    public void consumePurchase(final Purchase purchase) {
        LogUtils.log("GooglePay", "consume product : " + purchase.getSku() + " id :" + purchase.getOrderId());
        LogUtils.log("GooglePay", "purchase status  : " + purchase.getPurchaseState() + "  ( UNSPECIFIED_STATE = 0; PURCHASED = 1 ;PENDING = 2;) ");
        final AcknowledgePurchaseParams acParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(acParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                LogUtils.log("GooglePay", "acknowledge product result "+" code : " + billingResult.getResponseCode()+ " msg : " + billingResult.getDebugMessage());
            }
        });


        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                LogUtils.log("GooglePay", "consume product result "+" code : " + billingResult.getResponseCode()+ " msg : " + billingResult.getDebugMessage());
            }
        });


    }

    /**
     * Warms the cache for the two SKUs that syncInAppOrder sends to their own endpoints; with no
     * callback, the results only land in skuDetailsCache.
     */
    public void queryDefaultSkus() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("1000_superlike10");
        skuList.add("1000_rewind10");
        querySkuDetails(skuList, BillingClient.SkuType.INAPP, null);
    }

    /**
     * The callback receives null when the client is not connected or the response is not OK. On OK
     * it receives the list as returned, which may be empty, after every entry has been cached.
     */
    public void querySkuDetails(ArrayList<String> skuList, String skuType, final SkuDetailsCallback callback) {
        if (!ensureConnected()) {
            if (callback != null) {
                callback.onSkuDetails(null);
            }
            return;
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(skuType);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (!CollectionUtils.isEmpty(skuDetails)) {
                        for (SkuDetails item : skuDetails) {
                            skuDetailsCache.put(item.getSku(), item);
                        }
                    }
                    if (callback != null) {
                        callback.onSkuDetails(skuDetails);
                    }
                } else {
                    if (callback != null) {
                        callback.onSkuDetails(null);
                    }
                }
            }
        });

    }

    /**
     * Replays purchases the store still holds, subscriptions first and then in-app items.
     * Subscriptions sync with no callback, and in-app items are consumed once the server accepts
     * them. Listeners hear nothing on this path except through syncSubsOrder's missing-context
     * case.
     */
    public void syncOldOrders() {
        if (!ensureConnected()) {
            return;
        }
        LogUtils.log("GooglePay", "query and sync old order");
        DisplayUtils.execute(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult subsResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                LogUtils.log("GooglePay", "query subs order");
                // A non-OK subscription result skips only the subscription part; in-app purchases
                // are still queried.
                if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                    if (!CollectionUtils.isEmpty(subsResult.getPurchasesList())) {
                        for (Purchase purchase : subsResult.getPurchasesList()) {
                            syncSubsOrder(purchase, null);
                        }

                    }
                }

                Purchase.PurchasesResult inAppResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                LogUtils.log("GooglePay", "query inAPP order");
                if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (!CollectionUtils.isEmpty(inAppResult.getPurchasesList())) {
                        for (Purchase purchase : inAppResult.getPurchasesList()) {
                            syncInAppOrder(purchase, new PurchaseSyncer.SyncCallback() {
                                @Override
                                public void onResult(boolean result, int code, String message) {
                                    if (result) {
                                        consumePurchase(purchase);
                                    }
                                }
                            });
                        }
                    }
                }

            }
        });

    }

    /**
     * Clears the flag so the next ensureConnected call runs init again, and drops every listener;
     * billingClient itself is left as it is.
     */
    public void disconnect() {
        connected = false;
        if (this.listeners != null) {
            listeners.clear();
        }
    }

    /**
     * Null callbacks are ignored. A callback added twice is notified twice, and each
     * removeListener call removes one occurrence.
     */
    public void addListener(PurchaseCallback callback) {
        if (this.listeners == null) {
            listeners = new ArrayList<>();
        }
        if (callback != null) {
            listeners.add(callback);
        }
    }

    public void removeListener(PurchaseCallback callback) {
        if (callback != null && listeners != null) {
            listeners.remove(callback);
        }
    }

    /**
     * Callbacks must not add or remove listeners while being notified, or the for-each over the
     * ArrayList throws ConcurrentModificationException.
     */
    private void notifyListeners(boolean result, int code, Purchase purchase) {
        if (listeners != null && !listeners.isEmpty()) {
            for (PurchaseCallback callback : listeners) {
                callback.onPurchaseResult(result,code,purchase);
            }
        }
    }


    /**
     * Example: launchPurchaseFlow(activity, SUBS, id) sets purchaseType, so the resulting update
     * goes to syncSubsOrder. A later in-app launch switches every following update to the in-app
     * route.
     */
    private void syncPurchase(final Purchase purchase) {
        // Both types report the sync result to listeners; in-app products are also consumed on
        // success. Other types are ignored.
        if (BillingClient.SkuType.SUBS.equals(purchaseType)) {
            syncSubsOrder(purchase, new PurchaseSyncer.SyncCallback() {
                @Override
                public void onResult(boolean result, int code, String message) {
                    notifyListeners(result, code, purchase);
                }

            });
        } else if (BillingClient.SkuType.INAPP.equals(purchaseType)) {
            syncInAppOrder(purchase, new PurchaseSyncer.SyncCallback() {
                @Override
                public void onResult(boolean result, int code, String message) {
                    if (result) {
                        consumePurchase(purchase);
                    }
                    notifyListeners(result, code, purchase);
                }
            });
        }

    }


    /**
     * Example: SKU "1000_rewind10" goes to syncRewindOrder, and any SKU not listed here goes to
     * syncCoinBagOrder.
     */
    private void syncInAppOrder(final Purchase purchase, final PurchaseSyncer.SyncCallback callback) {
        LogUtils.log("GooglePay", "sync inAPP order : " + purchase.getSku() + " id :" + purchase.getOrderId());

        switch (purchase.getSku()) {
            case "1000_superlike10":
                PurchaseSyncer.syncSuperLikeOrder(packageName, purchase, callback);
                break;
            case "1000_rewind10":
                PurchaseSyncer.syncRewindOrder(packageName, purchase, callback);
                break;
            default:
                PurchaseSyncer.syncCoinBagOrder(packageName, purchase, callback);
                break;
        }
    }

    /**
     * appContext is set by init before any path reaches here. If the context has been collected,
     * listeners hear false with code 0 and the callback is never called, even on the old-order
     * replay path.
     */
    private void syncSubsOrder(Purchase purchase, PurchaseSyncer.SyncCallback callback) {
        if (appContext.get()==null){
            notifyListeners(false,0,purchase);
            return;
        }
        LogUtils.log("GooglePay", "sync subs order : " + purchase.getSku() + " id :" + purchase.getOrderId());
        PurchaseSyncer.syncGooglePurchase(appContext.get(), purchase, callback);
    }


    /**
     * Listeners are notified only through handlePurchase; a cancel or any other failure is logged
     * and reported to nobody.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !CollectionUtils.isEmpty(purchases)) {
            for (Purchase purchase : purchases) {
                LogUtils.log("GooglePay", "google pay success : " + purchase.getSku() + " id :" + purchase.getOrderId());
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            LogUtils.log("GooglePay", "google pay fail : user cancel");
        } else {
            LogUtils.log("GooglePay", "google pay fail : " + billingResult.getDebugMessage());
        }
    }

    /**
     * purchaseType is overwritten before the checks, so it changes even when no flow starts. The
     * SKU must already be cached by querySkuDetails; otherwise, or when not connected, the call
     * only logs and returns. The outcome arrives later in onPurchasesUpdated.
     */
    public void launchPurchaseFlow(Activity activity, String productType, String productId) {
        purchaseType = productType;
        LogUtils.log("GooglePay", "user buy : " + productId);
        LogUtils.log("GooglePay", "jump to google ");
        SkuDetails skuDetails = skuDetailsCache.get(productId);
        if (skuDetails == null || !ensureConnected()) {
            LogUtils.log("GooglePay", "no sku details for : " + productId);
            return;
        }
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }
}
