package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** The user has seen the product: its "new" badge goes. */
public class RemoveBadgeEvent {

    /**
     * Its id is the key of the badge flag in the prefs "Badge New".
     */
    public ProductInfo product;
}
