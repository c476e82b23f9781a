/*
 * Builds a dialog that lists products, each with a title, a price and a buy button, inside a
 * vertical LinearLayout, with a cancel button below. addRows fills the layout from the model once,
 * and an observer is then registered so every later change to the model rebuilds the rows. The
 * observer is unregistered in onDestroyView, so the model stops calling addRows after the view is
 * gone. A buy tap starts the purchase through the app controller and closes the dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.AppController;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.ProductListModel;

import org.ligonier.tabletalk.R;

/**
 * The subscriptions on offer, each with its price and a buy button; the rows are made again when
 * the products change, so a catalogue that arrives after the popup opened shows in it.
 */
public class SubscriptionsPopupFragment extends DialogFragment {

    private final ProductListModel model = AppController.getInstance().getProducts();
    private LinearLayout rows;

    /**
     * Called on each change notification from the model. addRows clears the layout first, so
     * repeated notifications replace the rows rather than add duplicates.
     */
    private final DataSetObserver productsChanged = new DataSetObserver() {
        @Override
        public void onChanged() {
            addRows();
        }
    };

    public static SubscriptionsPopupFragment newInstance() {
        return new SubscriptionsPopupFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        // rows is already set on the line above, which addRows needs. The first fill shows
        // whatever products the model holds at this moment.
        addRows();
        model.registerObserver(productsChanged);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.subscriptions_title)
                .setView(rows)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDestroyView() {
        model.unregisterObserver(productsChanged);
        super.onDestroyView();
    }

    private void addRows() {
        // Without this, every rebuild would append a second copy of each row.
        rows.removeAllViews();
        for (ProductInfo product : model) {
            // Products of any other item type get no row. An empty catalogue, or one with no
            // matching products, leaves only the title and the cancel button.
            if (product.getItemType() == 1) {
                View row = LayoutInflater.from(getActivity()).inflate(R.layout.subscription_row, rows, false);
                ((TextView) row.findViewById(R.id.subscription_title)).setText(product.getTitle());
                ((TextView) row.findViewById(R.id.subscription_detail)).setText(product.getPriceText());
                // The lambda captures this iteration's product, so each button buys the product of
                // its own row.
                row.findViewById(R.id.subscription_buy).setOnClickListener(v -> {
                    AppController.getInstance().purchase(product);
                    dismiss();
                });
                rows.addView(row);
            }
        }
    }
}
