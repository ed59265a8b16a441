/*
 * Holds the inputs of one processing request; ApiClient.process sends the image as base64 PNG
 * along with the optional scenario and configuration.
 */
package processing;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class ProcessingRequest {
    private final Bitmap image;
    /**
     * A null scenario or configuration is left out of the request body entirely.
     */
    private final String scenario;
    private final JSONObject configuration;

    public ProcessingRequest(Bitmap image, @Nullable String scenario, @Nullable JSONObject configuration) {
        this.image = image;
        this.scenario = scenario;
        this.configuration = configuration;
    }

    public Bitmap getImage() {
        return image;
    }

    @Nullable
    public String getScenario() {
        return scenario;
    }

    @Nullable
    public JSONObject getConfiguration() {
        return configuration;
    }
}
