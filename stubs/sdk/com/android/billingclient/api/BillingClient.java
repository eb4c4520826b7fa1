// Stand-in for Play Billing's BillingClient (2.x/3.x API): a store where this device owns nothing and every purchase flow is cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Purchases this device owns, by SKU type. Main code never adds any; only test code in this
     * package may, to act as a store where something was bought.
     */
    static final Map<String, List<Purchase>> OWNED = new HashMap<>();

    private static final Pattern PERIOD = Pattern.compile("(\\d+)_?(day|week|month|year)", Pattern.CASE_INSENSITIVE);

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only the listener is checked here; the library's build() also throws for a null context
         * or when enablePendingPurchases() was not called, which in this stub does nothing.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports OK on the main thread and never calls onBillingServiceDisconnected, while the
     * library binds to the Play Store service, which can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned;
        synchronized (OWNED) {
            owned = OWNED.containsKey(skuType) ? new ArrayList<>(OWNED.get(skuType)) : new ArrayList<Purchase>();
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            // Every id gets a listing made up from the id itself, where the real store leaves out
            // ids it does not sell.
            for (String sku : params.skus) {
                details.add(new SkuDetails(listingJson(sku, params.type)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * Nothing is bought here: the flow ends as if the user closed the purchase sheet.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = params.skuDetails == null
                ? new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SKU details are missing")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, null);
            }
        });
        return result;
    }

    /**
     * Acknowledging records nothing; the purchase is only looked up, giving OK if listed and
     * ITEM_NOT_OWNED if not.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result = ownedPurchase(params.purchaseToken, false) != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result = ownedPurchase(params.purchaseToken, true) != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private static Purchase ownedPurchase(String token, boolean remove) {
        synchronized (OWNED) {
            for (List<Purchase> purchases : OWNED.values()) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseToken().equals(token)) {
                        if (remove) {
                            purchases.remove(purchase);
                        }
                        return purchase;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The listing the store would give for this id: a subscription's period comes from the id
     * ("vip_6_months" -> P6M, one month when the id names none); the price is 0.99 USD for an
     * in-app product and 0.99 USD a week of period for a subscription.
     */
    private static String listingJson(String sku, String type) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", sku);
        json.put("type", type);
        json.put("title", sku.replace('_', ' '));
        json.put("description", "");
        long units;
        if (SkuType.SUBS.equals(type)) {
            int count = 1;
            char unit = 'M';
            Matcher period = PERIOD.matcher(sku);
            if (period.find()) {
                count = Integer.parseInt(period.group(1));
                unit = Character.toUpperCase(period.group(2).charAt(0));
            }
            json.put("subscriptionPeriod", "P" + count + unit);
            // For example, vip_1_year gives P1Y and 52 units, so 51480000 micros shown as $51.48;
            // trial_3_day gives P3D and (3+6)/7 = 1 unit, so $0.99.
            units = unit == 'D' ? Math.max(1, (count + 6) / 7) : unit == 'W' ? count : unit == 'M' ? count * 4L : count * 52L;
        } else {
            units = 1;
        }
        long micros = units * 990000L;
        json.put("price", String.format(Locale.US, "$%.2f", micros / 1000000.0));
        json.put("price_amount_micros", micros);
        json.put("price_currency_code", "USD");
        return json.toString();
    }
}
