package com.zenvinex.taxista.utils;

import android.content.Context;
import android.location.LocationManager;

public class TaximeterUtils {

    /**
     * Whether the GPS location provider is switched on; the taximeter counts only GPS fixes.
     */
    public static boolean isGPSLocationAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
