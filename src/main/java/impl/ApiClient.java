/*
 * Talks to the face service over HTTP. process, matchFaces and liveness each describe a JSON body
 * built from bitmaps, pass it to post, and turn the JSON answer or the failure into their response
 * types. post starts one new thread per call, builds the body on that thread, lets the request
 * listener adjust the connection, and posts the outcome to the handler. Callers therefore always
 * get their completion on the handler's thread.
 */
package impl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import callbacks.LivenessCallback;
import callbacks.MatchFacesCompletion;
import callbacks.ProcessingCompletion;
import captureresults.LivenessResponseBuilder;
import errorcodes.LivenessErrorCode;
import errorcodes.MatchFacesErrorCode;
import errorcodes.ProcessingErrorCode;
import errors.LivenessError;
import errors.MatchFacesError;
import errors.ProcessingError;
import listeners.RequestListener;
import matchrequests.MatchFacesRequest;
import matchresults.MatchFacesResponse;
import matchresults.MatchFacesResponseBuilder;
import processing.ProcessingRequest;
import processingresults.ProcessingResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

/**
 * Each call is one JSON POST on a background thread, answered on the handler's thread.
 */
public final class ApiClient {
    /**
     * Prefix for every path, joined as-is with no separator added, so a trailing slash here gives
     * a double slash before the path.
     */
    private final String baseUrl;
    /**
     * Held weakly, so the listener can be collected; each request reads it again.
     */
    private final WeakReference<RequestListener> listener;
    /**
     * The thread that runs every completion.
     */
    private final Handler handler;

    private ApiClient(String baseUrl, WeakReference<RequestListener> listener, Handler handler) {
        this.baseUrl = baseUrl;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * @param handler null: the main looper
     */
    @NonNull
    public static ApiClient create(@NonNull String baseUrl, @Nullable WeakReference<RequestListener> listener, @Nullable Handler handler) {
        // A null handler binds completions to the main thread.
        return new ApiClient(baseUrl, listener, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    /**
     * Answer: {"faces": [[left, top, right, bottom], …]}.
     */
    public void process(@NonNull ProcessingRequest request, @NonNull ProcessingCompletion completion) {
        // image is required; scenario and configuration are left out of the body when null,
        // because putOpt skips null values.
        post("/process", () -> new JSONObject()
                .put("image", encode(request.getImage()))
                .putOpt("scenario", request.getScenario())
                .putOpt("configuration", request.getConfiguration()), (answer, error) -> {
            ProcessingResponse.Builder builder = new ProcessingResponse.Builder();
            if (error != null) {
                builder.setError(new ProcessingError(ProcessingErrorCode.REQUEST_FAILED, error.getMessage()));
            } else {
                List<Rect> faces = new ArrayList<>();
                JSONArray found = answer.optJSONArray("faces");
                for (int i = 0; i < found.length(); i++) {
                    // Each box is read as left, top, right, bottom, and optInt gives 0 for a
                    // missing entry, so [10, 20, 110] yields Rect(10, 20, 110, 0).
                    JSONArray box = found.optJSONArray(i);
                    faces.add(new Rect(box.optInt(0), box.optInt(1), box.optInt(2), box.optInt(3)));
                }
                builder.setFaces(faces);
            }
            // On failure the response has an error and no faces list.
            completion.onCompleted(builder.build());
        });
    }

    /**
     * Answer: {"results": [[i, j, similarity], …]}.
     */
    public void matchFaces(@NonNull MatchFacesRequest request, @NonNull MatchFacesCompletion completion) {
        // Images are encoded in list order.
        post("/match", () -> new JSONObject().put("images", encode(request.getImages())), (answer, error) -> {
            MatchFacesResponseBuilder builder = new MatchFacesResponseBuilder();
            if (error != null) {
                builder.setError(new MatchFacesError(MatchFacesErrorCode.PROCESSING_FAILED, error.getMessage()));
            } else {
                List<MatchFacesResponse.Pair> results = new ArrayList<>();
                JSONArray pairs = answer.optJSONArray("results");
                for (int i = 0; i < pairs.length(); i++) {
                    JSONArray pair = pairs.optJSONArray(i);
                    // Each entry is read as [first, second, similarity]; a missing index reads as
                    // 0 and a missing similarity as NaN.
                    results.add(new MatchFacesResponse.Pair(pair.optInt(0), pair.optInt(1), pair.optDouble(2)));
                }
                builder.setResults(results);
            }
            completion.onCompleted(builder.build());
        });
    }

    /**
     * Answer: {"passed": true or false}.
     */
    public void liveness(@NonNull List<Bitmap> frames, boolean record, @NonNull LivenessCallback callback) {
        post("/liveness", () -> new JSONObject().put("images", encode(frames)).put("record", record), (answer, error) -> {
            // The first frame is attached whether or not the call succeeds.
            LivenessResponseBuilder builder = new LivenessResponseBuilder().setImage(frames.get(0));
            if (error != null)
                builder.setError(new LivenessError(LivenessErrorCode.API_CALL_FAILED));
            else
                builder.setPassed(answer.optBoolean("passed"));
            callback.onCompleted(builder.build());
        });
    }

    /**
     * Posts an arbitrary path through the same transport; the body is sent as given and serialized
     * on the worker thread.
     */
    public void send(@NonNull String path, @NonNull JSONObject body, @NonNull BiConsumer<JSONObject, Exception> completion) {
        post(path, () -> body, completion);
    }

    private void post(String path, Callable<JSONObject> body, BiConsumer<JSONObject, Exception> completion) {
        // Starts a new thread for each request; nothing limits how many run at once.
        new Thread(() -> {
            JSONObject answer = null;
            Exception error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The listener runs on the worker thread before the body is written, so headers it
                // sets still apply.
                RequestListener requestListener = listener != null ? listener.get() : null;
                if (requestListener != null)
                    requestListener.onRequestPrepared(connection);
                try (OutputStream out = connection.getOutputStream()) {
                    // body.call() runs here, so bitmap encoding happens off the handler thread,
                    // and its exceptions become the error like network ones.
                    out.write(body.call().toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any status but 200 fails, so a 404 becomes IOException "HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                try (InputStream in = connection.getInputStream()) {
                    // The \A delimiter makes next() return the whole stream as one token; an empty
                    // body throws and is reported as the error.
                    answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
            } catch (Exception e) {
                error = e;
            }
            // Effectively final copies that the lambda below can capture.
            JSONObject result = answer;
            Exception failure = error;
            // Completion runs once, on the handler's thread, whatever happened above.
            handler.post(() -> completion.accept(result, failure));
        }).start();
    }

    /**
     * Keeps input order; an empty list gives [].
     */
    private static JSONArray encode(List<Bitmap> images) {
        JSONArray array = new JSONArray();
        for (Bitmap image : images)
            array.put(encode(image));
        return array;
    }

    private static String encode(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps line breaks out of the base64 inside the JSON string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
