/*
 * Completes face capture with the first preview frame, or with an error built from a failure code,
 * and hands either to the sdk's face capture callback.
 */
package com.ralnevio.facesdk;

import android.graphics.Bitmap;

import com.ralnevio.facesdk.configuration.FaceCaptureConfiguration;

import callbacks.FaceCaptureCallback;
import captureresults.FaceCaptureResponse;
import captureresults.FaceCaptureResponseBuilder;
import errorcodes.FaceCaptureErrorCode;
import errors.FaceCaptureError;

/**
 * Answers the first preview frame as the captured face.
 */
public final class FaceCaptureActivity extends CaptureActivity {
    @Override
    int cameraId() {
        // A missing configuration extra gives 0, the first camera; only -1 selects the front
        // camera.
        FaceCaptureConfiguration configuration = (FaceCaptureConfiguration) getIntent().getSerializableExtra("configuration");
        return configuration != null ? configuration.getCameraId() : 0;
    }

    @Override
    void onFrame(Bitmap frame) {
        respond(new FaceCaptureResponseBuilder().setImage(frame).build());
    }

    @Override
    void fail(String code) {
        // code must be the name of a FaceCaptureErrorCode constant, or valueOf throws
        // IllegalArgumentException.
        respond(new FaceCaptureResponseBuilder()
                .setError(new FaceCaptureError(FaceCaptureErrorCode.valueOf(code)))
                .build());
    }

    private void respond(FaceCaptureResponse response) {
        if (ended)
            return;
        // The stored callback is cleared before finishing, so a later respond finds null and
        // delivers nothing.
        FaceCaptureCallback callback = sdk.faceCaptureCallback;
        sdk.faceCaptureCallback = null;
        sdk.finishActivity(this);
        if (callback != null)
            callback.onCompleted(response);
    }
}
