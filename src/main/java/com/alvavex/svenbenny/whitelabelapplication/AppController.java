package com.alvavex.svenbenny.whitelabelapplication;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.events.CatalogueLoadedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The store in store mode: the catalogue's products (taken from the fulfillment service while
 * active), their downloads and purchases.
 */
public class AppController {

    private static final String TAG = AppController.class.getSimpleName();
    /**
     * Per product it holds "<id>_downloadID" and "<id>_MibId".
     */
    public static final String DOWNLOAD_STATES = "AlvaVexStoreItemViewStates";

    private static AppController instance;

    private final ProductListModel products = new ProductListModel();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;

    /**
     * release clears the instance under the same lock.
     */
    public static synchronized AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    /** Turns store mode on. */
    public void init(Context context) {
        // The application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public boolean isActive() {
        return context != null;
    }

    /** Takes the catalogue from now on, the one already loaded included. */
    public void activate() {
        // Registering twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            // registerSticky hands over the last catalogue at once.
            EventBus.getDefault().registerSticky(this);
        }
    }

    public void deactivate() {
        EventBus.getDefault().unregister(this);
    }

    /** Ends store mode; the next getInstance gives a new controller. */
    public void release() {
        deactivate();
        synchronized (AppController.class) {
            instance = null;
        }
    }

    public ProductListModel getProducts() {
        return products;
    }

    /** Replaces the products with the catalogue's and filters them again with the last query. */
    public void onEventMainThread(CatalogueLoadedEvent event) {
        // Everything is parsed before the old products are cleared, so a bad entry leaves them in
        // place.
        List<ProductInfo> loaded = new ArrayList<>();
        try {
            for (int i = 0; i < event.products.length(); i++) {
                loaded.add(new ProductInfo(context, event.products.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Unable to read the catalogue", e);
            return;
        }
        products.clearProducts();
        products.addProducts(loaded);
        products.refreshFilter();
    }

    public void downloadIssue(int issueId) {
        ProductInfo product = products.findProduct(issueId, 0);
        if (product != null) {
            downloadIssue(product);
        } else {
            Logger.w(TAG, "Issue " + issueId + " is not in the catalogue");
        }
    }

    public void downloadIssue(ProductInfo product) {
        // Posted to the main thread's handler; never run inline.
        handler.post(CallbackRunnable.create(new DownloadTask(product)));
    }

    /** Whether the product's download was queued and has not landed yet. */
    public boolean isDownloadQueued(ProductInfo product) {
        // Queued from enqueue until the product reports it is downloaded or cancelDownload drops
        // the key.
        return !product.isDownloaded() && downloadStates().contains(product.getId() + "_downloadID");
    }

    /** Removes the product's queued download. */
    public void cancelDownload(ProductInfo product) {
        SharedPreferences states = downloadStates();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A product with no stored id reads as 0.
        manager.remove(states.getLong(product.getId() + "_downloadID", 0));
        // Dropping both keys makes isDownloadQueued false at once.
        states.edit().remove(product.getId() + "_downloadID").remove(product.getId() + "_MibId").apply();
    }

    /** Buys the product and posts the result as a ProductPurchasedEvent. */
    public void purchase(ProductInfo product) {
        BillingController.getInstance().purchase(product,
                (result, purchased) -> EventBus.getDefault().post(new ProductPurchasedEvent(result, purchased)));
    }

    private SharedPreferences downloadStates() {
        return context.getSharedPreferences(DOWNLOAD_STATES, Context.MODE_PRIVATE);
    }

    /** Queues a product's .mib with the DownloadManager as "<issues>/<id>.mib" and keeps its ids. */
    public class DownloadTask {

        private final ProductInfo product;

        DownloadTask(ProductInfo product) {
            this.product = product;
        }

        public void start() {
            // Named by the product id, inside the folder getIssuesPath creates.
            File file = new File(FulfillmentService.getInstance().getIssuesPath() + product.getId() + ".mib");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(product.getUrl()))
                    .setTitle(product.getTitle())
                    .setDestinationUri(Uri.fromFile(file));
            long downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            // apply updates the preferences in memory at once, so isDownloadQueued sees the new id
            // before the write lands.
            downloadStates().edit()
                    .putLong(product.getId() + "_downloadID", downloadId)
                    .putInt(product.getId() + "_MibId", product.getMibId())
                    .apply();
        }
    }
}
