/*
 * Narrows the store's products by a numeric state and hands the sorted result back to the store
 * along with that state. State 1 keeps downloaded products, 2 keeps those not downloaded, 3 keeps
 * issue type 4, and 4 keeps active products but drops downloaded ones of item type 1. Any other
 * state keeps everything.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Filter;

import base.widget.filter.TypedFilter;

import com.alvavex.svenbenny.whitelabelapplication.adapter.IssueListAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapter.ProductStore;

import java.util.TreeSet;

public class ProductStateFilter extends TypedFilter<Integer> {

    private final ProductStore productSource;

    public ProductStateFilter(ProductStore productSource) {
        this.productSource = productSource;
    }

    @Override
    protected Filter.FilterResults performTypedFiltering(Integer filterState) {

        Filter.FilterResults results = new Filter.FilterResults();
        // The copy uses ProductInfo's natural ordering; results are re-sorted with
        // IssueListAdapter's comparator.
        TreeSet<ProductInfo> all = new TreeSet<>(productSource.getProducts());

        // With no products, values stays null and publish passes null to the store.
        if (all.isEmpty()) {
            results.count = 0;
        } else {

            TreeSet<ProductInfo> stateFiltered = new TreeSet<>(IssueListAdapter.getComparator());

            // filter by product state
            for (ProductInfo p : all) {
                switch (filterState) {
                    case 1:
                        if (p.isDownloaded()) stateFiltered.add(p);
                        break;
                    case 2:
                        if (!p.isDownloaded()) stateFiltered.add(p);
                        break;
                    case 3:
                        if (p.getIssueType() == 4)
                            stateFiltered.add(p);
                        break;
                    case 4:
                        if (p.isActive()) {
                            // For example, an active product of item type 1 that is already
                            // downloaded is left out, while an active one of item type 0 is kept
                            // whether downloaded or not.
                            if (p.getItemType() == 1 && !p.isDownloaded()) {
                                stateFiltered.add(p);
                            } else if (p.getItemType() != 1) {
                                stateFiltered.add(p);
                            }
                        }
                        break;
                    default:
                        // An unknown state, such as 0, keeps every product.
                        stateFiltered.add(p);
                        break;
                }
            }

            results.count = stateFiltered.size();
            results.values = stateFiltered;
        }

        return results;
    }

    @Override
    protected void publishTypedResults(Integer filterState, Filter.FilterResults filterResults) {
        // The state is passed along so the store knows which filter produced the set.
        productSource.setFilteredProducts(filterState, (TreeSet<ProductInfo>) filterResults.values);
    }
}
