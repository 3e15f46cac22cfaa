/*
 * Parses the caller's action string into an ordered list of BLINK, MOUTH and YAW steps, and maps a
 * step to its name and tip text from string resources. detectionTypeInit replaces the list on each
 * call and release empties it.
 */
package com.lantalio.atom.meglive.facelib.liveness;

import android.content.Context;

import com.lantalio.atom.meglive.facelib.R;
import com.megvii.livenessdetection.Detector.DetectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the caller's action names into detection steps, and gives each step's name and tip.
 */
public class DetectionUIHelper {
    private Context mContext;
    /**
     * Package-private so other classes in the package can read the steps. The order follows the
     * input and repeats are kept, so "blink_blink" gives two BLINK steps.
     */
    List<DetectionType> mDetectionSteps = new ArrayList<>();

    public DetectionUIHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Rebuilds the steps from names joined by '_', such as "blink_mouth_yaw". Unknown names are
     * skipped.
     */
    public void detectionTypeInit(String actions) {
        // A new list is made rather than clearing, so a list that was read earlier keeps its old
        // steps.
        mDetectionSteps = new ArrayList<>();
        // Null leaves no steps; "" splits into one empty token, which matches nothing and also
        // leaves no steps.
        if (actions == null) return;
        for (String action : actions.split("_")) {
            if ("blink".equals(action)) {
                mDetectionSteps.add(DetectionType.BLINK);
            } else if ("mouth".equals(action)) {
                mDetectionSteps.add(DetectionType.MOUTH);
            } else if ("yaw".equals(action)) {
                mDetectionSteps.add(DetectionType.YAW);
            }
        }
    }

    public String getDetectionName(DetectionType type) {
        return getText(type, R.string.facelib_blink_name, R.string.facelib_mouth_name, R.string.facelib_yaw_name);
    }

    public String getDetectionTip(DetectionType type) {
        return getText(type, R.string.facelib_blink_tip, R.string.facelib_mouth_tip, R.string.facelib_yaw_tip);
    }

    /**
     * Shared by name and tip: picks one of the three resource ids by type; any other type gives ""
     * without touching resources.
     */
    private String getText(DetectionType type, int blinkRes, int mouthRes, int yawRes) {
        if (type == DetectionType.BLINK) return mContext.getString(blinkRes);
        if (type == DetectionType.MOUTH) return mContext.getString(mouthRes);
        if (type == DetectionType.YAW) return mContext.getString(yawRes);
        return "";
    }

    public void release() {
        // Clears the current list in place.
        mDetectionSteps.clear();
    }
}
