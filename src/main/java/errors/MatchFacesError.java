/*
 * Pairs a MatchFacesErrorCode with a free message, for example "HTTP 500" from ApiClient's failed
 * request.
 */
package errors;

import errorcodes.MatchFacesErrorCode;

public class MatchFacesError extends Exception {
    private final MatchFacesErrorCode code;

    public MatchFacesError(MatchFacesErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public MatchFacesErrorCode getCode() {
        return code;
    }
}
