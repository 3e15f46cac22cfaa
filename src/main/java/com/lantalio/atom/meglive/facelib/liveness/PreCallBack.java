package com.lantalio.atom.meglive.facelib.liveness;

/**
 * Handed in by the caller: the outcome of the pre-detection checks, the licence and the camera.
 */
public interface PreCallBack {
    void onPreStart();

    /**
     * result is null on success. On failure it is JSON text with a returnCode and a returnMessage.
     */
    void onPreFinish(boolean isSuccess, String result);
}
