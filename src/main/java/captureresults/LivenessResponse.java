/*
 * Holds a liveness result filled by LivenessResponseBuilder. passed stays false when error is set,
 * because ApiClient sets it only when the request succeeds.
 */
package captureresults;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import errors.LivenessError;

public final class LivenessResponse {
    boolean passed;
    Bitmap image;
    LivenessError error;

    public boolean isPassed() {
        return passed;
    }

    /**
     * @return the first frame sent
     */
    @Nullable
    public Bitmap getImage() {
        return image;
    }

    @Nullable
    public LivenessError getError() {
        return error;
    }
}
