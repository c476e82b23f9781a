/*
 * Checks the ordering, filtering and replacement rules for ProductInfo. It covers
 * ProductComparator's order inside a TreeSet, the products that state 4 of ProductStateFilter lets
 * through, and how ProductListModel orders products and replaces an equal one. product() builds
 * each ProductInfo from JSON against the Robolectric application, and ids() turns any iterable of
 * products into ids for comparison.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.*;

import com.alvavex.svenbenny.whitelabelapplication.adapter.ProductStore;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ProductRulesTest {
    /**
     * An empty date string gives a product that the comparator treats as undated.
     */
    static ProductInfo product(long id, int itemType, String date, int sortOrder, boolean active) throws Exception {
        return new ProductInfo(RuntimeEnvironment.getApplication(), new JSONObject().put("id", id)
                .put("itemType", itemType).put("publishDate", date).put("sortOrder", sortOrder).put("active", active));
    }

    private static List<Long> ids(Iterable<ProductInfo> products) {
        List<Long> ids = new ArrayList<>();
        products.forEach(p -> ids.add(p.getId()));
        return ids;
    }

    @Test
    public void orderingToggleAndActiveState() throws Exception {
        List<ProductInfo> all = Arrays.asList(product(1, 0, "2024-01-01", 1, true), product(2, 0, "2024-02-01", 2, false),
                product(3, 0, "", 0, true), product(4, 1, "2024-01-01", 0, true), product(5, -1, "", 0, true),
                product(7, 1, "2024-02-01", 0, true));
        // A TreeSet keeps only one of two products the comparator calls equal, so getting all six
        // ids back shows that no two of these compare as equal.
        TreeSet<ProductInfo> library = new TreeSet<>(new ProductComparator());
        library.addAll(all);
        // unknown, subscription, undated, then by descending sort order, then by id
        assertEquals(Arrays.asList(5L, 4L, 7L, 3L, 2L, 1L), ids(library));
        // Types 2 and 3 are ordered as well: type 2 is expected to sort first.
        assertEquals(-1, new ProductComparator().compare(product(8, 2, "", 0, true), product(9, 3, "", 0, true)));

        // State 4: the active products, subscriptions only while not downloaded
        ProductInfo downloaded = product(6, 1, "2024-03-01", 5, true);
        // Toggling product 6 on marks it as downloaded, so the filter is expected to leave it out
        // even though it is active.
        ProductToggleAction.create(downloaded).call(true);
        library.add(downloaded);
        List<Long> active = new ArrayList<>();
        // Serves the library to the filter and collects the ids it publishes, in order.
        ProductStateFilter filter = new ProductStateFilter(new ProductStore() {
            public SortedSet<ProductInfo> getProducts() {
                return library;
            }

            public void setFilteredProducts(Integer state, TreeSet<ProductInfo> filtered) {
                active.addAll(ids(filtered));
            }
        });
        // The result of performTypedFiltering goes straight to publishTypedResults on the test
        // thread.
        filter.publishTypedResults(4, filter.performTypedFiltering(4));
        // Product 2 is dropped as inactive and product 6 as a downloaded subscription.
        assertEquals(Arrays.asList(5L, 4L, 7L, 3L, 1L), active);

        ProductListModel model = new ProductListModel();
        model.addProducts(all.subList(0, 4));
        // subscriptions first, then by id; an equal product replaces the stored one
        assertEquals(Arrays.asList(4L, 1L, 2L, 3L), ids(model));
        ProductInfo again = product(2, 0, "", 9, false);
        // Product 2 of type 0 matches the stored one, so it replaces it: findProduct returns the
        // new object and the count stays at four.
        assertTrue(model.addOrReplaceProduct(again));
        assertSame(again, model.findProduct(2, 0));
        assertEquals(4, ids(model).size());
    }
}
