package com.cydelor.common.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * The device's last known location, when a location permission is granted.
 */
public class LocationUtils {

    private static LocationListener updatesListener;

    private static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The newest last-known location over the enabled providers, or null without permission or
     * fix. A listener, when given, also gets the network provider's updates until
     * {@link #stopLocation(Context)}.
     */
    @SuppressLint("MissingPermission")
    public static MyLocationModel getLocation(Context context, LocationListener listener) {
        if (context == null || !hasPermission(context)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (listener != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            stopLocation(context);
            updatesListener = listener;
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
        }
        return best == null ? null : new MyLocationModel(best.getLatitude(), best.getLongitude());
    }

    /**
     * Ends the updates a listener was given in getLocation.
     */
    public static void stopLocation(Context context) {
        if (context == null || updatesListener == null) {
            return;
        }
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(updatesListener);
        }
        updatesListener = null;
    }

    public static class MyLocationModel {

        private final double latitude;

        private final double longitude;

        public MyLocationModel(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
