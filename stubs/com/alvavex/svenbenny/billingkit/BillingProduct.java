/*
 * Stand-in for the billing kit's product (the store billing service cannot be had here).
 */
package com.alvavex.svenbenny.billingkit;

public class BillingProduct {

    private final String productId;

    /** The item type (0 issue, 1 subscription) makes no difference to the stand-in. */
    public BillingProduct(String productId, int itemType) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
