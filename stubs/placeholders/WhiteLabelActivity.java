/*
 * Build placeholder for the app shell's WhiteLabelActivity, which stays excluded from the build
 * until its own issue: it only gives BillingController's instanceof checks their type. It sits
 * outside its package folder because the exclude pattern of the real file would drop it too.
 * Delete this file when the exclude line of WhiteLabelActivity.java goes.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;

public class WhiteLabelActivity extends Activity {
}
