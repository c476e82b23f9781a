package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** The end of a purchase, with BillingController's result code (1 success). */
public class ProductPurchasedEvent {

    /**
     * Only 1 is success. SearchHostFragment redraws its cards on any result.
     */
    public int mResult;
    public ProductInfo mProduct;

    public ProductPurchasedEvent(int result, ProductInfo product) {
        mResult = result;
        mProduct = product;
    }
}
