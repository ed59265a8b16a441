/*
 * Holds one capture result whose fields only FaceCaptureResponseBuilder sets; in the shown code
 * either image or error is set, and the other stays null.
 */
package captureresults;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import errors.FaceCaptureError;

public final class FaceCaptureResponse {
    Bitmap image;
    FaceCaptureError error;

    @Nullable
    public Bitmap getImage() {
        return image;
    }

    @Nullable
    public FaceCaptureError getError() {
        return error;
    }
}
