/*
 * Receives the liveness result, either a screen failure or the ApiClient.liveness answer.
 */
package callbacks;

import captureresults.LivenessResponse;

public interface LivenessCallback {
    void onCompleted(LivenessResponse response);
}
