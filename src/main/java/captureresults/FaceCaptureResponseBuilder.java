/*
 * Fills one FaceCaptureResponse in place through chained setters.
 */
package captureresults;

import android.graphics.Bitmap;

import errors.FaceCaptureError;

public final class FaceCaptureResponseBuilder {
    private final FaceCaptureResponse response = new FaceCaptureResponse();

    public FaceCaptureResponseBuilder setImage(Bitmap image) {
        response.image = image;
        return this;
    }

    public FaceCaptureResponseBuilder setError(FaceCaptureError error) {
        response.error = error;
        return this;
    }

    /**
     * Returns the same instance every time, so a setter called after build changes a response that
     * was already handed out.
     */
    public FaceCaptureResponse build() {
        return response;
    }
}
