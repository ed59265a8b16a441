package com.ralnevio.facesdk.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * When a turning rotation ends, starts the pulse about the same axis.
 */
final class RotationListener extends AnimatorListenerAdapter {
    private final ShapeRenderer renderer;
    private final float y;
    private final float z;
    private final boolean turning;

    RotationListener(ShapeRenderer renderer, float y, float z, boolean turning) {
        this.renderer = renderer;
        this.y = y;
        this.z = z;
        this.turning = turning;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (turning)
            renderer.startPulse(y, z, false);
    }
}
