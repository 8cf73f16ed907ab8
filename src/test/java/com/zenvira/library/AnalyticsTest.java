/*
 * Robolectric tests that check which analytics hits CoreActivity sends, by reading the hit lines
 * logged under the GAv4 tag and parsing each one into its URL-encoded fields. setUp saves the
 * default uncaught-exception handler, clears CoreActivity's static mGATracker by reflection,
 * starts a GlowBurst run and clears the log. tearDown finishes the run if one is left, restores
 * the handler and clears the tracker again. Together these keep one test's tracker, crash handler
 * or log lines from reaching the next. Tests then call initApp with analytics flags and the send
 * methods, and compare hit counts, order and field values.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvira.glowburst.free.GlowBurst;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Kept because starting analytics installs a new default handler, which must not outlive the
     * test.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    private ActivityController<GlowBurst> run;

    @Before
    public void setUp() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared before the activity starts so a tracker left by an earlier test cannot send hits
        // here.
        setTracker(null);
        run = GlowBurstRun.start("");
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        // run may already be null when a test has finished the activity itself.
        if (run != null) GlowBurstRun.finish(run);
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        setTracker(null);
    }

    private static void setTracker(Object tracker) throws Exception {
        Field field = CoreActivity.class.getDeclaredField("mGATracker");
        field.setAccessible(true);
        field.set(null, tracker);
    }

    /** The hits that reached the analytics log, each as its fields. */
    private static List<Map<String, String>> hits() throws Exception {
        List<Map<String, String>> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            Map<String, String> hit = new HashMap<>();
            // Each message is split on '&' into key=value pairs; the split limit of 2 keeps any
            // later '=' inside the value. For example, "in=100%20Coins" becomes in → "100 Coins".
            for (String pair : item.msg.split("&")) {
                String[] kv = pair.split("=", 2);
                hit.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            hits.add(hit);
        }
        return hits;
    }

    @Test
    public void initAppStartsTrackerAndReportsUncaughtExceptions() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before initApp so the analytics handler that replaces it passes crashes on to
        // this one, as the last two assertions show.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));

        // With the ads flag, the first hit carries ate=1; without that flag, the next test shows
        // no ate field at all.
        assertTrue(CoreActivity.initApp("analytics,analyticsId=UA-TEST-1,ads"));
        CoreActivity.sendGAView("Menu");
        IllegalStateException crash = new IllegalStateException("boom");
        // The current default handler is called directly rather than by throwing, so the test
        // thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        List<Map<String, String>> hits = hits();
        // Exactly two hits are expected: the Menu screen view, then the exception hit marked fatal
        // (exf=1) with a description starting with the exception class name.
        assertEquals(2, hits.size());
        assertEquals("UA-TEST-1", hits.get(0).get("tid"));
        assertEquals("1", hits.get(0).get("ate"));
        assertEquals("exception", hits.get(1).get("t"));
        assertEquals("1", hits.get(1).get("exf"));
        assertTrue(hits.get(1).get("exd").startsWith("IllegalStateException"));
        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));
    }

    @Test
    public void sendsViewsEventsAndPurchases() throws Exception {
        CoreActivity.initApp("analytics,analyticsId=UA-TEST-1,store=play");
        CoreActivity.sendGAView("Shop");
        // An event without a value still sends ev=0, while the four-argument form sends the given
        // value, 1200.
        CoreActivity.sendGAEvent("level", "won", "3");
        CoreActivity.sendGAEvent("level", "score", "3", 1200);
        // One purchase gives two hits, a transaction followed by an item. Both share the order id
        // in ti. The store define "play" becomes the affiliation, 0.99 is both revenue and item
        // price, and the quantity is 1.
        CoreActivity.sendGAMarketPurchase("coins", "order-7", "coins_100", "100 Coins", 0.99);

        List<Map<String, String>> hits = hits();
        assertEquals(5, hits.size());
        assertEquals("screenview", hits.get(0).get("t"));
        assertEquals("Shop", hits.get(0).get("cd"));
        assertFalse(hits.get(0).containsKey("ate"));
        assertEquals("event", hits.get(1).get("t"));
        assertEquals("level", hits.get(1).get("ec"));
        assertEquals("won", hits.get(1).get("ea"));
        assertEquals("3", hits.get(1).get("el"));
        assertEquals("0", hits.get(1).get("ev"));
        assertEquals("1200", hits.get(2).get("ev"));

        Map<String, String> trans = hits.get(3);
        Map<String, String> item = hits.get(4);
        assertEquals("transaction", trans.get("t"));
        assertEquals("item", item.get("t"));
        assertEquals("order-7", trans.get("ti"));
        assertEquals("order-7", item.get("ti"));
        assertEquals("play", trans.get("ta"));
        assertEquals("0.99", trans.get("tr"));
        assertEquals("0.99", item.get("ip"));
        assertEquals("1", item.get("iq"));
        assertEquals("100 Coins", item.get("in"));
        assertEquals("coins_100", item.get("ic"));
        assertEquals("coins", item.get("iv"));
        for (Map<String, String> hit : hits) assertEquals("UA-TEST-1", hit.get("tid"));
    }

    @Test
    public void purchaseAffiliationDefaultsToIap() throws Exception {
        // With no store define, the affiliation falls back to "iap".
        CoreActivity.initApp("analytics,analyticsId=UA-TEST-1");
        CoreActivity.sendGAMarketPurchase("coins", "order-8", "coins_100", "100 Coins", 1.5);

        assertEquals("iap", hits().get(0).get("ta"));
    }

    @Test
    public void nothingIsSentWithoutTrackerOrActivity() throws Exception {
        // With no tracker, because setUp cleared it, none of the send calls produce a hit.
        CoreActivity.sendGAView("Menu");
        CoreActivity.sendGAEvent("level", "won", "3");
        CoreActivity.sendGAMarketPurchase("coins", "order-9", "coins_100", "100 Coins", 0.99);
        assertTrue(hits().isEmpty());

        CoreActivity.initApp("analytics,analyticsId=UA-TEST-1");
        // sendGAMetric sends no hit and only logs a CoreActivity message beginning with its name.
        CoreActivity.sendGAMetric(1, "42");
        assertTrue(hits().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("CoreActivity").stream()
                .anyMatch(item -> item.msg.startsWith("sendGAMetric")));

        // Once the activity has finished, sends produce no hits even though a tracker was set up;
        // run is nulled so tearDown does not finish it twice.
        GlowBurstRun.finish(run);
        run = null;
        CoreActivity.sendGAView("Menu");
        CoreActivity.sendGAEvent("level", "score", "3", 5);
        assertTrue(hits().isEmpty());
    }

    @Test
    public void otherPartsEventsGoThroughTheSameTracker() throws Exception {
        GlowBurstRun.finish(run);
        // The activity is restarted with the gplus define so logging off through game services
        // sends a social/logout event carrying the same tracker id.
        run = GlowBurstRun.start("gplus");
        CoreActivity.initApp("analytics,analyticsId=UA-TEST-1,gameservices");
        CoreActivity.logoffGame("gplus", true);

        Map<String, String> hit = hits().get(0);
        assertEquals("UA-TEST-1", hit.get("tid"));
        assertEquals("social", hit.get("ec"));
        assertEquals("logout", hit.get("el"));
    }
}
