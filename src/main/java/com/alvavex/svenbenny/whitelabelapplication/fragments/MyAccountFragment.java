/*
 * Shows the store's name, a restore button that calls refreshEntitlements, and a row for each
 * subscription (item type 1) in the product model. Rows are rebuilt whenever the model notifies
 * its observers. showSubscriptions asks BillingController for the subscriptions' details, and its
 * callback marks each row subscribed or not from isEntitled.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.AppController;
import com.alvavex.svenbenny.whitelabelapplication.BillingController;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.ProductListModel;

import java.util.ArrayList;
import java.util.List;

import org.ligonier.tabletalk.R;

/**
 * The account: the store, the subscriptions with whether the user has them, and a button that
 * restores purchases made elsewhere.
 */
public class MyAccountFragment extends Fragment {

    /**
     * Taken from AppController when the fragment is constructed, before any view exists.
     */
    private final ProductListModel model = AppController.getInstance().getProducts();
    private LinearLayout rows;

    /** A catalogue reload (after restored purchases too) shows the subscriptions again. */
    private final DataSetObserver catalogueObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showSubscriptions();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.my_account, container, false);
        BillingController billing = BillingController.getInstance();
        ((TextView) root.findViewById(R.id.account_store)).setText(getString(R.string.account_store, billing.getStoreName()));
        root.findViewById(R.id.account_restore).setOnClickListener(v -> billing.refreshEntitlements());
        rows = root.findViewById(R.id.account_subscriptions);
        // Registered here and unregistered in onDestroyView, so the observer lives only as long as
        // the view.
        model.registerObserver(catalogueObserver);
        showSubscriptions();
        return root;
    }

    @Override
    public void onDestroyView() {
        model.unregisterObserver(catalogueObserver);
        super.onDestroyView();
    }

    private void showSubscriptions() {
        List<ProductInfo> subscriptions = new ArrayList<>();
        for (ProductInfo product : model) {
            if (product.getItemType() == 1) {
                subscriptions.add(product);
            }
        }
        BillingController billing = BillingController.getInstance();
        // The thread the callback runs on isn't fixed here, so rows.post moves the rebuild onto
        // the view's UI thread.
        billing.queryProductDetails(subscriptions, (result, details) -> rows.post(() -> {
            // Cleared first because each catalogue change runs this again; without it rows would
            // pile up.
            rows.removeAllViews();
            for (ProductInfo product : subscriptions) {
                View row = LayoutInflater.from(rows.getContext()).inflate(R.layout.subscription_row, rows, false);
                // Shown as not subscribed when the details are null or hold nothing for this
                // product's id.
                boolean entitled = details != null && details.get(product.getId()) != null
                        && billing.isEntitled(details.get(product.getId()));
                ((TextView) row.findViewById(R.id.subscription_title)).setText(product.getTitle());
                ((TextView) row.findViewById(R.id.subscription_detail)).setText(
                        entitled ? R.string.account_subscribed : R.string.account_not_subscribed);
                // The row layout's buy button is hidden on every row; this screen only reports
                // status.
                row.findViewById(R.id.subscription_buy).setVisibility(View.GONE);
                rows.addView(row);
            }
        }));
    }
}
