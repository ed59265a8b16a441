package com.ralnevio.facesdk;

import android.content.Context;
import android.content.Intent;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.facesdk.configuration.FaceCaptureConfiguration;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.configuration.MatchFaceConfiguration;

import logging.Logger;

import impl.ApiClient;
import impl.CoreInitializer;
import impl.RequestBuilderImpl;

import callbacks.LivenessNotificationCallback;
import callbacks.MatchFacesCompletion;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import errorcodes.FaceCaptureErrorCode;
import errorcodes.InitErrorCode;
import errorcodes.LivenessErrorCode;
import errorcodes.MatchFacesErrorCode;

import matchresults.MatchFacesResponseBuilder;

/**
 * This is entry point to the FaceSDK.<br>
 * To initialize this use method {@link FaceSdk#initialize(android.content.Context, callbacks.InitCallback)}
 */
public final class FaceSdk extends BaseFaceSdk {

    /**
     * Default endpoint; wherever serviceUrl is null, requests and capture screens use this.
     */
    private static final String sdkUrl = "https://faceapi.example";

    /**
     * Created lazily by getInstance; the private constructor makes that the only way to get one.
     */
    static FaceSdk instance;

    /**
     * @return Instance of the FaceSdk class
     */
    @NonNull
    public static FaceSdk getInstance() {
        if (instance == null)
            instance = new FaceSdk();
        return instance;
    }

    /**
     * Held weakly, so the SDK does not keep the listener alive. setListener(null) stores a
     * reference to null rather than clearing this field.
     */
    WeakReference<listeners.RequestListener> listener;

    private final RequestBuilderImpl requestBuilder = new RequestBuilderImpl();

    /**
     * Let's define in hidden constructor for prevent manual creation of Face SDK because we need singleton.
     */
    private FaceSdk() {
    }

    /**
     * Runs on the background thread started by initialize; the result reaches the caller through
     * onInitResult.
     */
    private void runInitialization(Context context, callbacks.InitCallback callback) {
        CoreInitializer.initialize(context, (success, error) -> onInitResult(callback, success, error));
    }

    private void onInitResult(callbacks.InitCallback callback, boolean success, errors.InitError error) {
        // The flag is set before the callback runs, so isInitialized() already returns true inside
        // it. A failed attempt leaves the flag unchanged, so a retry runs the core again.
        if (success) {
            initialized = true;
        }
        callback.onInitCompleted(success, error);
    }

    /**
     * This method call processing requests with network request method.
     *
     * @param request   processing parameters, must be non-null
     * @param completion callback of request processing
     */
    public void processRequest(@NonNull processing.ProcessingRequest request, @NonNull callbacks.ProcessingCompletion completion) {
        boolean goNext = true;

        errors.ProcessingError error;

        // A null completion can only be logged, since there is nowhere to report the error. Every
        // other rejection is delivered through completion, and processing stops.
        if (completion == null) {
            Logger.log("Completion is null");
            goNext = false;
        } else if (request == null) {
            error = new errors.ProcessingError(errorcodes.ProcessingErrorCode.REQUEST_FAILED, "Input request cannot be null");

            completion.onCompleted(new processingresults.ProcessingResponse.Builder()
                    .setError(error)
                    .build()
            );
            goNext = false;
        } else if (request.getImage() == null) {
            error = new errors.ProcessingError(
                    errorcodes.ProcessingErrorCode.REQUEST_FAILED,
                    "Image cannot be null"
            );

            completion.onCompleted(new processingresults.ProcessingResponse.Builder()
                    .setError(error)
                    .build()
            );
            goNext = false;
        } else if (request.getConfiguration() == null && request.getScenario() == null) {
            error = new errors.ProcessingError(
                    errorcodes.ProcessingErrorCode.REQUEST_FAILED,
                    "Configuration and scenario cannot be null both"
            );

            completion.onCompleted(new processingresults.ProcessingResponse.Builder()
                    .setError(error)
                    .build()
            );
            goNext = false;
        }

        if (!goNext)
            return;

        // A new ApiClient is built per call, so later setServiceUrl or setListener calls apply to
        // the next request.
        ApiClient.create(serviceUrl != null ? serviceUrl : sdkUrl, this.listener, null).process(request,
                completion::onCompleted
        );
    }

    /**
     * Gets settings of Face SDK.
     *
     * @return current settings of the FacSDK
     */
    @NonNull
    public sdksettings.Settings getSettings() {
        if (settings == null)
            settings = new sdksettings.Settings();
        return settings;
    }

    /**
     * @return version of the Face SDK
     */
    @NonNull
    public String getVersion() {
        // A fixed string; it does not come from the core or the build.
        return "5.2.2825";
    }

    /**
     * @return service url of the FaceSdk
     */
    @Nullable
    public String getServiceUrl() {
        // Returns null both when unset and when set to the default, so callers only see a custom
        // override.
        if (serviceUrl != null && !serviceUrl.equals(sdkUrl))
            return serviceUrl;
        return null;
    }

    /**
     * Initialization of the Face SDK core
     *
     * @param context  current context
     * @param callback callback of the initialization
     */
    public void initialize(@NonNull Context context, @NonNull callbacks.InitCallback callback) {
        // Checks run in order: null callback returns silently, null context fails, already
        // initialized succeeds at once without re-running the core, and an initialization in
        // progress is refused.
        if (callback == null)
            return;
        if (context == null) {
            callback.onInitCompleted(false, new errors.InitError(InitErrorCode.CONTEXT_IS_NULL));
            return;
        }

        if (initialized) {
            callback.onInitCompleted(true, null);
            return;
        }

        if (CoreInitializer.inProgress) {
            callback.onInitCompleted(false, new errors.InitError(InitErrorCode.IN_PROGRESS_ALREADY));
            return;
        }

        // Each call starts a fresh single-thread executor, so this method returns before
        // initialization finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> runInitialization(context, callback));
        executor.shutdown();
    }

    /**
     * Returns current state of the initialization
     *
     * @return true if FaceSDK initialized
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Matches faces from input request
     *
     * @param request    MatchFacesRequest to process
     * @param config     MatchFacesConfiguration to process
     * @param completion MatchFacesCompletion returned
     */
    public void matchFacesWithConfig(@NonNull matchrequests.MatchFacesRequest request, MatchFaceConfiguration config,
                                     @NonNull MatchFacesCompletion completion) {
        boolean goNext = true;
        // A null completion is only logged; a null request is reported through completion and
        // nothing is sent.
        if (completion == null) {
            Logger.log("Completion is null");
            goNext = false;
        } else if (request == null) {
            completion.onCompleted(new MatchFacesResponseBuilder()
                    .setError(new errors.MatchFacesError(
                            MatchFacesErrorCode.PROCESSING_FAILED,
                            "Input request cannot be null"))
                    .build());
            goNext = false;
        }
        if (!goNext)
            return;

        // Uses the custom service URL if one is set, otherwise the default endpoint.
        ApiClient.create(serviceUrl != null ? serviceUrl : sdkUrl, listener, null).matchFaces(request, completion::onCompleted);
    }

    /**
     * Matches faces from input request
     *
     * @param request      MatchFacesRequest to process
     * @param completion MatchFacesCompletion returned
     */
    public void matchFaces(@NonNull matchrequests.MatchFacesRequest request, @NonNull MatchFacesCompletion completion) {
        // Supplies a default-built configuration.
        matchFacesWithConfig(request, new MatchFaceConfiguration.Builder().build(), completion);
    }

    @NonNull
    public requestbuilder.RequestBuilder getRequestBuilder() {
        // Rebinds the shared builder to a client for the current URL and listener on every call.
        // All callers receive the same builder instance.
        requestBuilder.setApiClient(ApiClient
                .create(serviceUrl != null ? serviceUrl : sdkUrl, this.listener, null)
        );
        return requestBuilder;
    }

    /**
     * Starts face capture using camera with specified configuration
     *
     * @param context  current context
     * @param config   face capture config
     * @param callback face capture callback
     */
    public void startFaceCapture(@NonNull Context context, @Nullable FaceCaptureConfiguration config,
                                 @NonNull callbacks.FaceCaptureCallback callback) {
        boolean goNext = true;

        errors.FaceCaptureError error;
        // Checks run in order: callback, context, initialization, then a capture or liveness
        // session already running. Only the first failure is reported.
        if (callback == null) {
            Logger.log("Completion is null");
            goNext = false;
        } else if (context == null) {
            Logger.log("Context is null");
            error = new errors.FaceCaptureError(FaceCaptureErrorCode.CONTEXT_IS_NULL);

            callback.onCompleted(new captureresults.FaceCaptureResponseBuilder()
                    .setError(error)
                    .build()
            );
            goNext = false;
        } else if (!initialized) {
            Logger.log("FaceSDK core is not initialized");
            error = new errors.FaceCaptureError(FaceCaptureErrorCode.NOT_INITIALIZED);

            callback.onCompleted(new captureresults.FaceCaptureResponseBuilder()
                    .setError(error)
                    .build());
            goNext = false;
        } else if (detecting) {
            Logger.log("Is detecting face already");
            error = new errors.FaceCaptureError(
                    FaceCaptureErrorCode.IN_PROGRESS_ALREADY
            );

            callback.onCompleted(new captureresults.FaceCaptureResponseBuilder()
                    .setError(error)
                    .build()
            );
            goNext = false;
        }
        if (!goNext)
            return;

        // Stored before the activity launches, so a result is never delivered to an older
        // callback.
        faceCaptureCallback = callback;
        Intent intent = new Intent(context, CameraPermissionsActivity.class);
        intent.putExtra("configuration", config);
        intent.putExtra("camActivityType", FaceCaptureActivity.class);
        // True only when a service URL was set explicitly and equals the default endpoint. When no
        // URL is set this is false, even though the default endpoint is passed below.
        intent.putExtra("DoRecordLiveness", serviceUrl != null && serviceUrl.equals(sdkUrl));
        intent.putExtra("serviceUrl", serviceUrl != null ? serviceUrl : sdkUrl);
        // Needed because the context may not be an Activity, for example an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Set only after a successful launch. It stays true until finishActivity clears it, which
        // blocks both face capture and liveness.
        detecting = true;
    }

    /**
     * Starts default face capture using camera with specified configuration
     *
     * @param context  current context
     * @param callback face capture callback
     */
    public void startFaceCaptureDefault(@NonNull Context context, @NonNull callbacks.FaceCaptureCallback callback) {
        startFaceCapture(context, new FaceCaptureConfiguration.Builder().setCameraId(-1).build(),
                callback);
    }

    /**
     * Sets listener passed to service requests
     *
     * @param listener request listener
     */
    public void setListener(@Nullable listeners.RequestListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Sets onClick listener.
     *
     * @param listener click listener
     */
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    /**
     * Sets suitable service url for different environments.
     *
     * @param serviceUrl service url
     */
    public void setServiceUrl(@Nullable String serviceUrl) {
        if (serviceUrl == null || !Patterns.WEB_URL.matcher(serviceUrl).matches()) {
            this.serviceUrl = null;
        } else {
            if (serviceUrl.endsWith("/"))
                serviceUrl = serviceUrl.substring(0, serviceUrl.length() - 1);
            this.serviceUrl = serviceUrl;
        }
    }

    /**
     * Sets status listener.
     *
     * @param listener status listener
     */
    public void setStatusListener(@Nullable listeners.StatusListener listener) {
        this.statusListener = new WeakReference<>(listener);
    }

    /**
     * Starts liveness with specified configuration
     *
     * @param context      current context
     * @param config       liveness config
     * @param callback     liveness callback
     * @param notificationCallback liveness notification callback
     */
    public void startLiveness(@NonNull Context context, @Nullable LivenessConfiguration config,
                              @NonNull callbacks.LivenessCallback callback, @NonNull LivenessNotificationCallback notificationCallback) {
        // Same guard order and shared detecting flag as startFaceCapture, so liveness and face
        // capture cannot run together.
        boolean goNext = true;

        errors.LivenessError error;
        if (callback == null) {
            Logger.log("Completion is null");
            goNext = false;
        } else if (context == null) {
            Logger.log("Context is null");
            error = new errors.LivenessError(LivenessErrorCode.CONTEXT_IS_NULL);

            callback.onCompleted(new captureresults.LivenessResponseBuilder()
                    .setError(error)
                    .build()
            );
            goNext = false;
        } else if (!initialized) {
            Logger.log("FaceSDK core is not initialized");
            error = new errors.LivenessError(LivenessErrorCode.NOT_INITIALIZED);

            callback.onCompleted(new captureresults.LivenessResponseBuilder()
                    .setError(error)
                    .build());
            goNext = false;
        } else if (detecting) {
            Logger.log("Is detecting face already");
            error = new errors.LivenessError(
                    LivenessErrorCode.IN_PROGRESS_ALREADY
            );

            callback.onCompleted(new captureresults.LivenessResponseBuilder()
                    .setError(error)
                    .build()
            );
            goNext = false;
        }
        if (!goNext)
            return;

        // Both callbacks are stored before launch; stopLiveness clears them together.
        livenessCallback = callback;
        livenessNotificationCallback = notificationCallback;
        Intent intent = new Intent(context, CameraPermissionsActivity.class);
        intent.putExtra("configuration", config);
        intent.putExtra("camActivityType", LivenessCaptureActivity.class);
        intent.putExtra("DoRecordLiveness", serviceUrl != null && serviceUrl.equals(sdkUrl));
        intent.putExtra("serviceUrl", serviceUrl != null ? serviceUrl : sdkUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        detecting = true;
    }

    /**
     * Starts default liveness with specified configuration
     *
     * @param context  current context
     * @param callback liveness callback
     */
    public void startLivenessDefault(@NonNull Context context, @NonNull callbacks.LivenessCallback callback,
                                     @NonNull LivenessNotificationCallback notificationCallback) {
        startLiveness(context, new LivenessConfiguration.Builder().build(), callback, notificationCallback);
    }

    /**
     * Stops face capture use only when you sure about it.
     *
     * @param context current context
     */
    public void stopFaceCapture(@NonNull Context context) {
        // finishActivity clears detecting before broadcasting, so a new session may start
        // immediately after this returns.
        finishActivity(context);
        faceCaptureCallback = null;
    }

    /**
     * Stops liveness use only when you sure about it.
     *
     * @param context current context
     */
    public void stopLiveness(@NonNull Context context) {
        finishActivity(context);
        this.livenessCallback = null;
        this.livenessNotificationCallback = null;
    }

    /**
     * Calls {@link CoreInitializer#deinitialize()} when the core is initialized;
     * on true the SDK is no longer marked as initialized.
     */
    public boolean checkInitResult() {
        // Does nothing when not initialized. When deinitialize returns false, the SDK stays marked
        // initialized.
        if (!initialized)
            return false;

        boolean deinitialized = CoreInitializer.deinitialize();

        if (deinitialized) {
            this.initialized = false;
        }
        return deinitialized;
    }
}
