package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

public interface Fulfillment {

    /** Gets the app config once it is loaded, or null when the server could not be reached. */
    interface ResponseHandler {
        /**
         * On the main thread, unless the config was already loaded.
         */
        void onResponse(AppConfig config);
    }
}
