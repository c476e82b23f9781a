package com.alvavex.svenbenny.whitelabelapplication.adapter;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.SortedSet;
import java.util.TreeSet;

/** The products that CategoryFilter narrows by category, and where it hands its result. */
public interface ProductRepository {

    /**
     * The products before the category is applied.
     */
    SortedSet<ProductInfo> getProducts();

    /** products is null for a null category or when there was nothing to filter. */
    void setFilteredProducts(Category category, TreeSet<ProductInfo> products);
}
