/*
 * Abstracts posting a JSON body to a service path; RequestBuilderImpl backs it with ApiClient.
 */
package requestbuilder;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.util.function.BiConsumer;

public interface RequestBuilder {
    /**
     * Posts body to path of the service; completion gets its answer, or null and the error.
     */
    void send(@NonNull String path, @NonNull JSONObject body,
              @NonNull BiConsumer<JSONObject, Exception> completion);
}
