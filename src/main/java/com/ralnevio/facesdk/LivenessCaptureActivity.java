/*
 * Collects exactly two frames around a guided head turn. The first frame sends START, shows the
 * turn hint, rotates the shape and schedules a fade; when the fade ends the second frame is
 * requested, which sends PROCESSING and the service call. Failures and the service answer both go
 * through respond, which clears the sdk callbacks and finishes the screen.
 */
package com.ralnevio.facesdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ralnevio.facesdk.animation.ShapeView;

import callbacks.LivenessCallback;
import callbacks.LivenessNotificationCallback;
import captureresults.LivenessProcessStatus;
import captureresults.LivenessResponse;
import captureresults.LivenessResponseBuilder;
import errorcodes.LivenessErrorCode;
import errors.LivenessError;
import impl.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a frame, guides the head turn with the shape, takes the next frame and lets the service
 * judge the two.
 */
public final class LivenessCaptureActivity extends CaptureActivity {
    // How long the head has to turn before the second frame.
    static final long TURN_MILLIS = 2000L;
    /**
     * Frames in capture order; the first is also the response image.
     */
    private final List<Bitmap> frames = new ArrayList<>();
    private ShapeView shapeView;
    /**
     * Posted on the shape view and removed in onDestroy, so takeFrame never runs after the camera
     * is released.
     */
    private final Runnable fade = () -> shapeView.fadeOut(this::takeFrame);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added over the capture layout that the base onCreate has already set.
        shapeView = new ShapeView(this);
        addContentView(shapeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    int cameraId() {
        // -1 makes the base class open a front-facing camera.
        return -1;
    }

    @Override
    void onFrame(Bitmap frame) {
        frames.add(frame);
        if (frames.size() == 1) {
            notifyStatus(LivenessProcessStatus.START);
            hint(R.string.hint_turn);
            // About the vertical axis, as the head turns.
            shapeView.startRotation(0, 1f, true);
            // After TURN_MILLIS, 2000 ms, the fade starts; the second frame is taken only when the
            // fade animation ends.
            shapeView.postDelayed(fade, TURN_MILLIS);
        } else {
            notifyStatus(LivenessProcessStatus.PROCESSING);
            // No handler is passed, so the answer arrives on the main looper. The serviceUrl extra
            // must be present because create takes a non-null baseUrl.
            ApiClient.create(getIntent().getStringExtra("serviceUrl"), sdk.listener, null)
                    .liveness(frames, getIntent().getBooleanExtra("DoRecordLiveness", false), this::respond);
        }
    }

    private void notifyStatus(LivenessProcessStatus status) {
        LivenessNotificationCallback callback = sdk.livenessNotificationCallback;
        if (callback != null)
            callback.onLivenessNotification(status);
    }

    @Override
    void fail(String code) {
        respond(new LivenessResponseBuilder()
                .setError(new LivenessError(LivenessErrorCode.valueOf(code)))
                .build());
    }

    private void respond(LivenessResponse response) {
        if (ended)
            return;
        LivenessCallback callback = sdk.livenessCallback;
        sdk.livenessCallback = null;
        // Both callbacks are cleared, so a later respond finds neither.
        sdk.livenessNotificationCallback = null;
        sdk.finishActivity(this);
        if (callback != null)
            callback.onCompleted(response);
    }

    @Override
    protected void onDestroy() {
        // The pending fade and the animations stop before the base onDestroy releases the camera.
        shapeView.removeCallbacks(fade);
        shapeView.cancelAnimations();
        super.onDestroy();
    }
}
