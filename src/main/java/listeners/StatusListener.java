/*
 * CaptureActivity.hint passes it the resolved text each time a hint is set.
 */
package listeners;

/**
 * Gets each hint that a capture screen shows.
 */
public interface StatusListener {
    void onStatusChanged(String status);
}
