package com.lantalio.atom.meglive.facelib.util;

import android.content.Context;

import com.lantalio.atom.meglive.facelib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtil {
    /**
     * The liveness detector's model, read as text from res/raw; null where it can't be read.
     */
    public static String readModel(Context context) {
        try {
            // Only an IOException while reading turns into null.
            return readText(context.getResources().openRawResource(R.raw.facelib_model));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream even when a read fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // All bytes are gathered first and decoded once, so a multi-byte character split
            // across two reads stays whole.
            return out.toString("UTF-8");
        }
    }
}
