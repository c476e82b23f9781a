/*
 * Keeps one shared billing session for the app's WhiteLabelActivity screens, on top of the single
 * BillingManager. When such an activity starts and billing is not ready, it reads the store from
 * resource flags, registers on the EventBus and starts the manager; readiness arrives later
 * through onEvent. Purchases and detail queries wrap each ProductInfo in a BillingProduct and hand
 * back results through listener objects that translate manager codes with mapResponseCode. When a
 * WhiteLabelActivity is destroyed for good, it unregisters from the bus, disposes the manager and
 * removes itself from lifecycle callbacks.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.billingkit.BillingManager;
import com.alvavex.svenbenny.billingkit.BillingProduct;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ligonier.tabletalk.R;

public class BillingController implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = BillingController.class.getSimpleName();

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BillingController instance;
    /**
     * Static, but assigned in the private constructor, so it stays null until getInstance has run
     * once.
     */
    private static BillingManager billingManager;

    /**
     * The last WhiteLabelActivity to start; purchase uses it as the host for the store's flow, and
     * a final destroy clears it.
     */
    private Activity currentActivity;
    /**
     * The app-level value (0, 1 or 2) given to startBilling; toStoreType converts it before it
     * reaches the manager.
     */
    private int storeType;
    /**
     * Set only by onEvent when init completes, and reset to false when the last WhiteLabelActivity
     * is destroyed.
     */
    private boolean billingReady;

    private BillingController() {
        billingManager = BillingManager.INSTANCE;
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from each creating one.
     */
    public static BillingController getInstance() {
        if (instance == null) {
            synchronized(BillingController.class) {
                if (instance == null) {
                    instance = new BillingController();
                }
            }
        }
        return instance;
    }

    public boolean isReady() {
        // Both must hold: the init event must have reported success, and the manager must still
        // report itself available.
        return billingReady && billingManager.isAvailable();
    }

    // maps the app's store type (1 amazon, 2 google) to the billing manager's store type
    private static int toStoreType(int storeType) {
        // Values 1 and 2 pass through unchanged; any other value, for example 0 or 7, becomes 0.
        switch (storeType) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Returns an empty string for 0 or any unknown store number.
     */
    public static String storeName(int store) {
        switch (store) {
            case 1:
                return "amazon";
            case 2:
                return "google";
            default:
                return "";
        }
    }

    private void startBilling(Context applicationContext, int storeType) {
        // startBilling runs again on each start while billing is not ready, so this check keeps
        // the same subscriber from being registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.storeType = storeType;
        // This does not set billingReady; that waits for the BillingManagerInitCompleteEvent
        // handled by onEvent.
        billingManager.init(toStoreType(storeType), applicationContext);
    }

    /**
     * Called by EventBus, which finds handlers by the onEvent method name; a response code of 0
     * marks billing ready, and any other code marks it not ready.
     */
    public void onEvent(BillingManagerInitCompleteEvent event) {
        billingReady = event.mResponscode == 0;
    }

    public int getStoreType() {
        return this.storeType;
    }

    public String getStoreName() {
        return BillingController.storeName(storeType);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While billing is not ready, the result is dropped and not passed to the manager.
        if (this.isReady()) billingManager.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * When not ready, the callback runs at once on the calling thread; otherwise it runs later
     * through a PurchaseListener with a mapped code.
     */
    public void purchase(ProductInfo product, PurchaseResultCallback listener) {
        if (!this.isReady()) {
            // 99: billing not ready
            listener.onPurchaseResult(99, product);
            return;
        }

        BillingProduct item = new BillingProduct(product.getProductId(), product.getItemType());

        billingManager.purchase(this.currentActivity, item, new PurchaseListener(product, listener));
    }

    /**
     * When not ready, the callback gets null instead of a details array; otherwise products whose
     * id is empty are left out of the query.
     */
    public void queryProductDetails(Collection<ProductInfo> products, ProductDetailsCallback detailsCallback) {
        if (!this.isReady()) {
            // 99: billing not ready
            detailsCallback.onDetailsReceived(99, null);
            return;
        }

        List<BillingProduct> internalDetails = new ArrayList<>();
        for (ProductInfo p : products) {
            String id = p.getProductId();
            // For example, three products where one has an empty id produce a query for two
            // BillingProducts.
            if (!TextUtils.isEmpty(id)) {
                internalDetails.add(new BillingProduct(id, p.getItemType()));
            }
        }

        // The listener keeps the BillingProduct list so that, on response code 2, it can rerun the
        // request as a purchase query over the same items.
        billingManager.queryProductDetails(internalDetails, new ProductDetailsListener(detailsCallback, products, internalDetails));
    }

    public void refreshEntitlements() {
        if (this.isReady()) {
            // The response code is ignored; issues are reloaded only when the manager reports that
            // purchases changed.
            billingManager.refreshPurchases(new BillingManager.RefreshCallback() {
                @Override
                public void onRefreshFinished(int responseCode, boolean purchasesUpdated) {
                    if (purchasesUpdated) {
                        FulfillmentService.getInstance().reloadIssues();
                    }
                }
            });
        }
    }

    /**
     * Returns false while billing is not ready and does not ask the manager.
     */
    public boolean isEntitled(BillingProduct product) throws UnsupportedOperationException {
        if (!this.isReady()) return false;

        return billingManager.isPurchased(product);
    }

    /**
     * Passes the same listener as the callback, so the purchase query's result comes back into its
     * onDetailsResult.
     */
    private void requestPurchaseUpdate(ProductDetailsListener listener) {
        billingManager.queryPurchases(listener.details, listener);
    }

    public interface ProductDetailsCallback {
        void onDetailsReceived(int responseCode, LongSparseArray<BillingProduct> details);
    }

    public interface PurchaseResultCallback {
        void onPurchaseResult(int responseCode, ProductInfo product);
    }

    /**
     * Collects one details request and maps the manager's results back to the caller's ProductInfo
     * ids.
     */
    private class ProductDetailsListener implements BillingManager.DetailsCallback {

        Collection<BillingProduct> details;
        /**
         * Keyed by store product id; if two ProductInfo share an id, the later one in the
         * collection wins.
         */
        Map<String, ProductInfo> productsById;
        ProductDetailsCallback listener;

        public ProductDetailsListener(ProductDetailsCallback listener, Collection<ProductInfo> products, Collection<BillingProduct> details) {
            this.listener = listener;
            this.productsById = new HashMap<>();

            for (ProductInfo p : products) {
                this.productsById.put(p.getProductId(), p);
            }

            this.details = details;
        }

        @Override
        public void onDetailsResult(int responseCode, Collection<BillingProduct> internalProducts) {
            if (listener == null) {
                Logger.e(TAG, "ProductDetails is complete but has no listener.");
                return;
            }

            // 2: query the purchases before reporting the details
            if (responseCode == 2) {
                requestPurchaseUpdate(this);
                return;
            }

            // Keyed by ProductInfo.getId(), not the store id; a returned BillingProduct whose
            // store id matches no requested ProductInfo is dropped.
            LongSparseArray<BillingProduct> output = new LongSparseArray<>();

            if (internalProducts != null) {
                for (BillingProduct p : internalProducts) {
                    ProductInfo info = productsById.get(p.getProductId());
                    if (info != null) {
                        output.put(info.getId(), p);
                    }
                }
            }

            // For example, a manager code of 0 reaches the caller as 1.
            listener.onDetailsReceived(BillingController.this.mapResponseCode(responseCode), output);
        }

    }

    /**
     * Ties one purchase request to its ProductInfo so the result can name the product that was
     * bought.
     */
    private class PurchaseListener implements BillingManager.PurchaseCallback {

        ProductInfo product;
        PurchaseResultCallback listener;

        public PurchaseListener(ProductInfo product, PurchaseResultCallback listener) {
            this.product = product;
            this.listener = listener;
        }

        @Override
        public void onPurchaseFinished(int responseCode, BillingProduct purchasedSubscription) {
            if (listener == null) {
                Logger.e(TAG, "Purchase is complete but has no listener. product: " + product);
                return;
            }

            // Reports the mapped code with the original ProductInfo; the returned BillingProduct
            // is not passed on.
            listener.onPurchaseResult(BillingController.this.mapResponseCode(responseCode), product);
        }

    }

    // translates billing manager response codes into the codes reported to callbacks
    private int mapResponseCode(int responseCode) {
        // Example: 0 becomes 1, 6 becomes 4, 1001 becomes 6, and any code not listed, such as 1 or
        // 2, becomes -1.
        switch (responseCode) {
            case 0:
                return 1;
            case 3:
                return 5;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 1001:
                return 6;
            default:
                return -1;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Other activities neither start billing nor become the purchase host.
        if (activity instanceof WhiteLabelActivity) {
            if (!this.isReady()) {
                // 0: no store, 1: amazon, 2: google
                int storeType = 0;
                // If both flags are true, the Amazon store wins because it is checked first.
                if (activity.getResources().getBoolean(R.bool.store_amazon)) {
                    storeType = 1;
                } else if (activity.getResources().getBoolean(R.bool.store_google)) {
                    storeType = 2;
                }

                this.startBilling(activity.getApplicationContext(), storeType);
            }

            // Updated on every start of a WhiteLabelActivity, even when billing was already ready.
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A configuration change such as rotation also destroys the activity; those cases are
        // skipped so billing survives recreation.
        if (activity instanceof WhiteLabelActivity && !activity.isChangingConfigurations()) {
            EventBus.getDefault().unregister(this);

            this.billingReady = false;
            currentActivity = null;
            if (billingManager != null) {
                billingManager.dispose();
            }

            // After this the controller gets no further lifecycle callbacks, so billing is not
            // restarted by later activity starts.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

}
