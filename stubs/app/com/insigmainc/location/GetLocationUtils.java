package com.insigmainc.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.bugfender.sdk.MyBugfender;

/**
 * Stand-in for the location library (com.insigmainc.location, not served by any registry): keeps
 * location updates requested from the system while the screen lives, which BLE scanning needs
 * on Android before 12. The app reads no position from it.
 */
public class GetLocationUtils {

    private static final String TAG = "GetLocationUtils";
    private static final long MIN_TIME_MS = 10000;

    private final Activity activity;
    private final boolean continuous;
    private final boolean useGps;
    private LocationManager locationManager;
    private boolean requested = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            MyBugfender.Log.d(TAG, "location " + location.getLatitude() + "," + location.getLongitude());
            if (!continuous) {
                stopUpdates();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * @param activity       the screen the updates belong to
     * @param callback       not used by this stand-in (the app passes null)
     * @param continuous     keep updates coming, rather than stop after the first fix
     * @param askToEnable    would ask the user to switch location on; this stand-in never asks
     * @param useGps         use the GPS provider rather than the network one
     */
    public GetLocationUtils(Activity activity, Object callback, boolean continuous, boolean askToEnable, boolean useGps) {
        this.activity = activity;
        this.continuous = continuous;
        this.useGps = useGps;
    }

    /**
     * Starts the location updates.
     */
    public void onCreate() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        LocationUpdateRequest();
    }

    /**
     * Requests updates again, if they are not running (the screen came back).
     */
    public void LocationUpdateRequest() {
        if (locationManager == null || requested) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MyBugfender.Log.d(TAG, "no location permission");
            return;
        }
        String provider = useGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, listener, Looper.getMainLooper());
            requested = true;
        } catch (RuntimeException e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Retries after the user returns from a settings screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LocationUpdateRequest();
    }

    /**
     * Retries once permissions are answered.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LocationUpdateRequest();
    }

    /**
     * Stops the updates.
     */
    public void onDestroy() {
        stopUpdates();
    }

    private void stopUpdates() {
        if (locationManager != null && requested) {
            locationManager.removeUpdates(listener);
            requested = false;
        }
    }
}
