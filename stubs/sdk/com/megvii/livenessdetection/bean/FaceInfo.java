/*
 * Stand-in for the vendor's liveness SDK, which can't be had here: how far a face's eyes and
 * mouth are covered, 0 to 1.
 */
package com.megvii.livenessdetection.bean;

public class FaceInfo {
    public float eyeLeftOcclusion;
    public float eyeRightOcclusion;
    public float mouthOcclusion;
}
