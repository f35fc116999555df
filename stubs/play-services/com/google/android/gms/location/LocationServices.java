/*
 * Stand-in for Google Play services (this machine has no Play services app): only the members
 * HomeActivity calls. The location settings check answers from the device's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {
    /** Names the location API for GoogleApiClient.Builder.addApi. */
    public static final Object API = new Object();

    public static final SettingsClient SettingsApi = new SettingsClient();

    public static class SettingsClient {
        /**
         * SUCCESS when the GPS provider is on (the requests ask for high accuracy), else
         * RESOLUTION_REQUIRED, resolved by the location source settings screen.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Status status;
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
            } else {
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            return new PendingResult<>(new LocationSettingsResult(status));
        }
    }
}
