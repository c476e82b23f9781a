/*
 * Exercises FulfillmentService against a local FulfillmentServer on port 18089. It checks that
 * config fetches answer null while the server is down and a shared AppConfig once it is up, that a
 * catalogue reload posts a sticky CatalogueLoadedEvent, and that download deliveries report
 * success or failure. Each test binds the service in-process through bind() and gathers results in
 * lists through callbacks. await() polls those lists while idling the main looper, so callbacks
 * posted to it can run.
 */
package com.alvavex.svenbenny.serviceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvavex.svenbenny.serviceplus.callbacks.DeliveryCallback;
import com.alvavex.svenbenny.serviceplus.events.CatalogueLoadedEvent;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

import de.greenrobot.event.EventBus;
import fulfillmentserver.FulfillmentServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FulfillmentServiceTest {
    /**
     * Set only by tests that start a server; stopServer() stops it after each test, and a test
     * that stops it itself sets it back to null.
     */
    private FulfillmentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static FulfillmentService bind() {
        FulfillmentService service = Robolectric.buildService(FulfillmentService.class).create().get();
        // onBind(null) returns the service's binder, whose getService() hands back the instance,
        // as a bound client would get it.
        return ((FulfillmentService.FulfillmentBinder) service.onBind(null)).getService();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper between
     * checks so work posted from other threads runs; the final assertTrue fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void loadsConfigOnceAndAnswersNullWhileServerIsDown() throws Exception {
        // Sticky events stay on the default bus between tests, so an earlier catalogue must be
        // cleared before checking that none was posted.
        EventBus.getDefault().removeAllStickyEvents();
        FulfillmentService service = bind();
        List<AppConfig> answers = new ArrayList<>();
        Fulfillment.ResponseHandler handler = answers::add;
        service.fetchAppConfig(handler);
        await(() -> answers.size() == 1);
        assertNull(answers.get(0));
        assertFalse(service.isConfigLoaded());

        server = FulfillmentServer.start(18089, FulfillmentServer.DATA);
        // The handler is removed and then passed in again; the test then expects exactly one more
        // answer, for two in all.
        service.removeCallback(handler);
        service.fetchAppConfig(handler);
        await(() -> answers.size() == 2);
        List<AppConfig> late = new ArrayList<>();
        // A callback added after the config has loaded is expected to get the same instance once
        // the main looper runs.
        service.addConfigCallback(late::add);
        ShadowLooper.idleMainLooper();
        AppConfig config = answers.get(1);
        assertEquals(2, answers.size());
        assertSame(config, late.get(0));
        assertSame(config, service.getAppConfig());
        assertTrue(config.isSharingEnabled());
        assertEquals("Live", config.getLiveWindowData().get(0).getLiveWindowTag());
        assertNull(config.getFlurryKey());

        // The catalogue fetched at start failed and posted nothing; a reload hands it on.
        assertNull(EventBus.getDefault().getStickyEvent(CatalogueLoadedEvent.class));
        service.reloadIssues();
        await(() -> EventBus.getDefault().getStickyEvent(CatalogueLoadedEvent.class) != null);
        CatalogueLoadedEvent catalogue = EventBus.getDefault().getStickyEvent(CatalogueLoadedEvent.class);
        assertEquals(501, catalogue.products.getJSONObject(0).getInt("mibId"));
        assertTrue(catalogue.categories.get(0).getIssueIds().contains(1001L));
    }

    @Test
    public void reportsDeliveryAndFailsWhileServerIsDown() throws Exception {
        server = FulfillmentServer.start(18089, FulfillmentServer.DATA);
        FulfillmentService service = bind();
        List<String> results = new ArrayList<>();
        DeliveryCallback callback = new DeliveryCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        };
        // The server records each delivery as a form-encoded body, with the product id first and
        // the mib id second.
        service.notifyDownloadComplete(1001, 501, callback);
        await(() -> results.size() == 1);
        assertEquals(Arrays.asList("productId=1001&mibId=501"), server.deliveries);

        server.stop();
        // Cleared so stopServer() does not stop the server a second time.
        server = null;
        service.notifyDownloadComplete(1001, 501, callback);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList("success", "failure"), results);
    }
}
