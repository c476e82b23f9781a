package com.alvavex.svenbenny.whitelabelapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import fulfillmentserver.FulfillmentServer;

import java.io.*;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ligonier.tabletalk.R;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start (not a test; surefire's default includes leave it out): the server stand-in on
 * loopback, WhiteLabelActivity launched, with -Durl=internal://… as its link, then what the screen
 * shows is printed and drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Lets the app's services be bound, as a device does; Robolectric binds only what it is given. */
    static void services() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : List.of(FulfillmentService.class, FavoritesService.class, MIBDownloadService.class)) {
            // Each service class is registered with the binder its own onBind returns, keyed by an
            // intent naming that class. A later bindService with such an intent gets that binder.
            // Every call builds fresh service instances.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), Robolectric.buildService(type).create().get().onBind(null));
        }
    }

    /** Runs the main looper while background work lands, until done or the time is up. */
    static boolean await(BooleanSupplier done, int millis) throws InterruptedException {
        // The wait runs in 20 ms steps, so 3000 ms gives at most 150 rounds. Under 20 ms no round
        // runs and only the final check counts. A supplier that is always false just runs the
        // looper for the whole time.
        for (int i = 0; i < millis / 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more, so a condition met during the last round still
        // reports true.
        return done.getAsBoolean();
    }

    static Intent link(String url) {
        // A null url gives a plain launch with no link.
        return url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The texts of the visible views, then of the open dialogs, then the toasts shown. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read from the shadow's field named "text" via reflection and is
            // cast to String.
            out.append("[toast] ").append((String) ReflectionHelpers.getField(shadowOf(toast), "text")).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews print nothing. Buttons and EditTexts are TextViews, so their labels and
        // contents print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            out.append("[web] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Of the screens stacked in the content frame only the top one is seen.
            for (int i = view.getId() == R.id.content_frame ? Math.max(0, group.getChildCount() - 1) : 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private static void draw(View view, Canvas canvas) {
        canvas.save();
        // The view is centred on the canvas. A 600x400 dialog on a 1080x1920 canvas is shifted by
        // (240, 760), while the decor, which is the bitmap's own size, gets no shift.
        canvas.translate((canvas.getWidth() - view.getWidth()) / 2f, (canvas.getHeight() - view.getHeight()) / 2f);
        view.draw(canvas);
        // Restoring the canvas keeps one view's translation from carrying over to the next view
        // drawn.
        canvas.restore();
    }

    @Test
    public void start() throws Exception {
        FulfillmentServer server = FulfillmentServer.start(18089, FulfillmentServer.DATA);
        try {
            // Services must be bound before the activity is built, because binding happens while
            // it starts.
            services();
            Activity activity = Robolectric.buildActivity(WhiteLabelActivity.class, link(System.getProperty("url"))).setup().get();
            // With no condition, the looper simply runs for the full 3 s so that background
            // loading can settle.
            await(() -> false, 3000);
            System.out.print(screen(activity));

            View decor = activity.getWindow().getDecorView();
            // The decor must already be laid out, since Bitmap.createBitmap rejects a width or
            // height of zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap is transparent, so it is filled white first.
            canvas.drawColor(Color.WHITE);
            draw(decor, canvas);
            // Dialogs are drawn after the decor so that they end up on top, as on screen.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    draw(dialog.getWindow().getDecorView(), canvas);
                }
            }
            // The path is relative to the working directory, and FileOutputStream fails if target/
            // is missing.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // The server is stopped even on failure, which frees the port for the next run.
            server.stop();
        }
    }
}
