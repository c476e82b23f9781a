/*
 * Reads one catalogue category from a JSON object: its name and the ids of its issues, in array
 * order.
 */
package com.alvavex.fulfillmentkit.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A group of catalogue issues, read from the catalogue's {name, issueIds}. */
public class Category {

    private final String name;
    private final List<Long> issueIds = new ArrayList<>();

    public Category(JSONObject json) throws JSONException {
        // A missing name is not an error here, unlike a missing issueIds array, for which
        // getJSONArray throws JSONException.
        name = json.optString("name");
        JSONArray ids = json.getJSONArray("issueIds");
        for (int i = 0; i < ids.length(); i++) {
            // getLong throws if an element cannot be read as a number.
            issueIds.add(ids.getLong(i));
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so a caller's changes show up in this category.
     */
    public List<Long> getIssueIds() {
        return issueIds;
    }
}
