package com.alvavex.svenbenny.whitelabelapplication;

import java.util.Comparator;
import java.util.Date;

/**
 * Order: unknown type (-1) first, then item type 1 before 0, then by publish date presence and
 * descending sort order, then by ascending id.
 */
public class ProductComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareProducts((ProductInfo)lhs, (ProductInfo)rhs);
    }

    public int compareProducts(ProductInfo info1, ProductInfo info2) {

        int typeA = info1.getItemType();
        int typeB = info2.getItemType();

        // check if either one is Unknown to avoid null test
        if (typeA == -1 || typeB == -1) {
            if (typeA == typeB) {
                return compareIds(info1, info2);
            }
            return typeA == -1 ? -1 : 1;
        }

        // item type 1 goes before item type 0
        if (typeA == 1 && typeB == 0) {
            return -1;
        } else if (typeA == 0 && typeB == 1) {
            return 1;
        }

        // check if date is available for both issues
        Date dateA = info1.getPublishDate();
        Date dateB = info2.getPublishDate();

        if (dateA == null && dateB == null) {
            return compareIds(info1, info2);
        }

        // descending by sort order
        if (dateA != null) {
            // Dated items sort after undated ones; two dated items order by sort order, highest
            // first, then by id.
            if (dateB != null && info1.getSortOrder() == info2.getSortOrder()) {
                return compareIds(info1, info2);
            }
            return dateB == null ? 1 : compareInts(info2.getSortOrder(), info1.getSortOrder());
        }

        return -1;
    }

    // ascending by id
    int compareIds(ProductInfo info1, ProductInfo info2) {
        return (info1.getId() < info2.getId() ? -1 : (info1.getId() == info2.getId() ? 0 : 1));
    }

    int compareInts(int left, int right) {
        return left > right ? 1 : (left == right ? 0 : -1);
    }

}
