/*
 * An exception carrying a FaceCaptureErrorCode; its message is the code's name, so a null code
 * throws in the constructor.
 */
package errors;

import errorcodes.FaceCaptureErrorCode;

public class FaceCaptureError extends Exception {
    private final FaceCaptureErrorCode code;

    public FaceCaptureError(FaceCaptureErrorCode code) {
        super(code.name());
        this.code = code;
    }

    public FaceCaptureErrorCode getCode() {
        return code;
    }
}
