package com.android.billingclient.api;

/** Test side of the billing stand-in: the store's answer when it reports a purchase to the app. */
public final class TestStore {

    private TestStore() {
    }

    public static BillingResult purchased() {
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }
}
