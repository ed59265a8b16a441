/*
 * Told START after the first liveness frame and PROCESSING after the second.
 */
package callbacks;

import captureresults.LivenessProcessStatus;

public interface LivenessNotificationCallback {
    void onLivenessNotification(LivenessProcessStatus status);
}
