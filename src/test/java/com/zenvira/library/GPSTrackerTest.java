/*
 * Exercises the location tracker behind CoreActivity.gps, whose string command ("get", "device",
 * "start", "stop", "reset") returns a float, against Robolectric's shadow LocationManager. fix
 * feeds GPS positions one second apart and drains the main looper so the tracker sees each one;
 * the distance travelled is then read with "get". The second test covers the case where no
 * provider is enabled, and the pause and resume steps that stop and start tracking.
 */
package com.zenvira.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.zenvira.glowburst.free.GlowBurst;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    private ActivityController<GlowBurst> run;
    private GlowBurst activity;
    private ShadowLocationManager locations;
    /**
     * Simulated clock in milliseconds. fix adds 1000 before each use, so the first fix carries
     * 1,001,000 ms, written as 1,001,000,000,000 ns.
     */
    private long time = 1000000;

    @Before
    public void setUp() {
        run = GlowBurstRun.start("");
        activity = run.get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        GlowBurstRun.finish(run);
    }

    /** A fix from the GPS provider, one second after the previous one. */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        time += 1000;
        location.setElapsedRealtimeNanos(time * 1000000);
        locations.simulateLocation(location);
        // Idles the main looper so the tracker's listener receives the location before the caller
        // reads the distance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsJob() {
        // Before initApp("gps"), "get" answers -1. "device" reflects only the FEATURE_LOCATION
        // system feature: 1 when present, 0 when absent.
        assertEquals(-1.0f, CoreActivity.gps("get"), 0.0f);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        assertEquals(1.0f, CoreActivity.gps("device"), 0.0f);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, false);
        assertEquals(0.0f, CoreActivity.gps("device"), 0.0f);

        assertTrue(CoreActivity.initApp("gps"));
        assertEquals(0.0f, CoreActivity.gps("get"), 0.0f);
        CoreActivity.gps("start");
        // Without the fine location permission, "start" requests it and registers no listener.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CoreActivity.gps("start");
        // With the permission granted and GPS enabled, a second "start" makes no new request (the
        // last request is the same object) and shows no settings dialog.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fix(0.0, 0.0);
        fix(0.0, 0.001); // about 111 m east along the equator
        fix(0.001, 0.001); // about 111 m north
        // Distances add per step, about 111.3 m each, giving 222.6 m. The straight line from the
        // first to the last fix would be only about 157 m, so the 1 m tolerance tells the two
        // apart.
        assertEquals(222.6f, CoreActivity.gps("get"), 1.0f);

        // "reset" answers 0 and sets the total back to zero.
        assertEquals(0.0f, CoreActivity.gps("reset"), 0.0f);
        assertEquals(0.0f, CoreActivity.gps("get"), 0.0f);
        fix(0.0, 0.0); // the first fix after a reset only sets the starting point
        assertEquals(0.0f, CoreActivity.gps("get"), 0.0f);
        fix(0.0, 0.001);
        assertEquals(111.3f, CoreActivity.gps("get"), 1.0f);

        CoreActivity.gps("stop");
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // After "stop" no listener remains, so this 0.01° step, about 1.1 km, leaves the total at
        // 111.3 m.
        fix(0.0, 0.01);
        assertEquals(111.3f, CoreActivity.gps("get"), 1.0f);
    }

    @Test
    public void startWithNoProviderAsksForLocationSettings() {
        // With both providers disabled, "start" registers nothing and shows a dialog whose
        // positive button opens the system location settings.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(CoreActivity.initApp("gps"));
        CoreActivity.gps("start");
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        run.pause().resume(); // onResume starts the tracker, on network alone
        // The network provider alone is enough: exactly one listener is registered on
        // NETWORK_PROVIDER.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Pausing removes every listener, whichever provider it was on.
        run.pause();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // Resumed again so that tearDown's finish pauses a running activity.
        run.resume();
    }
}
