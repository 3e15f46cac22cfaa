/*
 * Posts the non-null public fields as a UTF-8 form body to the URL held in ConfigConstants, on a
 * new background thread. The outcome is posted through a main-Looper Handler: onMsgSearchComplete
 * for HTTP 200, onNetError for any other status or an IOException. The result text is the response
 * body, the error body or the exception's text. Callers set the fields before startRequest;
 * retryRequest reuses the callback from the last startRequest and the fields as they stand then.
 */
package com.lantalio.atom.meglive.facelib.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lantalio.atom.meglive.facelib.constact.ConfigConstants;
import com.lantalio.atom.meglive.facelib.network.netcell.NetworkResponse;
import com.lantalio.atom.meglive.facelib.network.netcell.TaskPatchCallBack;
import com.lantalio.atom.meglive.facelib.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The upload to the check-face server: the fields that are set are posted form-encoded to
 * ConfigConstants' check-face URL, and the answer comes back on the main thread.
 */
public class LivenessRequest {
    private static final String TAG = "LivenessRequest";
    public String token;
    public String actions;
    public String ext;
    public String checkType;
    public String errCode;
    public String delta;
    public String images;
    /**
     * Kept only so retryRequest can resend to the same callback.
     */
    private TaskPatchCallBack mCallBack;

    public void startRequest(final TaskPatchCallBack callBack, final String key) {
        mCallBack = callBack;
        // Read on the calling thread at start, so a later setCheckFaceUrl does not change a
        // request already started.
        final String url = ConfigConstants.getCheckFaceUrl();
        // Bound to the main Looper, so the callback runs on the main thread whichever thread
        // called startRequest.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The key goes through to the callback, so the caller can tell requests apart and
                // retry one.
                final NetworkResponse response = new NetworkResponse(key);
                boolean isSuccess = false;
                try {
                    String body = formBody();
                    if (ConfigConstants.isDebug()) Log.d(TAG, "POST " + url + " " + body);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // A 10 s connect or 20 s read timeout surfaces as an IOException and ends in
                    // onNetError.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The output stream is closed before the response code is read, which finishes
                    // sending the body.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // Only 200 counts; any other code, including other 2xx codes, goes to
                    // onNetError with the error body.
                    isSuccess = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    // The error stream can be null when the server sent no body, which gives ""
                    // below.
                    InputStream in = isSuccess ? connection.getInputStream() : connection.getErrorStream();
                    response.result = in == null ? "" : CommonUtil.readText(in);
                    connection.disconnect();
                } catch (IOException e) {
                    // The exception's text becomes the result, as for a refused connection.
                    response.result = e.toString();
                }
                if (ConfigConstants.isDebug()) Log.d(TAG, "answer " + response.result);
                // Copied into a final local so the inner Runnable can read it.
                final boolean isComplete = isSuccess;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isComplete) {
                            callBack.onMsgSearchComplete(response);
                        } else {
                            callBack.onNetError(response);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the same request again, for the failed one's key, to the same callback.
     */
    public void retryRequest(NetworkResponse response) {
        // Only the key is reused; the body is built again from the current fields, so they must
        // still hold the failed request's values.
        startRequest(mCallBack, response.key);
    }

    private String formBody() throws IOException {
        String[][] fields = {{"token", token}, {"actions", actions}, {"ext", ext}, {"checkType", checkType},
                {"errCode", errCode}, {"delta", delta}, {"images", images}};
        StringBuilder body = new StringBuilder();
        for (String[] field : fields) {
            // Null fields are left out entirely; an empty string is still sent as "name=".
            if (field[1] == null) continue;
            if (body.length() > 0) body.append('&');
            // Token "t1" and actions "best,env,blink" give token=t1&actions=best%2Cenv%2Cblink.
            body.append(field[0]).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
        }
        return body.toString();
    }
}
