/*
 * Drives the check screens end to end: each test seeds shared preferences and device state through
 * the inherited helpers, builds Main or OtActivity, presses a button and confirms the dialog. It
 * then reads the local GatewayServer's recorded reports, the saved preferences, the alarm manager
 * and the started services. choose ties the press, the confirmation and the wait together, waiting
 * until the progress dialog has been replaced, so message() reads the outcome rather than the busy
 * dialog. The steps within refusalsAndErrorsEachSayWhy build on one another, so their order
 * matters.
 */
package ccm.sys.worktime;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.provider.Settings;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Check in, check out and sick leave on Main, OT in and out on OtActivity, against the stand-in. */
public class CheckScreensTest extends StandInTest {

    /**
     * Shadow of the app's alarm manager, through which tests see the repeating report alarm that
     * check-in sets and check-out cancels.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Takes the oldest started service not yet read and returns its class name; each call consumes
     * one entry, so consecutive calls read services in start order.
     */
    private String nextStartedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    /** Presses a button of the screen and confirms; waits for the server's answer when one is asked. */
    private static void choose(Activity screen, int button) throws InterruptedException {
        screen.findViewById(button).performClick();
        click(BUTTON_POSITIVE);
        // idleUntil polls at most 1000 times with 10 ms sleeps, so a server answer slower than
        // about ten seconds fails the test here.
        idleUntil(() -> !(dialog() instanceof ProgressDialog));
    }

    private void savePosition(String latitude) {
        // Stores a last known position in the keys the location service fills, so a check can be
        // sent without a live fix; only the latitude varies, which lets each test tell which saved
        // position was sent.
        prefs.edit().putString("nlat", latitude).putString("nlon", "100.5").putString("dateUTC", "20261216")
                .putString("timeUTC", "083000").commit();
    }

    @Test
    public void checkInSendsThePositionOfTheLastFixAndStartsTheReports() throws Exception {
        atWork();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Opening Main starts CheckLocation; Robolectric only records the start, so the service is
        // created by hand on the next line.
        assertEquals(CheckLocation.class.getName(), nextStartedService());
        Robolectric.buildService(CheckLocation.class).create();
        // The GPS fix goes to the listener CheckLocation registered, giving the position the
        // check-in must send.
        fix(LocationManager.GPS_PROVIDER, 13.75, 100.5);

        choose(main, R.id.btn2);
        assertEquals("คุณได้ทำการแจ้ง", String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals("เข้างาน", message());
        // reports holds each request the gateway received, in order, as field maps; index 0 is
        // this check-in.
        Map<String, String> report = server.reports.get(0);
        assertEquals("13.75", report.get("latitude"));
        assertEquals("100.5", report.get("longitude"));
        assertEquals("check-in", report.get("Text1"));
        assertEquals("100", report.get("Analog1"));
        // check holds the last action as a code: this file expects 1 after check-in, 2 after
        // check-out, 3 after sick leave, and 11 and 12 after OT in and out.
        assertEquals("1", prefs.getString("check", ""));
        assertEquals("13.75", prefs.getString("latitude", ""));
        assertEquals("100.5", prefs.getString("longitude", ""));
        // Only the format of the stored time is checked, because its value depends on the wall
        // clock.
        assertTrue(prefs.getString("time", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The repeating alarm fires LocationNow every 15 minutes: 15 * 60 * 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000, alarm.interval);
        assertEquals(LocationNow.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(CheckLocation.class.getName(), nextStartedService());
    }

    @Test
    public void checkOutEndsTheReports() throws Exception {
        atWork();
        savePosition("13.76");
        prefs.edit().putString("check", "1").commit();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set by hand with the same LocationNow intent, so check-out has an alarm to
        // cancel; the assertNull below proves it is gone.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, 900000,
                PendingIntent.getService(app, 0, new Intent(app, LocationNow.class), 0));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Drops services started while opening Main, so the two reads at the end see only those
        // started by check-out.
        shadowOf(app).clearStartedServices();

        choose(main, R.id.btn3);
        assertEquals("เลิกงาน", message());
        assertEquals("check-out", server.reports.get(0).get("Text1"));
        assertEquals("200", server.reports.get(0).get("Analog1"));
        assertEquals("2", prefs.getString("check", ""));
        assertEquals("13.76", prefs.getString("latitude", ""));
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(CheckLocation.class.getName(), nextStartedService());
        assertEquals(StartLocation.class.getName(), nextStartedService());
    }

    @Test
    public void sickLeaveSendsTheReason() throws Exception {
        atWork();
        savePosition("13.77");
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Sick leave asks twice: the first confirmation opens a dialog with the et_sick field and
        // the second sends its text, so choose cannot be used while the reason is typed in
        // between.
        main.findViewById(R.id.btn4).performClick();
        click(BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.et_sick)).setText("ไข้ 38.5 & ไอ");
        click(BUTTON_POSITIVE);
        idleUntil(() -> !(dialog() instanceof ProgressDialog));

        assertEquals("ลาป่วย", message());
        // The reason is sent in Text1 after the prefix sick-, kept exactly as typed, including the
        // dot and the ampersand.
        assertEquals("sick-ไข้ 38.5 & ไอ", server.reports.get(0).get("Text1"));
        assertEquals("300", server.reports.get(0).get("Analog1"));
        assertEquals("3", prefs.getString("check", ""));
        assertEquals("ไข้ 38.5 & ไอ", prefs.getString("strsick", ""));
    }

    @Test
    public void otInThenOut() throws Exception {
        atWork();
        savePosition("13.78");
        OtActivity ot = Robolectric.buildActivity(OtActivity.class).setup().get();

        choose(ot, R.id.btn2);
        assertEquals("เข้างาน (OT)", message());
        assertEquals("150", server.reports.get(0).get("Analog1"));
        assertEquals("11", prefs.getString("check", ""));
        assertEquals("13.78", prefs.getString("latitude", ""));
        // OT in schedules the same 900000 ms report alarm as check-in.
        assertEquals(900000, alarms().peekNextScheduledAlarm().interval);

        choose(ot, R.id.btn3);
        assertEquals("เลิกงาน (OT)", message());
        // The second action is the second recorded report, index 1.
        assertEquals("250", server.reports.get(1).get("Analog1"));
        assertEquals("12", prefs.getString("check", ""));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void refusalsAndErrorsEachSayWhy() throws Exception {
        atWork();
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // With check already 1, pressing check-in is refused at once with no confirmation step; an
        // empty check refuses check-out the same way.
        prefs.edit().putString("check", "1").commit();
        main.findViewById(R.id.btn2).performClick();
        assertEquals("คุณไม่สามารถเลือก ''เข้างาน''", message());
        prefs.edit().putString("check", "").commit();
        main.findViewById(R.id.btn3).performClick();
        assertEquals("คุณไม่สามารถเลือก ''เลิกงาน''", message());

        // A password the gateway does not know gets a login error, and no report is recorded.
        prefs.edit().putString("pass", "wrong1").commit();
        choose(main, R.id.btn2);
        assertEquals("Username หรือ Password ไม่ถูกต้อง", message());
        assertTrue(server.reports.isEmpty());

        prefs.edit().putString("pass", PASS).commit();
        // With nothing listening, the send fails with the disconnected message, and CheckLocation
        // is started again.
        standInDown();
        shadowOf(app).clearStartedServices();
        choose(main, R.id.btn2);
        assertEquals("Error Server Disconnected.", message());
        assertEquals(CheckLocation.class.getName(), nextStartedService());

        // From here conditions are switched off cumulatively, and each new message wins over those
        // already off, so the screen tests them in the reverse of this order: empty user first,
        // then connectivity, the network provider, GPS, and last automatic time.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME, 0);
        choose(main, R.id.btn2);
        assertEquals("ใช้เวลาที่เครือข่ายให้มา", message());

        device().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        choose(main, R.id.btn2);
        assertEquals("ตำแหน่งกำหนดโดย ดาวเทียม GPS", message());

        device().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        choose(main, R.id.btn2);
        assertEquals("ตำแหน่งกำหนดโดย Wi-Fi และเครือข่ายมือถือ", message());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        choose(main, R.id.btn2);
        // The connectivity refusal comes as a toast, not as a dialog.
        assertEquals("ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้", ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("user", "").commit();
        choose(main, R.id.btn2);
        assertEquals("กรุณาระบุ Username และ Password", message());
    }
}
