/*
 * Holds the state that FaceSdk shares across its calls: settings, user callbacks and listeners,
 * the initialized and detecting flags and the service URL. finishActivity clears detecting and
 * broadcasts a finishActivity intent.
 */
package com.ralnevio.facesdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import callbacks.LivenessNotificationCallback;

import java.lang.ref.WeakReference;

abstract class BaseFaceSdk extends base.BaseSdk {
    protected sdksettings.Settings settings;
    protected LivenessNotificationCallback livenessNotificationCallback;
    protected WeakReference<listeners.StatusListener> statusListener;
    protected View.OnClickListener onClickListener;
    protected boolean initialized;
    protected boolean detecting;
    protected callbacks.FaceCaptureCallback faceCaptureCallback;
    protected callbacks.LivenessCallback livenessCallback;
    protected String serviceUrl = null;

    final void finishActivity(@NonNull Context context) {
        detecting = false;
        Intent i = new Intent("finishActivity");
        // setPackage limits delivery to receivers inside the app's own package.
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }
}
