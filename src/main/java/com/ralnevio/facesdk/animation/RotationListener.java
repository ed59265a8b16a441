/*
 * Chains a rotation to the pulse. It stores the renderer, the axis x and y and the turning flag,
 * and when the animation ends it calls renderer.startPulse with that axis and false.
 */
package com.ralnevio.facesdk.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * When a turning rotation ends, starts the pulse about the same axis.
 */
final class RotationListener extends AnimatorListenerAdapter {
    private final ShapeRenderer renderer;
    private final float x;
    private final float y;
    private final boolean turning;

    RotationListener(ShapeRenderer renderer, float x, float y, boolean turning) {
        this.renderer = renderer;
        this.x = x;
        this.y = y;
        this.turning = turning;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A rotation started with turning false ends without a follow-up.
        if (turning)
            renderer.startPulse(x, y, false);
    }
}
