/*
 * Stand-in for com.revenuecat.purchases.amazon.AmazonConfiguration (purchases-store-amazon, not
 * served): its Builder gives the core SDK's PurchasesConfiguration for the Amazon store. The Amazon
 * billing code itself is absent.
 */
package com.revenuecat.purchases.amazon;

import android.content.Context;

import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.Store;

/**
 * Unlike the library's class, extends nothing and cannot be constructed.
 */
public final class AmazonConfiguration {
    private AmazonConfiguration() {
    }

    public static class Builder extends PurchasesConfiguration.Builder {
        public Builder(Context context, String apiKey) {
            super(context, apiKey);
            store(Store.AMAZON);
        }
    }
}
