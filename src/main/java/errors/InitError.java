/*
 * An exception carrying an InitErrorCode, with the code's name as message; a null code throws.
 */
package errors;

import errorcodes.InitErrorCode;

public class InitError extends Exception {
    private final InitErrorCode code;

    public InitError(InitErrorCode code) {
        super(code.name());
        this.code = code;
    }

    public InitErrorCode getCode() {
        return code;
    }
}
