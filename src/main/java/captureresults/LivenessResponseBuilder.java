/*
 * Fills one LivenessResponse in place; each setter returns this so calls chain.
 */
package captureresults;

import android.graphics.Bitmap;

import errors.LivenessError;

public final class LivenessResponseBuilder {
    private final LivenessResponse response = new LivenessResponse();

    public LivenessResponseBuilder setPassed(boolean passed) {
        response.passed = passed;
        return this;
    }

    public LivenessResponseBuilder setImage(Bitmap image) {
        response.image = image;
        return this;
    }

    public LivenessResponseBuilder setError(LivenessError error) {
        response.error = error;
        return this;
    }

    /**
     * Returns the same instance every time, so later setter calls change a response that was
     * already built.
     */
    public LivenessResponse build() {
        return response;
    }
}
