package com.alvavex.svenbenny.serviceplus.callbacks;

/** The answer to a delivery report, on the main thread. */
public interface DeliveryCallback {

    /**
     * Only after the server answers HTTP 200.
     */
    void onSuccess();

    /**
     * Any other status, or no answer at all.
     */
    void onFailure();
}
