/*
 * Started by AlertActivityInfo.Builder with the product under EXTRA_PRODUCT, it asks the stored
 * question at once and finishes when the dialog is dismissed.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert;

import android.app.Activity;
import android.os.Bundle;

import com.alvavex.svenbenny.whitelabelapplication.AppController;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** Asks before a download over a metered network; yes downloads the product. */
public class DownloadAlertActivity extends Activity {

    public static final String EXTRA_PRODUCT = "product";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back from the serialized extra, so the product comes without its transient context.
        ProductInfo product = (ProductInfo) getIntent().getSerializableExtra(EXTRA_PRODUCT);
        AlertActivityInfo.showAlert(this, () -> AppController.getInstance().downloadIssue(product));
    }
}
