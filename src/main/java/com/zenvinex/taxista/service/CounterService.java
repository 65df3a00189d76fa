/*
 * Bound service for the taximeter. onBind stores the screen's PendingIntent and registers for GPS
 * updates. onLocationChanged then measures each fix against the previous one and sends the metres
 * back under PARAM_CODE_DISTANCE. Binding must come first, because the PendingIntent and the
 * LocationManager are set only there. stopCounter or onDestroy unregisters the updates.
 */
package com.zenvinex.taxista.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zenvinex.taxista.ServicioAsignadoActivity;

/**
 * Bound by the taximeter screen: listens to GPS fixes and, for each one, sends the screen's
 * PendingIntent the metres driven since the previous fix.
 */
public class CounterService extends Service implements LocationListener {

    private static final String TAG = "CounterService";
    private final IBinder binder = new LocalBinder();
    private PendingIntent pendingIntent;
    private LocationManager locationManager;
    /**
     * The previous fix, carried from one update to the next; stopCounter does not clear it.
     */
    private Location lastLocation;

    public class LocalBinder extends Binder {
        public CounterService getService() {
            return CounterService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binding screen must put its PendingIntent under PARAM_INTENT; every distance is
        // delivered to it.
        pendingIntent = intent.getParcelableExtra(ServicioAsignadoActivity.PARAM_INTENT);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // At most one fix per 1000 ms and no minimum distance, so updates keep coming while
            // standing still, each adding close to 0 m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            // Without location permission nothing is registered and no distance is ever sent, yet
            // the binder is still returned.
            Log.e(TAG, "Sin permiso de ubicación: " + e.getMessage());
        }
        return binder;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix only sets the starting point, so it adds no distance.
        double distance = lastLocation == null ? 0 : lastLocation.distanceTo(location);
        lastLocation = location;
        // For example, with fixes A then B 12 m apart, A sends 0.0 and B sends about 12.0.
        Intent data = new Intent()
                .putExtra(ServicioAsignadoActivity.DISTANCE, distance)
                .putExtra(ServicioAsignadoActivity.PARAM_STATUS_GPS, true);
        try {
            // If the PendingIntent was cancelled, the error is logged and that fix's distance is
            // not delivered, though it is already stored as the last location.
            pendingIntent.send(this, ServicioAsignadoActivity.PARAM_CODE_DISTANCE, data);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "PendingIntent cancelado: " + e.getMessage());
        }
    }

    public void stopCounter() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onDestroy() {
        stopCounter();
        super.onDestroy();
    }
}
