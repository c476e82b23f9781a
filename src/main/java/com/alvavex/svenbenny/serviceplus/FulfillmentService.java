/*
 * Every network call is queued on one background thread, so requests run in the order they are
 * submitted. Their results come back on the main thread through mainHandler. The app config is
 * loaded at most once at a time, and each answer, null on failure, goes to every waiting handler
 * and callback, which stay registered until removed. The catalogue reaches other classes as a
 * sticky EventBus event. A delivery report answers its DeliveryCallback on the main thread.
 */
package com.alvavex.svenbenny.serviceplus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.callbacks.AppConfigCallback;
import com.alvavex.svenbenny.serviceplus.callbacks.DeliveryCallback;
import com.alvavex.svenbenny.serviceplus.events.CatalogueLoadedEvent;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ligonier.tabletalk.R;

/**
 * Talks to the fulfillment server (R.string.fulfillment_base_url): loads the app config once,
 * fetches the catalogue for the store and reports finished downloads. Requests run one at a
 * time off the main thread; config and delivery answers arrive on the main thread.
 */
public class FulfillmentService extends Service {

    private static final String TAG = FulfillmentService.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so callers reaching through the static must allow
     * for null.
     */
    private static FulfillmentService instance;

    private final IBinder binder = new FulfillmentBinder();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results are posted here so that appConfig, loading and the handler lists are touched on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Fulfillment.ResponseHandler> handlers = new ArrayList<>();
    private final List<AppConfigCallback> configCallbacks = new ArrayList<>();
    private AppConfig appConfig;
    /**
     * Set by the caller and cleared in the main-thread post that publishes the result, so only one
     * config load is in flight at a time.
     */
    private boolean loading;

    public class FulfillmentBinder extends Binder {
        public FulfillmentService getService() {
            return FulfillmentService.this;
        }
    }

    /** The running service, or null while none runs. */
    public static FulfillmentService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Both requests go on the one executor, so the config load runs before the catalogue.
        loadConfig();
        reloadIssues();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Queued tasks still run; new ones are refused.
        executor.shutdown();
        instance = null;
        super.onDestroy();
    }

    public boolean isConfigLoaded() {
        return appConfig != null;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Answers at once when the config is loaded. Otherwise the handler waits for the load (started
     * again if an earlier one failed) and gets every answer until it is removed.
     */
    public void fetchAppConfig(Fulfillment.ResponseHandler handler) {
        if (appConfig != null) {
            handler.onResponse(appConfig);
        } else {
            handlers.add(handler);
            // If a load is already running this returns at once, and the handler gets that load's
            // answer.
            loadConfig();
        }
    }

    public void removeCallback(Fulfillment.ResponseHandler handler) {
        handlers.remove(handler);
    }

    /** Like fetchAppConfig, for AppConfigCallback. */
    public void addConfigCallback(AppConfigCallback callback) {
        if (appConfig != null) {
            callback.onConfigLoaded(appConfig);
        } else {
            configCallbacks.add(callback);
            loadConfig();
        }
    }

    public void removeConfigCallback(AppConfigCallback callback) {
        configCallbacks.remove(callback);
    }

    /** The folder of the local .mib files, ending in a separator. */
    public String getIssuesPath() {
        File dir = new File(getFilesDir(), "issues");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** Fetches the catalogue and posts it as a sticky CatalogueLoadedEvent; a failure posts nothing. */
    public void reloadIssues() {
        executor.execute(() -> {
            try {
                // Fetched relative to the base URL. A missing "categories" or "products" array
                // throws JSONException, and nothing is posted.
                JSONObject catalogue = new JSONObject(get("catalogue"));
                JSONArray json = catalogue.getJSONArray("categories");
                List<Category> categories = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    categories.add(new Category(json.getJSONObject(i)));
                }
                // Sticky, so a subscriber registering later with registerSticky still receives the
                // last catalogue.
                EventBus.getDefault().postSticky(new CatalogueLoadedEvent(catalogue.getJSONArray("products"), categories));
            } catch (IOException | JSONException e) {
                Logger.e(TAG, "Unable to load the catalogue", e);
            }
        });
    }

    /** Reports a finished download to the server. */
    public void notifyDownloadComplete(long productId, int mibId, DeliveryCallback callback) {
        executor.execute(() -> {
            // Runs on the executor after any requests already queued, then hops to the main thread
            // to answer.
            boolean delivered = postDelivery(productId, mibId);
            mainHandler.post(() -> {
                if (delivered) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            });
        });
    }

    private void loadConfig() {
        if (loading) {
            return;
        }
        loading = true;
        executor.execute(() -> {
            AppConfig config = null;
            try {
                config = new AppConfig(new JSONObject(get("appconfig")));
            } catch (IOException | JSONException e) {
                Logger.e(TAG, "Unable to load the app config", e);
            }
            AppConfig loaded = config;
            mainHandler.post(() -> {
                loading = false;
                // A failed load stores null, so the next fetchAppConfig or addConfigCallback
                // starts a new load.
                appConfig = loaded;
                // Iterates over copies so a handler can remove itself while being called.
                for (Fulfillment.ResponseHandler handler : new ArrayList<>(handlers)) {
                    handler.onResponse(loaded);
                }
                for (AppConfigCallback callback : new ArrayList<>(configCallbacks)) {
                    callback.onConfigLoaded(loaded);
                }
            });
        });
    }

    private HttpURLConnection open(String path) throws IOException {
        // The path is appended directly to the configured base URL string.
        return (HttpURLConnection) new URL(getString(R.string.fulfillment_base_url) + path).openConnection();
    }

    private String get(String path) throws IOException {
        HttpURLConnection connection = open(path);
        // The stream closes before disconnect runs in finally. For HttpURLConnection an error
        // status makes getInputStream throw IOException.
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private boolean postDelivery(long productId, int mibId) {
        try {
            // The ids travel as query parameters; the POST sends no body.
            HttpURLConnection connection = open("delivery?productId=" + productId + "&mibId=" + mibId);
            connection.setRequestMethod("POST");
            try {
                // Only 200 counts as delivered; every other code gives onFailure.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.e(TAG, "Unable to report the delivery of " + productId, e);
            return false;
        }
    }
}
