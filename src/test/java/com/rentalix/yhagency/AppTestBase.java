package com.rentalix.yhagency;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Starts a fresh server stand-in for each test and points Api at it. */
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("yhagency.api", server.url());
        HomeActivity.gps = null;
        // each test has its own external storage folder, while FileProvider keeps its roots for good
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("yhagency.api");
    }

    /** A report the stand-in already holds: a round of event pidx, sent by agentId at the store. */
    protected void reportOnServer(int round, int pidx, int store, String agentId, Date when) {
        server.reports.add(new HashMap<>(Map.of("event_idx", round, "pidx", pidx, "store_idx", store, "agent_id", agentId, "regdate", when)));
    }

    /** The state UserAuthStartActivity leaves for a signed-in agent of the stand-in. */
    protected static Context signedIn(int idx, String type, String id, String name) {
        Context ctx = RuntimeEnvironment.getApplication();
        FontCache.init(ctx);
        AgentInfoPref.saveAgentInfo(ctx, new AgentAuth(idx, type, id, name));
        AgentInfoPref.saveAgentAuth(ctx);
        AgentInfoPref.saveDeviceId(ctx, "device-" + id);
        return ctx;
    }

    protected static Context signedIn() {
        return signedIn(1, "agent", "agent01", "김현장");
    }

    protected static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The device's GPS on, with a fresh fix at the given place. */
    protected static void fixAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** Home opened by a signed-in agent with the permissions and a GPS fix, until its tracker has its fixes. */
    protected static ActivityController<HomeActivity> homeWithFix(double lat, double lng) {
        signedIn();
        grantPermissions();
        fixAt(lat, lng);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return HomeActivity.gps != null && HomeActivity.gps.canGetLocation();
        });
        return home;
    }

    /** A real JPEG picture, as a camera app would write it. */
    protected static void writeJpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The message of the alert on screen. */
    protected static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Answers the alert on screen with its positive or negative button. */
    protected static void answerAlert(boolean positive) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the pending answers of Api time to arrive. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds, as the answers of Api arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
