/*
 * CoreInitializer.initialize calls it with success true and a null error.
 */
package callbacks;

import androidx.annotation.Nullable;

import errors.InitError;

public interface InitCallback {
    void onInitCompleted(boolean success, @Nullable InitError error);
}
