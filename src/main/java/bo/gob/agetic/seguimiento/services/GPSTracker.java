/*
 * Tracks the device position for as long as updates are registered. The constructor calls
 * getLocation, which registers this listener with each enabled provider among GPS and network and
 * seeds the position from a last known fix. onLocationChanged then replaces the position and
 * dismisses the waiting dialog. Updates keep coming until stopUsingGPS.
 */
package bo.gob.agetic.seguimiento.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Follows the device position through the LocationManager; the progress dialog that waits for a
 * fix is dismissed when one arrives.
 */
public class GPSTracker implements LocationListener {
    /**
     * Minimum milliseconds between updates; MIN_DISTANCE is the minimum movement in metres.
     */
    private static final long MIN_TIME = 1000;
    private static final float MIN_DISTANCE = 1;

    private final Context context;
    private final ProgressDialog progressDialog;
    private LocationManager locationManager;
    private Location location;
    private boolean canGetLocation = false;

    public GPSTracker(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
        getLocation();
    }

    public Location getLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            canGetLocation = false;
            // GPS is tried first, so its last known fix is kept whenever it has one; the network
            // fix only fills a position still null.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider)) continue;
                // True as soon as one provider is enabled; with neither enabled it stays false and
                // the position is not changed.
                canGetLocation = true;
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
                if (location == null)
                    location = locationManager.getLastKnownLocation(provider);
            }
        } catch (SecurityException e) {
            // Sin permiso de ubicación no hay posición
        }
        return location;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // 0 while no fix has arrived; getLongitude does the same.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public void stopUsingGPS() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // Dismissed only while still showing, so later fixes leave the dialog alone.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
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
}
