/*
 * Rx action bound to one product; each value it receives is cast to Boolean and stored as that
 * product's downloaded flag.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import rx.functions.Action1;

final class ProductToggleAction implements Action1 {
    private final ProductInfo product;

    private ProductToggleAction(ProductInfo product) {
        this.product = product;
    }

    public static Action1 create(ProductInfo product) {
        return new ProductToggleAction(product);
    }

    @Override
    public void call(Object isDownloaded) {
        // A value that is not a Boolean fails the cast with a ClassCastException.
        product.setDownloaded((Boolean) isDownloaded);
    }
}
