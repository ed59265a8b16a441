/*
 * Gates a camera screen on the camera permission. The target class arrives as the Serializable
 * extra camActivityType and is started with every extra of this intent, so the target still gets
 * its configuration and service settings.
 */
package com.ralnevio.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Asks for the camera, then, granted or not, starts the screen in the extra camActivityType.
 */
public final class CameraPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            startCamActivity();
        else
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
    }

    /**
     * Continues on any result, denial included; the capture screens check the permission again and
     * report CAMERA_NO_PERMISSION themselves.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        startCamActivity();
    }

    private void startCamActivity() {
        Intent intent = new Intent(this, (Class<?>) getIntent().getSerializableExtra("camActivityType"));
        // Copies all extras, including camActivityType, onto the new intent.
        intent.putExtras(getIntent());
        startActivity(intent);
        // Finishing here takes this screen off the back stack, so back from the camera screen does
        // not return to it.
        finish();
    }
}
