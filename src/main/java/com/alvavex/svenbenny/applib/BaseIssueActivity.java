/*
 * Hosts the issue reader: it opens an issue into a fragment tagged with issueFragmentTag and
 * manages the action bar, scrubber drawer, navigation drawer and options menu around it. Other
 * components post EventBus events for taps, internal links, compression and decompression
 * progress, and new issue loads; the onEvent and onEventMainThread handlers here react to them and
 * post analytics events in return. The Decompressor, Compressor and AudioPlaylistPlayer live in
 * RetainedFragments so they survive recreation. onDestroy releases the first two unless the
 * destroy is for a configuration change. The activity binds a fulfillment service for app config
 * and a favorites service reached through a Messenger for bookmarks. Sharing keeps a single
 * multi-stream send intent and refreshes its extras from a snapshot of the current vertical.
 */
package com.alvavex.svenbenny.applib;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.svenbenny.applib.bookmarks.BookmarksDialogFragment;
import com.alvavex.svenbenny.applib.comparators.ResourceNameComparator;
import com.alvavex.svenbenny.applib.fragments.CompressProgressDialogFragment;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment;
import com.alvavex.svenbenny.applib.fragments.RetainedFragment;
import com.alvavex.svenbenny.applib.tracking.ActivityLifecycleTracker;
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent;
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent;
import com.alvavex.svenbenny.applib.events.UpdateShareEvent;
import com.alvavex.svenbenny.applib.utils.ActionBarVisibilityHelper;
import com.alvavex.svenbenny.applib.utils.FulfillmentUtils;
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.applib.views.PlaylistDialogFragment;
import com.alvavex.svenbenny.mibkit.fragments.ReaderFragment;
import com.alvavex.svenbenny.mibkit.fragments.TocDialogFragment;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.CompressEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Compressor;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.alvavex.svenbenny.mibkit.utils.AudioDefaults;
import com.alvavex.svenbenny.mibkit.utils.AudioPlaylistPlayer;
import com.alvavex.svenbenny.mibkit.utils.DisplayUtils;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.Utils;
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer;
import com.alvavex.svenbenny.mibkit.views.ScrubberView;
import com.alvavex.svenbenny.serviceplus.Fulfillment;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.Triple;

import org.xml.sax.SAXException;

import rx.Observable;
import rx.subjects.BehaviorSubject;

import de.greenrobot.event.EventBus;

/**
 * Base activity that hosts the issue reader.
 */
public abstract class BaseIssueActivity extends FragmentActivity
		implements AlvaVexShareActionProvider.ShareListener,
		com.alvavex.svenbenny.mibkit.interfaces.BookmarkListener {

	private static final String logTag = BaseIssueActivity.class.getSimpleName();
	/**
	 * Static, so it can be read without an instance; onCreate sets it from a resource, and it
	 * stays false until the first onCreate runs.
	 */
	public static boolean brandPushEnabled;
	/**
	 * Created lazily by requestDataConsent the first time the consent dialog is needed. Later
	 * calls on the same instance return this same subject instead of showing a second dialog.
	 */
	private BehaviorSubject<Boolean> consentSubject;

	/**
	 * Each of these three objects is stored in its own RetainedFragment, keyed "decompressor",
	 * "compressor" and "audioPlaylistPlayer". A recreated activity gets back the same object
	 * instead of a new one.
	 */
	protected Decompressor decompressor;
	protected Compressor compressor;
	protected AudioPlaylistPlayer audioPlaylistPlayer;

	protected MenuItem shareMenuItem;
	protected AlvaVexShareActionProvider shareActionProvider;
	protected Intent shareIntent;
	protected ActionBarVisibilityHelper actionBarHelper;
	protected DrawerLayout drawerLayout;
	protected ListView drawerList;
	protected View drawerView;
	protected ActionBarDrawerToggle drawerToggle;
	protected NavigationDrawerAdapter navigationAdapter;
	protected ColorDrawable actionBarBackground;
	/**
	 * Set by fulfillmentConnection. fulfillmentBound guards its use in onPrepareOptionsMenu and
	 * the unbind in onDestroy.
	 */
	protected FulfillmentService.FulfillmentBinder fulfillmentBinder;
	protected boolean fulfillmentBound;

	/**
	 * Static and set from a string resource in onCreate. It serves as the issue fragment's tag and
	 * its back stack entry name, and it is compared with the titles of navigation drawer items.
	 */
	public static String issueFragmentTag;

	private CompressProgressDialogFragment compressProgressDialog;
	private boolean bookmarksFullscreen;
	private boolean playlistFullscreen;
	/**
	 * Starts INVISIBLE, so the menu item group stays hidden until a ToggleMenuItemVisibilityEvent
	 * sets it to VISIBLE.
	 */
	private int menuItemVisibility = View.INVISIBLE;
	/**
	 * -1 means no vertical is selected. Every reader checks it against the issue's vertical count
	 * before indexing.
	 */
	private int selectedVerticalPosition = -1;
	/**
	 * Keeps registration of networkReceiver paired: it is set on register, and cleared on
	 * unregister both here and in the receiver itself.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Weak references to attached ReaderFragment instances. openIssueAt uses them to remove those
	 * fragments without keeping them alive in the meantime.
	 */
	private ArrayList<WeakReference<Fragment>> attachedFragments;
	/**
	 * Both lists are rebuilt on each shareCurrentVertical call that has a stream to attach.
	 */
	private ArrayList<File> sharedFiles = null;
	private ArrayList<Uri> sharedUris = null;

	protected Messenger favoritesMessenger;
	boolean favoritesBound;

	/**
	 * On connect, the menu is refreshed at once if the service already has its config. Otherwise
	 * the config is fetched first, so onPrepareOptionsMenu can apply the sharing flag once it
	 * arrives.
	 */
	private ServiceConnection fulfillmentConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			fulfillmentBinder = (FulfillmentService.FulfillmentBinder) service;
			fulfillmentBound = true;
			if (fulfillmentBinder.getService().isConfigLoaded()) {
				invalidateOptionsMenu();
			} else {
				fulfillmentBinder.getService().fetchAppConfig(new Fulfillment.ResponseHandler() {
					@Override
					public void onResponse(AppConfig config) {
						// The handler removes itself first, so the service does not call it again
						// on a later config response.
						fulfillmentBinder.getService().removeCallback(this);
						// A null config is the failure case: only a long toast is shown, and the
						// menu is left as it was.
						if (config == null) {
							Toast.makeText(getApplicationContext(), R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
						} else {
							invalidateOptionsMenu();
						}
					}
				});
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing both fields makes shareCurrentVertical and onPrepareOptionsMenu skip the
			// app config after a disconnect.
			fulfillmentBinder = null;
			fulfillmentBound = false;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// compressProgressDialog is created in onCreate, so this relies on onCreate having run. A
		// progress dialog restored as showing after the compressor already finished would
		// otherwise stay open; dismissAllowingStateLoss lets it close even if state was already
		// saved.
		Dialog d = compressProgressDialog.getDialog();
		if (d != null && d.isShowing() && !compressor.isCompressing()) {
			compressProgressDialog.dismissAllowingStateLoss();
		}

		// Bound on every start and unbound in onStop. favoritesMessenger is therefore only set
		// while the activity is started.
		Intent intent = new Intent(getApplicationContext(), FavoritesService.class);
		bindService(intent, favoritesConnection, Context.BIND_AUTO_CREATE);

	}

	private void loadDemoIssue() {
		// Start vertical 0 is not -1, so openIssueAt stores 0 as the starting position for the
		// demo path.
		openIssueAt(getDemoIssuePath(), 0, null, null, null);
	}

	/**
	 * Joins the files dir with the demo asset name and drops the last four characters, which
	 * strips an extension of that length. For example, demo/x.zip becomes <filesDir>/demo/x. It
	 * returns that folder's absolute path, or null after a short toast when the folder does not
	 * exist.
	 */
	protected String getDemoIssuePath() {
		final String demoPath = getDemoAssetName();
		String demoIssuePath = getFilesDir() + File.separator + demoPath;
		demoIssuePath = demoIssuePath.substring(0, demoIssuePath.length() - 4);
		File demoIssueDir = new File(demoIssuePath);
		if (!demoIssueDir.exists()) {
			Toast.makeText(getApplicationContext(), R.string.failLoadDemoIssue, Toast.LENGTH_SHORT).show();
			demoIssuePath = null;
		} else {
			demoIssuePath = demoIssueDir.getAbsolutePath();
		}
		return demoIssuePath;
	}

	protected void restoreIssue(final boolean loadDemo) {

		// This preference file and its "issue" key are also read by drawerItemClickListener. Both
		// places apply the same demo-path and issue.xml checks.
		SharedPreferences sharedPref = getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", Context.MODE_PRIVATE);
		String path = sharedPref.getString("issue", null);

        // A saved path inside the extracted demo folder counts as no saved issue, so the demo is
        // never restored as a regular issue.
        if (path != null && path.contains("/files/demo/demo")) {
            path = null;
        }

        if (path != null) {
			// A saved path whose issue.xml is gone is dropped, so an issue deleted from storage is
			// not reopened.
			File issueXML = new File(path + File.separator + "issue.xml");
			if (!issueXML.exists()) {
				path = null;
			}
		}

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(issueFragmentTag);
		// The external cache holds share snapshots named by vertical position. Clearing it here
		// keeps them from being reused for a different issue.
		clearExternalCache();

		// Nothing is opened when an issue fragment already exists, such as after a configuration
		// change where the fragment manager restored it.
		if (fragment == null) {
			if (path == null && loadDemo) {
				loadDemoIssue();
			} else {
				// When loadDemo is false this runs even with a null path, passing the saved MIB
				// URL to openIssueFromUrl.
				String mibUrl = sharedPref.getString("MIBUrl", null);
				openIssueFromUrl(path, mibUrl);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// When focus comes back, actionBarHelper is brought in line with whether the action bar is
		// actually showing.
		if (hasFocus) {
			ActionBar ab = getActionBar();

			if (ab == null) {
				ScrubberEvent scrubReset = new ScrubberEvent();
				scrubReset.mAction = "off";
				onEvent(scrubReset);
			}

			if (actionBarHelper != null) {
				if (ab.isShowing()) {
					actionBarHelper.show();
				} else {
					actionBarHelper.hide();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// The service is only bound when fulfillment is enabled. The null check on
		// fulfillmentBinder skips binding when a binder is already held.
		if(FulfillmentUtils.isFulfillmentEnabled(this) && fulfillmentBinder == null) {
			Intent intent = new Intent(getApplicationContext(), FulfillmentService.class);
			bindService(intent, fulfillmentConnection, Context.BIND_AUTO_CREATE);
		}
		// Must be set before any fragment lookup by tag. Because it is static, every instance
		// shares the last value set.
		issueFragmentTag = getResources().getString(R.string.nowreading_title);
		// This drawable object is kept so its color can be changed later. onKeyUp and openIssueAt
		// reset it, and onSaveInstanceState stores its color.
		actionBarBackground = new ColorDrawable(getResources().getColor(R.color.custom_actionbar_background_color));
		ActionBar ab = getActionBar();
		ab.setBackgroundDrawable(actionBarBackground);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer starts locked closed, so it cannot be swiped open until its lock mode is
		// changed.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerList = (ListView) findViewById(R.id.left_drawer);

		drawerToggle = new DrawerToggle(this, drawerLayout, R.drawable.ic_drawer, 0, 0, actionBarBackground);
		drawerLayout.setDrawerListener(drawerToggle);
		// From here on, the onEvent and onEventMainThread methods of this class receive events.
		// The matching unregister is in onDestroy.
		EventBus.getDefault().register(this);


		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		actionBarHelper = ActionBarVisibilityHelper.create(this, getWindow().getDecorView(), 0);
		actionBarHelper.setup();

		getWindow().setBackgroundDrawable(null);

		// Restores the state written by onSaveInstanceState. A missing color reads as 0 and is
		// skipped, so a saved color of exactly 0 is not restored either.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("actionBarVisible")) {
				actionBarHelper.show();
			}

			int actionBarBGColor = savedInstanceState.getInt("actionBarBackgroundColor");
			if (actionBarBGColor != 0) {
				actionBarBackground.setColor(actionBarBGColor);
			}
		} else {
			// On a fresh start the chrome begins hidden.
			actionBarHelper.hide();
		}

		FragmentManager fm = getSupportFragmentManager();

		RetainedFragment rf = RetainedFragment.getOrCreate(getSupportFragmentManager(), "decompressor");
		decompressor = (Decompressor) rf.getRetained();

		// A retained decompressor is reused unless it has finished. A finished one is replaced
		// with a new instance and stored back in the retained fragment.
		if (decompressor == null || decompressor.isFinished()) {
			decompressor = new Decompressor(getApplicationContext());
			rf.setRetained(decompressor);
		}

		rf = RetainedFragment.getOrCreate(getSupportFragmentManager(), "compressor");
		compressor = (Compressor) rf.getRetained();
		if (compressor == null) {
			compressor = new Compressor(getApplicationContext());
			rf.setRetained(compressor);
		}

		// After recreation, the fragment manager returns the progress dialog it restored under
		// this tag. Otherwise a new, unshown instance is kept for onEventMainThread(CompressEvent)
		// to show later.
		compressProgressDialog = (CompressProgressDialogFragment) fm.findFragmentByTag("compress_progress");
		if (compressProgressDialog == null) {
			compressProgressDialog = new CompressProgressDialogFragment();
		}

		rf = RetainedFragment.getOrCreate(getSupportFragmentManager(), "audioPlaylistPlayer");

		audioPlaylistPlayer = (AudioPlaylistPlayer) rf.getRetained();
		if (audioPlaylistPlayer == null) {
			audioPlaylistPlayer = new AudioPlaylistPlayer(getApplicationContext(), AudioDefaults.DEFAULTS);
			rf.setRetained(audioPlaylistPlayer);
		}

        if(ab!=null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);

            // The action bar's visibility follows the saved flag, matching what was done to
            // actionBarHelper above.
            if (savedInstanceState != null && savedInstanceState.getBoolean("actionBarVisible")) {
                ab.show();
            } else {
                ab.hide();
            }
        }
		DisplayUtils.init(getApplicationContext());

		// These resource flags decide whether bookmarks and playlist open as full-screen fragments
		// or as dialogs.
		bookmarksFullscreen = getResources().getBoolean(R.bool.bookmarks_fullscreen);
		playlistFullscreen = getResources().getBoolean(R.bool.playlist_fullscreen);

		brandPushEnabled = getResources().getBoolean(R.bool.brand_push_enabled);

		// Brand push tracking is only registered on non-Amazon devices
		if (brandPushEnabled && !isAmazonDevice()) {
			// Registered on the Application, so the tracker receives lifecycle callbacks for every
			// activity of the app, not only this one.
			getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after state restoration so the drawer indicator matches the drawer's restored
		// open or closed state.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume makes onPrepareOptionsMenu reapply visibility from the current
		// issue and config.
		invalidateOptionsMenu();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bind in onStart.
		unbindService(favoritesConnection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only unbinds when the connection reported a bind, since unbinding a connection that was
		// never bound throws.
		if(fulfillmentBound)
			unbindService(fulfillmentConnection);
		EventBus.getDefault().unregister(this);

		// The receiver may have already unregistered itself once connectivity returned. The flag
		// keeps this unregister from running a second time.
		if (receiverRegistered) {
			unregisterReceiver(networkReceiver);
			receiverRegistered = false;
		}
		// On a configuration change, the retained fragments still hold these objects for the next
		// instance, so they are only released on a real destroy.
		if (!isChangingConfigurations()) {
			if (decompressor != null) {
				decompressor.release();
				decompressor = null;
			}
			if (compressor != null) {
				compressor.release();
				compressor = null;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These two values are read back in onCreate to restore chrome visibility and color.
		outState.putBoolean("actionBarVisible", getActionBar().isShowing());
		outState.putInt("actionBarBackgroundColor", actionBarBackground.getColor());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		shareMenuItem = menu.findItem(R.id.shareActionItem);
		shareActionProvider = (AlvaVexShareActionProvider) shareMenuItem.getActionProvider();
		// The share intent is created only once, as ACTION_SEND_MULTIPLE with a wildcard type.
		// shareCurrentVertical later replaces its extras in place, and the provider keeps using
		// the same object.
		if (shareIntent == null) {
			shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("*/*");
		}
		shareActionProvider.setShareIntent(shareIntent);
		shareActionProvider.setShareListener(this);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Logger.log(logTag, "onPrepareOptionsMenu mMenuItemVisibility:" + menuItemVisibility);

		boolean retval;
		// While the drawer is open, the whole menu item group is hidden whatever
		// menuItemVisibility says.
		if (drawerLayout.isDrawerOpen(drawerList)) {
			menu.setGroupVisible(R.id.menuItemGroup, false);
			retval = super.onPrepareOptionsMenu(menu);

		} else {
			menu.setGroupVisible(R.id.menuItemGroup, (menuItemVisibility == View.VISIBLE));
			if (menuItemVisibility == View.VISIBLE) {
				IssueFragment fr = (IssueFragment) getSupportFragmentManager().findFragmentByTag(issueFragmentTag);
				MIBIssue issue;
				boolean hasToc = false;
				boolean hasPlaylist = false;
				boolean hasBookmarks = false;
				// With no issue fragment or no loaded issue, all three flags stay false and the
				// toc, playlist and bookmarks items are hidden.
				if (fr != null && (issue = fr.getIssue()) != null) {
					hasToc = issue.hasToc();
					hasPlaylist = issue.hasPlaylist();
					hasBookmarks = issue.hasBookmarks();
				}

				MenuItem menuItem = menu.findItem(R.id.tocActionItem);
				if (menuItem != null) {
					menuItem.setVisible(hasToc);
				}
				menuItem = menu.findItem(R.id.playlistActionItem);
				if (menuItem != null) {
					menuItem.setVisible(hasPlaylist);
				}
				menuItem = menu.findItem(R.id.bookmarksActionItem);
				if (menuItem != null) {
					menuItem.setVisible(hasBookmarks);
				}
                // The share item follows the app config only when the service is bound and has
                // loaded it; otherwise it keeps its current visibility.
                if(fulfillmentBound && fulfillmentBinder.getService().isConfigLoaded()) {
                    AppConfig appConfig = fulfillmentBinder.getService().getAppConfig();
                    if(appConfig != null){
                        shareMenuItem.setVisible(appConfig.isSharingEnabled());
                    }
                }

			}
			retval = super.onPrepareOptionsMenu(menu);
		}

		return retval;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle gets the home button first. When it consumes the click, no other item
		// handling runs.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		boolean retval;
		int itemID = item.getItemId();
		if (itemID == R.id.bookmarksActionItem) {
			BookmarksDialogFragment bdf = BookmarksDialogFragment.newInstance();

			// Full screen adds the fragment with no container view and puts it on the back stack.
			// Otherwise it is shown as a normal dialog.
			if (bookmarksFullscreen) {
				getSupportFragmentManager().beginTransaction().add(bdf, "bookmarks").addToBackStack(null).commit();
			} else {
				bdf.show(getSupportFragmentManager(), "bookmarks");
			}

			return true;
		} else if (itemID == R.id.tocActionItem) {
			FragmentManager fm = getSupportFragmentManager();
			IssueFragment ifragment = (IssueFragment) fm.findFragmentByTag(issueFragmentTag);

			MIBIssue issue = ifragment.getIssue();
			// The toc dialog only opens when the issue has a toc. The menu item itself is hidden
			// unless hasToc is true.
			if (issue.getToc() != null) {
				TocDialogFragment dialog = TocDialogFragment.newInstance(issue);
				dialog.show(getSupportFragmentManager(), "toc");
			}
			return true;
		} else if (itemID == R.id.playlistActionItem) {
			// The full-screen playlist goes into content_frame under back stack name "playlist".
			// The top entry is then no longer the issue entry, so onEvent(SingleTapEvent) ignores
			// taps while it is shown.
			if (playlistFullscreen) {
				FragmentTransaction ftransaction = getSupportFragmentManager().beginTransaction();
				PlaylistFragment fragment = PlaylistFragment.newInstance();
				fragment.setPlayer(audioPlaylistPlayer);
				ftransaction.add(R.id.content_frame, fragment, "playlist").addToBackStack("playlist").commit();
			} else {
				PlaylistDialogFragment pdf = PlaylistDialogFragment.newInstance();
				pdf.setPlayer(audioPlaylistPlayer);
				pdf.show(getSupportFragmentManager(), "playlist");
			}
			return true;
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentManager fm = getSupportFragmentManager();
			openIssueAt(issueFragmentTag, 0);
			ScrubberDrawer v = (ScrubberDrawer) findViewById(R.id.scrubber_drawer);
			if (v != null && v.isOpen()) {
				v.close();
				getActionBar().hide();
				// Hiding the chrome also resets the action bar color to the resource default,
				// which later code may have changed.
				actionBarBackground.setColor(getResources().getColor(R.color.custom_actionbar_background_color));
				handled = true;
			} else if (getActionBar().isShowing()) {
				getActionBar().hide();
				actionBarBackground.setColor(getResources().getColor(R.color.custom_actionbar_background_color));
				handled = true;
			} else if (fm.getBackStackEntryCount() > 1) {
				handled = false;
			} else {
				// The player is released only on this exit path, not in onDestroy.
				if (audioPlaylistPlayer != null) {
					audioPlaylistPlayer.release();
					audioPlaylistPlayer = null;
				}

				AnalyticsEvent exitEvent = new AnalyticsEvent();
				IssueFragment ifragment = (IssueFragment) fm.findFragmentByTag(issueFragmentTag);
				// The exit event is only posted when the issue id is known. The article title is
				// added only when selectedVerticalPosition is inside the vertical list.
				if (ifragment != null && ifragment.getIssue() != null && ifragment.getIssue().getIssueId() != null) {
					exitEvent.mParameters.put("issue", ifragment.getIssue().getIssueId());

					List<VerticalListElement> elements = ifragment.getIssue().getVerticals();
					VerticalListElement vert = null;

					if (selectedVerticalPosition >= 0 && selectedVerticalPosition < elements.size()) {
						vert = elements.get(selectedVerticalPosition);
					}

					if (vert != null) {
						exitEvent.mParameters.put("article", vert.getTitle());
					}

					exitEvent.mEventDescription = "App Exit";
					EventBus.getDefault().post(exitEvent);
				}
				finish();
				handled = true;
			}
		} else {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	@Override
	public void addBookmark(String issueID, String verticalID, String favoriteName, int verticalNumber, int favoriteType, boolean isLocalAsset) {
		// Sends message code 3 with the bookmark fields to the favorites service.
		// favoritesMessenger is only set between onStart and onStop, and a RemoteException from
		// the send is ignored.
		Message msg = Message.obtain(null, 3);
		Bundle data = new Bundle();
		data.putString("issueID",issueID);
		data.putString("verticalID",verticalID);
		data.putString("favoriteName",favoriteName);
		data.putInt("verticalNumber",verticalNumber);
		data.putInt("favoriteType",favoriteType);
		data.putBoolean("isLocal",isLocalAsset);
		msg.setData(data);
		try {
			favoritesMessenger.send(msg);
		} catch (RemoteException e) {
		}

        // The analytics event is posted only for favoriteType 2, after the message has been sent.
        if (favoriteType == 2) {
            AnalyticsEvent bookmarkEvent = new AnalyticsEvent();
            bookmarkEvent.mEventDescription = "Vertical Bookmarked";
            bookmarkEvent.mParameters.put("issue", issueID);
            bookmarkEvent.mParameters.put("article", verticalID);
            EventBus.getDefault().post(bookmarkEvent);
        }
	}

	@Override
	public void removeBookmark(String issueID, String verticalID) {
		// Message code 4 carries only the issue and vertical ids. A RemoteException is ignored as
		// in addBookmark.
		Message msg = Message.obtain(null, 4);
		Bundle data = new Bundle();
		data.putString("issueID", issueID);
		data.putString("verticalID", verticalID);
		msg.setData(data);
		try {
			favoritesMessenger.send(msg);
		} catch (RemoteException e) {
		}
	}

	@Override
	public boolean isBookmarked(String issueID, String verticalID) {
		boolean isBookmark = false;
		// Unlike add and remove, which go through the Messenger, this reads the service's static
		// instance directly. It returns false when there is no instance.
		FavoritesService service = FavoritesService.getInstance();
		if (service != null) {
			isBookmark = service.isFavorite(issueID, verticalID);
		}
		return isBookmark;
	}

	public void onEvent(SingleTapEvent event) {
		// Taps do nothing for LinksNoChrome issues. Otherwise they act only when the top back
		// stack entry is the issue entry, so nothing happens while a playlist or bookmarks screen
		// is on top.
		if (!isNoChromeIssue()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentManager.BackStackEntry backstackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
			if (backstackEntry.getName().equals(issueFragmentTag)) {
				IssueFragment ifragment = (IssueFragment) fm.findFragmentByTag(issueFragmentTag);
				ActionBar ab = getActionBar();
				ScrubberDrawer v = (ScrubberDrawer) findViewById(R.id.scrubber_drawer);

				boolean actionBarVisible = false;

				// Without a scrubber drawer, actionBarVisible stays false even when the action bar
				// is showing.
				if (v != null) {
					actionBarVisible = ab.isShowing() || v.isOpen();
				}
				// On a navigation-locked issue a tap can only toggle the chrome when it is already
				// visible, which in effect lets the user hide it but not show it.
				if (!ifragment.getIssue().isNavigationLocked() || actionBarVisible) {
					toggleActionBar();
				}
			}
		}
	}

	public void onEvent(ScrubberEvent event) {
		ActionBar ab = getActionBar();
		ScrubberDrawer v = (ScrubberDrawer) findViewById(R.id.scrubber_drawer);

		// Only the "on" action has an effect: it opens the drawer, shows the action bar and shows
		// the helper. Every other action, including "off", is ignored.
		if (event.mAction.equalsIgnoreCase("on")) {
			if (v != null && !v.isOpen()) {
				v.open();
			}

			if (ab != null && !ab.isShowing()) {
				ab.show();
			}

			if (!actionBarHelper.isVisible()) {
				actionBarHelper.show();
			}
		}
	}

	public void onEvent(LongPressEvent event) {
		// Unlike a single tap, a long press toggles the chrome without checking the back stack or
		// the navigation lock.
		if (!isNoChromeIssue()) {
			toggleActionBar();
		}
	}

	public void onEvent(InternalLinkEvent event) {
		boolean isOpen = false;
		// The destination is split on "/" into a section and an action. For example, "scrubber/on"
		// becomes a ScrubberEvent with action "on", and "toc/toggle" opens the toc when no
		// fragment is tagged "toc".
		String[] dest = event.mDestination.split("/");
		if (dest.length > 1 && dest[0].equalsIgnoreCase("scrubber")) {
			ScrubberEvent scrubEvent = new ScrubberEvent();
			scrubEvent.mAction = dest[1];
			onEvent(scrubEvent);
		} else if (dest.length > 1 && dest[0].equalsIgnoreCase("share")) {
			if (dest[1].equalsIgnoreCase("open")) {
				shareCurrentVertical();
				// The chooser is launched with the shared intent right after shareCurrentVertical
				// refreshes it, so this works even if the share menu item was never shown.
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareactionprovider_share_with_application)));
			}
		} else if (dest.length > 1 && dest[0].equalsIgnoreCase("toc")) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragTocDialog = fragmentManager.findFragmentByTag("toc");
			if (dest[1].equalsIgnoreCase("open")) {
				isOpen = true;
			} else if (dest[1].equalsIgnoreCase("close")) {
				isOpen = false;
			} else if (dest[1].equalsIgnoreCase("toggle")) {
				// An action other than open, close or toggle leaves isOpen false, so for example
				// "toc/foo" removes an open toc dialog.
				isOpen = (fragTocDialog == null);
			}
			if (isOpen) {
				FragmentManager fm = getSupportFragmentManager();
				IssueFragment ifragment = (IssueFragment) fm.findFragmentByTag(issueFragmentTag);

				MIBIssue issue = ifragment.getIssue();
				if (issue.getToc() != null) {
					TocDialogFragment dialog = TocDialogFragment.newInstance(issue);
					dialog.show(getSupportFragmentManager(), "toc");
				}
			} else {
				if (fragTocDialog != null) {
					// commitAllowingStateLoss lets the removal go through even after the
					// activity's state has been saved.
					fragmentManager.beginTransaction().remove(fragTocDialog).commitAllowingStateLoss();
				}
			}
		} else if (dest.length > 1 && dest[0].equalsIgnoreCase("bookmarks")) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragDialog = fragmentManager.findFragmentByTag("bookmarks");
			if (dest[1].equalsIgnoreCase("open")) {
				isOpen = true;
			} else if (dest[1].equalsIgnoreCase("close")) {
				isOpen = false;
			} else if (dest[1].equalsIgnoreCase("toggle")) {
				// Same rules as the toc branch. Here the fragment is looked up by the "bookmarks"
				// tag, and opening respects bookmarksFullscreen as the menu item does.
				isOpen = (fragDialog == null);
			}
			if (isOpen) {
				BookmarksDialogFragment bdf = BookmarksDialogFragment.newInstance();

				if (bookmarksFullscreen) {
					fragmentManager.beginTransaction().add(bdf, "bookmarks").addToBackStack(null).commit();
				} else {
					bdf.show(getSupportFragmentManager(), "bookmarks");
				}
			} else {
				if (fragDialog != null) {
					fragmentManager.beginTransaction().remove(fragDialog).commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * With a scrubber drawer, all chrome is hidden only when both the action bar is showing and
	 * the drawer is open. Any other mix shows all three, and the scrubber selection is synced to
	 * the pager's current page. Without a drawer, the action bar and helper are simply flipped.
	 */
	private void toggleActionBar() {
		ActionBar ab = getActionBar();
		ScrubberDrawer v = (ScrubberDrawer) findViewById(R.id.scrubber_drawer);
		if (v != null) {
			if (ab.isShowing() && v.isOpen()) {
				ab.hide();
				v.close();
				actionBarHelper.hide();
			} else {
				ab.show();
				v.open();
				actionBarHelper.show();
				ViewPager vp = (ViewPager) findViewById(R.id.pager);
				if( vp != null ) {
					ScrubberView scrubberView = (ScrubberView) findViewById(R.id.scrubber);
					scrubberView.setSelection(vp.getCurrentItem());
				}
			}
		} else {
			if (ab.isShowing()) {
				ab.hide();
				actionBarHelper.hide();
			} else {
				ab.show();
				actionBarHelper.show();
			}
		}
	}

	/**
	 * Lists assets/demo, sorts the names with ResourceNameComparator, and returns "demo/" plus the
	 * first sorted name. The check for an entry containing "demo" only decides whether a name is
	 * returned at all; otherwise the result is null.
	 */
	public String getDemoAssetName() {
		String[] files = null;
		try {
			files = getAssets().list("demo");
		} catch (IOException ioe) {
			Logger.log(logTag, ioe.getMessage());
		}

		List<String> assets = Arrays.asList(files);

		Collections.sort(assets, new ResourceNameComparator(getResources()));

		String asset = null;
		String name = "demo";
		boolean includeIt = false;

		for (int i = 0; i < assets.size(); i++) {
			if (assets.get(i).contains(name))
				includeIt = true;
		}

        if (includeIt)
			asset = name + "/" + assets.get(0);

        return asset;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// The list is created on the first attach. openIssueAt relies on this having happened
		// before it iterates the list.
		if (attachedFragments == null) {
			attachedFragments = new ArrayList<WeakReference<Fragment>>();
		}

		// Only ReaderFragment instances are tracked. Weak references keep the list from holding
		// detached fragments in memory.
		if (ReaderFragment.class.isInstance(fragment)) {
			attachedFragments.add(new WeakReference<Fragment>(fragment));
		}
	}

	/**
	 * All overloads lead into the five-argument openIssueAt. -1 means there is no start vertical
	 * to store.
	 */
	protected void openIssue(String MIBPath) {
		openIssueAt(MIBPath, -1, null, null);
	}

	protected void openIssueFromUrl(String MIBPath, String mibUrl) {
		openIssueAt(MIBPath, -1, null, null, mibUrl);
	}

	/**
	 * Implemented by subclasses. onKeyUp and the drawer item click listener call this two-argument
	 * form.
	 */
	protected abstract void openIssueAt(String MIBPath, int startVertical);

	protected void openIssueAt(String MIBPath, int startVertical, String url) {
		openIssueAt(MIBPath, startVertical, null, null, url);
	}

	protected void openIssueAt(String MIBPath, int startVertical, String articleId, String blockId) {
		openIssueAt(MIBPath, startVertical, articleId, blockId, null);
	}

	protected void openIssueAt(final String MIBPath, int startVertical, String articleId, String blockId, final String mibUrl) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		IssueFragment fragment = (IssueFragment) fm.findFragmentByTag(issueFragmentTag);
		// The old issue fragment and every still-referenced ReaderFragment are removed in one
		// transaction. The image loader's memory cache is cleared along with them. The list is
		// non-null here, because attaching the issue fragment already ran onAttachFragment.
		if (fragment != null) {
			ft.remove(fragment);

			for (WeakReference<Fragment> fragmentRef : attachedFragments) {
				Fragment frag = fragmentRef.get();
				if (frag != null) {
					ft.remove(frag);
				}
			}

			attachedFragments.clear();

			com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();

			ft.commit();
		}

		// Old share snapshots are named only by vertical position, so they must go before another
		// issue opens.
		clearExternalCache();

		// Pops the whole back stack (the previous issue entry and any screen), so the issue entry is
		// at the bottom.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ft = fm.beginTransaction();

		// For example, openIssueAt(path, 5) stores 5 under the key path in the "StartingPosition"
		// preferences.
		if (startVertical != -1) { // -1 means we don't have a valid start vertical index
			getSharedPreferences("StartingPosition", MODE_PRIVATE).edit().putInt(MIBPath, startVertical).apply();
		}

		fragment = IssueFragment.newInstance(MIBPath, mibUrl);
		ft.add(R.id.content_frame, fragment, issueFragmentTag);
		// The back stack name is issueFragmentTag. onEvent(SingleTapEvent) compares the top
		// entry's name with it.
		ft.addToBackStack(issueFragmentTag);
		ft.commit();

		// A new issue always starts with the default action bar color.
		actionBarBackground.setColor(getResources().getColor(R.color.custom_actionbar_background_color));

		final ScrubberEvent scrubReset = new ScrubberEvent();
		scrubReset.mAction = "off";
		onEvent(scrubReset);

		// Post a sticky jump to the requested article, and to its block if one is given.
		if (articleId != null) {
			// For example, articleId "a1" with blockId "b2" gives the path "/a1/b2". Sticky
			// posting keeps the event, so a subscriber that registers after this call still
			// receives it.
			JumpEvent event = new JumpEvent();
			event.mPath = "/" + articleId;
			if (blockId != null) {
				event.mPath = event.mPath + "/" + blockId;
			}
			EventBus.getDefault().postSticky(event);
		}
	}

	public void onEventMainThread(CompressEvent event) {
		// The exact class comparison skips subclasses of CompressEvent.
		if (event != null && event.getClass().equals(CompressEvent.class)) {
			// The dialog gets the entry count as its "max" argument before it is shown.
			if (event.isStarted) {
				Bundle args = new Bundle();
				args.putInt("max", event.mNumOfEntries);
				compressProgressDialog.setArguments(args);
				compressProgressDialog.show(getSupportFragmentManager(), "compress_progress");
			}

			// A finished run closes the dialog. Success with a path gives a toast. Any other
			// result deletes the partial output file, if one exists, and shows an error toast.
			if (event.isDone) {
				if (compressProgressDialog != null) {
					if (compressProgressDialog.isAdded()) {
						compressProgressDialog.dismiss();
					} else {
						// A NullPointerException from dismissing a dialog fragment that is not
						// added is ignored.
						try {
							compressProgressDialog.dismissAllowingStateLoss();
						} catch (NullPointerException npe) {
						}
					}
				}
				if (event.result && event.mMIBPath != null) {
					Toast.makeText(getApplicationContext(), R.string.compress_notification_message, Toast.LENGTH_SHORT).show();
				} else {
					if (event.mMIBPath != null) {
						File f = new File(event.mMIBPath);
						if (f.exists()) {
							Utils.deleteFile(f);
						}
					}
					Toast.makeText(getApplicationContext(), R.string.compress_error_notification_message, Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any event that is not done updates the progress, including the start event
				// itself.
				compressProgressDialog.setProgress(event.mProgress);
			}
		}
	}

	public void onEventMainThread(LoadNewMIBEvent event) {
		if (event.mMIBPath != null) {
			// A non-zero start vertical opens the issue by index. 0 counts as no index, so the
			// issue opens with the article and block ids instead. For example, 3 calls
			// openIssueAt(path, 3, url).
			if (event.mStartVertical != 0) {
				openIssueAt(event.mMIBPath, event.mStartVertical, event.mUrl);
			} else {
				openIssueAt(event.mMIBPath, -1, event.mStartVerticalId, event.mStartBlockId, event.mUrl);
			}
		}
	}

	public void onEventMainThread(LoadDemoMIBEvent event) {
		// isDestroyed only exists from API 17, so older versions check only isFinishing.
		if (!isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
			loadDemoIssue();
		}
	}

	public void onEventMainThread(AudioPlaylistEvent event) {
		// The player is null after the back key released it on exit. Events arriving after that
		// are dropped.
		if (audioPlaylistPlayer != null) {
			audioPlaylistPlayer.handleEvent(event);
		}
	}

	public void onEvent(VerticalSelectedEvent event) {
		// Kept for sharing and for the article title in the exit and share analytics events.
		selectedVerticalPosition = event.mPosition;
	}

	public void onEventMainThread(ToggleMenuItemVisibilityEvent event) {
		menuItemVisibility = event.visibility;

		// Invalidating leads to onPrepareOptionsMenu, which reads the new value.
		invalidateOptionsMenu();
	}

	public void onEventMainThread(MIBIssueAvailableEvent event) {
		invalidateOptionsMenu();
	}

	public void onEventMainThread(DecompressEvent event) {
		if (event != null && event.getClass().equals(DecompressEvent.class)) {
			if (event.isDone) {

				if (event.result && event.mDecompressPath != null) {
					// The ready-to-read dialog is shown only when the resource flag is on and the
					// path is not the demo path. getDemoIssuePath is called for this comparison,
					// so a missing demo folder also shows its failure toast. In every other
					// success case the issue opens at once.
					if (getResources().getBoolean(R.bool.notify_decompress_complete) &&
							!event.mDecompressPath.equals(getDemoIssuePath())) {
						ReadNowDialogFragment rndf = ReadNowDialogFragment.newInstance(R.string.read_now_title,
								R.string.read_now_message, event.mDecompressPath);
						rndf.show(getSupportFragmentManager(), null);
					} else {
						openIssue(event.mDecompressPath);
					}
				} else {
					// On failure, any partly written output is deleted before the error toast.
					if (event.mDecompressPath != null) {
						File f = new File(event.mDecompressPath);
						if (f.exists()) {
							Utils.deleteFile(f);
						}
					}
					Toast.makeText(getApplicationContext(), R.string.decompress_error_notification_message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void onEvent(UpdateShareEvent event) {
		// The intent is only refreshed once onCreateOptionsMenu has created the provider.
		if (shareActionProvider != null) {
			shareCurrentVertical();
			shareActionProvider.setShareIntent(shareIntent);
		}
	}

	/**
	 * Asks whether to open a freshly decompressed issue. Title, message and path are kept in the
	 * arguments bundle so they survive recreation. "Yes" posts a LoadNewMIBEvent carrying the
	 * path, which onEventMainThread(LoadNewMIBEvent) handles.
	 */
	public static class ReadNowDialogFragment extends DialogFragment {

		public static ReadNowDialogFragment newInstance(int title, int message, String path) {
			Bundle args = new Bundle();
			args.putInt("title", title);
			args.putInt("msg", message);
			args.putString("path", path);

			ReadNowDialogFragment fragment = new ReadNowDialogFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");
			int message = getArguments().getInt("msg");
			final String path = getArguments().getString("path");

			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									LoadNewMIBEvent loadNewMibEvent = new LoadNewMIBEvent();
									loadNewMibEvent.mMIBPath = path;
									EventBus.getDefault().post(loadNewMibEvent);
								}
							}
					)
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							}
					)
					.create();
		}
	}

	@Override
	public boolean onShareTargetSelected(AlvaVexShareActionProvider source, Intent intent) {
		// Posts an "Article Shared" event with the issue id, the selected vertical's title (empty
		// when none is in range) and the chosen target's short component name.
		FragmentManager fm = getSupportFragmentManager();
		IssueFragment ifragment = (IssueFragment) fm.findFragmentByTag(issueFragmentTag);

		AnalyticsEvent shareEvent = new AnalyticsEvent();
		shareEvent.mEventDescription = "Article Shared";
		shareEvent.mParameters.put("issue", ifragment.getIssue().getIssueId());

		String title = "";
		List<VerticalListElement> elements = ifragment.getIssue().getVerticals();
		VerticalListElement vert = null;

		if (selectedVerticalPosition >= 0 && selectedVerticalPosition < elements.size()) {
			vert = elements.get(selectedVerticalPosition);
		}

		if (vert != null) {
			title = vert.getTitle();
		}

		shareEvent.mParameters.put("article", title);
		shareEvent.mParameters.put("method", intent.getComponent().flattenToShortString());
		EventBus.getDefault().post(shareEvent);

		return false;
	}

	/**
	 * Needs a selected vertical inside the issue's vertical list, and does nothing otherwise. It
	 * takes a JPEG snapshot of the issue view, parses the vertical's XML for a file and text, and
	 * replaces shareIntent's extras with the streams, a subject and a text.
	 */
	protected void shareCurrentVertical() {

		FileOutputStream fos = null;
		FragmentManager fm = getSupportFragmentManager();
		IssueFragment ifragment = (IssueFragment) fm.findFragmentByTag(issueFragmentTag);

		MIBIssue issue = ifragment.getIssue();

		if (selectedVerticalPosition >= 0 && selectedVerticalPosition <= issue.getVerticals().size() - 1) {

			Bundle extras = new Bundle();

			// One snapshot per position; for example, position 2 gives vertical_2.jpg in the
			// external cache. An existing file is reused. This relies on the cache being cleared
			// whenever another issue opens.
			File imageFile = new File(getExternalCacheDir() + File.separator + "vertical_" + selectedVerticalPosition + ".jpg");
			if (!imageFile.exists()) {
				try {
					View issueView = findViewById(R.id.issueViewFrame);
					if (issueView == null) {
						// With no issue view there is nothing to draw, so no extras are changed.
						return;
					}
					Bitmap bmp = Bitmap.createBitmap(issueView.getWidth(),
							issueView.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(bmp);
					// The view is laid out at its own size before it is drawn into the bitmap.
					// requestLayout and invalidate afterwards return it to the normal layout pass.
					issueView.layout(0, 0, issueView.getWidth(), issueView.getHeight());
					issueView.draw(c);

					fos = new FileOutputStream(imageFile);
					// JPEG at quality 70.
					bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
					issueView.requestLayout();
					issueView.invalidate();
				} catch (FileNotFoundException e1) {
					// When the snapshot file cannot be opened, the intent type changes to
					// plain/text and the method carries on without a snapshot.
					shareIntent.setType("plain/text");
				} catch (IllegalArgumentException e2) {
					// createBitmap throws IllegalArgumentException for a zero width or height,
					// such as a view not yet measured. The method then returns without changing
					// the extras.
					return;
				} finally {
					if (fos != null) {
						try {
							fos.flush();
							fos.close();
						} catch (IOException e) {
							shareIntent.setType("plain/text");
						}
					}
				}
			}

			// The scale comes from the display metrics and the issue's page size, and is passed to
			// the parser with the current orientation.
			float scale = DisplayUtils.calculateScale(getResources().getDisplayMetrics(), new IssueSize(issue.getPageWidth(), issue.getPageHeight()));
			// The vertical's folder is <basePath>/verticals/<id>, and its vertical.xml is parsed
			// there.
			String path = issue.getBasePath() + "/verticals/" + issue.getVerticals().get(selectedVerticalPosition).getId();
			Vertical vertical = null;
			try {
				// A SAXException is only logged, so vertical stays null and the fallback branch
				// below applies.
				vertical = VerticalParser.parse(path + "/vertical.xml",
						getResources().getConfiguration().orientation, true, scale, issue.getBasePath(), issue.getIssueId());
			} catch (SAXException sae) {
				Logger.log(logTag, sae.getMessage());
			}

			// When the vertical names a file, both that file and the snapshot are shared.
			// Otherwise, also when it fails to parse, only the snapshot is shared, when it exists.
			if (vertical != null && vertical.getFilePath() != null && !TextUtils.isEmpty(vertical.getFilePath()) && vertical.getFilePath().length() > 0) {
				File file = new File(vertical.getFilePath());

				sharedFiles = new ArrayList<File>();
				sharedFiles.add(file);

				if (imageFile.exists()) {
					sharedFiles.add(imageFile);
				}

				sharedUris = new ArrayList<Uri>();
				Iterator<File> fileIterator = sharedFiles.iterator();
				while (fileIterator.hasNext()) {
					sharedUris.add(Uri.fromFile(fileIterator.next()));
				}
				extras.putParcelableArrayList(Intent.EXTRA_STREAM, sharedUris);
			} else {
				if (imageFile.exists()) {
					sharedUris = new ArrayList<Uri>();
					sharedUris.add(Uri.fromFile(imageFile));
					extras.putParcelableArrayList(Intent.EXTRA_STREAM, sharedUris);
				}
			}

			String verticalTitle = issue.getVerticals().get(selectedVerticalPosition).getTitle();
			String issueTitle = issue.getTitle();
			String subTitle = issue.getSubtitle();
			// For example, vertical "Intro" in issue "Spring" with no subtitle gives the subject
			// "Intro from Spring".
			extras.putString(Intent.EXTRA_SUBJECT, verticalTitle + " from " + issueTitle + (subTitle != null ? ", " + subTitle : ""));
			// The app config is only consulted while the fulfillment service is bound.
			AppConfig appConfig = fulfillmentBinder != null ? fulfillmentBinder.getService().getAppConfig() : null;
			if (vertical != null && vertical.getText() != null && vertical.getText().toString().length() > 0) {
				extras.putString(Intent.EXTRA_TEXT, vertical.getText().toString());
			} else if(appConfig != null && !TextUtils.isEmpty(appConfig.getSharingUrl()) && appConfig.getSharingUrl().length() > 0) {
                extras.putString(Intent.EXTRA_TEXT, appConfig.getSharingUrl());
            } else {
				// The text falls back through three choices: the vertical's own text, then the
				// configured sharing URL, then a store page link built from the package name.
				// isKindleFire picks which store.
				if(isKindleFire()) {
					extras.putString(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
				} else {
					extras.putString(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
				}
			}
			// replaceExtras drops all earlier extras, so streams from a previous share do not
			// carry over. When no snapshot or file exists, the intent has no EXTRA_STREAM at all.
			shareIntent.replaceExtras(extras);
		}
	}

	private void clearExternalCache() {
			// getExternalCacheDir can return null when external storage is unavailable. Clearing
			// is then skipped.
			File cacheDir = getExternalCacheDir();

			if (cacheDir != null && cacheDir.exists()) {
				File[] files = cacheDir.listFiles();
				// Only top-level entries are deleted. File.delete fails on a non-empty directory,
				// so such a directory stays.
				for (File f : files) {
					f.delete();
				}
			}

	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast posts the current connectivity state. Once connected, the receiver
			// unregisters itself, so it only watches until the connection comes back.
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

			EventBus.getDefault().post(new NetworkConnectivityEvent(isConnected));
			if (isConnected) {
				unregisterReceiver(this);
				receiverRegistered = false;
			}
		}
	};

	private ServiceConnection favoritesConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is wrapped in a Messenger, which the bookmark methods use to send their
			// messages.
			favoritesMessenger = new Messenger(service);
			favoritesBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			favoritesMessenger = null;
			favoritesBound = false;
		}
	};

	public void onEvent(NetworkConnectivityEvent event) {
		// Registers only when the event asks for it and the receiver is not already registered, so
		// repeated events do not register twice.
		if (event.startBroadcastReceiver && !receiverRegistered) {
			registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			receiverRegistered = true;
		}
	}

	protected boolean isNoChromeIssue() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		IssueFragment ifragment = (IssueFragment) fragmentManager.findFragmentByTag(issueFragmentTag);
		// True only when an issue fragment exists and its issue uses LinksNoChrome navigation.
		return ifragment != null && ifragment.getIssue().getNavigationType() == MIBIssue.NavigationType.LinksNoChrome;
	}

	/**
	 * Each Triple holds an icon resource, then a title, then an int. The click listener passes the
	 * title to openIssueAt as its first argument and the int as the start vertical.
	 */
	public class NavigationDrawerAdapter extends ArrayAdapter<Triple<Integer, String, Integer>> {

		public NavigationDrawerAdapter(Context context, int resource, List<Triple<Integer, String, Integer>> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A view is inflated only when there is none to recycle. A recycled view just gets
				// its icon, text and tag rebound.
				convertView = getLayoutInflater().inflate(R.layout.nav_drawer_item, null);
			}

			Triple<Integer, String, Integer> item = getItem(position);
			TextView text = (TextView) convertView.findViewById(R.id.navigation_drawer_item_title);
			ImageView icon = (ImageView) convertView.findViewById(R.id.navigation_drawer_item_icon);

			icon.setImageResource(item.getFirst());
			text.setText(item.getSecond());
			// The title is also stored as the row's tag.
			convertView.setTag(item.getSecond());
			return convertView;
		}
	}

	protected final AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The ListView wraps the adapter in a HeaderViewListAdapter because it has a header
			// row. List positions are therefore one ahead of adapter positions.
			ArrayAdapter<Triple<Integer, String, Integer>> adapter = (ArrayAdapter<Triple<Integer, String, Integer>>) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();

			// Position 0 is the header and is ignored. For example, list position 1 maps to
			// adapter item 0.
			if (position > 0 && position <= adapter.getCount()) {
				Triple<Integer, String, Integer> itemTriple = adapter.getItem(position - 1);
				// The item titled like the issue fragment only opens when a saved, non-demo issue
				// with an issue.xml exists. Otherwise the drawer closes with a toast.
				if (itemTriple.getSecond().equals(issueFragmentTag)) {
					SharedPreferences sharedPref = getBaseContext().getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", Context.MODE_PRIVATE);
					String path = sharedPref.getString("issue", null);

                    if (path != null && path.contains("/files/demo/demo")) {
                        path = null;
                    }

					File issueXML = new File(path + File.separator + "issue.xml");
					if (path == null) {
						drawerLayout.closeDrawer(Gravity.LEFT);
						Toast.makeText(BaseIssueActivity.this, "Issues not found,Download issues now...", Toast.LENGTH_LONG).show();
					} else if (issueXML.exists()) {
						openIssueAt(itemTriple.getSecond(), itemTriple.getThird());
						drawerList.setItemChecked(position, true);
					} else {
						drawerLayout.closeDrawer(Gravity.LEFT);
						Toast.makeText(BaseIssueActivity.this, "Issues not found,Download issues now...", Toast.LENGTH_LONG).show();
					}
				} else {
					openIssueAt(itemTriple.getSecond(), itemTriple.getThird());
					drawerList.setItemChecked(position, true);
				}
			}
		}
	};

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updating the stored intent makes later getIntent calls return this newest one.
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity directly instead of popping the fragment back stack.
		finish();
	}

	/**
	 * True for an exact manufacturer and model match, or for any model starting with "KF" whatever
	 * the manufacturer, since && binds tighter than ||.
	 */
	public static boolean isKindleFire() {
		return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire") ||
				(Build.MODEL.startsWith("KF"));
	}

	/**
	 * Checks if the application is run on an Amazon device.
	 *
	 * @return true if the application is run on an Amazon device, false otherwise
	 */
	public static boolean isAmazonDevice() {
		// Case-insensitive, unlike the exact comparisons in isKindleFire.
		return Build.MANUFACTURER.equalsIgnoreCase("amazon");
	}

	/**
	 * Asks for the user's consent to data collection, showing a dialog when the consent popup is
	 * enabled and consent has not been given yet.
	 * @return observable that emits true once consent is given, or right away when no dialog is needed
	 */
	public Observable<Boolean> requestDataConsent() {
		// The consent flag is read from the "localPreferences" file, the same file onConsentGiven
		// writes.
		SharedPreferences prefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
		boolean consentPopupEnabled = getResources().getBoolean(R.bool.brand_consent_popup_enabled);
		boolean consented = prefs.getBoolean("allowUserDataCollection", false);

		Observable<Boolean> ret;
		// When the popup is disabled or consent is already stored, a one-value true observable is
		// returned and no dialog is shown.
		if(consentPopupEnabled   && !consented) {
			// Only the first call creates the subject and shows the dialog. Later calls on this
			// instance get the same subject, and a BehaviorSubject replays its latest value to
			// late subscribers.
			if (consentSubject == null) {
				consentSubject = BehaviorSubject.create();
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(getResources().getText(R.string.user_data_collection_consent_popup_title))
						.setMessage(R.string.user_data_collection_consent_popup_text)
						.setNeutralButton(R.string.user_data_collection_consent_popup_neutral_button,
								(dialogInterface, i) -> onConsentGiven(prefs, dialogInterface, i))
						.setCancelable(false);
				// AlertDialog.Builder.setOnDismissListener exists only from API 17. On older
				// versions the subject does not complete on dismissal.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					builder.setOnDismissListener(this::onConsentDismissed);
				}
				builder.show();
			}
			ret = consentSubject;
		} else {
			ret = Observable.just(true);
		}
		return ret;
	}

	/**
	 * The consent is saved before true is emitted, so a later requestDataConsent call returns
	 * Observable.just(true) without a dialog.
	 */
	void onConsentGiven(SharedPreferences prefs, DialogInterface dialogInterface, int i) {
		prefs.edit().putBoolean("allowUserDataCollection", true).apply();
		consentSubject.onNext(true);
		consentSubject.onCompleted();
	}

	void onConsentDismissed(DialogInterface dialogInterface) {
		// Completing without a value means subscribers that were waiting get completion with no
		// true emitted.
		consentSubject.onCompleted();
	}

	/**
	 * Implemented by subclasses, and called on the main thread for each SwitchFragmentEvent once
	 * the activity is registered on the EventBus.
	 */
	public abstract void onEventMainThread(SwitchFragmentEvent switchFragmentEvent);

}
