/*
 * The single code ApiClient.matchFaces uses for any failed request.
 */
package errorcodes;

public enum MatchFacesErrorCode {
    PROCESSING_FAILED
}
