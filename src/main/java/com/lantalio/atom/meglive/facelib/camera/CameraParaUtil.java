package com.lantalio.atom.meglive.facelib.camera;

import android.app.Activity;
import android.hardware.Camera;

public class CameraParaUtil {
    /**
     * The display angle for the camera, from its mounting and the Activity's display rotation. The
     * front camera's preview is mirrored, so its angle is turned the other way.
     */
    public static int getCameraAngle(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation is a Surface.ROTATION_* value from 0 to 3, so degrees is 0, 90, 180 or 270.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 on a display at rotation 0 gives (360 - 270)
            // % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        camera.setDisplayOrientation(getCameraAngle(activity, cameraId));
    }
}
