/*
 * Stand-in for the billing kit's init event (the store billing service cannot be had here);
 * posted by the stand-in BillingManager.init.
 */
package com.alvavex.svenbenny.billing.events;

public class BillingManagerInitCompleteEvent {

    /** 0 when billing is ready. */
    public int mResponscode;

    public BillingManagerInitCompleteEvent(int responseCode) {
        mResponscode = responseCode;
    }
}
