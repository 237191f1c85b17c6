/*
 * Runs each launcher activity of the manifest under Robolectric with native graphics, lets three
 * seconds pass, then waits while any view in the window is still animating, as a busy indicator
 * does, for about fifteen seconds at most. If the screen started an activity with a component,
 * that one is opened in its place, following one hop only. The resulting screen's visible texts
 * are printed, and its window, plus any dialog still showing, is drawn to a PNG under target/.
 */
package ccm.sys.worktime;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start: opens each launcher entry of the manifest as Android would, lets the
 * splash delay pass, prints the screen that shows with its visible texts and saves a screenshot
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Each entry gets a copy of the launcher intent aimed at its own class, so it receives
            // the action and category Android would send.
            Activity screen = open(new Intent(launcher).setClassName(app, entry.activityInfo.name));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            // At most 1500 rounds of 10 ms, stopping early once the screen finishes or nothing
            // spins.
            for (int i = 0; i < 1500 && !screen.isFinishing() && spinning(screen.getWindow().getDecorView()); i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // A started intent without a component, such as an implicit view intent, leaves the
            // current screen in place.
            screen = next != null && next.getComponent() != null ? open(next) : screen;
            show(screen);
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class named by the component is loaded and built with that intent, so the new screen
        // sees its extras.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void show(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        System.out.println("== screen " + name + ": " + texts(screen.getWindow().getDecorView()));
        screenshot(screen.getWindow().getDecorView(), name);
        // Only the most recent dialog is considered, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + texts(dialog.getWindow().getDecorView()));
            screenshot(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    /** Whether a view turns, as a screen's busy indicator does while it waits for a server. */
    private static boolean spinning(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        // A view spins when it has an animation that has not ended; children are checked first,
        // and the first one that spins ends the search.
        return view.getAnimation() != null && !view.getAnimation().hasEnded();
    }

    private static String texts(View view) {
        if (view instanceof ViewGroup) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
            return all.toString();
        }
        // Only leaf views are read: each shown TextView with text adds it in brackets, in tree
        // order.
        boolean shown = view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0;
        return shown ? "[" + ((TextView) view).getText() + "] " : "";
    }

    private static void screenshot(View view, String name) throws Exception {
        // Animations are cleared first so the drawing shows a settled frame.
        clearAnimations(view);
        // Width and height are at least 1, since createBitmap rejects zero sizes, which a view
        // without layout has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file);
    }

    private static void clearAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
