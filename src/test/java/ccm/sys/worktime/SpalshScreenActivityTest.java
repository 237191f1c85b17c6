/*
 * Tests SpalshScreenActivity: after a three-second delay it shows its labels, asks the server for
 * a version, and either starts HomeActivity and finishes or, when the server reports a newer
 * version, offers a download dialog. splashAfterDelay advances the main looper past the delay, and
 * assertGoesHome then polls until a start is recorded. Pressing back before the delay must stop
 * the start entirely.
 */
package ccm.sys.worktime;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SpalshScreenActivityTest extends StandInTest {

    private SpalshScreenActivity splashAfterDelay() {
        SpalshScreenActivity splash = Robolectric.buildActivity(SpalshScreenActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    private static void assertGoesHome(SpalshScreenActivity splash) throws InterruptedException {
        ShadowActivity shadow = shadowOf(splash);
        // The next start appears only after the server has answered, so it is polled for rather
        // than read at once.
        idleUntil(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launcherShowsTheSplashThenGoesHomeWhenNoServerAnswers() throws Exception {
        // With nothing listening, the splash must still go home.
        standInDown();
        // Checks that the manifest lists the splash as a launcher entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(launch, 0).stream()
                .anyMatch(entry -> entry.activityInfo.name.equals(SpalshScreenActivity.class.getName())));
        SpalshScreenActivity splash = Robolectric.buildActivity(SpalshScreenActivity.class, launch).setup().get();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.lblOne).getVisibility());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.lblOne).getVisibility());
        assertEquals(View.VISIBLE, splash.txt.getVisibility());
        assertGoesHome(splash);
    }

    @Test
    public void sameVersionGoesHome() throws Exception {
        assertGoesHome(splashAfterDelay());
    }

    @Test
    public void newerVersionOffersTheDownloadOrGoesHome() throws Exception {
        // The default server answers version 1.0; a new one answering 1.1 replaces it on another
        // port.
        server.stop();
        server = new gateway.GatewayServer("1.1", java.util.Collections.<String, String>emptyMap());
        proxyTo(server.start(0));

        SpalshScreenActivity splash = splashAfterDelay();
        idleUntil(() -> dialog() != null);
        android.app.AlertDialog offer = dialog();
        // The offer names the newer version in brackets.
        assertTrue(message().contains("(1.1)"));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.worktime.example/download/worktime.apk", browser.getDataString());

        // A second splash runs against the same server; waiting for a dialog other than the first
        // finds its offer, and the negative button sends it home.
        SpalshScreenActivity cancelled = splashAfterDelay();
        idleUntil(() -> dialog() != offer);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertGoesHome(cancelled);
    }

    @Test
    public void backBeforeTheDelayEndsTheStart() {
        ActivityController<SpalshScreenActivity> splash = Robolectric.buildActivity(SpalshScreenActivity.class).setup();
        // Back before the delay, then destroy: once the delay has passed, nothing is shown and
        // nothing is started.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, splash.get().findViewById(R.id.lblOne).getVisibility());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
