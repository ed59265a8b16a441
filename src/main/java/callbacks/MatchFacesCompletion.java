/*
 * ApiClient.matchFaces delivers its parsed or failed response here, on the handler's thread.
 */
package callbacks;

import matchresults.MatchFacesResponse;

public interface MatchFacesCompletion {
    void onCompleted(MatchFacesResponse response);
}
