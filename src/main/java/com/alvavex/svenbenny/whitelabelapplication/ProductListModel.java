/*
 * Holds a product catalogue in two concurrent sorted sets: every product, and the subset shown by
 * the last search. Both sets order products with ORDERING, and they also use it for identity, so
 * two products with the same item type and id count as one entry. Adds and removes lock a shared
 * object but do not notify observers; the view is updated only when SearchFilter publishes, which
 * refreshFilter triggers with the last query. SearchFilter matches the query as literal,
 * case-insensitive text in title or description.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductListModel implements Filterable, Iterable<ProductInfo>  {

    /**
     * Item type 1 sorts before a different type, and equal types sort by ascending id; for
     * example, (type 1, id 9) comes before (type 0, id 2). A result of 0 makes the sets treat two
     * products as the same entry.
     */
    private static final Comparator<ProductInfo> ORDERING = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareProducts((ProductInfo) lhs, (ProductInfo) rhs);
        }

        public int compareProducts(ProductInfo p1, ProductInfo p2) {
            if (p1.getItemType() != p2.getItemType()) {
                return p1.getItemType() == 1 ? -1 : 1;
            }

            return (p1.getId() < p2.getId() ? -1 : (p1.getId() == p2.getId() ? 0 : 1));
        }
    };

    /**
     * Guards changes to items; the sets are skip-list sets, so lookups that scan without the lock
     * do not fail while others write.
     */
    private final Object lock = new Object();
    private final DataSetObservable observable = new DataSetObservable();
    private Set<ProductInfo> items;
    /**
     * The last search result, rebuilt in publishResults and shown to callers only as a read-only
     * view.
     */
    private Set<ProductInfo> visibleItems;
    private SearchFilter filter;

    public ProductListModel() {
        items = new ConcurrentSkipListSet<>(ORDERING);
        visibleItems = new ConcurrentSkipListSet<>(ORDERING);
        filter = new SearchFilter();
    }

    public void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    public boolean addProducts(Collection<? extends ProductInfo> products) {
        synchronized (lock) {
            // Products matching an existing entry by type and id are skipped; returns true if at
            // least one was added.
            return items.addAll(products);
        }
    }

    public boolean removeProduct(ProductInfo info) {
        synchronized (lock) {
            return items.remove(info);
        }
    }

    /**
     * add fails when an entry with the same type and id exists, so that entry is removed and the
     * new instance added in its place; false only if the removal fails as well.
     */
    public boolean addOrReplaceProduct(ProductInfo info) {

        synchronized (lock) {
            if (items.add(info)) {
                return true;
            } else if (items.remove(info)) {
                return items.add(info);
            }
            return false;
        }
    }

    public void clearProducts() {
        // The emptiness check runs outside the lock; the lock covers only the clear.
        if (!items.isEmpty()) {
            synchronized (lock) {
                items.clear();
            }
        }
    }

    public void refreshFilter() {
        // Repeats the last search; before any search lastQuery is null, which counts as empty and
        // shows all items.
        this.filter.filter(filter.lastQuery);
    }

    protected void notifyDataChanged() {
        observable.notifyChanged();
    }

    @Override
    public Iterator<ProductInfo> iterator() {
        // Iterates every product, not just the visible subset.
        return items.iterator();
    }

    public Set<ProductInfo> getVisibleProducts() {
        return Collections.unmodifiableSet(visibleItems);
    }

    /**
     * Linear scan; both id and item type must match.
     */
    public ProductInfo findProduct(long id, int type) {
        for (ProductInfo product : items) {
            if (product.getId() == id && product.getItemType() == type) {
                return product;
            }
        }
        return null;
    }

    /**
     * The key must not be null, because equals is called on it; a product whose mib path is null
     * never matches.
     */
    public ProductInfo findProductByKey(String key) {
        for (ProductInfo product : items) {
            if (key.equals(product.getMibPath())) {
                return product;
            }
        }
        return null;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    class SearchFilter extends Filter {

        /**
         * Saved on each run so refreshFilter can repeat the same search.
         */
        CharSequence lastQuery;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            lastQuery = constraint;

            if (!TextUtils.isEmpty(constraint)) {
                // Pattern.quote makes the query literal, so "a.b" matches only the text "a.b", and
                // (?i:) ignores case.
                Pattern p = Pattern.compile("(?i:.*" + Pattern.quote(constraint.toString()) + ".*)");
                Set<ProductInfo> filteredList = new TreeSet<>(ORDERING);

                //Let's iterate over the items and add to the filtered list all products whose title or
                // description contains the constraint.
                for (ProductInfo product : items) {
                    // Title and description are joined with a newline so one match covers both
                    // fields.
                    Matcher m = p.matcher(product.getTitle() + "\n" + product.getDescription());
                    if (m.find()) {
                        filteredList.add(product);
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
            }

            // For an empty query, values stays null and count 0; publishResults then shows every
            // item.
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Cleared before refilling, so observers notified below never see old and new results
            // mixed.
            visibleItems.clear();

            if (TextUtils.isEmpty(constraint)) {
                synchronized (lock) {
                    visibleItems.addAll(items);
                }
            } else if (results.count != -1 && results.values != null) {
                visibleItems.addAll((Collection<? extends ProductInfo>) results.values);
            }

            // Observers are notified after every publish, including empty results.
            notifyDataChanged();
        }
    }

}
