package com.alvavex.svenbenny.applib.events;

public class NetworkConnectivityEvent
{
    public boolean isConnected;
    /** Asks the activity to watch the network until it comes back. */
    public boolean startBroadcastReceiver;

    /**
     * startBroadcastReceiver starts false; a sender that wants it sets it afterwards.
     */
    public NetworkConnectivityEvent(boolean isConnected)
    {
        this.isConnected = isConnected;
    }
}
