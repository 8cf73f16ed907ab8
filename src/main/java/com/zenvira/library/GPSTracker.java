/*
 * Adds up the straight-line metres between successive location fixes. The constructor gets the
 * LocationManager from the activity. start subscribes this object to each provider that is
 * switched on, with callbacks on the main looper, and stop removes it from all of them.
 * onLocationChanged and the reader methods share distance and lastLocation under the object's
 * lock, so reset and getDistance can run between fixes from another thread. canGetLocation and
 * showSettingsAlert let a caller check the providers, and send the user to the location settings,
 * before calling start.
 */
package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

/**
 * Sums the distance between consecutive location fixes from the enabled GPS and network
 * providers. Fixes arrive on the main thread; getDistance may be read from any thread.
 */
public class GPSTracker implements LocationListener {

    private static final String TAG = "GPSTracker";

    // Updates at most once a second, at any distance change.
    private static final long MIN_TIME_BW_UPDATES = 1000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    private Activity mContext;
    private LocationManager locationManager = null;
    /**
     * Previous fix. It is null before the first fix and after reset, and in that case the next fix
     * only becomes the new starting point and adds nothing.
     */
    private Location lastLocation = null;
    private float distance = 0.0f;

    public GPSTracker(Activity context) {

        mContext = context;
        // A null activity leaves locationManager null, so start and stop return at once and
        // canGetLocation returns false.
        if (mContext == null) return;
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Listens to every enabled provider of GPS and network. A missing permission is logged.
     */
    public void start() {

        if (locationManager == null) return;
        Log.d(TAG, "Java::GPSTracker start");
        String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
        // Each provider is tried on its own, so a disabled or failing GPS provider still lets the
        // network provider be registered.
        for (String provider : providers) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Delivery on the main looper keeps onLocationChanged on the main thread even
                    // when start is called from a thread without a looper.
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                    Log.d(TAG, "Java::GPSTracker listening to " + provider);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Java::GPSTracker no permission for " + provider + ": " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Java::GPSTracker no provider " + provider + ": " + e.getMessage());
            }
        }
    }

    public void stop() {

        if (locationManager == null) return;
        Log.d(TAG, "Java::GPSTracker stop");
        try {
            // One call unregisters this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            Log.e(TAG, "Java::GPSTracker stop: " + e.getMessage());
        }
    }

    public synchronized void reset() {

        // lastLocation is cleared along with the total, so the first fix after a reset starts a
        // new track instead of adding the jump from the position before it.
        distance = 0.0f;
        lastLocation = null;
    }

    /**
     * Metres travelled since the last reset.
     */
    public synchronized float getDistance() {

        return distance;
    }

    public boolean canGetLocation() {

        // Checks only whether either provider is switched on, not whether location permission is
        // granted.
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks the user to turn location on; Settings opens the location source settings.
     */
    public void showSettingsAlert() {

        if (mContext == null) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("GPS settings");
        alertDialog.setMessage("Location is not enabled. Do you want to go to the settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system screen for location sources; the dialog does not learn what the
                // user changes there.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public synchronized void onLocationChanged(Location location) {

        // A null fix is ignored and leaves lastLocation as it was.
        if (location == null) return;
        if (lastLocation != null) {
            // Fixes from both providers share lastLocation, so a step can run from a GPS fix to a
            // network fix. Example: fixes A, B 5 m from A, and C 3 m from B give 0, then 5, then
            // 8.
            distance += lastLocation.distanceTo(location);
        }
        lastLocation = location;
        Log.v(TAG, "Java::GPSTracker location " + location.getLatitude() + "," + location.getLongitude()
                + " distance " + distance);
    }

    /**
     * Provider toggles are ignored and start is not re-run, so a provider switched on after start
     * sends no fixes until start is called again.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
