package com.lantalio.atom.meglive.facelib.network.model;

/**
 * The check-face server's answer, filled by fastjson.
 */
public class CheckFaceResult {
    /**
     * Field names must match the JSON keys, because fastjson maps by name. Failure answers can
     * come without data.
     */
    public String returnCode;
    public String returnMessage;
    public ResultData data;

    public static class ResultData {
        public String result;
        public String token;
        public String extInfo;
    }
}
