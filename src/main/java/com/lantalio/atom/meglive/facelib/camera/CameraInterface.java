/*
 * Keeps one shared holder for the device camera. openCamera finds and opens the first front-facing
 * camera, doStartPreview sends its frames to a SurfaceTexture and a per-frame callback, and
 * releaseCamera stops and frees it. The methods work on the stored camera, so openCamera must
 * succeed before doStartPreview, and releaseCamera resets the holder for a later open.
 */
package com.lantalio.atom.meglive.facelib.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * The app's one camera: opens the front camera, runs its preview and frees it.
 */
public class CameraInterface {
    /**
     * Created on the first getInstance call; the Context argument is not stored.
     */
    private static CameraInterface sInstance;
    /**
     * Null before openCamera, after a failed open and after releaseCamera.
     */
    private Camera mCamera;

    private CameraInterface() {
    }

    public static synchronized CameraInterface getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CameraInterface();
        }
        return sInstance;
    }

    /**
     * Returns the opened front camera, or null where there is none or it can't be opened.
     */
    public Camera openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Only the first front camera is tried. With a back camera at id 0 and a front one at
            // id 1, id 1 is opened; if that open throws, null comes back and no later front camera
            // is tried.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    mCamera = null;
                }
                return mCamera;
            }
        }
        return null;
    }

    public void doStartPreview(SurfaceTexture surfaceTexture, Camera.PreviewCallback callback) throws IOException {
        // Calls the camera from openCamera with no null check, so that call must have returned a
        // camera.
        mCamera.setPreviewTexture(surfaceTexture);
        mCamera.setPreviewCallback(callback);
        mCamera.startPreview();
    }

    public void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame reaches the caller after
            // release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Cleared so a second release does nothing.
            mCamera = null;
        }
    }
}
