/*
 * Base for the app tests: before each test it starts a GatewayServer that knows version 1.0 and
 * one user, routes the app's HTTP through it by setting the JVM proxy properties, and clears them
 * after. Helpers set device state (credentials, automatic time, location providers), deliver
 * location fixes, and read or click the latest AlertDialog. idleUntil waits for work that finishes
 * off the main thread while it keeps running the main looper.
 */
package ccm.sys.worktime;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import gateway.GatewayServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Runs each test against the server stand-in of stubs/, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    static final String USER = "somchai", PASS = "Pass123";
    /**
     * Fresh for each test; subclasses may stop it and assign a new one, and stopStandIn stops
     * whichever the field holds.
     */
    GatewayServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void startStandIn() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The preferences file the tests read and seed, opened in private mode (0).
        prefs = app.getSharedPreferences("myprefrences", 0);
        server = new GatewayServer("1.0", Collections.singletonMap(USER, PASS));
        // start(0) takes a free port and returns it; the proxy then sends every http request
        // there, whatever host the app names.
        proxyTo(server.start(0));
    }

    @After
    public void stopStandIn() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Points the app at a port where nothing answers. */
    static void standInDown() throws IOException {
        // The socket is closed before returning, so nothing listens on that port and connections
        // to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyTo(socket.getLocalPort());
        }
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep and an idle, about ten seconds; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** At work: user and password saved, both location providers and automatic time on. */
    void atWork() {
        prefs.edit().putString("user", USER).putString("pass", PASS).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME, 1);
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    ShadowLocationManager device() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The device reports a position to whoever asked the provider for updates. */
    void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A fixed timestamp keeps the UTC date and time stored from fixes the same on every run.
        location.setTime(1765844000000L); // 00:13:20 GMT
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        device().simulateLocation(location);
        // Idling delivers the fix to listeners on the main looper before returning.
        shadowOf(getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void click(int button) {
        // Idles afterwards so the click's handler, and any dialog it opens, runs before the next
        // assertion.
        dialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
