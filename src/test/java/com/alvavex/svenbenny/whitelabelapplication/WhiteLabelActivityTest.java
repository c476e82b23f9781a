package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.Start.*;
import static org.junit.Assert.*;

import android.app.*;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.*;

import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.*;

import de.greenrobot.event.EventBus;
import fulfillmentserver.FulfillmentServer;

import java.io.File;
import java.util.*;

import kotlin.Triple;
import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.ligonier.tabletalk.R;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WhiteLabelActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * up() copies the server's unpacked 1001 here, and stored() points the saved current issue at
     * this path.
     */
    private final String issue = ProductInfo.getIssuesPath(app) + "1001";
    private FulfillmentServer server;
    /**
     * Reassigned by each launch; down() finishes only the last one, so a test that starts several
     * activities destroys the earlier ones itself.
     */
    private ActivityController<? extends WhiteLabelActivity> controller;
    private WhiteLabelActivity activity;

    /** The app without a demo asset: only then a spinner waits for the config. */
    public static class NoDemo extends WhiteLabelActivity {
        @Override
        public String getDemoAssetName() {
            return null;
        }
    }

    @Before
    public void up() throws Exception {
        // A fresh bus: subscribers that other test classes left registered would take the events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        server = FulfillmentServer.start(18089, FulfillmentServer.DATA);
        services();
        FileUtils.copyDirectory(new File(FulfillmentServer.DATA, "issues/1001"), new File(issue));
    }

    @After
    public void down() {
        server.stop();
        // Fails if a test never assigned controller.
        controller.pause().stop().destroy();
    }

    private FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    private IssueFragment reader() {
        return (IssueFragment) fm().findFragmentByTag("Now Reading");
    }

    private boolean reading(String id, int vertical) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return reader() != null && reader().getIssue() != null && reader().getIssue().getIssueId().equals(id)
                && pager.getCurrentItem() == vertical;
    }

    private void launch(Class<? extends WhiteLabelActivity> type, String url) throws Exception {
        controller = Robolectric.buildActivity(type, link(url)).setup();
        activity = controller.get();
        // setup() has already run create through visible. The wait allows 5 s for the config and
        // catalogue to arrive.
        assertTrue(await(() -> fm().findFragmentByTag("Library") != null || reader() != null, 5000));
    }

    /** 1001 (downloaded by up) is the current issue of an earlier run. */
    private void stored() throws Exception {
        // With these two saved values, a launch opens 1001 in the reader instead of the Library,
        // as the first test checks.
        app.getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).edit().putString("issue", issue).commit();
        app.getSharedPreferences(WhiteLabelActivity.class.getName(), 0).edit().putBoolean("isFirstTime", true).commit();
    }

    /** The screen in front: the top back-stack entry. */
    private String top() throws Exception {
        // 100 ms of looper idling lets pending fragment transactions commit before the top entry
        // is read. An empty back stack makes the index -1 and throws.
        await(() -> false, 100);
        return fm().getBackStackEntryAt(fm().getBackStackEntryCount() - 1).getName();
    }

    private void back() {
        // A down and up pair, as a real key press sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void open(String url) throws Exception {
        // Delivers the link to the running activity rather than building a new one.
        controller.newIntent(link(url));
        await(() -> false, 100);
    }

    @Test
    public void startWaitsForTheConfigThenOpensLibraryOrStoredIssueAndLibraryLink() throws Exception {
        // Only created: the spinner is already showing before start. It must close once the config
        // arrives, and only then the Library opens.
        controller = Robolectric.buildActivity(NoDemo.class).create();
        activity = controller.get();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        controller.start().postCreate(null).resume().visible();
        assertTrue(await(() -> !spinner.isShowing() && fm().findFragmentByTag("Library") instanceof SearchHostFragment, 5000));
        controller.pause().stop().destroy();

        // With the server down the config fetch fails and a toast says so.
        server.stop();
        services();
        launch(WhiteLabelActivity.class, null);
        assertTrue(await(() -> ShadowToast.showedToast(app.getString(R.string.unable_to_fetch_appconfig)), 5000));
        ReflectionHelpers.setStaticField(WhiteLabelActivity.class, "startScreen", "Live");
        activity.openStartScreen(); // no config: nothing opens
        controller.pause().stop().destroy();
        server = FulfillmentServer.start(18089, FulfillmentServer.DATA);

        stored();
        launch(WhiteLabelActivity.class, null);
        assertTrue(await(() -> reading("1001", 0), 5000));
        assertNull(fm().findFragmentByTag("Library"));
        open("internal://library/open");
        assertTrue(fm().findFragmentByTag("Library") instanceof SearchHostFragment);
    }

    @Test
    public void drawerListsAndOpensTheScreens() throws Exception {
        launch(WhiteLabelActivity.class, null);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The drawer's adapter wraps the items behind one header, so click positions are one more
        // than item indexes: position 1 is "Now Reading", and 2, 3, 4 and 6 are Library,
        // Favorites, Live and About. With no issue open, "Now Reading" only shows a toast.
        ListAdapter items = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter();
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((Triple<?, ?, ?>) items.getItem(i)).getSecond());
        }
        assertEquals(List.of("Now Reading", "Library", "Favorites", "Live", "Help", "About"), titles);
        assertNotEquals(0, ((Triple<?, ?, ?>) items.getItem(3)).getFirst());
        drawer.performItemClick(null, 1, 0);
        assertEquals("Issues not found,Download issues now...", ShadowToast.getTextOfLatestToast());
        Object[][] screens = {{2, "Library", SearchHostFragment.class}, {3, "Favorites", FavoritesFragment.class},
                {4, "Live0", LiveFragment.class}, {6, "About", AboutFragment.class}};
        for (Object[] screen : screens) {
            drawer.performItemClick(null, (Integer) screen[0], 0);
            await(() -> false, 100);
            assertTrue(((Class<?>) screen[2]).isInstance(fm().findFragmentByTag((String) screen[1])));
        }
        // Choosing Library again leaves it on top, and a single back then finishes the activity.
        drawer.performItemClick(null, 2, 0);
        assertEquals("Library", top());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subscriptionDrawerHasLiveAfterNowReading() throws Exception {
        // The static flag must be set before the drawer is built during launch, and it is reset in
        // finally so other tests get the default drawer.
        WhiteLabelActivity.subscriptionMode = true;
        try {
            launch(WhiteLabelActivity.class, null);
        } finally {
            WhiteLabelActivity.subscriptionMode = false;
        }
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Read through the header wrapper, position 2 is the item right after "Now Reading".
        assertEquals("Live", ((Triple<?, ?, ?>) drawer.getAdapter().getItem(2)).getSecond());
    }

    @Test
    public void internalLinksOpenSubscriptionsPreviewAndIssueAtVertical() throws Exception {
        launch(WhiteLabelActivity.class, null);
        // Waits until the catalogue holds 1001 of type 0 before following product links.
        assertTrue(await(() -> AppController.getInstance().getProducts().findProduct(1001, 0) != null, 5000));
        open("internal://subscriptions/open");
        assertNotNull(fm().findFragmentByTag("SubscriptionsPopup"));
        // An issue link shows the library narrowed to that one product.
        open("internal://issue/1002");
        ListView library = activity.findViewById(R.id.library_list);
        assertTrue(await(() -> library.getAdapter().getCount() == 1 && library.getAdapter().getItemId(0) == 1002, 5000));
        open("internal://issue/1001/story");
        assertTrue(await(() -> reading("1001", 1), 5000));
        open("internal://library/open");
        assertEquals("Library", top());
        activity.findViewById(R.id.library_archive).performClick();
        assertEquals("Archive", top());
        // From Archive, one back leads to "Now Reading" and a second back finishes the activity.
        back();
        assertEquals("Now Reading", top());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coldStartFromAnIssueLinkKeepsItsPreview() throws Exception {
        launch(WhiteLabelActivity.class, "internal://issue/1002");
        assertTrue(await(() -> AppController.getInstance().getProducts().findProduct(1001, 0) != null, 5000));
        ListView library = activity.findViewById(R.id.library_list);
        assertTrue(await(() -> library.getAdapter().getCount() == 1 && library.getAdapter().getItemId(0) == 1002, 5000));
        // A link handled at cold start leaves exactly one back-stack entry, the narrowed library.
        assertEquals(1, fm().getBackStackEntryCount());
    }

    @Test
    public void aboutLiveFavoritesAndHelpShowTheirContent() throws Exception {
        launch(WhiteLabelActivity.class, null);
        activity.openIssueAt("About", 0);
        await(() -> false, 100);
        assertTrue(screen(activity).contains("Magazine\nVersion 1.0\n"));
        activity.openIssueAt("Live", 0);
        await(() -> false, 100);
        assertTrue(screen(activity).contains("[web] https://example.com/live\n"));

        // The bookmark makes Favorites list "Spring story", and tapping it opens 1001 at page 1.
        activity.addBookmark(issue, "story", "Spring story", 1, 2, true);
        activity.openIssueAt("Favorites", 0);
        await(() -> false, 100);
        ListView favorites = ((FavoritesFragment) fm().findFragmentByTag("Favorites")).getListView();
        assertEquals("Spring story", favorites.getAdapter().getItem(0));
        favorites.performItemClick(null, 0, 0);
        assertTrue(await(() -> reading("1001", 1), 5000));

        open("internal://help/open");
        // The help link opens the "demo" issue at page 0, unpacked under files/demo/demo.
        assertTrue(await(() -> reading("demo", 0), 5000));
        assertTrue(new File(app.getFilesDir(), "demo/demo/issue.xml").exists());
    }
}
