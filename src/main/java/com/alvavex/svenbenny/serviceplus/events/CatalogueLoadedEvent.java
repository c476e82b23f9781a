package com.alvavex.svenbenny.serviceplus.events;

import com.alvavex.fulfillmentkit.model.Category;

import org.json.JSONArray;

import java.util.List;

/** The catalogue as the server sent it, posted sticky for the store each time it is loaded. */
public class CatalogueLoadedEvent {

    /**
     * Raw product objects; the store builds its own products from them.
     */
    public JSONArray products;
    /**
     * Already parsed by the service.
     */
    public List<Category> categories;

    public CatalogueLoadedEvent(JSONArray products, List<Category> categories) {
        this.products = products;
        this.categories = categories;
    }
}
