/*
 * Gathers the click and check handlers for a product row, plus two shared helpers. Each handler is
 * built with a product and a badge view, kept in one of two base classes; most handlers hide that
 * badge through hideBadge and then either post an EventBus event or open an alert activity.
 * openIssue decides between unpacking a local .mib file and asking the reader to load the issue by
 * URL. The view passed to onClick is used only for its context and resources, while the stored
 * view is the badge.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.utils.FulfillmentUtils;
import com.alvavex.svenbenny.mibkit.interfaces.BookmarkListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo;
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.ligonier.tabletalk.R;

public class ProductClickHandlers {

    /**
     * The view may be null; the RemoveBadgeEvent is posted in either case.
     */
    public static void hideBadge(ProductInfo product, View v) {
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        RemoveBadgeEvent event = new RemoveBadgeEvent();
        event.product = product;
        EventBus.getDefault().post(event);
    }

    public static void openIssue(ProductInfo product) {
        String basePath = FulfillmentService.getInstance().getIssuesPath();
        // The base path and id are joined with nothing in between; for example, "/data/issues/"
        // and id 42 give "/data/issues/42.mib".
        File mibPath = new File(basePath + String.valueOf(product.getId()) + ".mib");

        // A local file is preferred; otherwise the reader opens the issue folder, and fetches the
        // issue from its URL while the folder holds no issue.
        if (mibPath.exists()) {
            DecompressIssueEvent event = new DecompressIssueEvent(mibPath.getPath(), null);
            EventBus.getDefault().post(event);
        } else {
            LoadNewMIBEvent event = new LoadNewMIBEvent();
            // The folder path is the base path plus the id without the .mib suffix, for example
            // "/data/issues/42".
            event.mMIBPath = basePath + product.getId();
            event.mUrl = product.getUrl();
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Adds or removes a bookmark on the issue's folder path when the box is checked or unchecked.
     */
    public static class CheckedChangeHandler extends CheckedListenerBase {

        BookmarkListener bookmarkListener;

        public CheckedChangeHandler(ProductInfo product, View v, BookmarkListener listener) {
            super(product, v);
            this.bookmarkListener = listener;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Products with item type 1 are ignored entirely: no bookmark change, and the badge
            // stays visible.
            if (product.getItemType() != 1) {
                String path = FulfillmentService.getInstance().getIssuesPath();
                // The same folder path that openIssue builds for LoadNewMIBEvent.
                path += String.valueOf(product.getId());

                if (isChecked) {
                    // The final flag is true only for issue type 4.
                    bookmarkListener.addBookmark(path, null, product.getTitle(), 0, 1,
                            product.getIssueType() == 4);
                } else {
                    bookmarkListener.removeBookmark(path, null);
                }

                ProductClickHandlers.hideBadge(product, view);
            }
        }
    }

    public static class ShareClickListener extends ProductClickListenerBase {
        public ShareClickListener(ProductInfo product, View v) {
            super(product, v);
        }

        @Override
        public void onClick(View v) {
            // Wraps the product's share intent in a system chooser titled from resources; the
            // badge is not hidden for shares.
            Intent shareIntent = Intent.createChooser(product.getShareIntent(v.getContext()),
                    v.getResources().getString(R.string.shareactionprovider_share_with_application));

            v.getContext().startActivity(shareIntent);
        }
    }

    public static class OpenClickListener extends ProductClickListenerBase {
        public OpenClickListener(ProductInfo product, View v) {
            super(product, v);
        }

        @Override
        public void onClick(View v) {
            // The badge is hidden before the issue is opened.
            ProductClickHandlers.hideBadge(product, view);
            ProductClickHandlers.openIssue(product);
        }
    }

    public static class PreviewClickListener extends ProductClickListenerBase {
        public PreviewClickListener(ProductInfo product, View v) {
            super(product, v);
        }

        @Override
        public void onClick(View v) {
            // Issue types 4 and 3 open the full issue instead of posting a preview event.
            if (product.getIssueType() == 4 || product.getIssueType() == 3) {
                ProductClickHandlers.openIssue(product);
            } else {
                IssuePreviewEvent event = new IssuePreviewEvent();
                event.mProduct = product;
                EventBus.getDefault().post(event);
            }

            ProductClickHandlers.hideBadge(product, view);
        }
    }

    public static class SubscribeClickListener extends ProductClickListenerBase {
        public SubscribeClickListener(ProductInfo product, View v) {
            super(product, v);
        }

        @Override
        public void onClick(View v) {
            // The event carries no product; the clicked product only has its badge hidden.
            EventBus.getDefault().post(new SubscriptionPopupEvent());
            hideBadge(product, view);
        }
    }

    public static class PurchaseClickListener extends ProductClickListenerBase {
        public PurchaseClickListener(ProductInfo product, View v) {
            super(product, v);
        }

        @Override
        public void onClick(View v) {
            // Purchasing is handled by a subscriber to PurchaseProductEvent; this listener only
            // posts it.
            PurchaseProductEvent event = new PurchaseProductEvent(product);

            EventBus.getDefault().post(event);

            ProductClickHandlers.hideBadge(product, view);
        }
    }

    public static class DownloadClickListener extends ProductClickListenerBase {
        public DownloadClickListener(ProductInfo product, View v) {
            super(product, v);
        }

        @Override
        public void onClick(View v) {
            // The badge is hidden before the connection checks, so it goes away even if no
            // download starts.
            ProductClickHandlers.hideBadge(product, view);

            final Context context = v.getContext();

            // Checked in order: with no connection a toast is shown; on a metered network the user
            // is asked first; otherwise the download starts directly.
            if (!FulfillmentUtils.isConnected(context)) {
                Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
            } else if (FulfillmentUtils.isMetered(context)) {
                // DownloadAlertActivity receives the product as an extra.
                new AlertActivityInfo.Builder()
                        .setTitle(R.string.metered_download_dialog_title)
                        .setMessage(R.string.metered_download_dialog_text)
                        .setPositiveButton(R.string.metered_download_dialog_positive_button)
                        .setNegativeButton(R.string.metered_download_dialog_negative_button)
                        .putExtra(DownloadAlertActivity.EXTRA_PRODUCT, product)
                        .show(context, DownloadAlertActivity.class);
            } else if (product != null) {
                AppController.getInstance().downloadIssue(product);
            }
        }
    }

    public static class CancelClickListener extends ProductClickListenerBase {
        public CancelClickListener(ProductInfo product, View v) {
            super(product, v);
        }

        @Override
        public void onClick(View v) {
            // A null product does nothing, not even hiding the badge.
            if (product != null) {
                ProductClickHandlers.hideBadge(product, view);

                // The confirm dialog gets the product as an extra and is opened from the clicked
                // view's context.
                new AlertActivityInfo.Builder()
                        .setTitle(R.string.cancel_dialog_title)
                        .setMessage(R.string.cancel_dialog_text)
                        .setPositiveButton(R.string.dialog_button_YES)
                        .setNegativeButton(R.string.dialog_button_NO)
                        .putExtra(CancelAlertActivity.EXTRA_PRODUCT, product)
                        .show(v.getContext(), CancelAlertActivity.class);
            }
        }
    }

    /**
     * Base for check handlers; its fields are package-private so subclasses read product and the
     * badge view directly.
     */
    public static abstract class CheckedListenerBase implements CompoundButton.OnCheckedChangeListener {
        ProductInfo product;
        View view;

        public CheckedListenerBase(ProductInfo product, View v) {
            this.product = product;
            this.view = v;
        }
    }

    /**
     * Base for the click handlers; view holds the badge view, not the view that was clicked.
     */
    public static abstract class ProductClickListenerBase implements View.OnClickListener {
        ProductInfo product;
        View view;

        public ProductClickListenerBase(ProductInfo product, View v) {
            this.product = product;
            this.view = v;
        }
    }
}
