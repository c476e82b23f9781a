/*
 * Drives IssueFragment inside a Robolectric activity against a copy of fixture issue 1001 from
 * FulfillmentServer.DATA. The test subscribes to the default EventBus and records each event it
 * handles as a short string, so a whole sequence can be compared in one assertion. The first test
 * checks the startup events, the saved preferences, the first deck, page turns by hot-zone events,
 * and the download status text. The second checks that a deck keeps its slide across an activity
 * recreate and animates a jump to a slide that has a transition. Steps that queue work are
 * followed by idling the main looper before asserting.
 */
package com.alvavex.svenbenny.applib.fragments;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent;
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent;
import com.alvavex.svenbenny.applib.events.UpdateShareEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.fragments.ReaderFragment;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;

import de.greenrobot.event.EventBus;

import fulfillmentserver.FulfillmentServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IssueFragmentTest
{
    /**
     * The same URL is expected in the saved preferences and is passed to the progress and error
     * callbacks.
     */
    private static final String URL = "http://localhost:18089/issues/1001.mib";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the onEvent handlers below, in delivery order.
     */
    private final List<String> events = new ArrayList<>();
    private ViewPager pager;

    public void onEvent(ToggleMenuItemVisibilityEvent e) { events.add("menu " + e.visibility); }
    public void onEvent(MIBIssueAvailableEvent e) { events.add("available"); }
    public void onEvent(VerticalSelectedEvent e) { events.add("vertical " + e.mPosition); }
    /**
     * Scroll offset divided by page width gives the page index; for example, scrollX 1440 on a
     * 720-wide pager records share 2. It reads the pager field, so pager must be set before this
     * event arrives.
     */
    public void onEvent(UpdateShareEvent e) { events.add("share " + pager.getScrollX() / pager.getWidth()); }
    public void onEvent(SingleTapEvent e) { events.add("tap"); }
    /**
     * Records the action and the path; the "load <issue>" entry in the expected startup list comes
     * from here.
     */
    public void onEvent(AudioPlaylistEvent e) { events.add(e.mAction + " " + e.mMIBPath); }

    /**
     * Runs even when an assertion fails mid-test, so the subscription does not leak into the next
     * test.
     */
    @After
    public void tearDown()
    {
        EventBus.getDefault().unregister(this);
    }

    private static void post(Object event)
    {
        EventBus.getDefault().post(event);
        // Lets the work that subscribers queued on the main looper run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static HotZoneEvent zone(int zone)
    {
        HotZoneEvent event = new HotZoneEvent();
        event.mZone = zone;
        return event;
    }

    @Test
    public void opensTheIssueAtItsFirstVerticalAndTurnsIt() throws Exception
    {
        // The fixture is copied into a temporary folder, so the test can rewrite its files and
        // each run starts from the same content.
        File issue = tmp.newFolder("1001");
        FileUtils.copyDirectory(new File(FulfillmentServer.DATA, "issues/1001"), issue);
        // Subscribed before the fragment is added, so the startup events are recorded.
        EventBus.getDefault().register(this);

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        activity.setContentView(R.layout.activity_main);
        IssueFragment fragment = IssueFragment.newInstance(issue.getPath(), URL);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "reader").commitNow();
        pager = activity.findViewById(R.id.pager);
        // Runs the startup work still queued, so every startup event is in the list before the
        // check.
        ShadowLooper.idleMainLooper();

        // Order matters here: two menu visibility changes, then availability, the load for the
        // issue folder, the first vertical and the share for page 0.
        assertEquals("[menu 4, menu 0, available, load " + issue + ", vertical 0, share 0]", events.toString());
        assertEquals("1001", fragment.getIssue().getIssueId());
        // The ContentFragment preferences hold exactly these two entries: the issue folder path
        // and the download URL.
        assertEquals(Map.of("issue", issue.getPath(), "MIBUrl", URL), activity.getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).getAll());
        assertEquals(0, pager.getCurrentItem());
        ReaderFragment first = null;
        // Picks the ReaderFragment for pager position 0 by its position argument, because the
        // manager also holds other fragments.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
        {
            if (f instanceof ReaderFragment && f.getArguments().getInt("position") == 0)
                first = (ReaderFragment) f;
        }
        // The deck is the first child of that reader's root view. It has one slide, and that slide
        // fills the deck's height.
        DeckViewPager deck = (DeckViewPager) ((ViewGroup) first.getView()).getChildAt(0);
        assertEquals(1, deck.getCount());
        assertEquals(deck.getCurrentSlide().getHeight(), deck.getHeight());
        assertTrue(((ViewGroup) deck.findViewById(0)).getChildAt(0) instanceof ImageView);

        events.clear();
        // Zone 0 records a tap and zone 2 turns to the next vertical, as the expected list below
        // shows.
        post(zone(0));
        post(zone(2));
        // One second of looper time lets the page-turn scroll run its course.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pager.computeScroll(); // two frames end the scroll: nothing draws here
        pager.computeScroll();
        ShadowLooper.idleMainLooper();
        assertEquals("[tap, vertical 1, share 1]", events.toString());
        // The position reached, 1, is saved under the issue path; the default of -1 would mean
        // nothing was saved.
        assertEquals(1, activity.getSharedPreferences("StartingPosition", 0).getInt(issue.getPath(), -1));
        JumpEvent jump = new JumpEvent();
        jump.mPath = "/cover";
        // A jump to /cover brings the pager back to item 0.
        post(jump);
        assertEquals(0, pager.getCurrentItem());
        // The download's progress and error show on the frame.
        fragment.onIssueProgress(URL, 1, 4);
        TextView status = activity.findViewById(R.id.issueStatus);
        // A progress of 1 out of 4 shows as 25%.
        assertEquals("Downloading the issue… 25%", status.getText().toString());
        fragment.onIssueError(URL, 8);
        // The error code appears in the message unchanged.
        assertEquals("The issue could not be downloaded (error 8).", status.getText().toString());
        controller.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void deckKeepsItsSlideThroughARecreateAndAJumpRunsTheSlidesTransition() throws Exception
    {
        File issue = tmp.newFolder("1001");
        FileUtils.copyDirectory(new File(FulfillmentServer.DATA, "issues/1001"), issue);
        File cover = new File(issue, "verticals/cover/vertical.xml");
        // slide holds all of the cover vertical's slide markup, from the first "<slide" up to
        // "</vertical>".
        String xml = FileUtils.readFileToString(cover, "UTF-8"), slide = xml.substring(xml.indexOf("<slide"), xml.indexOf("</vertical>"));
        // Appends one copy unchanged and one with transition 0 changed to 1, so the cover's single
        // slide becomes three, and the last one has transition 1.
        FileUtils.writeStringToFile(cover, xml.replace("</vertical>", slide + slide.replace("transition=\"0\"", "transition=\"1\"") + "</vertical>"), "UTF-8");
        JumpEvent jump = new JumpEvent();
        jump.mPath = "/cover/1";
        // Posted as sticky before the fragment exists, so the event is still held when the reader
        // is created.
        EventBus.getDefault().postSticky(jump);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // This fragment gets no download URL.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, IssueFragment.newInstance(issue.getPath(), null)).commitNow();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        DeckViewPager deck = controller.get().findViewById(ReaderFragment.deckId(0));
        // After 400 ms the deck is still animating toward slide 1.
        assertTrue(deck.isTransitioning());
        deck.computeScroll(); // nothing draws here
        // The deck is looked up again after recreate because the activity and its views are
        // rebuilt.
        controller.recreate();
        deck = controller.get().findViewById(ReaderFragment.deckId(0));
        // The slide reached before the recreate is kept.
        assertEquals(1, deck.getCurrentItem());
        jump.mPath = "/cover/2";
        post(jump);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        deck.computeScroll();
        // After 100 ms the view with id 1 has moved down only partway, so the jump to slide 2
        // plays a transition rather than switching at once.
        assertTrue(deck.findViewById(1).getTranslationY() > 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        deck.computeScroll();
        // 300 ms later the transition has ended on slide 2.
        assertEquals(2, deck.getCurrentItem());
        controller.pause().stop().destroy();
    }
}
