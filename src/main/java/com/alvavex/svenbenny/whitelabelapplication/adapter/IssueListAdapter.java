/*
 * Holds the products the library hands over and the list it actually shows. setProducts and
 * setState both ask ProductStateFilter to narrow the held products by the current state. The
 * filter reads them back through getProducts and answers through setFilteredProducts. The list
 * copied from that answer is what the count, items and positions come from.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapter;

import android.widget.BaseAdapter;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.ProductStateFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The library's list: the products it is given, narrowed by the chosen state (ProductStateFilter:
 * 0 all, 1 downloaded, 2 not downloaded, 3 issue type 4, 4 active). Subclasses make the item views.
 */
public abstract class IssueListAdapter extends BaseAdapter implements ProductStore {

    /**
     * Built with this adapter as its ProductStore, so its result comes back to
     * setFilteredProducts.
     */
    private final ProductStateFilter stateFilter = new ProductStateFilter(this);
    private SortedSet<ProductInfo> products = new TreeSet<>(getComparator());
    /**
     * Empty until the first filter result arrives, so getCount is 0 before then.
     */
    private List<ProductInfo> shown = Collections.emptyList();
    private int state;

    public static Comparator<? super ProductInfo> getComparator() {
        return ProductStore.getComparator();
    }

    public void setProducts(SortedSet<ProductInfo> products) {
        this.products = products;
        stateFilter.filter(state);
    }

    public void setState(int state) {
        this.state = state;
        stateFilter.filter(state);
    }

    @Override
    public SortedSet<ProductInfo> getProducts() {
        return products;
    }

    @Override
    public void setFilteredProducts(Integer state, TreeSet<ProductInfo> products) {
        // A null result shows no cards; the set is copied in its sorted order so items can be
        // reached by position.
        shown = products == null ? Collections.emptyList() : new ArrayList<>(products);
        notifyDataSetChanged();
    }

    /** The position of the product with the same id and item type, or -1. */
    public int getPosition(ProductInfo product) {
        for (int i = 0; i < shown.size(); i++) {
            // The id and item type are compared, not the object, so a product taken from another
            // list or a deserialized copy still finds its card.
            if (shown.get(i).getId() == product.getId() && shown.get(i).getItemType() == product.getItemType()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public ProductInfo getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return shown.get(position).getId();
    }
}
