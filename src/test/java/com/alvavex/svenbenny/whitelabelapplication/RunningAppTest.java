/*
 * Starts the whole white-label app under Robolectric against a local FulfillmentServer and walks
 * it through reading an issue, finishing a download, giving consent, sending analytics, playing a
 * playlist and tapping page blocks. Before each test, up() resets the EventBus and analytics
 * singletons and the recorded tracker state, serves a copy of the sample data whose config gains
 * analytics keys, and registers the test for AnalyticsEvents. A test prepares storage or
 * preferences with stored() and consented() and then calls launch(), which down() depends on.
 * tap() and menu() drive the activity and then idle the main looper so the app's posted work
 * completes before assertions.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.Start.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.applib.views.PlaylistDialogFragment;
import com.alvavex.svenbenny.mibkit.activities.*;
import com.alvavex.svenbenny.mibkit.events.*;
import com.alvavex.svenbenny.mibkit.utils.AudioPlaylistPlayer;
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;
import fulfillmentserver.FulfillmentServer;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.ligonier.tabletalk.R;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the running app: reading, downloads, consent, analytics, audio and page blocks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningAppTest.Device.class)
public class RunningAppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Storage path of sample issue 1001, where stored() copies it and where the download test
     * expects it unpacked.
     */
    private final String issue = ProductInfo.getIssuesPath(app) + "1001";
    /**
     * Descriptions of AnalyticsEvents in arrival order; the reading test expects the last one
     * after leaving the app to be App Exit.
     */
    private final List<String> events = new ArrayList<>();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FulfillmentServer server;
    /**
     * Set by launch(); down() tears the activity down through it, so each test must launch.
     */
    private ActivityController<App> controller;
    private App activity;

    /** The app, keeping its options menu. */
    public static class App extends WhiteLabelActivity {
        Menu menu;

        /**
         * Keeps the menu so tests can read item visibility and run items through menu().
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            this.menu = menu;
            return super.onCreateOptionsMenu(menu);
        }
    }

    /** A device's DownloadManager: ids start at 1 (Robolectric's at 0, which the app reads as none). */
    @Implements(DownloadManager.class)
    public static class Device extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            // A non-positive first id is discarded by enqueuing the same request again, so the app
            // receives the next id instead.
            return id > 0 ? id : super.enqueue(request);
        }
    }

    /**
     * Called by EventBus for each AnalyticsEvent posted while the test is registered.
     */
    public void onEvent(AnalyticsEvent event) {
        events.add(event.mEventDescription);
    }

    /** The server serves a config with Localytics and Google Analytics keys. */
    @Before
    public void up() throws Exception {
        // Clearing the bus's static instance makes the next EventBus.getDefault() build a new bus,
        // so subscribers and sticky events from an earlier test do not carry over; the analytics
        // manager's singleton field is cleared the same way.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(AnalyticsManager.class, "instance", null);
        // The recorded analytics state lives in static fields and is emptied, so each test counts
        // only its own tags and hits.
        Localytics.appKey = null;
        Localytics.tagged.clear();
        GoogleAnalytics.getInstance(app).newTracker("UA-1").sent.clear();
        EventBus.getDefault().register(this);
        // The server data is copied to a temporary folder so the config can be edited without
        // changing the shared sample data.
        File data = tmp.newFolder();
        FileUtils.copyDirectory(FulfillmentServer.DATA, data);
        File config = new File(data, "appconfig.json");
        // replaceFirst inserts the two key fields right after the first opening brace, at the
        // start of the top-level JSON object, and leaves the rest of the config as it is.
        FileUtils.write(config, FileUtils.readFileToString(config, UTF_8)
                .replaceFirst("\\{", "{\"localyticsKey\": \"lk\", \"googleAnalyticsKey\": \"UA-1\","), UTF_8);
        server = FulfillmentServer.start(18089, data);
        services();
    }

    @After
    public void down() {
        EventBus.getDefault().unregister(this);
        server.stop();
        // Runs the activity's lifecycle to its end, in order.
        controller.pause().stop().destroy();
    }

    /** The sample issue 1001 is the current issue, with the XML given added to its issue.xml and cover. */
    private void stored(String inIssue, String onCover) throws IOException {
        // Puts a fresh copy of the sample issue at the issue path before the XML is added.
        FileUtils.copyDirectory(new File(FulfillmentServer.DATA, "issues/1001"), new File(issue));
        // Inserting before the closing tag puts the XML inside that element; replace() changes
        // every occurrence, so each </slide> in the cover vertical gets the XML.
        add("issue.xml", "</issue>", inIssue);
        add("verticals/cover/vertical.xml", "</slide>", onCover);
        // The issue path is saved under the key issue in the preferences named after
        // ContentFragment; the tests that call stored() then expect this issue to be on screen at
        // launch.
        app.getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).edit().putString("issue", issue).commit();
        app.getSharedPreferences(WhiteLabelActivity.class.getName(), 0).edit().putBoolean("isFirstTime", true).commit();
    }

    private void add(String file, String before, String xml) throws IOException {
        File f = new File(issue, file);
        // Inserts xml before every occurrence of before, reading and writing the file as UTF-8.
        FileUtils.write(f, FileUtils.readFileToString(f, UTF_8).replace(before, xml + before), UTF_8);
    }

    private void consented() {
        // Stores the user-data consent flag before launch; the consent test, which does not call
        // this, sees the consent popup instead.
        app.getSharedPreferences("localPreferences", 0).edit().putBoolean("allowUserDataCollection", true).commit();
    }

    private IssueFragment reader() {
        // The issue reader is the fragment tagged Now Reading, or null when no such fragment is
        // added.
        return (IssueFragment) activity.getSupportFragmentManager().findFragmentByTag("Now Reading");
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(App.class).setup();
        activity = controller.get();
        // Launch counts as done once the Library fragment is present or a reader holds an issue,
        // within 5 s; the idle afterwards lets posted work settle.
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag("Library") != null
                || reader() != null && reader().getIssue() != null, 5000));
        idle();
    }

    private static void idle() {
        // Runs main looper tasks due in the next 500 ms, moving the Robolectric clock forward by
        // that much.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private void tap(View view, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // fx and fy are fractions of the view's size, so (.5, .2) means the horizontal middle, a
        // fifth of the way down, turned into screen coordinates.
        float x = at[0] + view.getWidth() * fx, y = at[1] + view.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        // Dispatching to the decor view routes the touch through the whole window hierarchy to the
        // view beneath it; the UP comes 50 ms after the DOWN.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void back() {
        // A complete back press needs both the down and the up key event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private Bundle started(Class<? extends Activity> type) {
        // Takes the next started activity from the application's queue, so each call consumes one
        // intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent.getExtras();
    }

    private void menu(int item) {
        activity.menu.performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void readingTapsJumpsMenuBookmarkShareAndBack() throws Exception {
        // The issue gets a table of contents with one story entry and no playlist, so the playlist
        // menu item is expected to be hidden.
        stored("<toc><entry vertical=\"story\" title=\"Story\"/></toc>", "");
        launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        ScrubberDrawer scrubber = activity.findViewById(R.id.scrubber_drawer);
        ActionBar bar = activity.getActionBar();
        assertEquals(0, pager.getCurrentItem());
        // A tap near the top middle toggles the action bar and the scrubber drawer together: the
        // first tap shows both, the second hides both.
        tap(pager, .5f, .2f);
        assertTrue(bar.isShowing() && scrubber.isOpen());
        tap(pager, .5f, .2f);
        assertFalse(bar.isShowing() || scrubber.isOpen());

        Menu menu = activity.menu;
        assertEquals(List.of(true, true, false), List.of(menu.findItem(R.id.tocActionItem).isVisible(),
                menu.findItem(R.id.bookmarksActionItem).isVisible(), menu.findItem(R.id.playlistActionItem).isVisible()));
        // Choosing the first TOC entry moves to page 1, and clicking the first scrubber thumbnail
        // then returns to page 0.
        menu(R.id.tocActionItem);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, pager.getCurrentItem());
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrubber)).getChildAt(0)).getChildAt(0).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());

        // Confirming the bookmark dialog saves the cover vertical, the page on screen, as the
        // first favorite.
        menu(R.id.bookmarksActionItem);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("cover", FavoritesService.getInstance().getFavorites().get(0).getString("verticalID"));

        // Posting an internal link with this destination starts a share chooser, and the shared
        // intent is carried in its EXTRA_INTENT.
        InternalLinkEvent share = new InternalLinkEvent();
        share.mDestination = "share/open";
        EventBus.getDefault().post(share);
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Cover from Sample, Issue 1001", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com/magazine", shared.getStringExtra(Intent.EXTRA_TEXT));
        // with no service bound and a vertical that fails to parse, the store page is shared
        ReflectionHelpers.setField(activity, "fulfillmentBinder", null);
        // A lone "<" is not well-formed XML, so the cover vertical cannot be parsed.
        FileUtils.write(new File(issue, "verticals/cover/vertical.xml"), "<", UTF_8);
        EventBus.getDefault().post(share);
        shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), shared.getStringExtra(Intent.EXTRA_TEXT));

        // With the bars shown, the first back press only hides them; the second one finishes the
        // activity.
        tap(pager, .5f, .2f);
        back();
        assertFalse(bar.isShowing() || scrubber.isOpen() || activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
        assertEquals("App Exit", events.get(events.size() - 1));
    }

    @Test
    public void finishedDownloadIsReportedOrKeptThenUnpackedAndOffered() throws Exception {
        consented();
        launch();
        // No issue is open yet, so the share item is hidden.
        assertFalse(activity.menu.findItem(R.id.shareActionItem).isVisible());
        AppController store = AppController.getInstance();
        assertTrue(await(() -> store.getProducts().findProduct(1001, 0) != null, 5000));
        server.failures.put("/delivery", 2); // the POST is sent twice
        store.downloadIssue(1001);
        idle();
        // The enqueued id is read back from the item view states; 0 there would mean no download
        // was recorded.
        long id = app.getSharedPreferences("AlvaVexStoreItemViewStates", 0).getLong("1001_downloadID", 0);
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        // The .mib file is placed next to the issue path before the request is marked successful
        // and the completion broadcast is sent.
        FileUtils.copyFile(new File(FulfillmentServer.DATA, "issues/1001.mib"), new File(issue + ".mib"));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        SharedPreferences pending = app.getSharedPreferences("DownloadCompletePreferences", 0);
        // With delivery failing on the server, the delivery is expected to be kept as pending,
        // product 1001 mapped to mib 501, while the issue is unpacked and a dialog offers it.
        assertTrue(await(() -> pending.getInt("1001", 0) == 501 && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && new File(issue, "issue.xml").exists(), 5000));
        assertTrue(app.getSharedPreferences("AlvaVexStoreItemViewStates", 0).getAll().isEmpty()); // handled once
        // Accepting the dialog opens the issue in the reader and tags the delivery for analytics.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> reader() != null && reader().getIssue() != null, 5000));
        assertTrue(Localytics.tagged.contains("event Issue Delivered {issue=501}"));

        // On the next launch the pending delivery is sent again, accepted this time, and removed
        // from the pending preferences.
        controller.pause().stop().destroy();
        launch();
        assertTrue(await(() -> !pending.contains("1001") && server.deliveries.contains("productId=1001&mibId=501"), 5000));
    }

    @Test
    public void consentStartsAnalyticsAndCrashReportingAndIsKept() throws Exception {
        launch();
        // Fabric.kits is static, so the test compares against its size before consent rather than
        // against a fixed count.
        int kits = Fabric.kits.size();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertNull(Localytics.appKey);
        // The neutral button gives consent, which starts Localytics with the served key and adds
        // one crash-reporting kit.
        popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("lk", Localytics.appKey);
        assertEquals(kits + 1, Fabric.kits.size());

        controller.pause().stop().destroy();
        // The key is cleared so the relaunch has to start analytics again from the stored consent;
        // the latest dialog still being the first popup shows that no new consent popup appeared.
        Localytics.appKey = null;
        launch();
        assertTrue(await(() -> "lk".equals(Localytics.appKey), 5000));
        assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eventsReachTheTrackers() throws Exception {
        consented();
        stored("", "");
        launch();
        assertTrue(await(() -> Localytics.appKey != null && AppController.getInstance().getProducts().findProduct(1001, 0) != null, 5000));
        // Opening the About section tags a screen view.
        activity.openIssueAt("About", 0);
        AlvaVexShareActionProvider share = (AlvaVexShareActionProvider) activity.menu.findItem(R.id.shareActionItem).getActionProvider();
        // The share target's component, class mail.Send in package mail, is expected in the event
        // in its short form, mail/.Send.
        share.onMenuItemClick(new RoboMenuItem().setIntent(new Intent().setClassName("mail", "mail.Send")));
        // A purchase of product 1001 is expected to be tagged with the price and currency listed
        // below.
        EventBus.getDefault().post(new ProductPurchasedEvent(1, AppController.getInstance().getProducts().findProduct(1001, 0)));
        assertTrue(await(() -> Localytics.tagged.size() == 3, 5000));
        assertEquals(List.of("screen About", "event Article Shared {issue=1001, method=mail/.Send, article=Cover}",
                "event Item purchased {issue=1001, price=2.99, currency=USD}"), Localytics.tagged);
        // Each of the three tags is also expected as one hit on the tracker for the served key.
        assertEquals(3, GoogleAnalytics.getInstance(app).newTracker("UA-1").sent.size());
    }

    @Test
    public void playlistLoadsShowsAndPlays() throws Exception {
        stored("<playlist><track file=\"a.mp3\" title=\"Song\"/></playlist>", "");
        // ShadowMediaPlayer prepares only data sources it has media info for, so the track file is
        // registered with a 1000 ms duration before launch.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(issue, "a.mp3"))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch();
        AudioPlaylistPlayer player = ReflectionHelpers.getField(activity, "audioPlaylistPlayer");
        assertEquals("Song", player.getItem(0).mTitle);
        assertTrue(activity.menu.findItem(R.id.playlistActionItem).isVisible());
        // The playlist item opens the dialog fragment tagged playlist, and clicking its first row
        // starts that track.
        menu(R.id.playlistActionItem);
        PlaylistDialogFragment playlist = (PlaylistDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playlist");
        assertTrue(playlist.getDialog().isShowing());
        ((ListView) playlist.getView().findViewById(R.id.playlistList)).performItemClick(null, 0, 0);
        idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void tapsOnLinkWebAreaVideoAndPanoramaReachTheirActivities() throws Exception {
        // Adds to the cover a tap area linking to a web address at the top left, a video at x 568
        // and a panorama at y 824, each 200 x 200 in the vertical's coordinates.
        stored("", "<area x=\"0\" y=\"0\" width=\"200\" height=\"200\" type=\"0\" trigger=\"tap\" href=\"https://example.com/a\"/>"
                + "<media src=\"v.mp4\" x=\"568\" y=\"0\" width=\"200\" height=\"200\" mediaType=\"2\"/>"
                + "<panorama images=\"1,2,3,4,5,6\" x=\"0\" y=\"824\" width=\"200\" height=\"200\" initFov=\"70\"/>");
        launch();
        View pager = activity.findViewById(R.id.pager);
        // Taps at 10% and 90% of the pager's size hit the area, the video and the panorama in
        // turn, and each started() call consumes one intent.
        tap(pager, .1f, .1f);
        assertEquals("https://example.com/a", started(WebViewActivity.class).getString("url"));
        tap(pager, .9f, .1f);
        assertEquals(Uri.fromFile(new File(issue, "verticals/cover/v.mp4")).toString(), started(MediaActivity.class).getString("uri"));
        tap(pager, .1f, .9f);
        assertEquals(70f, started(PanoramaActivity.class).getFloat("initfov"), 0);
        // The centre holds no block, so the tap opens the scrubber drawer instead.
        tap(pager, .5f, .5f);
        assertTrue(((ScrubberDrawer) activity.findViewById(R.id.scrubber_drawer)).isOpen());
    }
}
