/*
 * Liveness progress steps passed to LivenessNotificationCallback, in this order.
 */
package captureresults;

public enum LivenessProcessStatus {
    START, PROCESSING
}
