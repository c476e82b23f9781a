/*
 * Narrows the repository's products to those whose id is listed in a category's issue ids, then
 * hands the sorted result back to the repository along with that category.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Filter;

import base.widget.filter.TypedFilter;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.adapter.ProductRepository;
import com.alvavex.svenbenny.whitelabelapplication.adapter.ProductStore;

import java.util.TreeSet;

public class CategoryFilter extends TypedFilter<Category> {

    private final ProductRepository dataSource;

    public CategoryFilter(ProductRepository dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    protected Filter.FilterResults performTypedFiltering(Category category) {
        Filter.FilterResults results = new Filter.FilterResults();

        // The copy uses ProductInfo's natural ordering; the result set below uses ProductStore's
        // comparator instead.
        TreeSet<ProductInfo> all = new TreeSet<>(this.dataSource.getProducts());

        // With a null category or no products, values stays null and count is 0, so publish passes
        // null to the repository.
        if (!all.isEmpty() && category != null) {
            TreeSet<ProductInfo> catFiltered = new TreeSet<>(ProductStore.getComparator());

            for (ProductInfo p : all) {
                // Membership is tested with the product's numeric id against the category's issue
                // id collection.
                if (category.getIssueIds().contains(p.getId())) {
                    catFiltered.add(p);
                }
            }

            results.count = catFiltered.size();
            results.values = catFiltered;
        } else {
            results.count = 0;
        }

        return results;
    }

    @Override
    protected void publishTypedResults(Category category, Filter.FilterResults filterResults) {
        // Receives the category as well, so the repository knows which category the set belongs
        // to.
        this.dataSource.setFilteredProducts(category, (TreeSet<ProductInfo>) filterResults.values);
    }
}
