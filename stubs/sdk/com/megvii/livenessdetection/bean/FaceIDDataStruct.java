/*
 * Stand-in for the vendor's liveness SDK, which can't be had here: the images kept in a session
 * and a digest of them.
 */
package com.megvii.livenessdetection.bean;

import java.util.Map;

public class FaceIDDataStruct {
    public String delta;
    public Map<String, byte[]> images;
}
