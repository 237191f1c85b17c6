/*
 * Tests HomeActivity: the last status read from shared preferences as text, color, label and map
 * marker, the check button's guard against OT, the settings dialog that needs an admin code and
 * saves user and password, QR scanning into that dialog, and the info link. Each test builds a
 * fresh activity with home(), so the preferences set before the call decide what setup shows. The
 * map fields mMap, markers, hue and cameraTarget are read directly, and assertRedToast needs each
 * toast to carry a view whose child 0 is the text.
 */
package ccm.sys.worktime;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends StandInTest {

    /**
     * Builds and fully starts a new HomeActivity, so it reads the preferences as they are at the
     * time of the call.
     */
    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Checks both the text and the color of the latest toast; the casts require the toast's view
     * to be a LinearLayout whose first child is the TextView.
     */
    private static void assertRedToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        TextView view = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(Color.RED, view.getCurrentTextColor());
    }

    @Test
    public void lastStatusShowsOnTheMap() {
        // Each row gives the check code, the status prefix in txt2, its text color, the marker hue
        // and the label that shows; codes 11 and 12 share the cyan hue and the lblOnemale label.
        Object[][] cases = {
            {"1", "เข้างาน \n", "#3CBB53", BitmapDescriptorFactory.HUE_GREEN, R.id.lblOneclock},
            {"2", "เลิกงาน\n", "#F7AC39", BitmapDescriptorFactory.HUE_ORANGE, R.id.lblOneclock},
            {"3", "ลาป่วย \nรายละเอียด - ไข้\n", "#E74D43", BitmapDescriptorFactory.HUE_RED, R.id.lblOneclock},
            {"11", "เข้างาน (OT)\n", "#3CBB53", BitmapDescriptorFactory.HUE_CYAN, R.id.lblOnemale},
            {"12", "เลิกงาน (OT)\n", "#F7AC39", BitmapDescriptorFactory.HUE_CYAN, R.id.lblOnemale},
        };
        // Shared fields are set once and only check changes per row; the sick reason appears only
        // in the text for code 3.
        prefs.edit().putString("time", "2026-12-16 08:30:00").putString("strsick", "ไข้")
                .putString("latitude", "13.75").putString("longitude", "100.5").commit();
        for (Object[] c : cases) {
            prefs.edit().putString("check", (String) c[0]).commit();
            HomeActivity home = home();
            assertEquals("ระบบเข้างาน - ออกงาน", ((TextView) home.findViewById(R.id.txtHeading12)).getText().toString());
            // txt2 is the status prefix followed directly by the stored time string.
            assertEquals(c[1] + "2026-12-16 08:30:00", home.txt2.getText().toString());
            assertEquals(Color.parseColor((String) c[2]), home.txt2.getCurrentTextColor());
            assertEquals(View.VISIBLE, home.findViewById((Integer) c[4]).getVisibility());
            // The image on the other side is hidden: rows that show lblOneclock hide imgMale, and
            // the OT rows hide imgClock.
            assertEquals(View.INVISIBLE, (c[4].equals(R.id.lblOneclock) ? home.imgMale : home.imgClock).getVisibility());
            assertEquals(View.VISIBLE, home.lMap.getVisibility());
            // Only the first marker is checked, and its hue must match exactly, with delta 0.
            Marker marker = home.mMap.markers.get(0);
            assertEquals((Float) c[3], marker.hue, 0);
            assertEquals(13.75, marker.position.latitude, 0);
            assertEquals(100.5, home.mMap.cameraTarget.longitude, 0);
        }

        ActivityController<HomeActivity> noMap = Robolectric.buildActivity(HomeActivity.class).setup();
        noMap.get().mMap = null; // the map fragment gave no map
        // Pause and resume run the status update again with mMap cleared, and the text must still
        // show; preferences still hold code 12 from the last row.
        noMap.pause().resume();
        assertEquals("เลิกงาน (OT)\n2026-12-16 08:30:00", noMap.get().txt2.getText().toString());

        // Code 0 matches no row, so the text is empty and the map is hidden.
        prefs.edit().putString("check", "0").commit();
        HomeActivity home = home();
        assertEquals("", home.txt2.getText().toString());
        assertEquals(View.INVISIBLE, home.lMap.getVisibility());
    }

    @Test
    public void checkButtonOpensTheCheckScreenUnlessInOt() {
        HomeActivity home = home();
        home.findViewById(R.id.btnCheck).performClick();
        assertEquals(Main.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // With check 11 the button only shows a red toast and starts nothing.
        prefs.edit().putString("check", "11").commit();
        home.findViewById(R.id.btnCheck).performClick();
        assertRedToast("คุณไม่อยู่ในเงี่ยนไขการบันทึกเวลา เข้า - ออก");
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Opens the settings dialog and submits the given admin code; after an accepted code the
     * returned activity's user and password fields are in play.
     */
    private HomeActivity settingsDialog(String adminCode) {
        HomeActivity home = home();
        home.findViewById(R.id.btnSetting).performClick();
        ((EditText) dialog().findViewById(R.id.et_admin)).setText(adminCode);
        click(BUTTON_POSITIVE);
        return home;
    }

    @Test
    public void settingsNeedTheAdminCodeAndSaveUserAndPassword() {
        settingsDialog("1234");
        assertRedToast("Password ไม่ถูกต้อง");

        // Saved values must appear in the fields, which shows they were read before the test
        // overwrites them.
        prefs.edit().putString("user", "old").putString("pass", "old1").commit();
        HomeActivity home = settingsDialog("ccmccm");
        assertEquals("old", home.username.getText().toString());
        assertEquals("old1", home.password.getText().toString());
        home.username.setText(USER);
        home.password.setText(PASS);
        // The second positive click saves the fields and starts CheckStatusWorktime to verify
        // them.
        click(BUTTON_POSITIVE);
        assertEquals(USER, prefs.getString("user", ""));
        assertEquals(PASS, prefs.getString("pass", ""));
        assertEquals(CheckStatusWorktime.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Drives a scan through the dialog: the scan button's request is handed to a real
     * CaptureActivity, text is typed into its edit field and confirmed, and the scanner's result
     * is delivered back to home as Android would.
     */
    private void scan(HomeActivity home, String text) {
        dialog().findViewById(R.id.btnScan).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        ((EditText) scanner.findViewById(android.R.id.edit)).setText(text);
        scanner.findViewById(android.R.id.button1).performClick();
        // Confirming must finish the scanner.
        assertTrue(scanner.isFinishing());
        shadowOf(home).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void qrCodeFillsUserAndPassword() {
        HomeActivity home = settingsDialog("ccmccm");
        // Text of the form user/password is split at the slash into the two fields.
        scan(home, "somchai/Pass123");
        assertEquals("somchai", home.username.getText().toString());
        assertEquals("Pass123", home.password.getText().toString());

        // Text in the form of a link is refused with a red toast, and the fields keep their
        // earlier values.
        scan(home, "http://worktime.example/a");
        assertRedToast("Can't Scan a QR-Code.");
        assertEquals("somchai", home.username.getText().toString());
    }

    @Test
    public void infoOpensTheAppPage() {
        HomeActivity home = home();
        home.findViewById(R.id.info).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        // The info button opens the app's page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.worktime-app.example/apps/worktime.html", browser.getDataString());
    }
}
