package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * A store product, an issue (item type 0) or a subscription (1), as the catalogue describes it.
 * Prices are in micro units of the currency. Its local state comes from the issues folder: the
 * unpacked issue "<issues>/<id>" and its archive "<issues>/<id>.mib".
 */
public class ProductInfo implements Serializable {

    /**
     * Serializable for intent extras, but a Context cannot be serialized, so a copy that arrives
     * through extras carries no context.
     */
    private transient Context context;
    private long id;
    /**
     * Stays -1, neither an issue (0) nor a subscription (1), until set from the catalogue or by
     * setType.
     */
    private int itemType = -1;
    private int issueType;
    private String title;
    private String description;
    private String productId;
    private Date publishDate;
    private int sortOrder;
    private int mibId;
    private String url;
    private long price;
    private String currency;
    private boolean active;
    private boolean downloaded;
    private String mibPath;

    public ProductInfo(Context context) {
        this.context = context;
    }

    public ProductInfo(Context context, JSONObject json) throws JSONException {
        this(context);
        // Only id and itemType are required; getLong and getInt throw JSONException when they are
        // missing, while the opt reads fall back to 0, "" or false.
        id = json.getLong("id");
        itemType = json.getInt("itemType");
        issueType = json.optInt("issueType");
        title = json.optString("title");
        description = json.optString("description");
        productId = json.optString("productId");
        try {
            // Locale.US keeps the pattern independent of the device locale. A missing or malformed
            // date leaves publishDate null.
            publishDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(json.optString("publishDate"));
        } catch (ParseException e) {
            publishDate = null;
        }
        sortOrder = json.optInt("sortOrder");
        mibId = json.optInt("mibId");
        url = json.optString("url");
        price = json.optLong("price");
        // The null fallback lets getPriceText tell a product without a currency apart from one
        // that has one.
        currency = json.optString("currency", null);
        active = json.optBoolean("active");
        // Reads the files at once, so a new product already knows whether it is on the device.
        refresh();
    }

    /** The folder of the local issues, ending in a separator. */
    public static String getIssuesPath(Context context) {
        // Ends in a separator so callers can append an id directly, as in "<files>/issues/" + 42.
        return new File(context.getFilesDir(), "issues").getPath() + File.separator;
    }

    /** Reads the local state again: the unpacked folder, and whether the issue is on the device. */
    public void refresh() {
        File folder = new File(getIssuesPath(context) + id);
        // Set only for an unpacked folder; an archive that is not yet unpacked leaves it null.
        mibPath = folder.isDirectory() ? folder.getPath() : null;
        // True when either "<issues>/<id>" or "<issues>/<id>.mib" exists, e.g. "<issues>/42" or
        // "<issues>/42.mib".
        ProductToggleAction.create(this).call(mibPath != null || new File(folder.getPath() + ".mib").exists());
    }

    public Intent getShareIntent(Context context) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + " " + url);
    }

    /** The price in its currency, e.g. "$2.99"; empty without a currency. */
    public String getPriceText() {
        if (currency == null) {
            return "";
        }
        NumberFormat format = NumberFormat.getCurrencyInstance();
        // Currency.getInstance throws IllegalArgumentException for a code it does not know.
        format.setCurrency(Currency.getInstance(currency));
        // Micro units: a price of 2990000 gives 2.99, formatted for the default locale.
        return format.format(price / 1000000d);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getItemType() {
        return itemType;
    }

    /** Sets the item type (0 issue, 1 subscription). */
    public void setType(int itemType) {
        this.itemType = itemType;
    }

    public int getIssueType() {
        return issueType;
    }

    public String getIssueId() {
        // The same string names the product's folder under getIssuesPath.
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getProductId() {
        return productId;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getMibId() {
        return mibId;
    }

    public String getUrl() {
        return url;
    }

    public long getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /** The unpacked issue folder, or null while the issue is not unpacked on the device. */
    public String getMibPath() {
        return mibPath;
    }
}
