package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** Asks the library to buy a product. */
public class PurchaseProductEvent {

    /**
     * SearchHostFragment hands it to AppController.purchase while its view exists.
     */
    public ProductInfo mProduct;

    public PurchaseProductEvent(ProductInfo product) {
        mProduct = product;
    }
}
