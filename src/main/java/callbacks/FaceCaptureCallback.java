/*
 * Receives a capture result; FaceCaptureActivity calls it at most once per stored callback.
 */
package callbacks;

import captureresults.FaceCaptureResponse;

public interface FaceCaptureCallback {
    void onCompleted(FaceCaptureResponse response);
}
