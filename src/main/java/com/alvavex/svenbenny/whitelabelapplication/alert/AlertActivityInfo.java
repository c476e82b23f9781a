package com.alvavex.svenbenny.whitelabelapplication.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * A yes/no question asked by an alert activity: the Builder starts the activity with the texts
 * and extras, and the activity shows them with {@link #showAlert}.
 */
public class AlertActivityInfo {

    /**
     * Keys shared by the Builder and showAlert, so both sides read the same extras.
     */
    private static final String TITLE = "alert_title";
    private static final String MESSAGE = "alert_message";
    private static final String POSITIVE = "alert_positive";
    private static final String NEGATIVE = "alert_negative";

    /** Asks the question the activity was started with; yes runs onYes. The activity ends with the dialog. */
    public static void showAlert(final Activity activity, final Runnable onYes) {
        // All four texts are string resource ids; getInt returns 0 for one the Builder never set.
        Bundle extras = activity.getIntent().getExtras();
        new AlertDialog.Builder(activity)
                .setTitle(extras.getInt(TITLE))
                .setMessage(extras.getInt(MESSAGE))
                .setPositiveButton(extras.getInt(POSITIVE), (dialog, which) -> onYes.run())
                .setNegativeButton(extras.getInt(NEGATIVE), null)
                .setOnDismissListener(dialog -> activity.finish())
                .show();
    }

    /**
     * Collects the texts and the product in one Bundle that show puts on the activity's intent.
     */
    public static class Builder {

        private final Bundle extras = new Bundle();

        public Builder setTitle(int title) {
            extras.putInt(TITLE, title);
            return this;
        }

        public Builder setMessage(int message) {
            extras.putInt(MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(int text) {
            extras.putInt(POSITIVE, text);
            return this;
        }

        public Builder setNegativeButton(int text) {
            extras.putInt(NEGATIVE, text);
            return this;
        }

        public Builder putExtra(String name, ProductInfo product) {
            // The product travels serialized, so ProductInfo must stay Serializable.
            extras.putSerializable(name, product);
            return this;
        }

        public void show(Context context, Class<? extends Activity> activity) {
            context.startActivity(new Intent(context, activity).putExtras(extras));
        }
    }
}
