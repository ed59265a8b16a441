/*
 * Pairs a ProcessingErrorCode with a free message, for example "HTTP 500" from ApiClient's failed
 * request.
 */
package errors;

import errorcodes.ProcessingErrorCode;

public class ProcessingError extends Exception {
    private final ProcessingErrorCode code;

    public ProcessingError(ProcessingErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ProcessingErrorCode getCode() {
        return code;
    }
}
