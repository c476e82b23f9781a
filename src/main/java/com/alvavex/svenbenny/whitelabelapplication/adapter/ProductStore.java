package com.alvavex.svenbenny.whitelabelapplication.adapter;

import com.alvavex.svenbenny.whitelabelapplication.ProductComparator;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/** The products that ProductStateFilter narrows by state, and where it hands its result. */
public interface ProductStore {

    /** The library's order. */
    static Comparator<? super ProductInfo> getComparator() {
        // A new comparator on each call. TreeSets built with it treat products it calls equal as
        // one.
        return new ProductComparator();
    }

    SortedSet<ProductInfo> getProducts();

    /** products is null when there was nothing to filter. */
    void setFilteredProducts(Integer state, TreeSet<ProductInfo> products);
}
