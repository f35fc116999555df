/*
 * Collects location fixes from the network and GPS providers and settles on a best one. Given the
 * permissions, the constructor registers this object as a LocationManager listener through
 * getLocation and starts Update. Update then adds the freshest last-known fix to locationList
 * every 250 ms until the list holds more than 10 entries, and runs getBetterLocation over the
 * latest of them to set mBestLocation. Listener callbacks append their own winners to the same
 * list, so both sources count toward that threshold. Callers check canGetLocation before reading
 * getLatitude or getLongitude, and call stopUsingGPS to end polling and updates.
 */
package com.rentalix.yhagency.tool;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * All setup happens in the Context constructor rather than in Service lifecycle methods.
 */
public class GPSTracker extends Service implements LocationListener
{
    private final String TAG = GPSTracker.class.getSimpleName();


    private  Context mContext;

    /**
     * Set by getLocation from the provider checks. canGetLocation is only ever set to true in this
     * class, never back to false.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    /**
     * Stops the settings dialog from stacking: it is set when the dialog is shown and cleared by
     * either dialog button.
     */
    boolean showAlertPopup = false;


    /**
     * mLocation holds the latest winner of getBetterLocation, which assigns it as a side effect.
     * mBestLocation is set only by Update's selection pass, and the coordinate getters prefer it.
     */
    Location mLocation;
    Location mBestLocation;

    double mLatitude;
    double mLongitude;


    /**
     * Neither of these is assigned in this class, so both keep Java's default of 0 and updates are
     * requested with no minimum time or distance.
     */
    private static long MIN_DISTANCE_CHANGE_FOR_UPDATES;

    private static long MIN_TIME_BW_UPDATES;

    /**
     * Fixes further apart in time than 30,000 ms are decided by age alone in getBetterLocation.
     */
    private static final long NEW_TIME = 1000 * 30;

    protected LocationManager locationManager;

    /**
     * Only grows: polled fixes and listener winners are both appended and nothing is removed. Its
     * size gates both the selection pass and canGetLocation.
     */
    private ArrayList<Location> locationList;

    /** Runs the polling of Update: one chain at a time, removed by stopUsingGPS. */
    private final Handler mHandler = new Handler();

    /**
     * The order matters here, because locationList and locationManager must exist before
     * getLocation and Update use them. If any permission is missing, the constructor returns
     * before either one is created.
     */
    public GPSTracker(Context context)
    {
        this.mContext = context;
        if (checkPermission() == false ) {
            return;
        }

        locationList = new ArrayList<Location>();

        locationManager = ( LocationManager )mContext.getSystemService(Context.LOCATION_SERVICE );

        getLocation();

        Update();
    }

    /**
     * Needs fine location, coarse location and external-storage write permissions all granted.
     * Missing any one makes the constructor, getLocation and getLastBestStaleLocation stop early.
     */
    boolean checkPermission() {
        return mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&  mContext.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void Update()
    {
        // Once there are 11 or more samples, Update runs one selection pass and does not schedule
        // itself again.
        if ( locationList.size() > 10 )
        {
            int i = 0;
            // Below 20 samples the whole list is scanned, and from 20 on only the last 9. For
            // example, a size of 15 scans indices 0 to 14, and a size of 25 scans 16 to 24.
            if ( locationList.size() < 20 )
            {
                i = 0;
            }
            else
            {
                i = locationList.size() -9;
            }

            for ( ; i < locationList.size() ; i++ )
            {
                // getBetterLocation also assigns mLocation, so each step compares the next sample
                // with the previous step's winner, and mBestLocation ends as the final winner.
                mBestLocation = getBetterLocation( locationList.get(i), mLocation );
            }
        }
        else
        {
            // Keep polling the last known locations until enough samples are collected
            mHandler.removeCallbacksAndMessages(null);
            // Clearing the handler just before this keeps a single pending runnable even if Update
            // is called again from elsewhere.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null result, meaning neither provider has a last-known fix, is skipped.
                    // Update is still called, so polling continues until enough samples arrive or
                    // stopUsingGPS clears the handler.
                    Location newLocation = getLastBestStaleLocation();
                    if ( newLocation != null ) {
                        locationList.add(newLocation);
                    }
                    Update();
                }
            }, 250);
        }
    }

    /**
     * Registers this listener for each enabled provider and returns mLocation as it stands. That
     * value stays null until a fix has passed through getBetterLocation, since fixes arrive later
     * through onLocationChanged.
     */
    public Location getLocation()
    {
        if (checkPermission() == false ) {
            return null;
        }

        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER );

        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER );


        if (!isGPSEnabled && !isNetworkEnabled )
        {
            // With both providers off, the settings dialog is shown only if one is not already
            // open.
            if (isGPSEnabled == false && isNetworkEnabled == false && showAlertPopup == false) {
                showAlertPopup = true;
                showSettingsAlert();
            }
        } else {
            this.canGetLocation = true;

            if (isNetworkEnabled )
            {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this
                );

                Log.d(TAG, "Network Enabled");


            }

            if (isGPSEnabled )
            {

                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this
                    );
                    Log.d(TAG, "GPS Enabled");


            }
        }
        if ( mLocation != null ) {
            Log.d(TAG, "location La = "+mLocation.getLatitude()+", Lo = "+mLocation.getLongitude());
        } else {
            Log.d(TAG, "location NULL");
        }
        return mLocation;
    }


    /**
     * Returns the preferred of two fixes and also stores it in mLocation; a null current best
     * always loses. Age decides first: a candidate 40 s newer wins and one 40 s older loses.
     * Within 30 s, accuracy decides, where accuracy is a radius in metres and smaller is better. A
     * more accurate candidate wins, and a newer one wins if it is not less accurate. A newer one
     * also wins if it comes from the same provider and is at most 200 m worse.
     */
    protected Location getBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            mLocation = location;
            return location;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > NEW_TIME;
        boolean isSignificantlyOlder = timeDelta < -NEW_TIME;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            mLocation = location;
            return location;
        } else if (isSignificantlyOlder) {
            mLocation = currentBestLocation;
            return currentBestLocation;
        }

        // The float difference is cut to an int, so a gap under 1 m counts as equal. For example,
        // 10.6 against 10.0 gives 0.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            mLocation = location;
            return location;
        } else if (isNewer && !isLessAccurate) {
            mLocation = location;
            return location;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {

            mLocation = location;
            return location;
        }
        mLocation = currentBestLocation;
        return currentBestLocation;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Takes the more recent of the two providers' last-known fixes, and network wins when their
     * times are equal. It returns mLocation instead only if that fix is strictly newer. It returns
     * null whenever neither provider has a last-known fix, even if mLocation is set.
     */
    public Location getLastBestStaleLocation() {

        if (checkPermission() == false ) {
            return null;
        }


        Location location = null;

        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (locationGPS != null && locationNet != null) {
            if (locationGPS.getTime() > locationNet.getTime()) {
                location = locationGPS;
            } else {
                location = locationNet;
            }
        } else if (locationGPS != null) {
            location = locationGPS;
        } else if (locationNet != null) {
            location = locationNet;
        }
        if (location == null) {
            return null;
        } else {
            if (mLocation == null ) {
                return location;
            } else if (location.getTime() < mLocation.getTime()) {
                return mLocation;
            } else {
                return location;
            }
        }
    }

    /**
     * Ends the 250 ms polling chain and unregisters the listener. The coordinates already gathered
     * stay readable afterwards.
     */
    public void stopUsingGPS()
    {
        mHandler.removeCallbacksAndMessages(null);
        if ( locationManager != null )
        {
            locationManager.removeUpdates( GPSTracker.this );
        }
    }

    /**
     * Prefers mBestLocation from the selection pass and caches its value. Otherwise it falls back
     * to the value last stored by onLocationChanged, and to 0.0 if neither has been set.
     */
    public double getLatitude()
    {
        if ( mBestLocation != null )
        {
            mLatitude = mBestLocation.getLatitude();
        }

        // return latitude
        return mLatitude;
    }

    public double getLongitude()
    {
        if ( mBestLocation != null )
        {
            mLongitude = mBestLocation.getLongitude();
        }

        // return longitude
        return mLongitude;
    }

    /**
     * True only after getLocation found a provider enabled and more than 10 samples have been
     * collected.
     */
    public boolean canGetLocation() {
        return this.canGetLocation && locationList.size() > 10;
    }

    /**
     * Uses mContext to build the dialog, so that context must be able to show windows, such as an
     * Activity. The confirm button opens the system location settings screen, and both buttons
     * clear showAlertPopup.
     */
    public void showSettingsAlert()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( mContext );
        alertDialog.setTitle("위치 서비스 설정");
        alertDialog.setMessage("위치 서비스 기능(GPS)을 설정해주세요.");
        alertDialog.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        showAlertPopup = false;
                        Intent intent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        mContext.startActivity( intent );
                    }
                } );
        alertDialog.setNegativeButton("취소",
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        showAlertPopup = false;
                        dialog.cancel();
                    }
                } );

        alertDialog.show();
    }

    /**
     * The winner of the merge is appended, and it is not necessarily the new fix, so the list can
     * hold the same location more than once.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if ( location != null )
        {
            mLocation = getBetterLocation( location, mLocation);
            locationList.add(mLocation);
            mLatitude = mLocation.getLatitude();
            mLongitude = mLocation.getLongitude();

        }
    }

    /**
     * The provider and status callbacks only log through L.d and do not change any state.
     */
    @Override
    public void onProviderDisabled(String provider)
    {
        sendString( "onProviderDisabled "+provider );
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        sendString( "onProviderEnabled "+provider );
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        sendString( "onStatusChanged "+provider+" : "+status+":"+printBundle(extras) );
    }
    private void sendString(String msg) {
        L.d(TAG, msg);
    }

    /**
     * Returning null means no client can bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    /**
     * Builds a debug string of the bundle's keys and values. A null bundle yields only the first
     * "extras = null" line. An exception while reading keeps whatever text was built up to that
     * point.
     */
    public static String printBundle(Bundle bundle)
    {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append( "extras = " + bundle );
            builder.append("\n");

            if ( bundle == null ) return builder.toString();

            builder.append( "++ bundle key count = " + bundle.keySet().size() );
            builder.append("\n");

            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();

            while ( it.hasNext() )
            {
                String key = it.next();
                builder.append( "key=" + key + " : " + bundle.get( key ) +"," );
            }

            builder.append("\n");
        } catch( Exception e) {

        }
        return builder.toString();
    }


}
