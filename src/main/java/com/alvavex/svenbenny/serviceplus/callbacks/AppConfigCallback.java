package com.alvavex.svenbenny.serviceplus.callbacks;

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

/**
 * Called as Fulfillment.ResponseHandler is, and kept until removed.
 */
public interface AppConfigCallback {

    /** The loaded app config, or null when the server could not be reached. */
    void onConfigLoaded(AppConfig appConfig);
}
