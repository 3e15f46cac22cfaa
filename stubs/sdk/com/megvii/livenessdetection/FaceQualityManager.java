/*
 * Stand-in for the vendor's liveness SDK, which can't be had here: it judges a frame's quality by
 * its face and its mean luma alone.
 */
package com.megvii.livenessdetection;

import java.util.ArrayList;
import java.util.List;

public class FaceQualityManager {
    private static final int MIN_LUMA = 40;
    private static final int MAX_LUMA = 220;
    public float faceMaxSizeRatioThreshold;

    public enum FaceQualityErrorType {
        FACE_NOT_FOUND, FACE_POS_DEVIATED, FACE_NONINTEGRITY, FACE_TOO_DARK, FACE_TOO_BRIGHT, FACE_TOO_SMALL,
        FACE_TOO_LARGE, FACE_TOO_BLURRY, FACE_OUT_OF_RECT
    }

    public FaceQualityManager(float minFaceSizeRatio, float maxFaceSizeRatio) {
    }

    public List<FaceQualityErrorType> feedFrame(DetectionFrame frame) {
        List<FaceQualityErrorType> errors = new ArrayList<>();
        if (frame == null || frame.getFaceInfo() == null) {
            errors.add(FaceQualityErrorType.FACE_NOT_FOUND);
            return errors;
        }
        int luma = frame.meanLuma();
        if (luma < MIN_LUMA) {
            errors.add(FaceQualityErrorType.FACE_TOO_DARK);
        } else if (luma > MAX_LUMA) {
            errors.add(FaceQualityErrorType.FACE_TOO_BRIGHT);
        }
        return errors;
    }
}
