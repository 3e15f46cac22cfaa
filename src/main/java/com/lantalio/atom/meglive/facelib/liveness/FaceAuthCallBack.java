/*
 * Receives the licence request's start and its pass-or-fail answer from FaceWarrantyTask.
 */
package com.lantalio.atom.meglive.facelib.liveness;

public interface FaceAuthCallBack {
    void onPreRequest();

    void onPostResponse(boolean isPass);
}
