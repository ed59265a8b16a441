/*
 * Carries the capture camera choice as a Serializable intent extra; cameraId defaults to 0.
 */
package com.ralnevio.facesdk.configuration;

import java.io.Serializable;

public final class FaceCaptureConfiguration implements Serializable {
    /**
     * -1: the front camera; else the first camera.
     */
    private int cameraId;

    public int getCameraId() {
        return cameraId;
    }

    public static final class Builder {
        private final FaceCaptureConfiguration configuration = new FaceCaptureConfiguration();

        public Builder setCameraId(int cameraId) {
            configuration.cameraId = cameraId;
            return this;
        }

        /**
         * Returns the one shared instance, so setCameraId after build changes configurations
         * already built.
         */
        public FaceCaptureConfiguration build() {
            return configuration;
        }
    }
}
