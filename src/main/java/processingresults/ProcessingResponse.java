/*
 * A processing result holding detected face boxes or an error, filled only through the nested
 * Builder.
 */
package processingresults;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import errors.ProcessingError;

import java.util.List;

public final class ProcessingResponse {
    private List<Rect> faces;
    private ProcessingError error;

    /**
     * null when error is set.
     */
    public List<Rect> getFaces() {
        return faces;
    }

    @Nullable
    public ProcessingError getError() {
        return error;
    }

    public static final class Builder {
        private final ProcessingResponse response = new ProcessingResponse();

        public Builder setFaces(List<Rect> faces) {
            response.faces = faces;
            return this;
        }

        public Builder setError(ProcessingError error) {
            response.error = error;
            return this;
        }

        public ProcessingResponse build() {
            // Returns the same instance each call, so later setters change responses already
            // handed out.
            return response;
        }
    }
}
