/*
 * Drives a DeckViewPager in a Robolectric activity with synthetic touches, hand-stepped scroll
 * frames and parcelled state. It checks page scrolling, the activities started by taps on slide
 * blocks, the gesture events posted on EventBus, hot-zone arithmetic and transition curves. deck()
 * and shownDeck() build a fresh three-slide pager, touch() and gestures() feed it MotionEvents
 * while advancing the main looper clock, and frames() steps the scroller. Between setUp and
 * tearDown the test instance is subscribed to the default bus. Its onEvent methods and its page
 * listener append to the shared events and selected lists that the assertions read.
 */
package com.alvavex.svenbenny.mibkit.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.adapters.SlideAdapter;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.TransitionSpec;
import com.alvavex.svenbenny.mibkit.utils.FileUtils2;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeckViewPagerTest
{
    /**
     * Text of each bus event received, in arrival order; one run of gestures() is expected to add
     * three entries while the table of contents is off.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Positions passed to onPageSelected, so assertions can check both which pages were selected
     * and in what order.
     */
    private final List<Integer> selected = new ArrayList<>();
    private Activity activity;
    /**
     * Down time of the gesture in progress; touch() sets it on ACTION_DOWN and reuses it for the
     * MOVE and UP events that follow, so they belong to the same gesture.
     */
    private long downTime;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The default bus is shared across tests, so tearDown unregisters this instance and no
        // earlier test's handlers are left on it.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown()
    {
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus finds these handlers by the method name onEvent and the parameter type; each turns
     * its event into a string such as "double 5" or "long" so whole lists can be compared.
     */
    public void onEvent(HotZoneEvent event) { events.add("zone " + event.mZone); }
    public void onEvent(DoubleTapEvent event) { events.add("double " + event.mPosition); }
    public void onEvent(LongPressEvent event) { events.add("long"); }

    /**
     * Builds an unattached pager over three slides, each made with a zero TransitionSpec; only the
     * first slide gets blocks.
     */
    private DeckViewPager deck()
    {
        ClickableAreaBlock area = new ClickableAreaBlock();
        area.setTrigger(ClickableAreaBlock.ClickableAreaTrigger.Tap);
        area.setType(ClickableAreaBlock.ClickableAreaType.INTERNAL);
        area.setUri(Uri.parse("https://example.com/"));
        List<Slide> slides = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            slides.add(new Slide(400, new TransitionSpec(0, 0)));
        // This rect is the one hit by the tap at (50, 50) in the first test, which is expected to
        // start WebViewActivity.
        slides.get(0).addBlock(area, new Rect(0, 0, 100, 100));
        MediaBlock video = new MediaBlock();
        video.setUri(area.getUri());
        // The same MediaBlock is placed twice; this first rect, x 100 to 200, is the one hit by
        // the tap at (150, 50).
        slides.get(0).addBlock(video, new Rect(100, 0, 200, 100));
        slides.get(0).addBlock(video, new Rect(200, 0, 300, 100)); // the last video made has the focus
        DeckViewPager pager = new DeckViewPager(activity);
        pager.setAdapter(new SlideAdapter(slides));
        return pager;
    }

    private DeckViewPager shownDeck()
    {
        DeckViewPager pager = deck();
        // The listener is set before the pager is attached, so the first selection of page 0
        // during the initial layout is recorded too.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position) { selected.add(position); }
        });
        // A 320 x 400 layout makes one page 400 px tall, which is why each page step moves scrollY
        // by 400.
        activity.setContentView(pager, new ViewGroup.LayoutParams(320, 400));
        // Runs the layout and any posted work before the test touches the pager.
        ShadowLooper.idleMainLooper();
        return pager;
    }

    /**
     * Sends one event to the pager, then advances the main looper by waitAfter ms so that timed
     * callbacks, such as double-tap and long-press timeouts, can run.
     */
    private void touch(DeckViewPager pager, int action, float x, float y, long waitAfter)
    {
        int[] at = new int[2];
        pager.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
        // The event is built at screen coordinates and then moved back by the pager's screen
        // offset, so its raw coordinates stay on screen while getX and getY are local; for a pager
        // at screen y 75, a touch at y 50 is built at 125 and offset back to 50.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x + at[0], y + at[1], 0);
        event.offsetLocation(-at[0], -at[1]);
        pager.dispatchTouchEvent(event);
        ShadowLooper.idleMainLooper(waitAfter, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs three gestures: a single tap at x 300, a double tap at x 150 with its taps 100 ms
     * apart, and a press at x 150 held 1000 ms, longer than the platform long-press timeout. Each
     * gesture ends with a 500 ms wait, longer than the platform double-tap timeout, so no two
     * gestures merge.
     */
    private void gestures(DeckViewPager pager)
    {
        touch(pager, MotionEvent.ACTION_DOWN, 300, 200, 0);
        touch(pager, MotionEvent.ACTION_UP, 300, 200, 500);
        touch(pager, MotionEvent.ACTION_DOWN, 150, 200, 0);
        touch(pager, MotionEvent.ACTION_UP, 150, 200, 100);
        touch(pager, MotionEvent.ACTION_DOWN, 150, 200, 0);
        touch(pager, MotionEvent.ACTION_UP, 150, 200, 500);
        touch(pager, MotionEvent.ACTION_DOWN, 150, 200, 1000);
        touch(pager, MotionEvent.ACTION_UP, 150, 200, 500);
    }

    /** Runs animation frames for the given time, drawing nothing. */
    private void frames(DeckViewPager pager, int millis)
    {
        // Each step moves the clock 10 ms before computeScroll, so the scroller sees time pass;
        // 400 ms is 40 steps, and a value that is not a multiple of 10 is rounded up to the next
        // step.
        for (int t = 0; t < millis; t += 10)
        {
            ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
    }

    /**
     * Writes the state into a Parcel and reads it back, so a state class that cannot be marshalled
     * fails here; setDataPosition(0) rewinds before reading, and the pager's class loader lets
     * readParcelable find the state class.
     */
    private static <T extends Parcelable> T parcelled(T state)
    {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(state, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(DeckViewPager.class.getClassLoader());
    }

    @Test
    public void pagesMoveAndTapsTurnIntoEvents()
    {
        DeckViewPager pager = shownDeck();
        assertEquals(Arrays.asList(0), selected);

        // A 180 px upward drag, from y 300 to y 120 in about 20 ms, is expected to settle one page
        // down, at scrollY 400 after 400 ms of frames.
        touch(pager, MotionEvent.ACTION_DOWN, 150, 300, 10);
        touch(pager, MotionEvent.ACTION_MOVE, 150, 250, 10);
        touch(pager, MotionEvent.ACTION_MOVE, 150, 120, 10);
        touch(pager, MotionEvent.ACTION_UP, 150, 120, 0);
        frames(pager, 400);
        assertEquals(400, pager.getScrollY());
        // setCurrentItem animates as well, so frames must run before scrollY reaches 800, two
        // pages of 400.
        pager.setCurrentItem(2);
        frames(pager, 400);
        assertEquals(800, pager.getScrollY());
        assertEquals(Arrays.asList(0, 1, 2), selected);
        pager.setAlpha(0.5f);
        // The state is saved at page 2 with alpha 0.5; the restore at the end checks that both
        // come back.
        Parcelable state = parcelled(pager.onSaveInstanceState());

        // Scrolling back to position 0 with a zero spec records a fourth selection, 0.
        pager.startTransition(0, new TransitionSpec(0, 0));
        frames(pager, 400);
        assertEquals(0, pager.getScrollY());
        assertEquals(Arrays.asList(0, 1, 2, 0), selected);

        // The 500 ms wait after this tap keeps it from pairing with the next tap as a double tap.
        touch(pager, MotionEvent.ACTION_DOWN, 50, 50, 0);
        touch(pager, MotionEvent.ACTION_UP, 50, 50, 500);
        assertEquals(WebViewActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        touch(pager, MotionEvent.ACTION_DOWN, 150, 50, 0);
        touch(pager, MotionEvent.ACTION_UP, 150, 50, 10);
        assertEquals(MediaActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With a 40 px margin, x 300 lies within 40 px of the right edge of the 320 px pager, so
        // the single tap in gestures() gives the right hot zone, and the double tap carries the
        // vertical position 5 set here.
        pager.setHotZoneMargin(40);
        pager.setVerticalPosition(5);
        gestures(pager);
        assertEquals(Arrays.asList("zone " + FileUtils2.HOT_ZONE_RIGHT, "double 5", "long"), events);
        // With the table of contents on, the same gestures post nothing, so the count stays at
        // three.
        pager.setTOC(true);
        gestures(pager);
        assertEquals(3, events.size());

        // The restore target is a new pager that was never attached or laid out, yet it takes both
        // the current item and the alpha from the state.
        DeckViewPager restored = deck();
        restored.onRestoreInstanceState(state);
        assertEquals(2, restored.getCurrentItem());
        assertEquals(0.5f, restored.getAlpha(), 0f);
    }

    @Test
    public void hotZonesReachFromTheScreenEdgeToTheMarginInsideThePage()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 1000;
        // With width 1000, margin 50 and this border, a non-compact touch gets a zone below x 150
        // (100 + 50) and from x 750 (1000 − 200 − 50) on. In compact mode the border has no effect
        // and the limits are x 50 and x 950, the margin from each screen edge.
        IssueBorder border = new IssueBorder(100, 200);
        int[][] cases = { // x, compact, zone with the border, zone without a border
                {149, 0, 1, 0}, {150, 0, 0, 0}, {749, 0, 0, 0}, {750, 0, 2, 0},
                {49, 1, 1, 1}, {50, 1, 0, 0}, {949, 1, 0, 0}, {950, 1, 2, 2}};
        for (int[] c : cases)
        {
            // Only x varies between cases; y 10 and ACTION_UP are the same for each one.
            MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, c[0], 10, 0);
            assertEquals(c[2], FileUtils2.computeHotZone(event, metrics, 50, border, c[1] == 1));
            // Without a border, only compact mode gives a zone at these x values; non-compact
            // touches at 149 and 750 get 0.
            assertEquals(c[3], FileUtils2.computeHotZone(event, metrics, 50, null, c[1] == 1));
        }
    }

    @Test
    public void transitionsFollowTheirInterpolatorAndOnlyTypeOneSlides()
    {
        DeckViewPager pager = shownDeck();
        Interpolator[] interpolators = {new LinearInterpolator(), new DecelerateInterpolator(),
                new AccelerateInterpolator(), new AccelerateDecelerateInterpolator()};
        // Types 0 to 3 pair with the interpolator at the same index, and the 800 px scroll to page
        // 2 is expected to take 350 ms. After 100 ms of linear frames, done is 100 / 350, about
        // 0.286, so scrollY should be about 229, within 2 px.
        for (int type = 0; type < 4; type++)
        {
            long start = SystemClock.uptimeMillis();
            pager.startTransition(2, new TransitionSpec(type, type));
            frames(pager, 100);
            float done = (SystemClock.uptimeMillis() - start) / 350f;
            assertEquals(800 * interpolators[type].getInterpolation(done), pager.getScrollY(), 2);
            int y = pager.getScrollY();
            // Page views are found by an id equal to their position, y / 400 being the page under
            // the scroll. Only type 1 is expected to shift that page down by how far the scroll
            // has gone into it, y % 400; for y 429 that is 29.
            assertEquals(type == 1 ? y % 400 : 0, pager.findViewById(y / 400).getTranslationY(), 0.01f);
            frames(pager, 400);
            assertEquals(800, pager.getScrollY());
            // Jumping back without animation is expected to clear the translation and record a 0,
            // so each round adds 2 and then 0 to selected.
            pager.setCurrentItem(0, false);
            ShadowLooper.idleMainLooper();
            assertEquals(0, pager.findViewById(0).getTranslationY(), 0f);
        }
        assertEquals(Arrays.asList(0, 2, 0, 2, 0, 2, 0, 2, 0), selected);
    }

    @Test
    public void positionSetBeforeFirstLayoutOutlivesARestore()
    {
        DeckViewPager saved = deck();
        saved.setCurrentItem(1);
        Parcelable state = parcelled(saved.onSaveInstanceState());
        DeckViewPager pager = deck();
        // Neither pager is ever laid out; the item set on the target before the restore is
        // expected to win over the saved item 1.
        pager.setCurrentItem(2);
        pager.onRestoreInstanceState(state);
        assertEquals(2, pager.getCurrentItem());
    }
}
