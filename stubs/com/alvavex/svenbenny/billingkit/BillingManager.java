/*
 * Stand-in for the billing kit's BillingManager (the store billing service cannot be had here).
 * It answers unpaid: nothing is purchased and no purchase goes through. Only a test's own call
 * to markPurchasedForTest marks a product purchased; a purchase of that product then succeeds.
 */
package com.alvavex.svenbenny.billingkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager {

    public static final BillingManager INSTANCE = new BillingManager();

    private static final int OK = 0;
    private static final int QUERY_PURCHASES_FIRST = 2;
    private static final int BILLING_UNAVAILABLE = 3;

    private final Set<String> purchased = new HashSet<>();
    private boolean available;
    private boolean purchasesUpdated;
    private boolean purchasesQueried;

    public interface RefreshCallback {
        void onRefreshFinished(int responseCode, boolean purchasesUpdated);
    }

    public interface DetailsCallback {
        void onDetailsResult(int responseCode, Collection<BillingProduct> products);
    }

    public interface PurchaseCallback {
        void onPurchaseFinished(int responseCode, BillingProduct product);
    }

    /**
     * Store type 0 (none) leaves billing unavailable; 1 and 2 make it ready. Posts the init event.
     * A new connection has not queried the purchases yet.
     */
    public void init(int storeType, Context context) {
        available = storeType != 0;
        purchasesQueried = false;
        EventBus.getDefault().post(new BillingManagerInitCompleteEvent(available ? OK : BILLING_UNAVAILABLE));
    }

    public boolean isAvailable() {
        return available;
    }

    /** No store screen is ever started, so there is no result to take. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** No payment can be taken here: only a product a test marked purchased goes through. */
    public void purchase(Activity activity, BillingProduct product, PurchaseCallback callback) {
        callback.onPurchaseFinished(isPurchased(product) ? OK : BILLING_UNAVAILABLE, product);
    }

    /**
     * The products are known, with no store details (such as prices) added. Until the purchases
     * were queried or refreshed once the answer is 2: query the purchases first.
     */
    public void queryProductDetails(List<BillingProduct> products, DetailsCallback callback) {
        callback.onDetailsResult(purchasesQueried ? OK : QUERY_PURCHASES_FIRST, products);
    }

    /** Reports whether the purchases changed since the last refresh. */
    public void refreshPurchases(RefreshCallback callback) {
        boolean updated = purchasesUpdated;
        purchasesUpdated = false;
        purchasesQueried = true;
        callback.onRefreshFinished(OK, updated);
    }

    public boolean isPurchased(BillingProduct product) {
        return purchased.contains(product.getProductId());
    }

    /** Answers with those of the products that are purchased. */
    public void queryPurchases(Collection<BillingProduct> products, DetailsCallback callback) {
        purchasesQueried = true;
        List<BillingProduct> owned = new ArrayList<>();
        for (BillingProduct product : products) {
            if (isPurchased(product)) {
                owned.add(product);
            }
        }
        callback.onDetailsResult(OK, owned);
    }

    public void dispose() {
        available = false;
    }

    /** For tests only: marks the product purchased, as a finished store purchase would. */
    public void markPurchasedForTest(String productId) {
        purchasesUpdated |= purchased.add(productId);
    }
}
