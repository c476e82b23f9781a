package com.alvavex.svenbenny.applib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvavex.svenbenny.applib.R;

/** The fulfillment setting and the network state that decide whether the server is used. */
public class FulfillmentUtils
{
    /** Whether this app works with a fulfillment server at all (R.bool.fulfillment_enabled). */
    public static boolean isFulfillmentEnabled(Context context)
    {
        return context.getResources().getBoolean(R.bool.fulfillment_enabled);
    }

    /** Whether the server can be used now: enabled, and the device is online. */
    public static boolean isAvailable(Context context)
    {
        // The setting is checked first, so an app without fulfillment never queries the
        // connectivity service.
        return isFulfillmentEnabled(context) && isConnected(context);
    }

    public static boolean isConnected(Context context)
    {
        NetworkInfo network = connectivity(context).getActiveNetworkInfo();
        // No active network (null) counts as offline, and so does a network that is still
        // connecting.
        return network != null && network.isConnected();
    }

    /** Whether the active network may cost the user (e.g. mobile data). */
    public static boolean isMetered(Context context)
    {
        return connectivity(context).isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity(Context context)
    {
        // Reading the network state needs the ACCESS_NETWORK_STATE permission in the manifest.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
