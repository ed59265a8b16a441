/*
 * Names the ways init can fail; each becomes an InitError's message.
 */
package errorcodes;

public enum InitErrorCode {
    CONTEXT_IS_NULL, IN_PROGRESS_ALREADY
}
