/*
 * An exception carrying a LivenessErrorCode whose name becomes the message; a null code throws.
 */
package errors;

import errorcodes.LivenessErrorCode;

public class LivenessError extends Exception {
    private final LivenessErrorCode code;

    public LivenessError(LivenessErrorCode code) {
        super(code.name());
        this.code = code;
    }

    public LivenessErrorCode getCode() {
        return code;
    }
}
