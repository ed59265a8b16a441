/*
 * Wraps a GL surface whose ShapeRenderer draws the shape; the public methods pass straight to the
 * renderer.
 */
package com.ralnevio.facesdk.animation;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import androidx.annotation.NonNull;

/**
 * Shows the guiding shape over the camera preview.
 */
public final class ShapeView extends GLSurfaceView {
    private final ShapeRenderer renderer;

    public ShapeView(@NonNull Context context) {
        super(context);
        setEGLContextClientVersion(2);
        // 8 bits per RGBA channel so the background can stay transparent, a 16-bit depth buffer
        // and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // The translucent format and media-overlay Z order keep the camera preview visible beneath
        // the shape.
        setZOrderMediaOverlay(true);
        renderer = new ShapeRenderer(context);
        // setRenderer starts the GL thread, so the EGL settings above must come before it.
        setRenderer(renderer);
    }

    public void startRotation(int angle, float scale, boolean turning) {
        renderer.startRotation(angle, scale, turning);
    }

    public void fadeOut(@NonNull Runnable onEnd) {
        renderer.fadeOut(onEnd);
    }

    public void cancelAnimations() {
        renderer.cancelAnimations();
    }
}
