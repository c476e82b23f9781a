/*
 * Tests the store screens (library search, archive, subscriptions popup, account) against the
 * fulfillment server on loopback port 18089 and a created FulfillmentService, with the
 * AppController catalogue loaded before each test. Each test registers itself on the default
 * EventBus only after the catalogue is in, so onEvent collects just the events the test itself
 * causes, and last() picks the newest of a type for assertions. Helpers host a fragment in a fresh
 * Host activity and drive spinners, clicks, alerts and network state through Robolectric shadows.
 * await() idles the main looper until a condition holds. Teardown stops the server and service,
 * releases the store and clears sticky events, so the next test starts from an empty bus.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.*;
import android.content.*;
import android.graphics.PixelFormat;
import android.net.*;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.*;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.billingkit.BillingManager;
import com.alvavex.svenbenny.mibkit.interfaces.BookmarkListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.events.CatalogueLoadedEvent;
import com.alvavex.svenbenny.whitelabelapplication.alert.*;
import com.alvavex.svenbenny.whitelabelapplication.events.*;
import com.alvavex.svenbenny.whitelabelapplication.fragments.*;
import com.alvavex.svenbenny.whitelabelapplication.issues.ArchiveListFragment;

import de.greenrobot.event.EventBus;
import fulfillmentserver.FulfillmentServer;

import java.io.File;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.ligonier.tabletalk.R;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final EventBus bus = EventBus.getDefault();
    private final List<Object> events = new ArrayList<>();
    /**
     * Issue files are named by appending the product id to this path, as in issues + "1001.mib" or
     * the unpacked folder issues + "1002".
     */
    private final String issues = ProductInfo.getIssuesPath(app);
    /**
     * A singleton shared by every test: loadCatalogue inits and activates it, and stop() releases
     * it.
     */
    private final AppController store = AppController.getInstance();
    private FulfillmentServer server;
    private ServiceController<FulfillmentService> service;

    /**
     * Holds the fragment under test. As a BookmarkListener it receives the bookmark checkbox
     * calls, which the library test checks through the bookmarks list.
     */
    public static class Host extends FragmentActivity implements BookmarkListener {
        /**
         * Static, and nothing here clears it, so entries pile up across tests; the library test
         * compares the whole list, so it expects to be the only test that toggles a bookmark.
         */
        static final List<String> bookmarks = new ArrayList<>();

        /**
         * Records "+", the issue path and the local flag, for example "+" + issues + "1002false".
         * The other arguments are dropped.
         */
        public void addBookmark(String issue, String v, String name, int n, int type, boolean local) {
            bookmarks.add("+" + issue + local);
        }

        public void removeBookmark(String issue, String v) {
            bookmarks.add("-" + issue);
        }

        /**
         * Always false, so every card's bookmark box starts unchecked.
         */
        public boolean isBookmarked(String issue, String v) {
            return false;
        }
    }

    /**
     * greenrobot EventBus finds subscribers by the onEvent method name. With an Object parameter
     * this one receives every event type posted while the test is registered.
     */
    public void onEvent(Object event) {
        events.add(event);
    }

    /**
     * Polls at most 500 times at 10 ms, about 5 s, and idles the main looper each round so work
     * posted from background threads runs. Fails the test if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Waits until product 2001 of type 1 is in the catalogue, so every test sees the loaded
     * products. Registering on the bus only afterwards keeps the loading events out of events.
     */
    @Before
    public void loadCatalogue() throws Exception {
        server = FulfillmentServer.start(18089, FulfillmentServer.DATA);
        service = Robolectric.buildService(FulfillmentService.class).create();
        store.init(app);
        store.activate();
        await(() -> store.getProducts().findProduct(2001, 1) != null);
        bus.register(this);
    }

    /**
     * Clearing sticky events keeps a posted IssuePreviewEvent or CatalogueLoadedEvent from
     * reaching the next test's screens.
     */
    @After
    public void stop() {
        server.stop();
        service.destroy();
        bus.unregister(this);
        store.release();
        bus.removeAllStickyEvents();
    }

    /**
     * commitNow attaches the fragment at once, so its view exists when it is returned. Each call
     * builds a new Host.
     */
    private View show(Fragment fragment) {
        Robolectric.buildActivity(Host.class).setup().get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    /**
     * reduce keeps the later of each pair, giving the newest matching event, or null when none was
     * posted.
     */
    private <T> T last(Class<T> type) {
        return events.stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElse(null);
    }

    /**
     * Throws a NullPointerException if no ProductPurchasedEvent was posted.
     */
    private int bought() {
        return last(ProductPurchasedEvent.class).mResult;
    }

    /**
     * init(2) makes the BillingManager available. BillingController is then fed an init-complete
     * event directly, with code 0 (ready) or 3, so the test chooses which state the controller
     * sees.
     */
    private void billing(boolean ready) {
        BillingManager.INSTANCE.init(2, app);
        BillingController.getInstance().onEvent(new BillingManagerInitCompleteEvent(ready ? 0 : 3));
    }

    /**
     * Starts the alert activity with the intent the app asked for, taps the newest dialog's
     * positive button, and idles so the click's work runs before the next assertion.
     */
    private static void yes(Class<? extends Activity> alert, Intent intent) {
        Robolectric.buildActivity(alert, intent).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    /**
     * A negative type means no active network. Otherwise a connected network of that type is set,
     * for example TYPE_MOBILE for the metered case.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0
                ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // 1001 as a .mib, 1002 unpacked
    private void onDevice() throws Exception {
        // The folder must exist before issue.xml can be created in it.
        new File(issues + "1002").mkdirs();
        new File(issues + "1002/issue.xml").createNewFile();
        new File(issues + "1001.mib").createNewFile();
        // Each product re-reads its files so the new on-device state shows.
        store.getProducts().forEach(ProductInfo::refresh);
    }

    private static List<Long> shown(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(list.getAdapter().getItemId(i));
        }
        return ids;
    }

    private static void expect(ListView list, Long... ids) throws InterruptedException {
        await(() -> shown(list).equals(Arrays.asList(ids)));
    }

    /**
     * Builds a fresh view for the card with that id, with no view to reuse. An id that is not
     * shown gives index -1.
     */
    private static View card(ListView list, long id) {
        return list.getAdapter().getView(shown(list).indexOf(id), null, list);
    }

    private static void choose(View root, int spinner, int position) {
        AdapterView<?> choice = root.findViewById(spinner);
        // Calls the listener directly instead of changing the spinner's selection, so only the
        // app's reaction runs.
        choice.getOnItemSelectedListener().onItemSelected(choice, null, position, position);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void libraryShowsNarrowsAndActsOnCards() throws Exception {
        // The sticky preview with mOnlyThisProduct narrows the list to 1002 alone until state 4
        // widens it to all three. The search is case-insensitive: "spring ISSUE" leaves 1001 and
        // "ONE year" leaves 2001.
        onDevice();
        IssuePreviewEvent preview = new IssuePreviewEvent();
        preview.mProduct = new ProductInfo(app);
        preview.mProduct.setId(1002);
        preview.mProduct.setType(0);
        preview.mOnlyThisProduct = true;
        bus.postSticky(preview);
        View root = show(new SearchHostFragment());
        ListView list = root.findViewById(R.id.library_list);
        expect(list, 1002L);
        choose(root, R.id.library_state, 4);
        expect(list, 2001L, 1002L, 1001L);
        EditText search = root.findViewById(R.id.library_search);
        search.setText("spring ISSUE");
        expect(list, 1001L);
        search.setText("ONE year");
        expect(list, 2001L);
        search.setText("");
        expect(list, 2001L, 1002L, 1001L);
        click(card(list, 2001), R.id.item_subscribe);
        assertNotNull(last(SubscriptionPopupEvent.class));
        click(card(list, 2001), R.id.item_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        // states 1 to 4
        Long[][] states = {null, {1002L, 1001L}, {2001L}, {1001L}, {2001L, 1002L, 1001L}};
        for (int state = 1; state <= 4; state++) {
            choose(root, R.id.library_state, state);
            expect(list, states[state]);
        }

        // Both on-device issues count as new (2). After 1002 is previewed and 1001 opened, the
        // count is 0.
        SharedPreferences badges = app.getSharedPreferences("Badge New", Context.MODE_PRIVATE);
        assertEquals(2, badges.getInt("Badge Count", 0));
        View summer = card(list, 1002);
        click(summer, R.id.item_preview);
        assertEquals(issues + "1002", last(LoadNewMIBEvent.class).mMIBPath);
        click(card(list, 1001), R.id.item_open);
        assertEquals(issues + "1001.mib", last(DecompressIssueEvent.class).mMIBFilePath);
        assertEquals(0, badges.getInt("Badge Count", 0));
        ((CheckBox) summer.findViewById(R.id.item_bookmark)).setChecked(true);
        ((CheckBox) summer.findViewById(R.id.item_bookmark)).setChecked(false);
        // Checking then unchecking gives one add, with local false, and then one remove.
        assertEquals(Arrays.asList("+" + issues + "1002false", "-" + issues + "1002"), Host.bookmarks);
        choose(root, R.id.library_category, 2);
        expect(list, 1001L);
    }

    @Test
    public void buyThenDownloadAskingOnMeteredAndCancel() throws Exception {
        // No issue is on the device here, so previewing 1001 points at the server's URL for
        // 1001.mib.
        ListView list = show(new SearchHostFragment()).findViewById(R.id.library_list);
        await(() -> shown(list).size() == 3);
        View spring = card(list, 1001);
        click(spring, R.id.item_preview);
        assertEquals(issues + "1001", last(LoadNewMIBEvent.class).mMIBPath);
        assertEquals("http://localhost:18089/issues/1001.mib", last(LoadNewMIBEvent.class).mUrl);
        // The three purchases expect result 99 with billing not ready, 5 when ready but unpaid,
        // and 1 once the product is marked purchased.
        billing(false);
        click(spring, R.id.item_buy);
        assertEquals(99, bought());
        billing(true);
        click(spring, R.id.item_buy);
        assertEquals(5, bought());
        BillingManager.INSTANCE.markPurchasedForTest("issue_1001");
        click(spring, R.id.item_buy);
        assertEquals(1, bought());

        // With no network a toast refuses the download. On mobile an alert asks first, and only
        // after yes are the MibId (501) and download id stored and the request queued to the
        // issues path.
        network(-1);
        click(card(list, 1001), R.id.item_download);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_MOBILE);
        click(card(list, 1001), R.id.item_download);
        yes(DownloadAlertActivity.class, shadowOf(app).getNextStartedActivity());
        SharedPreferences states = app.getSharedPreferences("AlvaVexStoreItemViewStates", Context.MODE_PRIVATE);
        assertEquals(501, states.getInt("1001_MibId", 0));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(states.getLong("1001_downloadID", 0));
        assertEquals("http://localhost:18089/issues/1001.mib", shadowOf(request).getUri().toString());
        assertEquals(issues + "1001.mib", shadowOf(request).getDestination().getPath());

        // Cancelling removes the stored id and the queued request. On Wi-Fi the download starts
        // with no alert, so no yes() call is needed.
        click(card(list, 1001), R.id.item_cancel);
        yes(CancelAlertActivity.class, shadowOf(app).getNextStartedActivity());
        assertFalse(states.contains("1001_downloadID"));
        assertEquals(0, downloads.getRequestCount());
        network(ConnectivityManager.TYPE_WIFI);
        click(card(list, 1001), R.id.item_download);
        idleMainLooper();
        assertTrue(states.contains("1001_downloadID"));
    }

    @Test
    public void subscriptionsPopupAndMyAccount() throws Exception {
        billing(true);
        // The products are cleared before the popup opens, and replaying the sticky
        // CatalogueLoadedEvent refills them while it is showing. The test waits for the
        // subscription row to appear.
        store.getProducts().clearProducts();
        SubscriptionsPopupFragment popup = SubscriptionsPopupFragment.newInstance();
        popup.show(Robolectric.buildActivity(Host.class).setup().get().getSupportFragmentManager(), null);
        idleMainLooper();
        View dialog = popup.getDialog().getWindow().getDecorView();
        store.onEventMainThread(bus.getStickyEvent(CatalogueLoadedEvent.class));
        await(() -> dialog.findViewById(R.id.subscription_title) != null);
        assertEquals("One year", text(dialog, R.id.subscription_title));
        assertEquals("$19.99", text(dialog, R.id.subscription_detail));
        click(dialog, R.id.subscription_buy);
        assertEquals(2001, last(ProductPurchasedEvent.class).mProduct.getId());

        View root = show(new MyAccountFragment());
        idleMainLooper();
        assertEquals("Not subscribed", text(root, R.id.subscription_detail));
        // The old sticky catalogue is kept so the wait can tell when restore has posted a new one
        // and the text has turned to "Subscribed".
        BillingManager.INSTANCE.markPurchasedForTest("subscription_year");
        Object catalogue = bus.getStickyEvent(CatalogueLoadedEvent.class);
        click(root, R.id.account_restore);
        await(() -> bus.getStickyEvent(CatalogueLoadedEvent.class) != catalogue
                && text(root, R.id.subscription_detail).equals("Subscribed"));
    }

    @Test
    public void screensAreOpaque() {
        for (Fragment screen : List.of(new SearchHostFragment(), new FavoritesFragment(), new MyAccountFragment(),
                new AboutFragment(), new ArchiveListFragment())) {
            assertEquals(PixelFormat.OPAQUE, show(screen).getBackground().getOpacity());
        }
    }

    @Test
    public void archiveOpensAndPacksIssues() throws Exception {
        onDevice();
        // Only the unpacked 1002 is listed. Tapping the row opens its folder, and the archive
        // button packs it into a non-empty 1002.mib and drops it from the list.
        ListView list = show(new ArchiveListFragment()).findViewById(R.id.archive_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Summer", text(row, R.id.archive_title));
        list.performItemClick(row, 0, 0);
        assertEquals(issues + "1002", last(LoadNewMIBEvent.class).mMIBPath);
        click(row, R.id.archive_button);
        await(() -> list.getAdapter().getCount() == 0);
        assertTrue(new File(issues + "1002.mib").length() > 0);
    }
}
