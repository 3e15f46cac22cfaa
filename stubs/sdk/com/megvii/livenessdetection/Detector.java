/*
 * Stand-in for the vendor's liveness SDK, which can't be had here. It finds no faces and judges
 * no real action: while an action runs, a frame whose mean luma moves far enough from that
 * action's first frame counts as the action done, and an action that takes longer than the
 * config's time limit fails with TIMEOUT.
 */
package com.megvii.livenessdetection;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.megvii.livenessdetection.bean.FaceIDDataStruct;
import com.megvii.livenessdetection.bean.FaceInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.TreeMap;

public class Detector {
    /** The change of mean luma from an action's first frame that counts as the action done. */
    private static final int ACTION_LUMA_CHANGE = 24;
    private final DetectionConfig mConfig;
    private DetectionListener mListener;
    private DetectionType mType = DetectionType.NONE;
    private final HashMap<String, byte[]> mImages = new HashMap<>();
    private int mActionCount;
    private DetectionFrame mActionFirstFrame;
    private long mActionStartTime;
    private boolean isTimedOut;

    public enum DetectionType {
        NONE, DONE, BLINK, MOUTH, YAW
    }

    public enum DetectionFailedType {
        ACTIONBLEND, NOTVIDEO, TIMEOUT, FACELOSTNOTCONTINUOUS, TOOMANYFACELOST, FACENOTCONTINUOUS, MASK
    }

    public interface DetectionListener {
        DetectionType onDetectionSuccess(DetectionFrame frame);

        void onDetectionFailed(DetectionFailedType type);

        void onFrameDetected(long msLeft, DetectionFrame frame);
    }

    public Detector(Context context, DetectionConfig config) {
        this.mConfig = config;
    }

    public boolean init(Context context, String model, String apiKey) {
        return model != null && !model.isEmpty();
    }

    public void setDetectionListener(DetectionListener listener) {
        this.mListener = listener;
    }

    public DetectionType getCurDetectType() {
        return mType;
    }

    public void changeDetectionType(DetectionType type) {
        mType = type;
        resetAction();
    }

    public void resetAction() {
        mActionFirstFrame = null;
        isTimedOut = false;
        mActionStartTime = SystemClock.uptimeMillis();
    }

    public void reset() {
        mImages.clear();
        mActionCount = 0;
        mType = DetectionType.NONE;
        resetAction();
    }

    public void release() {
        mListener = null;
        reset();
    }

    public void doDetection(byte[] data, int width, int height, int angle) {
        if (mListener == null) return;
        DetectionFrame frame = new DetectionFrame(data.clone(), width, height, new FaceInfo());
        if (!mImages.containsKey("image_env")) mImages.put("image_env", frame.getData());
        long msLeft = mConfig.actionTimeoutMs - (SystemClock.uptimeMillis() - mActionStartTime);
        if (mType != DetectionType.NONE && mType != DetectionType.DONE && !isTimedOut) {
            if (mActionFirstFrame == null) {
                mActionFirstFrame = frame;
                if (mActionCount == 0) mImages.put("image_best", frame.getData());
            } else if (Math.abs(frame.meanLuma() - mActionFirstFrame.meanLuma()) > ACTION_LUMA_CHANGE) {
                mImages.put("image_action" + (++mActionCount), frame.getData());
                changeDetectionType(mListener.onDetectionSuccess(frame));
                return;
            } else if (msLeft < 0) {
                isTimedOut = true;
                mListener.onDetectionFailed(DetectionFailedType.TIMEOUT);
                return;
            }
        }
        mListener.onFrameDetected(msLeft, frame);
    }

    /** The kept images, and a delta digested from their names and bytes. */
    public FaceIDDataStruct getFaceIDDataStruct() {
        FaceIDDataStruct data = new FaceIDDataStruct();
        data.images = new HashMap<>(mImages);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String name : new TreeMap<>(mImages).keySet()) {
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update(mImages.get(name));
            }
            data.delta = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }
}
