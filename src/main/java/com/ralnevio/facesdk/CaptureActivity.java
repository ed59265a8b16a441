/*
 * Runs the camera flow the capture screens share. onCreate checks the permission and the camera
 * count, opens one camera and waits for the preview surface; surfaceCreated starts the preview and
 * requests one frame. Each requested frame reaches onPreviewFrame, is converted from NV21 to an
 * ARGB bitmap and handed to the subclass's onFrame, which may call takeFrame for another. The
 * ended flag, set only by the finish broadcast, lets onDestroy report CANCELLED for a screen that
 * closes any other way.
 */
package com.ralnevio.facesdk;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.io.IOException;

import listeners.StatusListener;

/**
 * The camera, its preview, the hint and the close button of the capture screens; each ends
 * through {@link BaseFaceSdk#finishActivity}.
 */
abstract class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Fetched once per screen; the close handler and hint read their listeners from it.
     */
    final FaceSdk sdk = FaceSdk.getInstance();
    Camera camera;
    /**
     * Set true only by the finish broadcast. Subclasses stop answering once it is set, and
     * onDestroy skips its CANCELLED answer.
     */
    boolean ended;

    /**
     * Marks the screen ended before finishing, so onDestroy does not report CANCELLED for a screen
     * closed this way.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ended = true;
            finish();
        }
    };

    /**
     * @return -1 for the front camera, else the first is opened
     */
    abstract int cameraId();

    abstract void onFrame(Bitmap frame);

    /**
     * Answers the error of this name, once.
     */
    abstract void fail(String code);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        // Registered before any early return below, because onDestroy always unregisters it;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending the broadcast.
        registerReceiver(finishReceiver, new IntentFilter("finishActivity"), RECEIVER_NOT_EXPORTED);
        // A click listener set on the sdk replaces the default, and the click then neither cancels
        // nor closes the screen here.
        findViewById(R.id.close).setOnClickListener(v -> {
            if (sdk.onClickListener != null)
                sdk.onClickListener.onClick(v);
            else
                fail("CANCELLED");
        });
        hint(R.string.hint_look);
        // Fails before opening anything, so camera stays null. The return also skips adding the
        // surface callback, so surfaceCreated never runs with a null camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail("CAMERA_NO_PERMISSION");
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            fail("CAMERA_NOT_AVAILABLE");
            return;
        }
        // With cameraId() at -1 the loop keeps the last front-facing camera it finds; any other
        // value, or no front camera, opens camera 0. For example, cameras 0 back, 1 front and 2
        // front give id 2.
        int id = 0;
        boolean front = cameraId() == -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; front && i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                id = i;
        }
        camera = Camera.open(id);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview can bind only once the surface exists; on failure the preview never
            // starts and no frame is requested.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            fail("CAMERA_NOT_AVAILABLE");
            return;
        }
        camera.startPreview();
        // Requests the first frame; later frames come only from further takeFrame calls.
        takeFrame();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * One-shot: each call yields at most one onPreviewFrame, which lets subclasses count the
     * frames they receive.
     */
    final void takeFrame() {
        camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Reads the preview size at frame time, so the pixel buffer and the bitmap match the data
        // received.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] argb = new int[size.width * size.height];
        // NV21: a plane of Y, then V and U interleaved for each 2x2 block.
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int luma = data[y * size.width + x] & 0xff;
                // The chroma row uses y / 2 because each V,U pair covers two rows and two columns.
                // For a 4x2 frame, Y fills bytes 0..7, and pixel (3, 1) reads V at 8 + 0 * 4 + 2 =
                // 10 and U at 11.
                int uv = size.width * size.height + y / 2 * size.width + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                // Full-range BT.601 YUV to RGB; each channel is clamped before it is shifted into
                // place, and alpha is fixed at 0xff.
                argb[y * size.width + x] = 0xff000000 | channel(luma + 1.402f * v) << 16
                        | channel(luma - 0.344f * u - 0.714f * v) << 8 | channel(luma + 1.772f * u);
            }
        }
        onFrame(Bitmap.createBitmap(argb, size.width, size.height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Rounds, then clamps to 0..255; for example 300.4 gives 255, -3.6 gives 0 and 127.5 gives
     * 128.
     */
    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    final void hint(int resId) {
        String text = getString(resId);
        ((TextView) findViewById(R.id.hint)).setText(text);
        // The listener may be unset or may yield null; the hint text is shown on screen either
        // way.
        StatusListener listener = sdk.statusListener != null ? sdk.statusListener.get() : null;
        if (listener != null)
            listener.onStatusChanged(text);
    }

    @Override
    protected void onDestroy() {
        // Unregistered unconditionally because onCreate registers before any early return.
        unregisterReceiver(finishReceiver);
        // camera is null when onCreate failed before opening one.
        if (camera != null)
            camera.release();
        // A screen destroyed without the finish broadcast, for example by the back button, answers
        // CANCELLED here.
        if (!ended)
            fail("CANCELLED");
        super.onDestroy();
    }
}
