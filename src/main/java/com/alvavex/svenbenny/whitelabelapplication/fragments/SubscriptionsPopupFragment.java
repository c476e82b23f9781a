package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.AppController;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import org.ligonier.tabletalk.R;

/** The subscriptions on offer, each with its price and a buy button. */
public class SubscriptionsPopupFragment extends DialogFragment {

    public static SubscriptionsPopupFragment newInstance() {
        return new SubscriptionsPopupFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        for (ProductInfo product : AppController.getInstance().getProducts()) {
            if (product.getItemType() == 1) {
                View row = LayoutInflater.from(getActivity()).inflate(R.layout.subscription_row, rows, false);
                ((TextView) row.findViewById(R.id.subscription_title)).setText(product.getTitle());
                ((TextView) row.findViewById(R.id.subscription_detail)).setText(product.getPriceText());
                row.findViewById(R.id.subscription_buy).setOnClickListener(v -> {
                    AppController.getInstance().purchase(product);
                    dismiss();
                });
                rows.addView(row);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.subscriptions_title)
                .setView(rows)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
