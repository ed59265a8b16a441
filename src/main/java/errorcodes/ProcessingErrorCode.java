/*
 * The single code ApiClient.process uses for any failed request.
 */
package errorcodes;

public enum ProcessingErrorCode {
    REQUEST_FAILED
}
