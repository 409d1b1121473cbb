// Stand-in for the Wi-Fi waiting animation of the com.highbuilding.commonui UI library (not served by
// any registry): a view that pulses while started.
package com.highbuilding.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class WifiLoadingAnim extends View {
    public WifiLoadingAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnim() {
        AlphaAnimation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setDuration(600);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        startAnimation(pulse);
    }

    public void stopAnim() {
        clearAnimation();
    }
}
