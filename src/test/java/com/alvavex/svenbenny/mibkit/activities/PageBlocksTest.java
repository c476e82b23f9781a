/*
 * Robolectric tests for the reader's page blocks (clickable areas, HTML, media and panorama) and
 * the activities they open. For each test, the instance subscribes to the default EventBus and
 * keeps every event it receives in events. Helpers tap a block's view and return the intent it
 * started, build the target activity from that intent, and check that a block survives a Parcel
 * round trip. Taps, long presses, touches and menu clicks are driven by hand, and main-looper time
 * is advanced to reach delayed effects such as clearing the highlight, long-press timeouts and
 * transitions.
 */
package com.alvavex.svenbenny.mibkit.activities;

import static com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.*;
import static com.alvavex.svenbenny.mibkit.utils.UrlClassifier.getPathType;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.*;
import com.alvavex.svenbenny.mibkit.model.*;
import com.alvavex.svenbenny.mibkit.utils.LinkWebViewClient;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class PageBlocksTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();

    /**
     * Takes Object, so it receives events of any type, and events.get(n) reads the n-th event
     * received in the test.
     */
    public void onEvent(Object event)
    {
        events.add(event);
    }

    @Before
    public void register()
    {
        // Registered per test and unregistered after it, so one test's events never reach another
        // test's list.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister()
    {
        EventBus.getDefault().unregister(this);
    }

    private Intent tap(AbstractBlockItem block)
    {
        // The click should start an activity. getNextStartedActivity returns the next started
        // intent not yet consumed, or null if there is none.
        block.createView(app).callOnClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent tapArea(String uri, String link, String type)
    {
        // Builds an area with a tap trigger; the type string goes through the block's own parser.
        ClickableAreaBlock area = new ClickableAreaBlock();
        area.setUri(Uri.parse(uri));
        area.setLinkUrl(link);
        area.setType(parseType(type));
        area.setTrigger(parseTrigger("tap"));
        return tap(area);
    }

    private static String started(Intent intent, String key)
    {
        return intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + intent.getStringExtra(key);
    }

    private static <T extends Parcelable> void assertRoundTrip(T block, Parcelable.Creator<T> creator)
    {
        Parcel parcel = Parcel.obtain();
        Parcel copy = Parcel.obtain();
        block.writeToParcel(parcel, 0);
        // Rewinds to the start, so createFromParcel reads what was just written rather than the
        // empty end.
        parcel.setDataPosition(0);
        creator.createFromParcel(parcel).writeToParcel(copy, 0);
        // Equal bytes mean every field that was written survives being read back and written
        // again.
        assertArrayEquals(parcel.marshall(), copy.marshall());
    }

    @Test
    public void areaTapOpensEachKindOfLink() throws Exception
    {
        File pdf = new File(app.getFilesDir(), "a.pdf");
        pdf.createNewFile();
        // A local file of type 0 opens through a chooser, and the intent wrapped inside it carries
        // the file URI.
        Intent chooser = tapArea(pdf.getPath(), null, "0").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(pdf), chooser.getData());
        // An https link of type 0 opens in WebViewActivity. An http link of type 1 goes out as the
        // data of the started intent.
        assertEquals("WebViewActivity https://a.org/", started(tapArea("https://a.org/", null, "0"), "url"));
        assertEquals("http://a.org/", tapArea("http://a.org/", null, "1").getDataString());
        // A pdf: area with a remote link starts a download into shared-files under the app's data
        // folder and keeps the link's last path segment as the file name.
        Intent download = tapArea("pdf:", "https://a.org/a.pdf", "0");
        assertEquals("AlvaVexDownloadFile https://a.org/a.pdf", started(download, "url"));
        assertEquals("/data/data/" + app.getPackageName() + "/shared-files/a.pdf", download.getStringExtra("localPath"));
        // With a local path, the same pdf: area opens the PDF viewer directly.
        assertEquals("AlvaVexPdfViewerActivity /sdcard/a.pdf", started(tapArea("pdf:", "/sdcard/a.pdf", "0"), "path"));
        // The fourth event received is an analytics event describing the link area.
        assertEquals("Link Area", ((AnalyticsEvent) events.get(3)).mEventDescription);
    }

    @Test
    public void areaLongPressHighlightAndParcel()
    {
        ClickableAreaBlock area = new ClickableAreaBlock();
        area.setTrigger(ClickableAreaTrigger.Tap);
        area.setHighlightColor(0x80FFFF00);
        View view = area.createView(app);
        // A long press posts a LongPressEvent before any tap happens.
        view.performLongClick();
        assertTrue(events.get(0) instanceof LongPressEvent);
        view.callOnClick();
        // A tap sets the highlight colour as the view's background.
        assertEquals(0x80FFFF00, ((ColorDrawable) view.getBackground()).getColor());
        // After 2.1 s of looper time the highlight is gone and the background colour is 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, ((ColorDrawable) view.getBackground()).getColor());
        assertRoundTrip(area, ClickableAreaBlock.CREATOR);
    }

    @Test
    public void webBlockMakesItsWebView()
    {
        HtmlBlock block = new HtmlBlock();
        block.setUri(Uri.parse("file:///a.html"));
        block.setWideViewport(true);
        block.setBackgroundMode(1);
        // Checked before createView, so the round trip covers only the fields set above.
        assertRoundTrip(block, HtmlBlock.CREATOR);
        WebView webView = (WebView) block.createView(app);
        // The WebView loads the block's URI as soon as it is made.
        assertEquals("file:///a.html", shadowOf(webView).getLastLoadedUrl());
        var settings = webView.getSettings();
        // JavaScript and wide viewport are on, and file pages may not reach other origins.
        assertTrue(settings.getJavaScriptEnabled() && settings.getUseWideViewPort() && !settings.getAllowUniversalAccessFromFileURLs());
        block.notifyViewEntered(true);
        // Entering the view calls the page's onViewEnteredSafeZone function through a javascript:
        // URL.
        assertEquals("javascript:onViewEnteredSafeZone(true)", shadowOf(webView).getLastLoadedUrl());
        // A down with no matching up, held for one second of looper time, counts as a long press.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(events.get(0) instanceof LongPressEvent);
        block.pause();
        // pause and resume are passed on to the WebView.
        block.resume();
        assertTrue(shadowOf(webView).wasOnPauseCalled() && shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void linkRulesAndFolderGuard() throws Exception
    {
        // Trigger names match whatever their case; an unknown name gives null.
        assertEquals(ClickableAreaTrigger.Visible, parseTrigger("VISIBLE"));
        assertNull(parseTrigger("swipe"));
        // isInsideFolder is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        var inside = ClickableAreaBlock.class.getDeclaredMethod("isInsideFolder", File.class, File.class);
        inside.setAccessible(true);
        File folder = new File("/data/shared/");
        assertEquals(true, inside.invoke(null, folder, new File(folder, "a.pdf")));
        // A ../ path that leaves the folder is refused, even though its text starts with the
        // folder.
        assertEquals(false, inside.invoke(null, folder, new File(folder, "../a.pdf")));
        // A sibling folder whose name only extends the folder's name also counts as outside.
        assertEquals(false, inside.invoke(null, folder, new File("/data/shared2/a.pdf")));
        // http gives 6, HTTPS in capitals gives 7, pdf: gives 12, and a bare relative name gives
        // 0.
        assertArrayEquals(new int[] {6, 7, 12, 0}, new int[] {getPathType(Uri.parse("http://a.org/")),
                getPathType(Uri.parse("HTTPS://a.org/")), getPathType(Uri.parse("pdf:")), getPathType(Uri.parse("a.html"))});
        LinkWebViewClient client = new LinkWebViewClient(app);
        WebView webView = new WebView(app);
        // An ordinary https URL is left for the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://a.org/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "internal://issue/12/open"));
        assertEquals("issue/12/open", ((InternalLinkEvent) events.get(0)).mDestination);
    }

    private WebViewActivity web(boolean allowExternal, Menu menu)
    {
        // allowExternal decides whether the external-browser menu item shows.
        Intent intent = new Intent(app, WebViewActivity.class).putExtras(WebViewActivity.buildArguments("https://a.org/", allowExternal));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Called by hand with the caller's menu, so the test can inspect the items the activity
        // sets on it.
        activity.onCreateOptionsMenu(menu);
        return activity;
    }

    @Test
    public void webViewLoadsHistoryReloadAndBrowser()
    {
        Menu menu = new RoboMenu(app);
        web(false, menu);
        assertFalse(menu.findItem(R.id.web_menu_external_browser_item).isVisible());
        var activity = web(true, menu = new RoboMenu(app));
        assertTrue(menu.findItem(R.id.web_menu_external_browser_item).isVisible());
        WebView webView = activity.findViewById(R.id.webview_dialog_webview);
        var web = shadowOf(webView);
        var shadow = shadowOf(activity);
        assertEquals("https://a.org/", web.getLastLoadedUrl());
        // While a page is loading, the reload item does nothing.
        web.getWebViewClient().onPageStarted(webView, null, null);
        shadow.clickMenuItem(R.id.web_menu_reload_item);
        assertEquals(0, web.getReloadInvocations());
        // Finishing the load hides the progress view and lets reload through.
        web.getWebViewClient().onPageFinished(webView, null);
        assertEquals(View.GONE, activity.findViewById(R.id.webview_dialog_loading_progress).getVisibility());
        shadow.clickMenuItem(R.id.web_menu_reload_item);
        assertEquals(1, web.getReloadInvocations());
        web.pushEntryToHistory("https://a.org/");
        web.pushEntryToHistory("https://b.org/");
        // With two history entries, a finished load plus 20 ms of looper time enables the back
        // item.
        web.getWebViewClient().onPageFinished(webView, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(activity.findViewById(R.id.web_menu_back_item).isEnabled());
        shadow.clickMenuItem(R.id.web_menu_back_item);
        // Back returns to the first entry, and forward moves to b.org again.
        assertEquals("https://a.org/", webView.getUrl());
        shadow.clickMenuItem(R.id.web_menu_forward_item);
        shadow.clickMenuItem(R.id.web_menu_external_browser_item);
        // The external-browser item opens the current page, b.org, in a new activity.
        assertEquals("https://b.org/", shadow.getNextStartedActivity().getDataString());
    }

    private <T extends Activity> ActivityController<T> start(AbstractBlockItem block, Class<T> type)
    {
        // The intent produced by tapping the block starts the activity under test.
        return Robolectric.buildActivity(type, tap(block)).setup();
    }

    private ActivityController<MediaActivity> tapVideo()
    {
        MediaBlock block = new MediaBlock();
        block.setUri(Uri.parse("file:///a.mp4"));
        block.setWidth(120);
        block.setHeight(90);
        // Media type 1 at 120 by 90, with both hide-at-end and repeat set.
        block.setMediaType(1);
        block.setHideMediaAtEnd(true);
        block.setRepeatMediaAtEnd(true);
        return start(block, MediaActivity.class);
    }

    private static AlvaVexVideoView video(ActivityController<MediaActivity> controller)
    {
        return controller.get().findViewById(R.id.mediaVideoView);
    }

    private static void touch(View view, float x, float y)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up at the same point 50 ms after the down makes a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void videoPlaysKeepsStateOnRotationAndCloses()
    {
        var controller = tapVideo();
        video(controller).seekTo(4000);
        // The 4000 ms position is kept through the recreate.
        controller.recreate();
        var video = video(controller);
        assertEquals(4000, video.getCurrentPosition());
        assertEquals("file:///a.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying() && video.isLooping());
        // The block's 120 by 90 becomes the video's layout size.
        assertEquals(120 + "x" + 90, video.getLayoutParams().width + "x" + video.getLayoutParams().height);
        int[] at = new int[2];
        video.getLocationOnScreen(at);
        View group = (View) video.getParent();
        // A touch 10 px inside the video's top-left corner leaves the activity open.
        touch(group, at[0] + 10, at[1] + 10);
        assertFalse(controller.get().isFinishing());
        // A touch at (1,1) on the surrounding group finishes the activity.
        touch(group, 1, 1);
        assertTrue(controller.get().isFinishing());
        controller = tapVideo();
        // Completing playback finishes a freshly started activity, even with repeat set.
        shadowOf(video(controller)).getOnCompletionListener().onCompletion(null);
        assertTrue(controller.get().isFinishing());
    }

    private ActivityController<PanoramaActivity> tapPanorama(boolean gyro, int faces) throws Exception
    {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < faces; i++)
        {
            // Face i is written i+1 pixels wide, so a loaded bitmap's width shows which file it
            // came from; for example, 2.png is 3 wide.
            File face = new File(app.getCacheDir(), i + ".png");
            ImageIO.write(new BufferedImage(i + 1, 1, BufferedImage.TYPE_INT_RGB), "png", face);
            paths.add(face.getPath());
        }
        PanoramaBlock block = new PanoramaBlock();
        block.setImagePaths(paths);
        block.setInitFov(60);
        block.setMinFov(30);
        block.setMaxFov(90);
        block.setRotateX(10);
        block.setRotateY(20);
        block.setUpLimit(45);
        block.setDownLimit(-45);
        block.setLeftLimit(-170);
        block.setRightLimit(170);
        block.setUseGyro(gyro);
        return start(block, PanoramaActivity.class);
    }

    @Test
    public void panoramaSetsRendererUp() throws Exception
    {
        var controller = tapPanorama(false, 6);
        var renderer = controller.get().panoramaView;
        var camera = renderer.panorama.e();
        // The expected values mirror the block: fov 60, max 90, min 30, up 45, down -45, right
        // 170, left -170. rotateY 20 lands in index 0 and rotateX 10 in index 1, for both the
        // initial and the current look-at.
        assertArrayEquals(new float[] {60, 90, 30, 45, -45, 170, -170, 20, 10, 20, 10}, new float[] {camera.fov,
                camera.maxFov, camera.minFov, camera.upLimit, camera.downLimit, camera.rightLimit, camera.leftLimit,
                camera.initialLookAt[0], camera.initialLookAt[1], camera.lookAt[0], camera.lookAt[1]}, 0);
        int[] widths = new int[6];
        for (int i = 0; i < 6; i++)
            widths[i] = renderer.panorama.faces[i].bitmap.getWidth();
        // The widths show the images are not used in list order: slot 1 holds 2.png, slot 2 holds
        // 3.png, and slot 3 holds 1.png.
        assertArrayEquals(new int[] {1, 3, 4, 2, 5, 6}, widths);
        assertFalse(renderer.gyro);
        // A second activity, built with gyro on, has a renderer with gyro set.
        assertTrue(tapPanorama(true, 6).get().panoramaView.gyro);
        assertEquals("resumed", renderer.state);
        // A down at (5,7) is handled and stored as the last touch.
        assertTrue(controller.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 7, 0)));
        assertEquals(7, renderer.lastTouch.getY(), 0);
        controller.pause();
        // The renderer's state follows the activity through pause and then destroy.
        assertEquals("paused", renderer.state);
        controller.stop().destroy();
        assertEquals("destroyed", renderer.state);
        // With only one image, the first face slot stays null.
        assertNull(tapPanorama(false, 1).get().panoramaView.panorama.faces[0]);
    }
}
