/*
 * Tests GPSTracker's two jobs. Update keeps a polling task scheduled on the main looper until
 * stopUsingGPS removes it. getBetterLocation chooses between a new fix and the current best by age
 * first, then accuracy, then provider.
 */
package com.rentalix.yhagency.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.rentalix.yhagency.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest extends AppTestBase {

    /**
     * A fix with only provider, time in milliseconds and accuracy in meters set, since
     * getBetterLocation is checked on these alone.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void pollingWithoutFixesEndsWithStopUsingGPS() {
        grantPermissions();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSTracker tracker = new GPSTracker(RuntimeEnvironment.getApplication());
        // GPS is enabled but has no fix, so after one second of polling a task is still scheduled.
        tracker.Update();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(1));
        assertNotEquals(Duration.ZERO, main.getNextScheduledTaskTime());

        tracker.stopUsingGPS();
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
    }

    @Test
    public void betterFixByAgeThenAccuracyThenProvider() {
        grantPermissions();
        GPSTracker tracker = new GPSTracker(RuntimeEnvironment.getApplication());
        String gps = LocationManager.GPS_PROVIDER, net = LocationManager.NETWORK_PROVIDER;
        // Time 100000 ms, accuracy 10 m. Every case below is compared against this fix.
        Location best = fix(gps, 100000, 10);

        // 31 s newer wins despite 500 m accuracy, and 31 s older loses despite 1 m accuracy, so
        // large age gaps decide before accuracy.
        Location muchNewer = fix(net, 131000, 500);
        assertSame(muchNewer, tracker.getBetterLocation(muchNewer, best));
        assertSame(best, tracker.getBetterLocation(fix(gps, 69000, 1), best));

        // 10 s older but 5 m more accurate still wins, and 1 s newer at 10.9 m wins too, so being
        // 0.9 m worse is treated as just as accurate.
        Location moreAccurate = fix(net, 90000, 5);
        assertSame(moreAccurate, tracker.getBetterLocation(moreAccurate, best));
        Location newerAsAccurate = fix(net, 101000, 10.9f);
        assertSame(newerAsAccurate, tracker.getBetterLocation(newerAsAccurate, best));
        // 1 s newer but 140 m less accurate wins only from the same provider; the same fix from
        // the network provider loses.
        Location newerWorseSameProvider = fix(gps, 101000, 150);
        assertSame(newerWorseSameProvider, tracker.getBetterLocation(newerWorseSameProvider, best));

        assertSame(best, tracker.getBetterLocation(fix(net, 101000, 150), best));
        // At 201 m worse even the same provider loses. A fix 1 s older and 10 m worse loses.
        assertSame(best, tracker.getBetterLocation(fix(gps, 101000, 211), best));
        assertSame(best, tracker.getBetterLocation(fix(gps, 99000, 20), best));
    }
}
