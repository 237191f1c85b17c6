/*
 * Exercises the parts that run without a button press: CheckLocation feeding fixes to the open
 * check screens, LocationNow sending one report and stopping, the connectivity broadcast and
 * StartLocation setting or cancelling the repeating alarm, and CheckStatusWorktime storing the
 * gateway's answer under the return key. Fixes come through the inherited fix helper, whose fixed
 * timestamp yields the dateUTC and timeUTC values asserted here. The last test points the app at a
 * server that accepts connections but never answers, to show that the services return before the
 * gateway does.
 */
package ccm.sys.worktime;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** What Android starts without a button: the live position, the 15-minute report, connectivity, the credential check. */
public class ServicesTest extends StandInTest {

    @Test
    public void checkScreenShowsEachFixWithItsSource() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // CheckLocation is created by hand; it registers for the fixes that fix then delivers.
        Robolectric.buildService(CheckLocation.class).create();
        TextView status = main.findViewById(R.id.txtStatus);

        fix(LocationManager.GPS_PROVIDER, 13.75, 100.5);
        // A GPS fix shows the green status and the gps icon, and stores the provider name and the
        // UTC date and time taken from the fix's timestamp.
        assertEquals("Location : GPS", status.getText().toString());
        assertEquals(Color.parseColor("#3CBB53"), status.getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gps).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.network).getVisibility());
        assertEquals("gps", prefs.getString("npro", ""));
        assertEquals("20251216", prefs.getString("dateUTC", ""));
        assertEquals("001320", prefs.getString("timeUTC", ""));

        // A network fix switches the label, color and icon, and replaces the map marker rather
        // than adding one, so markers stays at size 1.
        fix(LocationManager.NETWORK_PROVIDER, 13.8, 100.6);
        assertEquals("Location : Cell ID", status.getText().toString());
        assertEquals(Color.parseColor("#E74D43"), status.getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.network).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.gps).getVisibility());
        assertEquals("13.8", prefs.getString("nlat", ""));
        assertEquals(1, main.mMap.markers.size());
        Marker marker = main.mMap.markers.get(0);
        assertEquals(13.8, marker.position.latitude, 0);
        assertEquals(100.6, marker.position.longitude, 0);

        OtActivity ot = Robolectric.buildActivity(OtActivity.class).setup().get();
        // With both maps cleared, a fix must still update the status text on both screens.
        main.mMap = null; // the map fragments gave no map
        ot.mMap = null;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the providers' minimum time between fixes
        fix(LocationManager.GPS_PROVIDER, 13.9, 100.7);
        assertEquals("Location : GPS", status.getText().toString());
        assertEquals("Location : GPS", ((TextView) ot.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void reportSendsTheFixThenStops() throws Exception {
        atWork();
        ServiceController<LocationNow> report = Robolectric.buildService(LocationNow.class).create();

        fix(LocationManager.GPS_PROVIDER, 13.75, 100.5);
        // LocationNow stops itself after sending, so waiting for isStoppedBySelf also waits for
        // the report.
        idleUntil(() -> shadowOf(report.get()).isStoppedBySelf());
        assertEquals(USER, server.reports.get(0).get("username"));
        assertEquals("13.75", server.reports.get(0).get("latitude"));
        assertEquals("100.5", server.reports.get(0).get("longitude"));
        assertEquals("20251216", server.reports.get(0).get("date"));
        assertEquals("001320", server.reports.get(0).get("time"));
        report.destroy();
        // Destroying the service must remove its location listener from every provider.
        assertTrue(device().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void connectivityChangeSetsOrCancelsTheReports() {
        // The broadcast starts StartLocation; idle lets the receiver run on the main looper first.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(StartLocation.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // With check 11, StartLocation sets the 15-minute LocationNow alarm; with check 2 it
        // cancels it, so peek then finds none.
        prefs.edit().putString("check", "11").commit();
        Robolectric.buildService(StartLocation.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(15 * 60 * 1000, alarm.interval);
        assertEquals(LocationNow.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        prefs.edit().putString("check", "2").commit();
        Robolectric.buildService(StartLocation.class).create();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void credentialCheckStoresTheGatewaysAnswer() throws Exception {
        atWork();
        // startCommand runs the check; it reaches the gateway twice, as the wait for two reports
        // shows, and stores ok.
        Robolectric.buildService(CheckStatusWorktime.class).create().startCommand(0, 1);
        idleUntil(() -> server.reports.size() == 2 && "ok".equals(prefs.getString("return", "")));
        assertEquals(USER, server.reports.get(0).get("username"));

        // A wrong password stores error; this wait keys only on the stored value.
        prefs.edit().putString("pass", "wrong1").commit();
        Robolectric.buildService(CheckStatusWorktime.class).create().startCommand(0, 2);
        idleUntil(() -> "error".equals(prefs.getString("return", "")));
    }

    @Test
    public void aSilentGatewayHoldsNoServiceAndLeavesNoOldStatus() throws Exception {
        atWork();
        // return starts as ok, so the test can see it replaced by disconn rather than left over.
        prefs.edit().putString("return", "ok").commit();
        ServiceController<LocationNow> report = Robolectric.buildService(LocationNow.class).create();
        try (ServerSocket silent = silentServer()) {
            Robolectric.buildService(CheckStatusWorktime.class).create().startCommand(0, 1);
            fix(LocationManager.GPS_PROVIDER, 13.75, 100.5);
            // The socket is still open here, so both calls above returned while their requests
            // were still hanging.
            assertFalse(silent.isClosed()); // both came back before the gateway answered
        }
        // Closing the socket ends the hung request, after which disconn is stored.
        idleUntil(() -> "disconn".equals(prefs.getString("return", "")));
        report.destroy();
    }

    /** Points the app at a server that takes each request and never answers, until closed (at the latest after 5 s). */
    private static ServerSocket silentServer() throws IOException {
        // Port 0 lets the system pick a free port.
        ServerSocket silent = new ServerSocket(0);
        proxyTo(silent.getLocalPort());
        // A daemon thread closes the socket after 5 s, so a hung request cannot keep it open and
        // the thread cannot keep the JVM alive.
        Thread closer = new Thread(() -> {
            try {
                Thread.sleep(5000);
                silent.close();
            } catch (Exception e) {
            }
        });
        closer.setDaemon(true);
        closer.start();
        return silent;
    }
}
