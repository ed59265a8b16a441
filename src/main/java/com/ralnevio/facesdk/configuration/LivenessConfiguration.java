/*
 * A Serializable configuration with no fields; each build returns a new empty instance.
 */
package com.ralnevio.facesdk.configuration;

import java.io.Serializable;

public final class LivenessConfiguration implements Serializable {
    public static final class Builder {
        public LivenessConfiguration build() {
            return new LivenessConfiguration();
        }
    }
}
