/*
 * ApiClient calls it on its worker thread before each request body is written.
 */
package listeners;

import java.net.HttpURLConnection;

/**
 * Sees each service request before it is sent, e.g. to add headers.
 */
public interface RequestListener {
    void onRequestPrepared(HttpURLConnection connection);
}
