package com.lantalio.atom.meglive.facelib.liveness;

import com.megvii.livenessdetection.Detector.DetectionType;

/**
 * Handed in by the caller: the prompts, countdown and outcome of a detection session.
 */
public interface DetectCallback {
    void onDetectStart();

    void onPromptStepChange(String name, String tip, DetectionType type);

    /**
     * Called as the current step's countdown ticks.
     */
    void onTimeCountdown(int timeCountdown);

    void onIdentityStart();

    /**
     * result is JSON text holding a returnCode and a returnMessage.
     */
    void onDetectFinish(String result);
}
