/*
 * Tracks a ready flag. initialize sets it and reports success to the callback synchronously, on
 * the caller's thread, and deinitialize clears it.
 */
package impl;

import android.content.Context;

import androidx.annotation.NonNull;

import callbacks.InitCallback;

public final class CoreInitializer {
    public static volatile boolean inProgress;
    private static volatile boolean ready;

    public static void initialize(@NonNull Context context, @NonNull InitCallback callback) {
        inProgress = true;
        ready = true;
        inProgress = false;
        callback.onInitCompleted(true, null);
    }

    /**
     * @return true when a ready core was released
     */
    public static boolean deinitialize() {
        // Returns the previous flag, so only the first call after initialize returns true.
        boolean released = ready;
        ready = false;
        return released;
    }
}
