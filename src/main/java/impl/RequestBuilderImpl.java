/*
 * Forwards RequestBuilder.send to an ApiClient; setApiClient must be called first, or send throws
 * NullPointerException.
 */
package impl;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.util.function.BiConsumer;

public final class RequestBuilderImpl implements requestbuilder.RequestBuilder {
    private ApiClient apiClient;

    public void setApiClient(@NonNull ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public void send(@NonNull String path, @NonNull JSONObject body,
                     @NonNull BiConsumer<JSONObject, Exception> completion) {
        // Completion follows ApiClient's threading and runs on that client's handler.
        apiClient.send(path, body, completion);
    }
}
