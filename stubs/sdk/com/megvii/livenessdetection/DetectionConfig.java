/*
 * Stand-in for the vendor's liveness SDK, which can't be had here: the detection settings, an
 * action's time limit alone.
 */
package com.megvii.livenessdetection;

public class DetectionConfig {
    final long actionTimeoutMs = 10000;

    public static class Builder {
        public DetectionConfig build() {
            return new DetectionConfig();
        }
    }
}
