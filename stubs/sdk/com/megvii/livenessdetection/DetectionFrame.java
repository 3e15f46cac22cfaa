/*
 * Stand-in for the vendor's liveness SDK, which can't be had here: one preview frame (NV21) and
 * the face found in it.
 */
package com.megvii.livenessdetection;

import com.megvii.livenessdetection.bean.FaceInfo;

public class DetectionFrame {
    private final byte[] data;
    private final int width;
    private final int height;
    private final FaceInfo faceInfo;

    public DetectionFrame(byte[] data, int width, int height, FaceInfo faceInfo) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.faceInfo = faceInfo;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    byte[] getData() {
        return data;
    }

    /** The mean of the luma plane, 0 to 255. */
    int meanLuma() {
        int count = Math.min(width * height, data.length);
        if (count <= 0) return 0;
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i] & 0xff;
        }
        return (int) (sum / count);
    }
}
