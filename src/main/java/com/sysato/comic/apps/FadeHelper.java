/*
 * Fades a view in from transparent to opaque, keeping one animation per helper so a new fade
 * cancels and replaces the previous one.
 */
package com.sysato.comic.apps;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class FadeHelper {

    private AlphaAnimation spareAnimation = null;
    private AlphaAnimation fadeAnimation = null;

    public void fadeIn(View target, int duration) {
        // A null target or negative duration does nothing, and a zero duration gives an instant
        // fade.
        if (target != null && duration >= 0) {
            if (fadeAnimation != null) {
                fadeAnimation.cancel();
            }
            fadeAnimation = new AlphaAnimation(0, 1);
            fadeAnimation.setDuration(duration);
            fadeAnimation.setFillAfter(true);
            target.startAnimation(fadeAnimation);
        }
    }

}
