package com.lantalio.atom.meglive.facelib.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.lantalio.atom.meglive.facelib.R;
import com.megvii.livenessdetection.Detector.DetectionType;

/**
 * Plays the prompt sounds from res/raw, one at a time.
 */
public class MediaPlayerTool {
    private Context mContext;
    private MediaPlayer mMediaPlayer;

    public MediaPlayerTool(Context context) {
        this.mContext = context;
    }

    public void doPlay(int rawRes) {
        // Frees the previous player first, so at most one sound plays and its pending next sound
        // is dropped.
        reset();
        // MediaPlayer.create gives null where the sound can't be prepared; then nothing plays.
        mMediaPlayer = MediaPlayer.create(mContext, rawRes);
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public int getSoundRes(DetectionType type) {
        switch (type) {
            case BLINK:
                return R.raw.facelib_blink;
            case MOUTH:
                return R.raw.facelib_mouth;
            case YAW:
                return R.raw.facelib_yaw;
            default:
                // Any other type gets 0, which names no sound resource.
                return 0;
        }
    }

    /**
     * Plays the action's sound once the sound playing now has ended.
     */
    public void setOnCompletionListener(final DetectionType type) {
        // With no player (nothing played yet, or create gave null) the next sound is never played.
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // doPlay frees this player before creating the next one.
                    doPlay(getSoundRes(type));
                }
            });
        }
    }

    /**
     * Stops the sound playing and drops a pending next sound.
     */
    public void reset() {
        if (mMediaPlayer != null) {
            // Cleared first, so a pending next sound is dropped together with this player.
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void release() {
        reset();
    }
}
