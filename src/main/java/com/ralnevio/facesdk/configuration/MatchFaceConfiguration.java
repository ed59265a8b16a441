/*
 * A configuration with no fields and not Serializable; each build returns a new instance.
 */
package com.ralnevio.facesdk.configuration;

public final class MatchFaceConfiguration {
    public static final class Builder {
        public MatchFaceConfiguration build() {
            return new MatchFaceConfiguration();
        }
    }
}
