/*
 * Checks FulfillmentUtils against network states set on Robolectric's ConnectivityManager shadow.
 * Wi-Fi counts as connected, unmetered and available, and mobile counts as metered. No active
 * network counts as neither connected nor available, while fulfillment stays enabled.
 */
package com.alvavex.svenbenny.applib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FulfillmentUtilsTest {
    /**
     * Builds a NetworkInfo of the given type that is connected and available, with subtype 0.
     */
    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void followsTheSettingAndTheDevicesNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager network = Shadows.shadowOf(
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        // Each step replaces the active network on the shadow, so the checks after it see only
        // that network.
        network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        assertTrue(FulfillmentUtils.isConnected(context));
        assertFalse(FulfillmentUtils.isMetered(context));
        assertTrue(FulfillmentUtils.isAvailable(context));

        network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
        assertTrue(FulfillmentUtils.isMetered(context));

        // null means there is no active network at all.
        network.setActiveNetworkInfo(null);
        assertFalse(FulfillmentUtils.isConnected(context));
        assertFalse(FulfillmentUtils.isAvailable(context));
        // Losing the network does not change this result, so the setting is read separately from
        // connectivity.
        assertTrue(FulfillmentUtils.isFulfillmentEnabled(context));
    }
}
