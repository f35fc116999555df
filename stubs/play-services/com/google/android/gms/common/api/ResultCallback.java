/*
 * Stand-in for Google Play services (this machine has no Play services app): only the members
 * HomeActivity calls. The location settings check answers from the device's own LocationManager.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
