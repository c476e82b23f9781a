package com.alvavex.svenbenny.whitelabelapplication.analytics;

import android.content.Context;

import com.alvavex.svenbenny.applib.analytics.OmnitureTracker;

/**
 * Adobe Mobile set up from the bundled asset ADBMobileConfig.json.
 */
public class AdobeTracker extends OmnitureTracker {

    /**
     * Only passes the context on; the setup is done by OmnitureTracker.
     */
    public AdobeTracker(Context context) {
        super(context);
    }
}
