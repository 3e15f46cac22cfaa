/*
 * Holds two process-wide settings in static fields: a debug flag that turns on request logging,
 * and the check-face URL that uploads post to.
 */
package com.lantalio.atom.meglive.facelib.constact;

/**
 * Settings that the presenter sets and the network layer reads.
 */
public class ConfigConstants {
    /**
     * False until setDebug is called.
     */
    private static boolean sDebug;
    /**
     * Null until set.
     */
    private static String sCheckFaceUrl;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setCheckFaceUrl(String checkFaceUrl) {
        sCheckFaceUrl = checkFaceUrl;
    }

    public static String getCheckFaceUrl() {
        return sCheckFaceUrl;
    }
}
