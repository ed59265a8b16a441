/*
 * Drives FaceSdk through its public calls in Robolectric, against the local HTTP service from
 * stubs.FaceService on a free port, with a back camera 0 and a front camera 1 registered on
 * ShadowCamera. Callbacks store what they get in the shared answer reference. Synchronous answers
 * are read at once with getAndSet, and asynchronous ones through answer(), which idles the main
 * looper until one comes. Capture and liveness tests start a flow on the SDK, then walk it through
 * screen(): the permission activity the SDK launched, the capture activity that one launches, and
 * a created preview surface. Only then do they feed NV21 frames from frame() to the shadow camera.
 */
package com.ralnevio.facesdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ralnevio.common.CameraPermissionsActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import callbacks.FaceCaptureCallback;
import callbacks.InitCallback;
import callbacks.MatchFacesCompletion;
import callbacks.ProcessingCompletion;
import captureresults.LivenessProcessStatus;
import captureresults.LivenessResponse;
import errorcodes.FaceCaptureErrorCode;
import errorcodes.InitErrorCode;
import errorcodes.LivenessErrorCode;
import errorcodes.MatchFacesErrorCode;
import errorcodes.ProcessingErrorCode;
import impl.CoreInitializer;
import listeners.RequestListener;
import listeners.StatusListener;
import matchrequests.MatchFacesRequest;
import matchresults.MatchFacesResponse;
import processing.ProcessingRequest;
import processingresults.ProcessingResponse;
import requestbuilder.RequestBuilder;
import stubs.FaceService;

// The SDK's calls as an app makes them, on the face service stand-in and Robolectric's camera.
@RunWith(RobolectricTestRunner.class)
public class FaceSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the latest callback value from any thread. Each test clears it with getAndSet(null) or
     * answer() before the next call, because answer() returns at once while a stale value is still
     * there.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();
    private FaceSdk sdk;
    private HttpServer service;
    private String serviceUrl;
    // Held here: the SDK holds its listeners weakly.
    private Object listener;

    @Before
    public void setUp() throws Exception {
        // Drops the previous test's singleton so each test works on the SDK that getInstance
        // creates anew.
        FaceSdk.instance = null;
        sdk = FaceSdk.getInstance();
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        service = FaceService.start(0);
        serviceUrl = "http://127.0.0.1:" + service.getAddress().getPort();
        sdk.setServiceUrl(serviceUrl);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default CameraInfo, which faces back, and only camera 1 faces front.
        // An opened id of 1 therefore shows that the SDK picked the front camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void tearDown() {
        // With a delay of 0 the server stops without waiting for exchanges still in progress.
        service.stop(0);
    }

    // Runs the main looper until an answer, maybe from another thread, comes, and takes it.
    private Object answer() throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms, about 10 s in all. Each idle runs what the SDK posted
        // to the main looper, and the sleep gives other threads time. On timeout the result is
        // null.
        for (int i = 0; answer.get() == null && i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.getAndSet(null);
    }

    private void initialize() throws InterruptedException {
        // Waits for the success flag but does not check it. Tests that need a started SDK call
        // this first.
        sdk.initialize(app, (success, error) -> answer.set(success));
        answer();
    }

    // A white 40x30 image with a 10x10 block of the colour at left, top.
    private static Bitmap image(int color, int left, int top) {
        int[] pixels = new int[40 * 30];
        Arrays.fill(pixels, Color.WHITE);
        // The index (top + i / 10) * 40 + left + i % 10 walks the block row by row: for left 10
        // and top 5, i = 23 lands on row 7, column 13. Left must stay at most 30 and top at most
        // 20 to keep the block inside the 40x30 array.
        for (int i = 0; i < 100; i++)
            pixels[(top + i / 10) * 40 + left + i % 10] = color;
        return Bitmap.createBitmap(pixels, 40, 30, Bitmap.Config.ARGB_8888);
    }

    // A 640x480 NV21 preview frame tinted red, with the lumas of its top and bottom halves.
    private static byte[] frame(int top, int bottom) {
        // NV21 is a full 640x480 luma plane followed by 640x240 bytes of interleaved V and U,
        // which makes 1.5 bytes a pixel.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // The first 640*240 luma bytes are rows 0 to 239, the top half.
        Arrays.fill(nv21, 0, 640 * 240, (byte) top);
        Arrays.fill(nv21, 640 * 240, 640 * 480, (byte) bottom);
        for (int i = 640 * 480; i < nv21.length; i++)
            nv21[i] = (byte) (i % 2 == 0 ? 168 : 128);
        return nv21;
    }

    // Opens the permission screen that the SDK started, then the screen that it starts, with its preview.
    private <T extends CaptureActivity> ActivityController<T> screen(Class<T> type, boolean granted) {
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraPermissionsActivity asking = Robolectric
                .buildActivity(CameraPermissionsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        if (!granted)
            asking.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                    new int[]{PackageManager.PERMISSION_DENIED});
        ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(asking).getNextStartedActivity()).setup();
        // Robolectric's fake surface holder only stores its callbacks and never calls them.
        // surfaceCreated is therefore sent by hand to each callback the screen registered, so that
        // it can start its preview.
        var holder = shadowOf((SurfaceView) screen.get().findViewById(R.id.preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        return screen;
    }

    @Test
    public void initializeStartsTheCoreOnce() throws Exception {
        InitCallback callback = (success, error) -> answer.set(error != null ? error.getCode() : success);
        // A null context is refused before the looper runs, so getAndSet can read the answer
        // directly.
        sdk.initialize(null, callback);
        assertEquals(InitErrorCode.CONTEXT_IS_NULL, answer.getAndSet(null));
        // Set by hand to look like a start already running. It is cleared right after, so that the
        // next call is not refused too.
        CoreInitializer.inProgress = true;
        sdk.initialize(app, callback);
        CoreInitializer.inProgress = false;
        assertEquals(InitErrorCode.IN_PROGRESS_ALREADY, answer.getAndSet(null));
        sdk.initialize(app, callback);
        // The real start answers through the main looper, so answer() is needed here.
        assertEquals(true, answer());
        assertTrue(sdk.isInitialized());
        sdk.initialize(app, callback);
        // Once the SDK has started, a further call answers true synchronously: the value is read
        // without idling.
        assertEquals(true, answer.get());
        assertTrue(sdk.checkInitResult());
        assertFalse(sdk.isInitialized());
    }

    @Test
    public void serviceUrlKeepsOnlyAValidCustomUrl() {
        sdk.setServiceUrl(serviceUrl + "/");
        assertEquals(serviceUrl, sdk.getServiceUrl());
        // A rejected value sets the URL to null rather than keeping the previous one.
        sdk.setServiceUrl("not a url");
        assertNull(sdk.getServiceUrl());
        sdk.setServiceUrl("https://faceapi.example");
        assertNull(sdk.getServiceUrl());
    }

    @Test
    public void processRequestFindsTheFace() throws Exception {
        ProcessingCompletion completion = r -> answer.set(r.getError() != null ? r.getError().getCode() : r.getFaces());
        // A request with no image, and then one with no second argument, each fail synchronously
        // with REQUEST_FAILED. Only the full request reaches the service.
        sdk.processRequest(new ProcessingRequest(null, "faces", null), completion);
        assertEquals(ProcessingErrorCode.REQUEST_FAILED, answer.getAndSet(null));
        sdk.processRequest(new ProcessingRequest(image(Color.RED, 10, 5), null, null), completion);
        assertEquals(ProcessingErrorCode.REQUEST_FAILED, answer.getAndSet(null));
        sdk.processRequest(new ProcessingRequest(image(Color.RED, 10, 5), "faces", null), completion);
        // FaceService reports the box of pixels unlike the corner pixel, with exclusive right and
        // bottom edges, so the block at (10, 5) comes back as Rect(10, 5, 20, 15).
        assertEquals(List.of(new Rect(10, 5, 20, 15)), answer());
    }

    @Test
    public void matchFacesScoresEachPair() throws Exception {
        MatchFacesCompletion completion = r -> answer.set(r.getError() != null ? r.getError().getCode() : r.getResults());
        sdk.matchFaces(null, completion);
        assertEquals(MatchFacesErrorCode.PROCESSING_FAILED, answer.getAndSet(null));
        Bitmap face = image(Color.RED, 10, 5);
        // Images 0 and 2 are one bitmap, so their difference is 0 and their similarity exactly 1.
        // For images 0 and 1, FaceService's 32x32 grid hits the red block 80 times (grey 85
        // against white 255, a gap of 170) and the black block 88 times (a gap of 255). That gives
        // (80 * 170 + 88 * 255) / 1024 / 255 ≈ 0.14, so the similarity is about 0.86, above 0.5.
        sdk.matchFaces(new MatchFacesRequest(List.of(face, image(Color.BLACK, 25, 15), face)), completion);
        List<String> pairs = new ArrayList<>();
        for (MatchFacesResponse.Pair pair : (List<MatchFacesResponse.Pair>) answer())
            pairs.add(pair.first + "-" + pair.second + (pair.similarity == 1 ? " same" : pair.similarity > 0.5 ? " alike" : ""));
        // The pairs come in the order of the service's loops over i < j.
        assertEquals(List.of("0-1 alike", "0-2 same", "1-2 alike"), pairs);
    }

    @Test
    public void requestBuilderFollowsTheServiceUrl() throws Exception {
        RequestBuilder builder = sdk.getRequestBuilder();
        JSONObject body = new JSONObject().put("images", new JSONArray());
        builder.send("/match", body, (json, error) -> answer.set(json != null ? json : error));
        // An empty image list gives an empty results array, which shows the call reached /match.
        assertEquals("{\"results\":[]}", answer().toString());
        // The builder stays the same object but reads the new base URL. The request then goes to
        // /elsewhere/match, which no context on the server serves, and comes back as a 404 error.
        sdk.setServiceUrl(serviceUrl + "/elsewhere");
        assertSame(builder, sdk.getRequestBuilder());
        builder.send("/match", body, (json, error) -> answer.set(json != null ? json : error));
        assertEquals("java.io.IOException: HTTP 404", answer().toString());
    }

    @Test
    public void requestListenerSeesEachRequestBeforeItIsSent() throws Exception {
        List<String> seen = new ArrayList<>();
        RequestListener requestListener = connection -> {
            // Throws once the request is sent.
            connection.setRequestProperty("X-App", "test");
            seen.add(connection.getURL().getPath());
        };
        listener = requestListener;
        sdk.setListener(requestListener);
        ProcessingRequest request = new ProcessingRequest(image(Color.RED, 10, 5), "faces", null);
        // Here answer::set receives the whole ProcessingResponse, whether it holds an error or
        // not.
        sdk.processRequest(request, answer::set);
        assertNull(((ProcessingResponse) answer()).getError());
        // The listener ran exactly once, on the /process path.
        assertEquals(List.of("/process"), seen);
        service.stop(0);
        // With the service stopped, the connection fails and the request answers REQUEST_FAILED.
        sdk.processRequest(request, answer::set);
        assertEquals(ProcessingErrorCode.REQUEST_FAILED, ((ProcessingResponse) answer()).getError().getCode());
    }

    @Test
    public void faceCaptureAnswersTheFirstFrame() throws Exception {
        FaceCaptureCallback callback = r -> answer.set(r.getError() != null ? r.getError().getCode() : r.getImage());
        sdk.startFaceCaptureDefault(app, callback);
        // Before initialize the capture is refused synchronously.
        assertEquals(FaceCaptureErrorCode.NOT_INITIALIZED, answer.getAndSet(null));
        initialize();
        List<String> hints = new ArrayList<>();
        StatusListener statusListener = hints::add;
        listener = statusListener;
        sdk.setStatusListener(statusListener);
        sdk.startFaceCaptureDefault(app, callback);
        sdk.startFaceCaptureDefault(app, callback);
        // A second start, made while the first still waits for its screen, is refused, and
        // liveness is refused as well while a capture is pending.
        assertEquals(FaceCaptureErrorCode.IN_PROGRESS_ALREADY, answer.getAndSet(null));
        sdk.startLivenessDefault(app, r -> answer.set(r.getError().getCode()), null);
        assertEquals(LivenessErrorCode.IN_PROGRESS_ALREADY, answer.getAndSet(null));
        FaceCaptureActivity screen = screen(FaceCaptureActivity.class, true).get();
        // Camera 1 is the front camera registered in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        shadowOf(screen.camera).invokePreviewCallback(frame(150, 50));
        // The image is already answered when invokePreviewCallback returns, with no looper idling,
        // and it has the full 640x480 size.
        Bitmap image = (Bitmap) answer.get();
        // The top-left pixel lies in the luma-150 half and the bottom-right pixel in the luma-50
        // half; frame() shows how these colours follow.
        assertEquals(Color.rgb(206, 121, 150), image.getPixel(0, 0));
        assertEquals(Color.rgb(106, 21, 50), image.getPixel(639, 479));
        assertEquals(List.of(app.getString(R.string.hint_look)), hints);
        // Finishing the screen and clearing detecting are checked only after the main looper has
        // run.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(sdk.detecting);
    }

    @Test
    public void faceCaptureClosesQuietlyOrWithAnError() throws Exception {
        initialize();
        FaceCaptureCallback callback = r -> answer.set(r.getError().getCode());
        sdk.startFaceCaptureDefault(app, callback);
        ActivityController<FaceCaptureActivity> stopped = screen(FaceCaptureActivity.class, true);
        sdk.stopFaceCapture(app);
        shadowOf(getMainLooper()).idle();

        List<View> clicks = new ArrayList<>();
        sdk.setOnClickListener(clicks::add);
        sdk.startFaceCaptureDefault(app, callback);
        // Destroying the screen that was stopped, after a new capture has begun, must not answer
        // the new callback, and the stop itself gave no answer either.
        stopped.destroy();
        assertNull(answer.get());
        ActivityController<FaceCaptureActivity> closed = screen(FaceCaptureActivity.class, true);
        View close = closed.get().findViewById(R.id.close);
        close.performClick();
        // While a listener is set, a close click is handed to it.
        assertEquals(List.of(close), clicks);
        sdk.setOnClickListener(null);
        // With no listener set, the close click finishes the screen, and CANCELLED is read only
        // after destroy.
        close.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(closed.get().isFinishing());
        closed.destroy();
        assertEquals(FaceCaptureErrorCode.CANCELLED, answer.getAndSet(null));

        // Withdraws the grant made earlier in this test, so that the permission screen has to ask.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        sdk.startFaceCaptureDefault(app, callback);
        screen(FaceCaptureActivity.class, false);
        assertEquals(FaceCaptureErrorCode.CAMERA_NO_PERMISSION, answer.get());
    }

    // Runs the liveness screen on the two frames, the second taken after the shape's turn.
    private LivenessResponse liveness(byte[] first, byte[] second, List<Object> notes) throws Exception {
        // notes::add collects each LivenessProcessStatus the SDK reports.
        sdk.startLivenessDefault(app, answer::set, notes::add);
        Camera camera = screen(LivenessCaptureActivity.class, true).get().camera;
        shadowOf(camera).invokePreviewCallback(first);
        // Advances the looper clock past the shape's turn with a second to spare, so that the
        // second frame counts as taken after the turn.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(LivenessCaptureActivity.TURN_MILLIS + 1000));
        shadowOf(camera).invokePreviewCallback(second);
        return (LivenessResponse) answer();
    }

    @Test
    public void livenessPassesOnlyAMovingFace() throws Exception {
        initialize();
        List<Object> notes = new ArrayList<>();
        // The halves swap between the two frames. In FaceService the top half greys to (206 + 121
        // + 150) / 3 = 159 and the bottom half to (106 + 21 + 50) / 3 = 59, so every sample
        // differs by 100. That gives 100 / 255 ≈ 0.39, well above STILL (0.02), and the check
        // passes.
        LivenessResponse moving = liveness(frame(150, 50), frame(50, 150), notes);
        assertTrue(moving.isPassed());
        // The top-left colour is that of luma 150, so the returned image is the first frame.
        assertEquals(Color.rgb(206, 121, 150), moving.getImage().getPixel(0, 0));
        // Only the first run's statuses are checked; the later runs keep adding to the same list.
        assertEquals(List.of(LivenessProcessStatus.START, LivenessProcessStatus.PROCESSING), notes);
        // Identical frames differ by 0, which is not above STILL, so the check fails.
        assertFalse(liveness(frame(150, 50), frame(150, 50), notes).isPassed());
        service.stop(0);
        // With the service stopped, the result is the error API_CALL_FAILED, not a failed check.
        assertEquals(LivenessErrorCode.API_CALL_FAILED,
                liveness(frame(150, 50), frame(50, 150), notes).getError().getCode());
    }

    @Test
    public void stopLivenessClosesQuietly() throws Exception {
        initialize();
        // answer::set serves as both completion and status listener, so statuses land in the same
        // slot and are read one at a time.
        sdk.startLivenessDefault(app, answer::set, answer::set);
        ActivityController<LivenessCaptureActivity> screen = screen(LivenessCaptureActivity.class, true);
        Camera camera = screen.get().camera;
        shadowOf(camera).invokePreviewCallback(frame(150, 50));
        assertEquals(LivenessProcessStatus.START, answer.getAndSet(null));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(LivenessCaptureActivity.TURN_MILLIS + 1000));
        shadowOf(camera).invokePreviewCallback(frame(50, 150));
        assertEquals(LivenessProcessStatus.PROCESSING, answer.getAndSet(null));
        // Stopping after PROCESSING finishes the screen, and the slot stays null to the end of the
        // test, so the stopped check never answers.
        sdk.stopLiveness(app);
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        sdk.startLivenessDefault(app, answer::set, answer::set);
        ActivityController<LivenessCaptureActivity> next = screen(LivenessCaptureActivity.class, true);
        // Real time is given for any late work of the stopped run to come back. The new screen
        // must stay open and must get no answer from it.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertFalse(next.get().isFinishing());
        assertNull(answer.get());
    }
}
