package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** Shows a product in the library; with mOnlyThisProduct the library shows it alone. */
public class IssuePreviewEvent {

    public ProductInfo mProduct;
    /**
     * SearchHostFragment takes it as a sticky event and removes it once handled.
     */
    public boolean mOnlyThisProduct;
}
