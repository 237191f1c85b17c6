package ccm.sys.worktime;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** What Android starts without a button: the live position, the 15-minute report, connectivity, the credential check. */
public class ServicesTest extends StandInTest {

    @Test
    public void checkScreenShowsEachFixWithItsSource() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Robolectric.buildService(CheckLocation.class).create();
        TextView status = main.findViewById(R.id.txtStatus);

        fix(LocationManager.GPS_PROVIDER, 13.75, 100.5);
        assertEquals("Location : GPS", status.getText().toString());
        assertEquals(Color.parseColor("#3CBB53"), status.getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gps).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.network).getVisibility());
        assertEquals("gps", prefs.getString("npro", ""));
        assertEquals("20251216", prefs.getString("dateUTC", ""));
        assertEquals("101320", prefs.getString("timeUTC", ""));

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
    }

    @Test
    public void reportSendsTheFixThenStops() {
        atWork();
        ServiceController<LocationNow> report = Robolectric.buildService(LocationNow.class).create();

        fix(LocationManager.GPS_PROVIDER, 13.75, 100.5);
        assertEquals(USER, server.reports.get(0).get("username"));
        assertEquals("13.75", server.reports.get(0).get("latitude"));
        assertEquals("100.5", server.reports.get(0).get("longitude"));
        assertTrue(shadowOf(report.get()).isStoppedBySelf());
        report.destroy();
        assertTrue(device().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void connectivityChangeSetsOrCancelsTheReports() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(StartLocation.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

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
    public void credentialCheckStoresTheGatewaysAnswer() {
        atWork();
        Robolectric.buildService(CheckStatusWorktime.class).create().startCommand(0, 1);
        assertEquals("ok", prefs.getString("return", ""));
        assertEquals(USER, server.reports.get(0).get("username"));

        prefs.edit().putString("pass", "wrong1").commit();
        Robolectric.buildService(CheckStatusWorktime.class).create().startCommand(0, 2);
        assertEquals("error", prefs.getString("return", ""));
    }
}
