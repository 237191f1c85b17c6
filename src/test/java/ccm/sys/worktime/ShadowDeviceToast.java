/*
 * Replaces Toast.makeText under Robolectric so that, for apps targeting an SDK below 30, a text
 * toast carries the framework's transient_notification layout with the text set in its message
 * view, the form assertRedToast reads.
 */
package ccm.sys.worktime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Host part: as a device does for targetSdk < 30, a text toast has the framework's view, its TextView child 0. */
@Implements(Toast.class)
public class ShadowDeviceToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // From SDK 30 on, the plain shadow toast is returned without a view.
        if (context.getApplicationInfo().targetSdkVersion < 30) {
            // The layout is looked up by name in the android package, and its message child
            // receives the same text.
            int layout = context.getResources().getIdentifier("transient_notification", "layout", "android");
            View view = LayoutInflater.from(context).inflate(layout, null);
            ((TextView) view.findViewById(android.R.id.message)).setText(text);
            toast.setView(view);
        }
        return toast;
    }
}
