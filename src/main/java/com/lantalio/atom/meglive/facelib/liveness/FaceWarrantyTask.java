package com.lantalio.atom.meglive.facelib.liveness;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.megvii.livenessdetection.LicenceService;

/**
 * Asks the vendor's licence service for this device's licence off the main thread, and hands the
 * answer back on the main thread.
 */
public class FaceWarrantyTask extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;
    private FaceAuthCallBack mCallBack;

    public FaceWarrantyTask(Context context, FaceAuthCallBack callBack) {
        this.mContext = context;
        this.mCallBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground starts.
        mCallBack.onPreRequest();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The device's ANDROID_ID is what identifies this device to the licence service.
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Blocks until the licence service answers, which is why this runs off the main thread.
        return LicenceService.requestLicence(mContext, deviceId);
    }

    @Override
    protected void onPostExecute(Boolean isPass) {
        mCallBack.onPostResponse(isPass);
    }
}
