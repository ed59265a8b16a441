/*
 * Adapts a Runnable to an animator listener and runs it from onAnimationEnd, which Animator also
 * calls after cancel.
 */
package com.ralnevio.facesdk.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Runs its callback when the animation ends.
 */
final class CallbackListener extends AnimatorListenerAdapter {
    private final Runnable onEnd;

    CallbackListener(Runnable onEnd) {
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onEnd.run();
    }
}
