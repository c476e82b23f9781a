/*
 * Runs the app's main screen. It shows the reader, the library and other sections in one content
 * frame, chosen from a navigation drawer, and it reacts to downloads, deep links and bus events.
 * Startup has two stages: onCreate reads resources, restores any readable current issue, builds
 * the drawer and binds the fulfillment service. When the service reports its app config, the
 * connection callback applies the config, adds live window drawer rows and picks a start screen
 * through handleLaunchState and openStartScreen. Screen changes here go through openIssueAt, which
 * usually keeps Now Reading plus one screen on the back stack. Several SharedPreferences files
 * carry state between launches: launch and rotation flags, stored download ids, and deliveries
 * still to be reported.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.alvavex.svenbenny.applib.BaseIssueActivity;
import com.alvavex.svenbenny.applib.DrawerToggle;
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.applib.analytics.AnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.FlurryTracker;
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.LocalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.OmnitureTracker;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.utils.FulfillmentUtils;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.callbacks.AppConfigCallback;
import com.alvavex.svenbenny.serviceplus.callbacks.DeliveryCallback;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.whitelabelapplication.analytics.AdobeTracker;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.FavoritesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.SearchHostFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsPopupFragment;
import com.alvavex.svenbenny.whitelabelapplication.issues.ArchiveListFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import io.fabric.sdk.android.Fabric;
import kotlin.Triple;
import org.ligonier.tabletalk.R;

/**
 * The static flags and titles below are shared by every instance in the process, so values set by
 * one instance remain when the activity is recreated.
 */
public class WhiteLabelActivity extends BaseIssueActivity {
    static final String TAG = WhiteLabelActivity.class.getSimpleName();
    /*
    Used to indicate whether the MyAccount section should be shown in the Navigation Drawer menu
     */
    public static boolean showMyAccount = false;
    /**
     * Set to true in onCreate when a demo asset name is present.
     */
    public boolean hasLiveWindow = false;

    /**
     * Read from the brand_live_enabled resource in onCreate, before the service connects, so
     * openStartScreen and addLiveWindowItems see the brand setting.
     */
    public static boolean liveEnabled = false;
    /**
     * Together with whether the ADBMobileConfig.json asset exists, this decides in initAnalytics
     * which of the Omniture and Adobe trackers is registered; with the asset present and this
     * false, neither is.
     */
    public static boolean omnitureConfigEnabled = false;
    public static boolean omnitureKeyEnabled = false;
    /**
     * Read in onCreate; when true the Facebook SDK is initialised there, and app activation is
     * logged in onResume and onPause.
     */
    public static boolean useFacebook = false;

    /**
     * These tags are compared with startScreen, which holds the brand_start_in string or the
     * literal Library set by handleLaunchState; a start value that matches none of them makes
     * openStartScreen open nothing.
     */
    private static String libraryScreenTag = "Library";
    private static String myAccountScreenTag = "MyAccount";
    private static String liveScreenTag = "Live";
    private static String helpScreenTag = "Help";
    /**
     * Holds one flag so the inclusive issue dialog in applyAppConfig is offered only once.
     */
    private static String inclusivePreferencesName = "InclusiveIssuePreferences";
    private static String inclusiveFirstKey = "InclusiveIssueFirst";
    /**
     * Maps an issue id string to a mib id whose delivery still has to be reported;
     * processCompletedDownloads writes it and resumePendingDownloads drains it.
     */
    private static String downloadPreferencesName = "DownloadCompletePreferences";

    /**
     * Opens the screen named by startScreen through openIssueAt. Where a target is unavailable,
     * the branch falls back to the library: Live when the brand disables live or when windows
     * exist but none is usable, and Help when there is no demo asset. My Account opens nothing
     * when it is hidden.
     */
    public void openStartScreen() {
        if(startScreen.equals(libraryScreenTag)) {
            openIssueAt(issuesTitle, 0);
        } else if(startScreen.equals(liveScreenTag)) {
            if (liveEnabled){
              // With live enabled but no config or live window data, nothing is opened at all.
              if(fulfillmentService.getService().getAppConfig() != null && fulfillmentService.getService().getAppConfig().getLiveWindowData() != null && fulfillmentService.getService().getAppConfig().getLiveWindowData().size() > 0) {

                  // Opens the first window whose name and url are both non-empty, using its list
                  // index as position. Example: a window at 0 with an empty name and a window at 1
                  // named A with a url open A at position 1; if no window qualifies, the pass at
                  // the last index opens the library.
                  for(int i=0 ; i < fulfillmentService.getService().getAppConfig().getLiveWindowData().size(); i++){
                      String LiveWindowName = fulfillmentService.getService().getAppConfig().getLiveWindowData().get(i).getLiveWindowName();
                      String LiveWindowUrl = fulfillmentService.getService().getAppConfig().getLiveWindowData().get(i).getLiveWindowUrl();
                      if(LiveWindowName !=null && LiveWindowName.length()>0 && LiveWindowUrl !=null && LiveWindowUrl.length()>0){
                          openIssueAt(LiveWindowName, i);
                          break;
                      }
                      else{
                          if((i+1) == fulfillmentService.getService().getAppConfig().getLiveWindowData().size()){
                              openIssueAt(issuesTitle, 0);
                              break;
                          }
                      }

                  }
              }
            }
            else {
                openIssueAt(issuesTitle, 0);
            }
        } else if(startScreen.equals(myAccountScreenTag)) {
            // With My Account hidden, no screen is opened at all.
            if(showMyAccount) {
                openIssueAt(myAccountTitle, 0);
            }
        } else if(startScreen.equals(helpScreenTag)) {
            // Help needs the demo asset; without one the library opens instead.
            if(getDemoAssetName() == null) {
                openIssueAt(issuesTitle, 0);
            } else {
                openIssueAt(helpTitle, 0);
            }
        }
    }

    /**
     * Chooses the start screen once the config result arrives, from the stored current issue and
     * three flags in this activity's preferences. isFirstTime stays false until the first run of
     * this method stores true. CheckConfigState is false only after onDestroy for a configuration
     * change, so a rotation does not reopen the library. LaunchFrom is false after an ordinary
     * onPause, and in that case CheckConfigState is reset to true.
     */
    private void handleLaunchState() {
        SharedPreferences sharedPref = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", MODE_PRIVATE);
        boolean isFirstTime = sharedPref.getBoolean("isFirstTime", false);

        // The demo issue does not count as a current issue
        String issuePath = null;
        String storedIssue = getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", MODE_PRIVATE).getString("issue", null);
        if (storedIssue == null || !storedIssue.contains("/files/demo/demo")) {
            issuePath = storedIssue;
        }
        File path = new File(issuePath + File.separator +"issue.xml");

        Boolean comeFrom = sharedPref.getBoolean("LaunchFrom", true);

        if(!comeFrom)
            sharedPref.edit().putBoolean("CheckConfigState", true).commit();

        // No current issue: on later launches the library opens unless a rotation cleared
        // CheckConfigState. On the first launch startScreen is reloaded from brand_start_in, and a
        // value of None is turned into the library.
        if(issuePath == null) {
          if (isFirstTime){
              if(sharedPref.getBoolean("CheckConfigState", true)) {
                  startScreen = "Library";
                  openStartScreen();
              }
          }
          else{
              startScreen = getResources().getString(R.string.brand_start_in);
              if(startScreen.equalsIgnoreCase("None")) {
                  startScreen = "Library";
                  openStartScreen();
              }

          }
        } else if(!path.exists()) {
            // A stored issue whose issue.xml is missing is treated like no issue and sends the
            // user to the library, under the same CheckConfigState rule.
            if(sharedPref.getBoolean("CheckConfigState", true)) {
                startScreen = "Library";
                openStartScreen();
            }
        }
        // On the first launch openStartScreen runs once more with the current startScreen, then
        // the flag is stored so this block runs only once.
        if(!isFirstTime){

            // With a readable issue, this first-launch call is the only way this method opens a
            // screen; on later launches the reader that onCreate restored stays in front.
            openStartScreen();
            sharedPref.edit().putBoolean("isFirstTime", true).commit();
        }
    }

    /**
     * Inserts each usable live window into the drawer just before the My Account item. The index
     * is 3, or 4 when My Account is shown: header entries Now Reading, Library and Favorites come
     * first. In subscription or standalone mode Library and Favorites are absent, so it is 2 less.
     */
    private void addLiveWindowItems() {
        if(liveEnabled == true) {
            ArrayAdapter adapter = (ArrayAdapter) ((HeaderViewListAdapter) drawerList.getAdapter()).getWrappedAdapter();
            List<AppConfig.LiveWindow> LiveWindowData = fulfillmentService.getService().getAppConfig().getLiveWindowData();
            // Example: store mode with My Account shown gives 4 - 0 = 4; subscription mode with it
            // hidden gives 3 - 2 = 1.
            int myaccIndexPos = (showMyAccount ? 4 : 3) - (subscriptionMode || standaloneMode ? 2 : 0);
            if (LiveWindowData != null && LiveWindowData.size() > 0) {
                for (int i =0; i< LiveWindowData.size();i++) {
                    if(LiveWindowData.get(i).getLiveWindowName() != null && LiveWindowData.get(i).getLiveWindowName().length() > 0
                            && LiveWindowData.get(i).getLiveWindowUrl() != null && LiveWindowData.get(i).getLiveWindowUrl().length() > 0) {
                        // Only the first four windows get named icons, looked up at run time.
                        // getIdentifier returns 0 when a drawable is missing, and windows from the
                        // fifth on keep 0.
                        int liveIcon = 0;
                        if(i == 0)
                            liveIcon = getResources().getIdentifier("live", "drawable", getPackageName());
                        else if(i == 1)
                            liveIcon = getResources().getIdentifier("second_live", "drawable", getPackageName());
                        else if(i == 2)
                            liveIcon = getResources().getIdentifier("third_live", "drawable", getPackageName());
                        else if(i == 3)
                            liveIcon = getResources().getIdentifier("fourth_live", "drawable", getPackageName());
                        // The third value carries the window's index in the config list, not its
                        // drawer row, so skipped windows leave gaps: usable windows 0 and 2 carry
                        // 0 and 2. myaccIndexPos then grows by one so the rows stay in config
                        // order.
                        adapter.insert(new Triple<>(liveIcon, LiveWindowData.get(i).getLiveWindowName(), i), myaccIndexPos);
                        myaccIndexPos++;
                    }
                }
            }
        }
    }

    /**
     * Returns the tag of the window named liveWindowName, or null when there is no config, no
     * windows or no match. The loop does not stop at a match, so with duplicate names the last one
     * wins: A with tag x at 0 and A with tag y at 2 give y. openIssueAt compares the result with
     * liveTitle to tell a live window from other screens.
     */
    private String getLiveWindowTag(String liveWindowName) {
        String liveWindowTag = null;
        // If fulfillmentService is not set yet, getService throws a NullPointerException, which is
        // caught so null is returned; openIssueAt can therefore run before the service connects.
        try {
            if (fulfillmentService.getService().getAppConfig() != null){
                List<AppConfig.LiveWindow> LiveWindowData = fulfillmentService.getService().getAppConfig().getLiveWindowData();
                if (LiveWindowData != null && LiveWindowData.size() > 0){
                    for(int i =0;i<LiveWindowData.size();i++) {
                        liveWindowTag = (LiveWindowData.get(i).getLiveWindowName() != null && LiveWindowData.get(i).getLiveWindowName().length() > 0
                                && LiveWindowData.get(i).getLiveWindowName().equals(liveWindowName)) ? LiveWindowData.get(i).getLiveWindowTag() : liveWindowTag;
                    }
                }
            }
        } catch (NullPointerException npe) {

            npe.printStackTrace();
        }
        return liveWindowTag;
    }

    /**
     * Checks if "assets/ADBMobileConfig.json" exists
     * @return true, if "ADBMobileConfig.json" exists, else false
     */
    private boolean hasAdobeMobileConfig() {
        boolean hasFile = false;
        AssetManager assetManager = getResources().getAssets();
        InputStream inputStream = null;
        try {
            // AssetManager.open throws an IOException when the asset is missing, which leaves
            // hasFile false and logs a warning; the stream is opened only to test presence and is
            // closed in finally.
            inputStream = assetManager.open("ADBMobileConfig.json");
            if (inputStream != null) {
                hasFile = true;
            }
        } catch (IOException e) {
            Logger.w(TAG, "IO Exception: " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.w(TAG, "IO Exception: " + e.getMessage());
                }
            }
        }
        return hasFile;
    }

    /**
     * Scans every stored download id, and for each one DownloadManager has a finished file for, it reports delivery, decompresses the file and sends an analytics
     * event. It runs again on each successful download broadcast; a handled download's ids are
     * removed, so each finished download is handled once.
     */
    protected void processCompletedDownloads() {
        // Keys come in pairs per issue: <issueId>_downloadID holds the DownloadManager id and
        // <issueId>_MibId holds the mib id. Other keys in this file are skipped.
        SharedPreferences sp = getSharedPreferences("AlvaVexStoreItemViewStates", MODE_PRIVATE);
        Map<String, ?> allIssues = sp.getAll();
        for (String key : allIssues.keySet()) {
            if (key.contains("_downloadID")) {
                // 0 serves as the absent value, so a stored id of 0 is never processed.
                long downloadId = sp.getLong(key, 0l);
                if (downloadId != 0) {
                    DownloadManager downManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = downManager.getUriForDownloadedFile(downloadId);
                    // getUriForDownloadedFile returns null until the download has finished
                    // successfully, so the keys stay in place for a later pass.
                    if (uri != null) {
                        // Example: key 1234_downloadID gives issueId 1234 and productId 1234; a
                        // non-numeric prefix keeps productId at -1, but the mib id is still
                        // reported.
                        final String issueId = key.substring(0, key.indexOf("_downloadID"));
                        final int mibId = sp.getInt(issueId + "_MibId", -1);
                        // Both keys are removed before reporting and decompressing, so a second
                        // broadcast arriving meanwhile does not handle the same file again.
                        sp.edit().remove(key).remove(issueId + "_MibId").apply();
                        long productId = -1;
                        try {
                            productId = Long.valueOf(issueId);
                        } catch(NumberFormatException e) {
                            //ignore
                        }
                        // A missing mib id (-1) skips reporting, but the file is still
                        // decompressed and tracked.
                        if (mibId != -1) {
                            // Reporting needs a bound service with a loaded config. Otherwise, or
                            // when the report fails, the pair is stored in the pending-delivery
                            // file for resumePendingDownloads at the next config load.
                            if (serviceBound && fulfillmentService.getService().isConfigLoaded()) {
                                fulfillmentService.getService().notifyDownloadComplete(productId, mibId, new DeliveryCallback() {
                                    @Override
                                    public void onSuccess() {
                                        //success
                                    }

                                    @Override
                                    public void onFailure() {
                                        getSharedPreferences(downloadPreferencesName, MODE_PRIVATE).edit().
                                                putInt(issueId, mibId).apply();
                                    }
                                });
                            } else {
                                getSharedPreferences(downloadPreferencesName, MODE_PRIVATE).edit().
                                        putInt(issueId, mibId).apply();
                            }
                        }
                        // Since Android 7 the uri is a content uri, not the file: the file is the
                        // download's local uri.
                        Cursor local = downManager.query(new DownloadManager.Query().setFilterById(downloadId));
                        local.moveToFirst();
                        final String root = Uri.parse(local.getString(local.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                        local.close();
                        // A null destination is passed here, unlike onEvent(DecompressIssueEvent),
                        // which passes one taken from its event.
                        decompressor.decompress(root, null);

                        //Track Issue Delivery
                        AnalyticsEvent event = new AnalyticsEvent();
                        event.mEventDescription = "Issue Delivered";
                        // The issue parameter is the mib id, so it is -1 when none was stored.
                        event.mParameters.put("issue", String.valueOf(mibId));
                        EventBus.getDefault().post(event);
                    }
                }
            }
        }
    }

    /**
     * Set from brand_start_in in onCreate and overwritten with Library by handleLaunchState;
     * because it is static, every instance shares it.
     */
    private static String startScreen;

    /**
     * Registered in onCreate for ACTION_DOWNLOAD_COMPLETE and unregistered in onDestroy. Only the
     * broadcast's own download is queried for its status, but on success the whole stored list is
     * rescanned, which also picks up earlier finished downloads not yet handled.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(referenceId);
            Cursor cursor = downloadManager.query(query);

            while (cursor.moveToNext()) {
                int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusColumnIndex);

                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Logger.d(TAG, "Download paused!");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Logger.d(TAG, "Download pending!");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Logger.d(TAG, "Download in progress!");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Logger.d(TAG, "Download complete!");
                        processCompletedDownloads();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Logger.d(TAG, "Download failed!");
                        // A failure only shows a toast; the scan handles only finished files, so
                        // the stored keys for that download stay in place.
                        Toast.makeText(getApplicationContext(), "Download Failed!", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Logger.d(TAG, "Download is nowhere in sight");
                        break;
                }
            }
            cursor.close();
        }
    };

    private final BroadcastReceiver downloadNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do when a download notification is clicked
        }
    };

    /**
     * Tells us if we are in standalone mode
     */
    static public boolean standaloneMode = false;

    /**
     * Tells us if we are in subscription mode
     */
    static public boolean subscriptionMode = false;



    /**
     * Localized titles used throughout the app
     */
    static public String issuesTitle;
    /**
     * Set in onCreate from string resources. openIssueAt tells screens apart by comparing its tag
     * argument with these titles, so they must be set before any screen is opened.
     */
    static public String favoritesTitle;
    static public String myAccountTitle;
    static public String liveTitle;
    static public String helpTitle;
    static public String aboutTitle;
    static public String archiveTitle;

    /**
     * Does everything that can happen before the service connects: titles, the current issue
     * check, the loading dialog, service binding, crash reporting, the drawer and the receivers.
     * Titles are loaded first because openIssueAt, which may be called further down when the
     * service is unavailable, compares against them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        //Localize the titles
        issueFragmentTag = resources.getString(R.string.nowreading_title);
        issuesTitle = resources.getString(R.string.issues_title);
        favoritesTitle = resources.getString(R.string.favorites_title);
        myAccountTitle = resources.getString(R.string.myaccount_title);
        liveTitle = resources.getString(R.string.live_title);
        helpTitle = resources.getString(R.string.help_title);
        aboutTitle = resources.getString(R.string.about_title);
        archiveTitle = resources.getString(R.string.archive_title);

        // The demo issue does not count as a current issue
        String issuePath = null;
        String storedIssue = getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", MODE_PRIVATE).getString("issue", null);
        if (storedIssue == null || !storedIssue.contains("/files/demo/demo")) {
            issuePath = storedIssue;
        }

        File path = new File(issuePath + File.separator +"issue.xml");

        // The loading dialog is shown only when there is no demo asset and no readable issue. It
        // stays up until the config result arrives, or until the service turns out to be
        // unavailable below.
        if(getDemoAssetName() == null) {
            if (issuePath == null) {
                showLoadingDialog();
            } else {
                if(!path.exists()) {
                    showLoadingDialog();
                }
            }
        } else {
            hasLiveWindow = true;
        }
        // A readable current issue opens in the reader right away; nothing else reopens it.
        if (issuePath != null && path.exists()) {
            restoreIssue(false);
        }
        // When the service can be bound, screen choice waits for serviceConnection. Otherwise the
        // library is opened here with a toast, under the same CheckConfigState and LaunchFrom
        // rules as handleLaunchState.
        if (FulfillmentUtils.isAvailable(this)) {
            Intent serviceIntent = new Intent(getApplicationContext(), FulfillmentService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // The dialog shown above also locked the orientation, so the orientation is unlocked
            // when it is dismissed.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                unlockOrientation();
            }

            SharedPreferences sharedPref = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", MODE_PRIVATE);

            Boolean comeFrom = sharedPref.getBoolean("LaunchFrom", true);

            if(!comeFrom)
                sharedPref.edit().putBoolean("CheckConfigState", true).commit();

            if(issuePath == null) {
                if(sharedPref.getBoolean("CheckConfigState", true)) {
                    openIssueAt(issuesTitle, 0);
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                }
            } else {
                if(!path.exists()) {
                    if(sharedPref.getBoolean("CheckConfigState", true)) {
                        openIssueAt(issuesTitle, 0);
                        Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // Subscription and standalone builds skip billing and AppController setup and start with
        // crash reporting off; the consent result in onStart can still turn it on.
        if(subscriptionMode || standaloneMode) {
            initCrashReporting(false);
        } else {
            getApplication().registerActivityLifecycleCallbacks(BillingController.getInstance());
            AppController.getInstance().init(getApplicationContext());
            initCrashReporting(true);
        }

        //Set the app icon for the Action Bar
        getActionBar().setIcon(R.drawable.app_icon);

        // When the drawer enters STATE_SETTLING, the Library row, found by its tag, shows the
        // stored badge count. Example: a Badge Count of 3 shows 3, and 0 hides the counter.
        drawerToggle = new DrawerToggle(this, drawerLayout, R.drawable.ic_drawer, 0, 0, actionBarBackground) {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    SharedPreferences sharedPref = WhiteLabelActivity.this.getSharedPreferences("Badge New", Context.MODE_PRIVATE);
                    int badge = sharedPref.getInt("Badge Count", 0);

                    View view = WhiteLabelActivity.this.drawerLayout.findViewWithTag(issuesTitle);
                    if (view != null) {
                        TextView textView = (TextView) view.findViewById(R.id.nav_drawer_new_items);
                        textView.setText(String.valueOf(badge));
                        textView.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
                    }
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // Brand flags are read before any config arrives; openStartScreen and addLiveWindowItems
        // depend on liveEnabled.
        omnitureKeyEnabled = resources.getBoolean(R.bool.omniture_key_enabled);
        omnitureConfigEnabled = resources.getBoolean(R.bool.omniture_config_enabled);
        liveEnabled = resources.getBoolean(R.bool.brand_live_enabled);
        useFacebook = resources.getBoolean(R.bool.use_fb);
        if(useFacebook) {
            Logger.w(TAG, "use_fb===" + useFacebook);
            com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        }
        // handleLaunchState may later replace this value with Library.
        startScreen = resources.getString(R.string.brand_start_in);
        this.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        this.registerReceiver(downloadNotificationReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        Intent intent = getIntent();
        // Links are skipped when the activity is relaunched from recents, so an old link is not
        // replayed. A handled link's intent is replaced by a plain ACTION_MAIN, so later getIntent
        // calls see no link.
        if(intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            if(handleInternalLink(intent)) {
                setIntent(new Intent(Intent.ACTION_MAIN));
            }
        }

        // The drawer gets only its fixed rows here; applyAppConfig and addLiveWindowItems later
        // insert My Account and the live window rows into this adapter.
        setupNavigationDrawer();

        StartupHelper.init(getApplicationContext());
    }

    /**
     * Created only by showLoadingDialog; every dismissal first checks that it is non-null and
     * showing, and then unlocks the orientation.
     */
    private ProgressDialog loadingDialog;

    /**
     * Locks the current orientation and shows a spinner. The spinner
     * is dismissed, and rotation unlocked, once the config result arrives.
     */
    public void showLoadingDialog(){
        setLoadingOrientation();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage("Loading data...");
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Maps the current configuration to a fixed orientation; any value other than portrait, an
     * undefined one included, locks landscape.
     */
    private void setLoadingOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Releases the lock from setLoadingOrientation and lets the sensor choose the orientation
     * again.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Each start asks for data consent again and passes the answer to initCrashReporting, so in
     * subscription and standalone builds crash reporting starts only once consent is given.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (AppController.getInstance().isActive()) {
            AppController.getInstance().activate();
        }
        requestDataConsent().subscribe(this::initCrashReporting, throwable -> Logger.e(TAG, "Unable to get consent", throwable));
    }

    /**
     * Does nothing when enabled is false, so it never turns reporting off. When enabled, it starts
     * Crashlytics through Fabric and attaches fixed build keys to the reports.
     */
    void initCrashReporting(Boolean enabled) {
        if (enabled) {
            Fabric.with(this, new Crashlytics());
            Crashlytics.setString("manifest git sha", "f777d79");
            Crashlytics.setString("flavor", "google");
            Crashlytics.setString("alvavex version", "6.8.0");
        }
    }

    /**
     * Builds the fixed drawer rows as (icon, title, index) triples: Now Reading; then Library and
     * Favorites unless in subscription or standalone mode; My Account when shown; Help when a demo
     * asset exists; and About last. Example: store mode with My Account hidden and no demo gives
     * Now Reading, Library, Favorites, About.
     */
    private void setupNavigationDrawer() {
        List<Triple<Integer, String, Integer>> items = new ArrayList<>();
        items.add(new Triple<>(R.drawable.now_reading, issueFragmentTag, 0));

        boolean enableStore = true;

        if(subscriptionMode || standaloneMode)
            enableStore = false;

        if(enableStore) {
            items.add(new Triple<>(R.drawable.library, issuesTitle, 0));
            items.add(new Triple<>(R.drawable.favorites, favoritesTitle, 0));
        }

        if(showMyAccount) {
            items.add(new Triple<>(R.drawable.my_account, myAccountTitle, 0));
        }

        if(getDemoAssetName() != null) {
            items.add(new Triple<>(R.drawable.help, helpTitle, 0));
        }

        items.add(new Triple<>(R.drawable.about, aboutTitle, 0));

        // The header is added only once, because drawerView stays set afterwards; when no
        // menu_top_logo drawable exists, the layout's own image is kept.
        if(drawerView==null) {
            this.drawerView = getLayoutInflater().inflate(R.layout.navigation_drawer_header, null);
            ImageView iv=(ImageView)this.drawerView.findViewById(R.id.nav_drawer_logo);
            int logoId = getResources().getIdentifier("menu_top_logo", "drawable", getPackageName());

            if(logoId != 0) {
                iv.setImageResource(logoId);
            }
            drawerList.addHeaderView(this.drawerView);
        }

        // The new adapter replaces any rows inserted into an earlier one.
        navigationAdapter = new NavigationDrawerAdapter(this, 0, items);
        drawerList.setAdapter(navigationAdapter);
        drawerList.setOnItemClickListener(drawerItemClickListener);
    }

    /**
     * Cached screen fragments are reused while the activity lives; Help and each live window get
     * new instances instead.
     */
    Fragment aboutFragment;
    Fragment favoritesFragment;
    Fragment liveFragment;
    Fragment myAccountFragment;
    Fragment issuesFragment;
    Fragment archiveFragment;

    /**
     * Shows the screen whose tag is fragmentTag; position matters only for live windows. A
     * fragment is added only when none with that tag is attached, except that the library is
     * rebuilt while the service is unavailable, so repeating a request for the visible screen just
     * closes the drawer. Now Reading is never added here; the stack is only popped back to the
     * reader's entry.
     */
    @Override
    protected void openIssueAt(String fragmentTag, int position) {
        SharedPreferences sharedPref = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", MODE_PRIVATE);

        Fragment fragment = null;
        String addTag = null;
        FragmentManager fragmentManager = getSupportFragmentManager();

        if(issueFragmentTag.equals(fragmentTag)) {
            Logger.d(TAG, "Now Reading");
            // Flag 0 keeps the reader's own entry on the stack and pops everything above it.
            fragmentManager.popBackStack(issueFragmentTag, 0);

            //Turn the scrubber off
            ScrubberEvent event = new ScrubberEvent();
            event.mAction = "off";
            EventBus.getDefault().post(event);
        } else {
            // Apart from archive, every screen first pops back to Now Reading (with no reader, to an
            // empty stack), so only one screen sits above it on the stack. A screen already in front
            // (for a live window, the same window) is left as it is.
            int top = fragmentManager.getBackStackEntryCount() - 1;
            // Example: with the stack Now Reading, About, a request for About makes inFront true,
            // so nothing is popped, and because the About fragment is attached nothing is added.
            // For a live window the top entry's name is not enough: the fragment tagged with name
            // plus position must exist, so another window with the same name still opens.
            boolean inFront = top >= 0 && fragmentTag.equals(fragmentManager.getBackStackEntryAt(top).getName())
                    && (!liveTitle.equals(getLiveWindowTag(fragmentTag)) || fragmentManager.findFragmentByTag(fragmentTag + position) != null);
            if(!archiveTitle.equals(fragmentTag) && !inFront) {
                // popBackStackImmediate runs synchronously, so the findFragmentByTag checks below
                // see the stack as it is after popping.
                fragmentManager.popBackStackImmediate(issueFragmentTag, 0);
                if (fragmentManager.findFragmentByTag(issueFragmentTag) == null) {
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
            // Every screen other than the reader uses the grey action bar and makes sure it is
            // visible.
            int color = getResources().getColor(R.color.solid_grey_40);
            if (actionBarBackground.getColor() != color) {
                actionBarBackground.setColor(color);
            }
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }

        if (issuesTitle.equals(fragmentTag)) {
            // The library is created when absent. When it is present but the fulfillment service
            // is unavailable, the old instance is removed and a fresh one added; when it is
            // present and the service is available, nothing is added.
            if (fragmentManager.findFragmentByTag(issuesTitle) == null) {
                issuesFragment = new SearchHostFragment();
                if(!FulfillmentUtils.isAvailable(WhiteLabelActivity.this)) {
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                }
                fragment = issuesFragment;
                addTag = fragmentTag;
            }
            else {
                if (!FulfillmentUtils.isAvailable(WhiteLabelActivity.this)) {
                    if (issuesFragment != null) {
                        FragmentTransaction fragmentTransactiones = fragmentManager.beginTransaction();
                        fragmentTransactiones.remove(issuesFragment);
                        fragmentTransactiones.commit();
                    }
                    issuesFragment = new SearchHostFragment();
                    fragment = issuesFragment;
                    if(!FulfillmentUtils.isAvailable(WhiteLabelActivity.this)) {
                        Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                        addTag = fragmentTag;
                    } else {
                        addTag = fragmentTag;
                    }
                }
            }
        } else if (favoritesTitle.equals(fragmentTag)) {
            if (fragmentManager.findFragmentByTag(favoritesTitle) == null) {
                if (favoritesFragment == null) {
                    favoritesFragment = new FavoritesFragment();
                }
                fragment = favoritesFragment;
                addTag = fragmentTag;
            }
        } else if (myAccountTitle.equals(fragmentTag)) {
            if (fragmentManager.findFragmentByTag(myAccountTitle) == null) {
                if (myAccountFragment == null) {
                    myAccountFragment = new MyAccountFragment();
                }
                fragment = myAccountFragment;
                addTag = fragmentTag;
            }
        } else if (liveTitle.equals(getLiveWindowTag(fragmentTag))) {
            // A live window is identified by its name plus its position. liveFragment only makes
            // fragment non-null; the instance actually added comes from LiveFragment.newInstance
            // below.
            if(fragmentManager.findFragmentByTag(fragmentTag + position) == null) {
                if(liveFragment == null) {
                    liveFragment = new LiveFragment();
                }
                fragment = liveFragment;
                addTag = fragmentTag;
            }
        } else if (helpTitle.equals(fragmentTag)) {
            if (fragmentManager.findFragmentByTag(helpTitle) == null) {
                // Help is created anew each time rather than cached.
                fragment = new HelpFragment();
                addTag = fragmentTag;
            }
        } else if (aboutTitle.equals(fragmentTag)) {
            if (fragmentManager.findFragmentByTag(aboutTitle) == null) {
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                }
                fragment = aboutFragment;
                addTag = fragmentTag;
            }
        } else if(archiveTitle.equals(fragmentTag)) {
            if (fragmentManager.findFragmentByTag(archiveTitle) == null) {
                if(archiveFragment == null) {
                    archiveFragment = new ArchiveListFragment();
                }
                fragment = archiveFragment;
                addTag = fragmentTag;
            }
        }

        // addToBackStack uses the plain tag as the entry name, which is what inFront compares. For
        // live windows the fragment tag has the position appended: a window named News at position
        // 1 gets fragment tag News1 and entry name News.
        if (fragment != null && addTag != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Each live window gets its own fragment instance, tagged with its position
            if(liveTitle.equals(getLiveWindowTag(fragmentTag))){
                fragmentTransaction.add(R.id.content_frame, LiveFragment.newInstance(position, fragmentTag), addTag + position);
            }else{
                fragmentTransaction.add(R.id.content_frame, fragment, addTag);
            }

            fragmentTransaction.addToBackStack(addTag);
            // commit is asynchronous, so the new fragment is attached after this method returns.
            fragmentTransaction.commit();
        }

        // A screen event is posted only when a fragment was added, so Now Reading and screens
        // already shown are not tracked here.
        if(addTag!=null) {
            AnalyticsEvent analyticsEvent = new AnalyticsEvent();
            analyticsEvent.mScreenTag = addTag;
            EventBus.getDefault().post(analyticsEvent);
        }
        drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Set to 3 by applyAppConfig; it is the adapter index checked for the My Account row.
     */
    private int myAccountPosition;

    /**
     * True between onServiceConnected and onServiceDisconnected; onDestroy unbinds only when it is
     * set, and processCompletedDownloads reports deliveries only when it is set.
     */
    boolean serviceBound;
    FulfillmentService.FulfillmentBinder fulfillmentService;
    /**
     * Both paths run the same steps in the same order: refresh the menu, report deliveries left
     * from earlier, handle finished downloads, apply the config, add live window rows and choose
     * the start screen. applyAppConfig must run before addLiveWindowItems, because the insert
     * index computed there depends on showMyAccount, which applyAppConfig sets.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            fulfillmentService = (FulfillmentService.FulfillmentBinder) serviceBinder;
            serviceBound = true;
            if (fulfillmentService.getService().isConfigLoaded()) {
                invalidateOptionsMenu();
                resumePendingDownloads();
                processCompletedDownloads();
                applyAppConfig();
                addLiveWindowItems();
                handleLaunchState();
                if (loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                    unlockOrientation();
                }
            } else {
                // Without a loaded config, a callback waits for one and removes itself first, so
                // it runs only once. A null config still dismisses the dialog and chooses a start
                // screen, but skips the config steps.
                fulfillmentService.getService().addConfigCallback(new AppConfigCallback() {
                    @Override
                    public void onConfigLoaded(AppConfig appConfig) {
                        fulfillmentService.getService().removeConfigCallback(this);
                        if(appConfig == null) {
                            if (loadingDialog != null && loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                                unlockOrientation();
                            }
                            Toast.makeText(getApplicationContext(), R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                            handleLaunchState();
                        } else {
                            invalidateOptionsMenu();
                            resumePendingDownloads();
                            processCompletedDownloads();
                            applyAppConfig();
                            addLiveWindowItems();
                            handleLaunchState();
                            if (loadingDialog != null && loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                                unlockOrientation();
                            }
                        }
                    }

                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // resumePendingDownloads and applyAppConfig call fulfillmentService directly, so they
            // are invoked only from the connected paths above.
            fulfillmentService = null;
            serviceBound = false;
        }
    };

    /**
     * Always passes position 0, so a live window opened this way is handled as position 0.
     */
    @Override
    public void onEventMainThread(SwitchFragmentEvent event) {
        openIssueAt(event.fragment, 0);
    }

    /**
     * LaunchFrom records whether this pause is part of a rotation; onCreate and handleLaunchState
     * read it on the next start.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPref = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", MODE_PRIVATE);
        if (!isChangingConfigurations()) {
            sharedPref.edit().putBoolean("LaunchFrom", false).commit();//from app itself
        } else {
            sharedPref.edit().putBoolean("LaunchFrom", true).commit();//rotation
        }

        //Deactivate the Facebook SDK "Activity App Event" Logger to utilize Facebook Analytics
        if(useFacebook) {
            AppEventsLogger.deactivateApp(this);
        }
    }

    @Override
    protected void onResume() {
        //Activate the Facebook SDK "Activity App Event" Logger to utilize Facebook Analytics
        if(useFacebook) {
            AppEventsLogger.activateApp(this);
        }
        super.onResume();
    }

    /**
     * The menu is always shown: true is returned after the base class has prepared it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * If the drawer is already open when the activity is restored, the action bar starts out
     * black.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerLayout.isDrawerOpen(drawerList)) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (AppController.getInstance().isActive()) {
            AppController.getInstance().deactivate();
        }
    }

    /**
     * On a real finish both flags return to true, so the next launch applies the start screen
     * rules again. On a rotation CheckConfigState becomes false, so the recreated activity does
     * not reopen the library. AppController is released only on a real finish, and the receivers
     * are unregistered to pair with their registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (serviceBound) {
            unbindService(serviceConnection);
        }

        SharedPreferences sharedPref = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", MODE_PRIVATE);
        if (!isChangingConfigurations()) {
            AppController.getInstance().release();
            sharedPref.edit().putBoolean("CheckConfigState", true).commit();
            sharedPref.edit().putBoolean("LaunchFrom", true).commit();
        } else {
            sharedPref.edit().putBoolean("CheckConfigState", false).commit();
        }

        this.unregisterReceiver(this.downloadCompleteReceiver);

        this.unregisterReceiver(this.downloadNotificationReceiver);

        super.onDestroy();
    }

    /**
     * Links delivered to a running instance are handled without the recents check that onCreate
     * applies.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleInternalLink(intent);
    }

    /**
     * @return true if handled
     */
    protected boolean handleInternalLink(Intent intent) {
        boolean result = false;
        Uri data = intent.getData();

        if(data != null && data.getScheme() != null && (data.getScheme().equals("internal"))) {
            InternalLinkEvent linkEvent = new InternalLinkEvent();
            linkEvent.mDestination = data.getSchemeSpecificPart().substring(2);
            onEvent(linkEvent);
            result = true;
        }
        return result;
    }

    /**
     * Routes a destination of the form type/action/more. A destination with fewer than two parts
     * is ignored here once the base class has seen it.
     */
    @Override
    public void onEvent(InternalLinkEvent event) {
        super.onEvent(event);

        String []parts = event.mDestination.split("/");

        if(parts.length >= 2) {
            String type = parts[0];
            String action = parts[1];

            // issue/<id> and issue/<id>/open show a preview of that id in the library, even when
            // the id fails to parse and stays -1. issue/<id>/<vertical>/<block> needs a known
            // product: it loads the mib at that vertical and optional block when the product has a
            // mib path and issue type 4, and shows the preview otherwise.
            if("issue".equalsIgnoreCase(type)) {
                long id = -1;
                try {
                    id = Long.valueOf(action);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "Unable to parse issue id", e);
                }

                if(parts.length > 2 && !"open".equalsIgnoreCase(parts[2])) {
                    if(id != -1) {
                        // A product that cannot be found ends handling with a toast.
                        ProductInfo productInfo = AppController.getInstance().getProducts().findProduct(id, 0);
                        if (productInfo == null){
                            Toast.makeText(getApplicationContext(), "Unable to find issue", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(TextUtils.isEmpty(productInfo.getMibPath()) || !(productInfo.getIssueType() == 4)) {
                            IssuePreviewEvent previewEvent = new IssuePreviewEvent();
                            previewEvent.mProduct = productInfo;
                            previewEvent.mOnlyThisProduct = true;
                            // openIssueAt commits asynchronously, so the preview is posted sticky,
                            // which keeps it available to a subscriber that registers afterwards.
                            openIssueAt(issuesTitle, 0);
                            EventBus.getDefault().postSticky(previewEvent);
                        } else {
                            //we have the mib already so try to load it
                            LoadNewMIBEvent loadEvent = new LoadNewMIBEvent();
                            loadEvent.mMIBPath = productInfo.getMibPath();
                            loadEvent.mStartVerticalId = parts[2];
                            if(parts.length > 3)
                                loadEvent.mStartBlockId = parts[3];
                            EventBus.getDefault().post(loadEvent);
                        }
                    }
                } else {
                    IssuePreviewEvent previewEvent = new IssuePreviewEvent();
                    previewEvent.mProduct = new ProductInfo(getApplicationContext());
                    previewEvent.mProduct.setId(id);
                    previewEvent.mProduct.setType(0);
                    previewEvent.mOnlyThisProduct = true;
                    openIssueAt(issuesTitle, 0);
                    EventBus.getDefault().postSticky(previewEvent);
                }
            }

            // subscriptions/open posts the event handled by
            // onEventMainThread(SubscriptionPopupEvent). subscriptions/<id> previews that product
            // with type 1, using id -1 when the id does not parse.
            if("subscriptions".equalsIgnoreCase(type))  {
                if("open".equalsIgnoreCase(action)) {
                    EventBus.getDefault().post(new SubscriptionPopupEvent());
                } else {
                    IssuePreviewEvent previewEvent = new IssuePreviewEvent();
                    previewEvent.mProduct = new ProductInfo(getApplicationContext());
                    long id = -1;
                    try {
                        id = Long.valueOf(action);
                    } catch (NumberFormatException e) {
                        Logger.e(TAG, "Unable to parse subscription id", e);
                    }
                    previewEvent.mProduct.setId(id);
                    previewEvent.mProduct.setType(1);
                    previewEvent.mOnlyThisProduct = true;
                    openIssueAt(issuesTitle, 0);
                    EventBus.getDefault().postSticky(previewEvent);
                }
            }

            // Screen links with the action open map library, help, my_account, live and
            // now_reading to their titles. my_account opens whether or not the drawer shows My
            // Account, and live passes liveTitle as the window name.
            if("open".equalsIgnoreCase(action)) {
                if("library".equalsIgnoreCase(type)) {
                    openIssueAt(issuesTitle, 0);
                }
                else if ("help".equalsIgnoreCase(type)) {
                    openIssueAt(helpTitle, 0);
                }  else if ("my_account".equalsIgnoreCase(type)) {
                    openIssueAt(myAccountTitle, 0);
                }  else if ("live".equalsIgnoreCase(type)) {
                    openIssueAt(liveTitle, 0);
                }  else if ("now_reading".equalsIgnoreCase(type)) {
                    openIssueAt(issueFragmentTag, 0);
                }
            }
        }
    }

    /**
     * Acts only on finished, successful decompressions: the demo issue shows the action bar, and
     * any other path is announced to favoritesMessenger, with the path as issueID and isAvailable
     * set to true.
     */
    @Override
    public void onEventMainThread(DecompressEvent event) {
        super.onEventMainThread(event);

        if (event.isDone) {
            if (event.result && event.mDecompressPath.equals(getDemoIssuePath())) {
                getActionBar().show();
            } else if (event.result){
                // Tell listeners that the decompressed issue is now available
                Message msg = Message.obtain();
                msg.what = 6;
                Bundle data = new Bundle();
                data.putString("issueID", event.mDecompressPath);
                data.putBoolean("isAvailable", true);
                msg.setData(data);

                try {
                    favoritesMessenger.send(msg);
                } catch (RemoteException e) {
                    // No one is listening
                }
            }
        }
    }

    /**
     * Reports the deliveries that processCompletedDownloads could not report, one per key in the
     * pending file. A success removes the key; a failure leaves it for the next config load.
     * Example: key 1234 with value 77 reports product 1234 and mib 77. Keys are parsed with
     * Integer.valueOf, so an id outside the int range is logged and kept.
     */
    void resumePendingDownloads() {
        SharedPreferences prefs = getSharedPreferences(downloadPreferencesName, Context.MODE_PRIVATE);
        for(String key: prefs.getAll().keySet()) {
            try {
                final long issueId = Integer.valueOf(key);
                final int mibId = prefs.getInt(key, 0);
                // A stored value of 0 means nothing to report; processCompletedDownloads only stores a
                // mib id that is not -1.
                if (mibId != 0) {
                    fulfillmentService.getService().notifyDownloadComplete(issueId, mibId, new DeliveryCallback() {
                        @Override
                        public void onSuccess() {
                            getSharedPreferences(downloadPreferencesName, MODE_PRIVATE).edit().remove(key).apply();
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
            } catch (IllegalStateException e) {
                Logger.e(TAG, "Unable post download complete", e);
            } catch (NumberFormatException e) {
                Logger.e(TAG, "Unable post download complete", e);
            }
        }
    }

    /**
     * Applies a loaded config: analytics once consent is known, a one-time inclusive issue offer,
     * My Account visibility and the share menu item. Nothing happens when the config is null.
     */
    void applyAppConfig() {
        boolean preloadStore = false;

        if(subscriptionMode || standaloneMode)
            preloadStore = true;

        AppConfig appConfig = fulfillmentService.getService().getAppConfig();

        if(appConfig != null) {
            // Consent arrives asynchronously, so the trackers may be registered after this method
            // returns.
            requestDataConsent().subscribe(consent -> initAnalytics(appConfig, consent), throwable -> Logger.e(TAG, "Unable to get consent", throwable));
            SharedPreferences sharedPrefs = getSharedPreferences(inclusivePreferencesName, MODE_PRIVATE);

            // The offer needs a non-zero inclusive issue id, store mode and the first-time flag.
            // The flag is cleared before the dialog shows, so dismissing the dialog does not bring
            // it back.
            if(appConfig.getInclusiveIssueId() != 0 && !preloadStore && sharedPrefs.getBoolean(inclusiveFirstKey, true)) {
                sharedPrefs.edit().putBoolean(inclusiveFirstKey, false).apply();
                InclusiveIssueDialogFragment.newInstance(R.string.inclusive_issue_download_dialog_title, R.string.inclusive_issue_download_dialog_text,
                        appConfig.getInclusiveIssueId()).show(getSupportFragmentManager(), null);
            }
            // In store mode, My Account is shown for the production state, or for the test state
            // on a test device. Example: test on an ordinary device gives false, and PRODUCTION
            // gives true because the comparison ignores case.
            if(!preloadStore) {
                String subscriptionApiState = appConfig.getSubscriptionApiState();
                if (appConfig.isTestDevice() && "test".equalsIgnoreCase(subscriptionApiState)) {
                    showMyAccount = true;
                } else {
                    showMyAccount = "production".equalsIgnoreCase(subscriptionApiState);
                }
            }

            // The row goes at adapter index 3, after Now Reading, Library and Favorites. It is
            // inserted only when the row already there has neither the My Account icon nor its
            // title, so running this again on the same adapter adds no duplicate.
            if(showMyAccount) {
                ArrayAdapter adapter = (ArrayAdapter) ((HeaderViewListAdapter) drawerList.getAdapter()).getWrappedAdapter();
                myAccountPosition = 3;
                Triple item = (Triple) adapter.getItem(myAccountPosition);
                if (((Integer) item.getFirst()).intValue() != R.drawable.my_account && !((String) item.getSecond()).equals(myAccountTitle)) {
                    adapter.insert(new Triple<>(R.drawable.my_account, myAccountTitle, 0), myAccountPosition);
                }
            }

            // The share item follows the config's sharing flag; the menu is invalidated only when
            // the visibility actually changes.
            if (shareMenuItem != null) {
                boolean sharingEnabled = appConfig.isSharingEnabled();
                if (sharingEnabled != shareMenuItem.isVisible()) {
                    shareMenuItem.setVisible(sharingEnabled);
                    invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Asks whether to download the inclusive issue. The title, text and issue id travel in the
     * arguments bundle, which the fragment framework keeps when the dialog is recreated. Yes
     * downloads the issue and switches to Now Reading; No cancels the dialog.
     */
    public static class InclusiveIssueDialogFragment extends DialogFragment {
        public static InclusiveIssueDialogFragment newInstance(int titleId, int textId, int inclusiveIssueId) {

            Bundle bundle = new Bundle();
            bundle.putInt("title", titleId);
            bundle.putInt("msg", textId);
            bundle.putInt("id", inclusiveIssueId);
            InclusiveIssueDialogFragment df = new InclusiveIssueDialogFragment();
            df.setArguments(bundle);

            return df;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int title = getArguments().getInt("title");
            int msgId = getArguments().getInt("msg");
            final int id = getArguments().getInt("id");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msgId)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // getActivity is cast to WhiteLabelActivity, so the Yes button needs
                            // this activity as the dialog's host.
                            AppController.getInstance().downloadIssue(id);
                            ((WhiteLabelActivity) getActivity()).openIssueAt(BaseIssueActivity.issueFragmentTag, 0);
                        }

                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .create();
        }
    }

    /**
     * Registers trackers only when consent is true, one for each analytics key present in the
     * config. Omniture and Adobe exclude each other: Omniture needs its key, no
     * ADBMobileConfig.json asset and omnitureConfigEnabled off, while Adobe needs the asset and
     * the flag on. With the asset present and the flag off, neither is added. With no keys at all,
     * an empty list is registered.
     */
    void initAnalytics(AppConfig appConfig, Boolean consent) {
        if (consent) {
            ArrayList<AnalyticsTracker> trackers = createAnalyticsList();

            if (appConfig.getLocalyticsKey() != null) {
                LocalyticsTracker tracker = new LocalyticsTracker(getApplicationContext(), appConfig.getLocalyticsKey(), appConfig.getLocalyticsSenderId(), appConfig.getLocalyticsPushEnabled());
                trackers.add(tracker);
            }

            if(appConfig.getOmnitureKey() != null && !hasAdobeMobileConfig() && !omnitureConfigEnabled) {
                OmnitureTracker tracker = new OmnitureTracker(getApplicationContext(), appConfig.getOmnitureKey(),
                        appConfig.getOmnitureTrackingServer(), appConfig.isOmnitureOfflineReportingEnabled());
                trackers.add(tracker);
            }

            if (appConfig.getFlurryKey() != null) {
                FlurryTracker tracker = new FlurryTracker(getApplicationContext(), appConfig.getFlurryKey());
                trackers.add(tracker);
            }

            if (appConfig.getGoogleAnalyticsKey() != null) {
                GoogleAnalyticsTracker tracker = new GoogleAnalyticsTracker(getApplicationContext(), appConfig.getGoogleAnalyticsKey());
                trackers.add(tracker);
            }

            if(hasAdobeMobileConfig() && omnitureConfigEnabled) {
                AdobeTracker tracker = new AdobeTracker(getApplicationContext());
                trackers.add(tracker);
            }
            AnalyticsManager.getInstance().register(trackers);
        }
    }

    private ArrayList<AnalyticsTracker> createAnalyticsList() {
        return new ArrayList<>();
    }

    /**
     * Shows the subscription popup as a dialog tagged SubscriptionsPopup; the subscriptions/open
     * link in onEvent posts this event.
     */
    public void onEventMainThread(SubscriptionPopupEvent event) {
        SubscriptionsPopupFragment subscriptionsPopupFragment = SubscriptionsPopupFragment.newInstance();
        subscriptionsPopupFragment.show(getSupportFragmentManager(), "SubscriptionsPopup");
    }

    /**
     * Runs on a background thread. When the result is 1 and the product's currency is known, it
     * refreshes the product and posts an Item purchased event. The price is divided by 1,000,000,
     * so 4990000 becomes the string 4.99.
     */
    public void onEventBackgroundThread(ProductPurchasedEvent event) {
        if(event.mResult == 1) {
            if (event.mProduct != null && event.mProduct.getCurrency() != null) {
                event.mProduct.refresh();
                String currency = event.mProduct.getCurrency();
                String price = String.valueOf((float)event.mProduct.getPrice() / 1000000f);
                AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                analyticsEvent.mEventDescription = "Item purchased";
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("issue", event.mProduct.getIssueId());
                parameters.put("price", price);
                parameters.put("currency", event.mProduct.getCurrency());
                analyticsEvent.mParameters = parameters;
                EventBus.getDefault().post(analyticsEvent);
            }
        }
    }

    /**
     * Decompresses a mib file into the directory the event names; the event is ignored when no
     * decompressor exists.
     */
    public void onEvent(DecompressIssueEvent event) {
        if (decompressor != null) {
            decompressor.decompress(event.mMIBFilePath, event.mDestinationDirectory);
        }
    }

    /**
     * Billing results go to BillingController before the base class sees them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingController.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is consumed in every case. The activity goes back only when there is no readable
     * current issue, meaning none is stored, the demo is stored, or issue.xml is missing; with a
     * readable issue, pressing back does nothing here. Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                // The demo issue does not count as a current issue
                String issuePath = null;
                String storedIssue = getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", MODE_PRIVATE).getString("issue", null);
                if (storedIssue == null || !storedIssue.contains("/files/demo/demo")) {
                    issuePath = storedIssue;
                }
                File path = new File(issuePath + File.separator +"issue.xml");
                if (issuePath == null){
                    super.onBackPressed();
                } else{
                    if(!path.exists()) {
                        super.onBackPressed();
                    }
                }
                return true;
        }

        return false;
    }
}
