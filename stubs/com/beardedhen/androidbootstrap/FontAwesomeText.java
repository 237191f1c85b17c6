/*
 * Stand-in for FontAwesomeText of the Android Bootstrap library, which no registry serves:
 * a TextView that shows its word (android:text) where the library draws a glyph, and turns.
 */
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

public class FontAwesomeText extends TextView {

    public enum AnimationSpeed {
        MEDIUM(1000);

        final long millisPerTurn;

        AnimationSpeed(long millisPerTurn) {
            this.millisPerTurn = millisPerTurn;
        }
    }

    public FontAwesomeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRotate(Context context, boolean clockwise, AnimationSpeed speed) {
        RotateAnimation rotate = new RotateAnimation(0, clockwise ? 360 : -360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(speed.millisPerTurn);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void stopAnimation() {
        clearAnimation();
    }
}
