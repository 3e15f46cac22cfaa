/*
 * Runs an action-based face liveness check on the front camera and reports outcomes to the host as
 * JSON strings built by handleResult. The host calls preDetect first: it validates the Builder's
 * bundle and permissions, runs an authorization task, opens the camera and initializes the
 * Detector, then answers through PreCallBack. startDetect then starts the preview, so each frame
 * flows from onPreviewFrame into the Detector, whose callbacks advance, retry or fail the action
 * steps. When all steps pass, or after repeated failures, requestCheckFace uploads the collected
 * images and delta, and the network callbacks deliver the final result. The flags isFinishing and
 * pageUnshow, set by onDestroy and onPause, make late asynchronous callbacks return without
 * acting.
 */
package com.lantalio.atom.meglive.facelib.liveness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.TextureView;

import com.alibaba.fastjson.JSON;
import com.megvii.livenessdetection.DetectionConfig;
import com.megvii.livenessdetection.DetectionFrame;
import com.megvii.livenessdetection.Detector;
import com.megvii.livenessdetection.Detector.DetectionType;
import com.megvii.livenessdetection.FaceQualityManager;
import com.megvii.livenessdetection.bean.FaceIDDataStruct;
import com.megvii.livenessdetection.bean.FaceInfo;
import com.lantalio.atom.meglive.facelib.R;
import com.lantalio.atom.meglive.facelib.camera.CameraInterface;
import com.lantalio.atom.meglive.facelib.camera.CameraParaUtil;
import com.lantalio.atom.meglive.facelib.constact.ConfigConstants;
import com.lantalio.atom.meglive.facelib.network.LivenessRequest;
import com.lantalio.atom.meglive.facelib.network.model.CheckFaceResult;
import com.lantalio.atom.meglive.facelib.network.netcell.NetworkResponse;
import com.lantalio.atom.meglive.facelib.network.netcell.TaskPatchCallBack;
import com.lantalio.atom.meglive.facelib.util.CommonUtil;
import com.lantalio.atom.meglive.facelib.util.MediaPlayerTool;
import com.lantalio.atom.meglive.facelib.util.PermissionTools;
import com.lantalio.atom.meglive.facelib.util.SensorTool;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the network callback for its own LivenessRequest, the Detector's listener and the
 * camera's preview callback, so the camera, detector and request all report back into this one
 * object.
 */
public class LivenessPresenter extends TaskPatchCallBack implements Detector.DetectionListener, Camera.PreviewCallback {
    private Camera mCamera;
    private CameraInterface mCameraTool;
    private Detector mDetector;
    private LivenessRequest mRequest;
    private SensorTool mSensorTool;
    private MediaPlayerTool mMediaPlayerTool;
    private FaceQualityManager mFaceQualityManager;
    private DetectionUIHelper mDetectionUIHelper;
    private Context mContext;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private Handler mainHandler;
    private DetectCallback mDetectionCallback;
    private PreCallBack mPreCallBack;
    private boolean isFinishing = false;
    /**
     * Index into the step list that DetectionUIHelper builds from the actions string; it is reset
     * to 0 when a session starts and raised by one on each passed action.
     */
    private int mDetectActionStep = 0;
    /**
     * Consecutive detection failures; cleared on each success, so MAX_FAIL_DETECT counts failures
     * in a row, not in total.
     */
    private int mFailNum = 0;
    private static final int MAX_FAIL_DETECT = 3;
    private static final int MAX_FAIL_FRAME = 10;
    private String token;
    private String actions;
    private String checkFaceUrl;
    private Builder mBuilder;
    private static final String CHECK_FACE = "CheckFaceResult";
    private boolean isHandleStart;
    /**
     * Both permissions must already be granted before preDetect goes on; otherwise it reports code
     * "18" and stops.
     */
    private String[] requiredPermissions = {"android.permission.READ_PHONE_STATE", "android.permission.CAMERA"};
    /**
     * Set by onPause and never cleared here, so once the page has been hidden, startDetect, the
     * authorization callback and onResume treat the session as broken.
     */
    private boolean pageUnshow = false;
    private boolean isShowPermissionDialog;
    private boolean isShowBreakDialog;
    /**
     * Seconds left on the current step, shared between the Timer thread that decrements it and the
     * main-thread runnable that reports it.
     */
    private int timeCountdown = 10;

    LivenessPresenter(Builder builder) {
        this.mBuilder = builder;
    }

    /**
     * new Handler() binds to the looper of the calling thread, so preDetect must run on the main
     * thread for countdown posts to reach the UI. detectionTypeInit needs actions, which preDetect
     * reads from the bundle before calling this.
     */
    private void initTools(Context context) {
        mainHandler = new Handler();
        mCameraTool = CameraInterface.getInstance(context);
        mRequest = new LivenessRequest();
        mSensorTool = new SensorTool(context);
        mMediaPlayerTool = new MediaPlayerTool(context);
        mDetectionUIHelper = new DetectionUIHelper(context);
        mDetectionUIHelper.detectionTypeInit(actions);
    }

    /**
     * onPreStart fires first; each validation failure then reports through onPreFinish and
     * returns, with codes "1" for missing builder fields, token or actions, "9" for no server URL
     * and "18" for permissions. On success, onPreFinish arrives later from the authorization
     * callback, and not at all if the page is paused or destroyed before then.
     */
    public void preDetect(@NonNull PreCallBack preCallBack) {
        mPreCallBack = preCallBack;
        mPreCallBack.onPreStart();
        if (mBuilder == null || mBuilder.context == null || mBuilder.textureView == null || mBuilder.bundle == null) {
            mPreCallBack.onPreFinish(false, handleResult("1", "缺少必要参数", null));
            return;
        }
        Bundle bundle = mBuilder.bundle;
        mContext = mBuilder.context;
        token = bundle.getString("token");
        actions = bundle.getString("actions");
        checkFaceUrl = bundle.getString("checkFaceUrl");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(actions)) {
            mPreCallBack.onPreFinish(false, handleResult("1", "缺少必要参数", null));
            return;
        }
        if (TextUtils.isEmpty(checkFaceUrl)) {
            mPreCallBack.onPreFinish(false, handleResult("9", "请传入服务器地址", null));
            return;
        }
        if (!PermissionTools.hasPermissions(mContext, requiredPermissions)) {
            mPreCallBack.onPreFinish(false, handleResult("18", "未获取到相关权限", null));
            return;
        }
        // Tools are created only after every check passes, so the early-return paths leave all
        // tool fields null; onPause and onDestroy null-check them for this reason.
        initTools(mContext);
        ConfigConstants.setDebug(mBuilder.isDebug);
        ConfigConstants.setCheckFaceUrl(checkFaceUrl);
        mRequest.token = token;
        mRequest.actions = actions;
        // The ext value is optional and may be null; token and actions were already required
        // above.
        mRequest.ext = bundle.getString("ext");
        megliveWarranty();
    }

    /**
     * The task's result decides whether the camera and detector are set up; a failed authorization
     * reports code "3" through PreCallBack.
     */
    private void megliveWarranty() {
        FaceWarrantyTask faceWarrantyTask = new FaceWarrantyTask(mContext, new FaceAuthCallBack() {
            @Override
            public void onPreRequest() {

            }

            @Override
            public void onPostResponse(boolean isPass) {
                if (isFinishing || pageUnshow) return;
                // The detector is initialized only when authorization passes and the camera opens.
                // openCamera reports its own failure with code "2", and nothing else follows it.
                if (isPass) {
                    if (openCamera()) initDetector();
                } else {
                    if (mPreCallBack != null)
                        mPreCallBack.onPreFinish(false, handleResult("3", "授权没通过", null));
                }
            }
        });
        faceWarrantyTask.execute();
    }

    /**
     * The cast to Activity means the Builder's context must be an Activity, or this throws. On
     * success the quality manager is created here, so faceOcclusion depends on a camera having
     * been opened.
     */
    private boolean openCamera() {
        boolean isOpenSuccess = true;
        mCamera = mCameraTool.openCamera();
        if (mCamera != null) {
            CameraParaUtil.setCameraDisplayOrientation((Activity) mContext, Camera.CameraInfo.CAMERA_FACING_FRONT,
                    mCamera);
            mFaceQualityManager = new FaceQualityManager(0.5f, 0.5f);
            mFaceQualityManager.faceMaxSizeRatioThreshold = 0.5f;
        } else {
            isOpenSuccess = false;
            mPreCallBack.onPreFinish(false, handleResult("2", "相机调起失败", null));
        }
        return isOpenSuccess;
    }

    /**
     * Requires a successful preDetect: without a detector it reports code "4". Registering this
     * object as both detection listener and preview callback closes the loop in which frames go to
     * the detector and results come back here.
     */
    public void startDetect(@NonNull DetectCallback detectionCallback) {
        if (pageUnshow || isFinishing) return;
        mDetectionCallback = detectionCallback;
        mDetectionCallback.onDetectStart();
        if (mDetector != null) {
            mDetector.setDetectionListener(this);
            try {
                // A missing or not yet available SurfaceTexture, or any preview start error, is
                // caught and reported as code "4" instead of crashing.
                mCameraTool.doStartPreview(mBuilder.textureView.getSurfaceTexture(), this);
            } catch (Exception e) {
                onDetectFailed();
            }
        } else {
            onDetectFailed();
        }
    }

    /**
     * Uses a default DetectionConfig and the model bytes read by CommonUtil; a false init result
     * is reported as code "4", and true completes preDetect with onPreFinish(true, null).
     */
    private void initDetector() {
        DetectionConfig detectionConfig = new DetectionConfig.Builder().build();
        mDetector = new Detector(mContext, detectionConfig);
        boolean init = mDetector.init(mContext, CommonUtil.readModel(mContext), "");
        if (!init) {
            mPreCallBack.onPreFinish(false, handleResult("4", mContext.getString(R.string.facelib_detection_failed), null));
        } else {
            mPreCallBack.onPreFinish(true, null);
        }
    }

    private void onDetectFailed() {
        if (mDetectionCallback != null)
            mDetectionCallback.onDetectFinish(handleResult("4", mContext.getString(R.string.facelib_detection_failed), null));
    }

    /**
     * Hands each preview frame to the detector with a rotation of 360 minus the camera angle; for
     * example, an angle of 270 gives 90, and an angle of 90 gives 270.
     */
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        mDetector.doDetection(bytes, size.width, size.height, 360 - CameraParaUtil.getCameraAngle((Activity) mContext,
                Camera.CameraInfo.CAMERA_FACING_FRONT));
    }

    /**
     * The return value tells the detector which action to expect next. With three steps, passes
     * one and two return steps 1 and 2 after a new prompt and timer; the third pass makes the
     * index 3, releases the camera, sends the check-face request and returns DONE.
     */
    @Override
    public DetectionType onDetectionSuccess(DetectionFrame faceDetectResult) {
        // After onDestroy, only the current type is echoed back, so no step advances and no
        // request is sent.
        if (isFinishing) return mDetector.getCurDetectType();
        mMediaPlayerTool.reset();
        mFailNum = 0;
        mDetectActionStep++;
        if (mDetectActionStep >= mDetectionUIHelper.mDetectionSteps.size()) {
            mCameraTool.releaseCamera();
            mRequest.checkType = "checkFace";
            requestCheckFace();
        } else {
            DetectionType detectionType = mDetectionUIHelper.mDetectionSteps.get(mDetectActionStep);
            changeType(detectionType, 10);
        }
        return mDetectActionStep >= mDetectionUIHelper.mDetectionSteps.size() ? Detector.DetectionType.DONE :
                mDetectionUIHelper.mDetectionSteps.get(mDetectActionStep);
    }

    /**
     * The first three failures in a row only reset the current action and restart its 10-second
     * countdown; the fourth (mFailNum 4 > 3) ends the session. It maps the failure type to a host
     * code from "10" to "16" and a server errCode from "0" to "6", keeping code "4" for other
     * types.
     */
    @Override
    public void onDetectionFailed(Detector.DetectionFailedType detectionFailedType) {
        if (isFinishing) return;
        mFailNum++;
        if (mFailNum > MAX_FAIL_DETECT) {
            int tipRes = R.string.facelib_detection_failed;
            String errorCode = "4";
            switch (detectionFailedType) {
                case ACTIONBLEND:
                    errorCode = "10";
                    tipRes = R.string.facelib_detection_failed_action_blend;
                    mRequest.errCode = "0";
                    break;
                case NOTVIDEO:
                    errorCode = "11";
                    tipRes = R.string.facelib_detection_failed_not_video;
                    mRequest.errCode = "1";
                    break;
                case TIMEOUT:
                    errorCode = "12";
                    tipRes = R.string.facelib_detection_failed_timeout;
                    mRequest.errCode = "2";
                    break;
                case FACELOSTNOTCONTINUOUS:
                    errorCode = "13";
                    tipRes = R.string.facelib_detection_failed_facelostnotcontinuous;
                    mRequest.errCode = "3";
                    break;
                case TOOMANYFACELOST:
                    errorCode = "14";
                    tipRes = R.string.facelib_detection_failed_toomangfacelost;
                    mRequest.errCode = "4";
                    break;
                case FACENOTCONTINUOUS:
                    errorCode = "15";
                    tipRes = R.string.facelib_detection_failed_facenotcontinuous;
                    mRequest.errCode = "5";
                    break;
                case MASK:
                    errorCode = "16";
                    tipRes = R.string.facelib_detection_failed_mask;
                    mRequest.errCode = "6";
            }
            // The failure upload is sent but its response is ignored by onMsgSearchComplete, so
            // the host gets its result at once from the next line instead of waiting on the
            // network.
            mRequest.checkType = "livingIdenFail";
            requestCheckFace();
            if (mDetectionCallback != null)
                mDetectionCallback.onDetectFinish(handleResult(errorCode, mContext.getString(tipRes), null));
        } else {
            mDetector.resetAction();
            startTimer(10);
        }
    }

    /**
     * Runs once per analyzed frame. The sensor warning dialog is shown at most once per presenter,
     * and its button ends the session with code "17". Frames still go on through the orientation
     * and face checks while it is open.
     */
    public void onFrameDetected(long msLeft, DetectionFrame faceDetectResult) {
        if (isFinishing) return;
        if (!mSensorTool.haveAccelerometerSensorPermission() && !isShowPermissionDialog) {
            isShowPermissionDialog = true;
            String message;
            if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                message = mContext.getString(R.string.facelib_detection_no_sensor_data_huawei);
            } else {
                message = mContext.getString(R.string.facelib_detection_no_sensor_data_regular);
            }
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.facelib_dialog_title)
                    .setMessage(message)
                    .setPositiveButton("请按提示前往设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            if (mDetectionCallback != null)
                                mDetectionCallback.onDetectFinish(handleResult("17", mContext.getString(R.string.facelib_detection_no_sensor_data), null));
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
        final Detector.DetectionType type = mDetector.getCurDetectType();
        // Only a vertically held phone lets the frame reach the occlusion and quality checks that
        // can start the steps; otherwise the host gets a hold-upright prompt with the current
        // type's tip.
        if (mSensorTool.isVertical()) {
            faceOcclusion(faceDetectResult);
        } else {
            if (mDetectionCallback != null)
                mDetectionCallback.onPromptStepChange("请竖直握紧手机",
                        mDetectionUIHelper.getDetectionTip(type), type);
        }
    }

    /**
     * isHandleStart is only ever set to true here, so the session is started by the first frame
     * that passes the face checks, and later good frames do nothing.
     */
    private void handleStepStart() {
        if (!isHandleStart) {
            isHandleStart = true;
            initDetectSession();
            if (mDetectionUIHelper.mDetectionSteps != null && mDetectionUIHelper.mDetectionSteps.size() > 0) {
                changeType(mDetectionUIHelper.mDetectionSteps.get(0), 10);
            }
        }
    }

    /**
     * Rebuilds the step list from mRequest.actions, which still holds the raw underscore-separated
     * form because requestCheckFace rewrites it only at the end. It then resets the detector and
     * points it at the first step.
     */
    private void initDetectSession() {
        if (mCamera != null) {
            mDetectionUIHelper.detectionTypeInit(mRequest.actions);
            mDetectActionStep = 0;
            mDetector.reset();
            if (mDetectionUIHelper.mDetectionSteps != null && mDetectionUIHelper.mDetectionSteps.size() > 0) {
                mDetector.changeDetectionType(mDetectionUIHelper.mDetectionSteps.get(0));
            }
        }
    }

    /**
     * Frame counter shared by the occlusion and quality checks; it throttles prompts so that at
     * most one is sent every 11 frames.
     */
    private int mFailFrame;

    /**
     * An eye or the mouth with an occlusion score above 0.5 sends the frame no further. When a
     * prompt is due, it shows the occlusion text before the steps start and the current action
     * name after. A null frame or a clear face goes on to the quality check.
     */
    private void faceOcclusion(DetectionFrame faceDetectResult) {
        mFailFrame++;
        if (faceDetectResult != null) {
            FaceInfo info = faceDetectResult.getFaceInfo();
            if (info != null && (info.eyeLeftOcclusion > 0.5 || info.eyeRightOcclusion > 0.5
                    || info.mouthOcclusion > 0.5)) {
                if (mFailFrame > MAX_FAIL_FRAME) {
                    mFailFrame = 0;
                    if (mDetectionCallback != null) {
                        mDetectionCallback.onPromptStepChange(isHandleStart ?
                                mDetectionUIHelper.getDetectionName(mDetector.getCurDetectType())
                                : "请勿遮挡面部", mDetectionUIHelper.getDetectionTip(mDetector.getCurDetectType()),
                                mDetector.getCurDetectType());
                    }
                }
                return;
            }
        }
        // feedFrame runs only on frames that passed the occlusion test, and an empty error list
        // here is what lets handleStepStart begin the session.
        faceInfoChecker(mFaceQualityManager.feedFrame(faceDetectResult));
    }

    /**
     * Only the first reported error chooses the text. The framing errors share one message, and
     * darkness, brightness and blur share the lighting message. An error type not listed leaves
     * info empty, so the type's tip is shown instead.
     */
    private void faceInfoChecker(List<FaceQualityManager.FaceQualityErrorType> errorTypeList) {
        if (errorTypeList == null || errorTypeList.size() == 0) {
            handleStepStart();
            return;
        }
        String info = "";
        FaceQualityManager.FaceQualityErrorType errorType = errorTypeList.get(0);
        if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_NOT_FOUND) {
            info = "请将全脸置于取景框内";
        } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_POS_DEVIATED) {
            info = "请将全脸置于取景框内";
        } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_NONINTEGRITY) {
            info = "请将全脸置于取景框内";
        } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_DARK) {
            info = "请调整到合适光线";
        } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_BRIGHT) {
            info = "请调整到合适光线";
        } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_SMALL) {
            info = "请将全脸置于取景框内";
        } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_LARGE) {
            info = "请将全脸置于取景框内";
        } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_BLURRY) {
            info = "请调整到合适光线";
        } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_OUT_OF_RECT) {
            info = "请将全脸置于取景框内";
        }
        // Uses the same throttle as faceOcclusion: since the counter rises on every frame, a
        // prompt goes out on the 11th frame after the last reset, for example frames 11, 22 and so
        // on of a run of bad frames.
        if (mFailFrame > MAX_FAIL_FRAME) {
            mFailFrame = 0;
            if (mDetectionCallback != null) {
                mDetectionCallback.onPromptStepChange(isHandleStart ? mDetectionUIHelper.getDetectionName(mDetector.getCurDetectType()) :
                        TextUtils.isEmpty(info) ? mDetectionUIHelper.getDetectionTip(mDetector.getCurDetectType()) :
                                info, mDetectionUIHelper.getDetectionTip(mDetector.getCurDetectType()), mDetector.getCurDetectType());
            }
        }
    }

    /**
     * Prompts the host, restarts the countdown and plays audio. Step 0 plays the type's own sound,
     * while later steps play the well-done sound first and pass the new type to the completion
     * listener.
     */
    private void changeType(DetectionType type, int timeCountdown) {
        if (mDetectionCallback != null) {
            mDetectionCallback.onPromptStepChange(mDetectionUIHelper.getDetectionName(type), mDetectionUIHelper.getDetectionTip(type), type);
        }
        startTimer(timeCountdown);
        if (mDetectActionStep == 0) {
            mMediaPlayerTool.doPlay(mMediaPlayerTool.getSoundRes(type));
        } else {
            mMediaPlayerTool.doPlay(R.raw.well_done);
            mMediaPlayerTool.setOnCompletionListener(type);
        }
    }

    /**
     * A cancelled Timer cannot schedule again, and a TimerTask cannot be scheduled twice, so
     * stopTimer nulls both and fresh ones are made here. The first tick runs at once:
     * startTimer(10) reports 9 immediately, then 8 a second later, and so on.
     */
    private void startTimer(int countDown) {
        stopTimer();//先停
        timeCountdown = countDown;
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's thread; the value is posted to the main handler so the
                    // host callback runs on the UI thread.
                    timeCountdown--;
                    if (isFinishing) {
                        stopTimer();
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mDetectionCallback != null) {
                                    mDetectionCallback.onTimeCountdown(timeCountdown);
                                }
                            }
                        });
                    }
                }
            };
        }
        if (mTimer != null && mTimerTask != null) {
            mTimer.schedule(mTimerTask, 0, 1000);
        }
    }

    /**
     * Also restores the countdown to its default of 10, so any later start begins from a known
     * value.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        this.timeCountdown = 10;
    }

    /**
     * Collects the detector's delta and images into the request. The images string is best, then
     * env, then the action images in order. The loop reads keys image_action1 up to size minus 2;
     * for example, four images give action1 and action2. The trailing comma of the action part is
     * removed before it is appended.
     */
    private void requestCheckFace() {
        FaceIDDataStruct faceIDDataStruct = mDetector.getFaceIDDataStruct();
        HashMap<String, byte[]> images = null;
        if (faceIDDataStruct != null) {
            mRequest.delta = faceIDDataStruct.delta;
            StringBuffer imageStrBuilder = new StringBuffer();
            StringBuffer imageActionBuilder = new StringBuffer();
            images = (HashMap<String, byte[]>) faceIDDataStruct.images;
            if (images != null && images.size() > 0) {
                imageStrBuilder.append(Base64.encodeToString(images.get("image_best"), Base64.NO_WRAP)).append(",");
                imageStrBuilder.append(Base64.encodeToString(images.get("image_env"), Base64.NO_WRAP)).append(",");
                for (int i = 1; i < images.keySet().size() - 1; i++) {
                    byte[] actionImage = images.get("image_action" + i);
                    if (actionImage != null) {
                        imageActionBuilder.append(Base64.encodeToString(actionImage, Base64.NO_WRAP))
                                .append(",");
                    }
                }
                if (!TextUtils.isEmpty(imageActionBuilder)) {
                    imageActionBuilder = imageActionBuilder.replace(imageActionBuilder.length() - 1, imageActionBuilder.length(), "");
                    imageStrBuilder.append(imageActionBuilder);
                }
                mRequest.images = imageStrBuilder.toString().trim();
            }
        }
        // A full pass stops the countdown, tells the host that identity checking has begun, and
        // turns "a_b_c" into "best,env,a,b,c".
        if ("checkFace".equals(mRequest.checkType)) {
            stopTimer();
            if (mDetectionCallback != null) mDetectionCallback.onIdentityStart();
            mRequest.actions = "best,env," + mRequest.actions.replaceAll("_", ",");
        } else if ("livingIdenFail".equals(mRequest.checkType)) {
            String[] splitArray = mRequest.actions.split("_");
            int lastCount = images == null ? 0 : images.size();
            if (lastCount > 2) {
                if (splitArray.length == lastCount - 2) {
                    mRequest.actions = "best,env," + mRequest.actions.replaceAll("_", ",");
                } else {
                    mRequest.actions = "";
                    for (int i = 0; i < lastCount - 2; i++) {
                        mRequest.actions += splitArray[i] + ",";
                    }
                    mRequest.actions = mRequest.actions.substring(0, mRequest.actions.length() - 1);
                    mRequest.actions = "best,env," + mRequest.actions;
                }
            } else if (lastCount == 2) {
                mRequest.actions = "best,env";
            } else {
                mRequest.actions = "";
            }
        }
        // This object is the callback, and the CHECK_FACE key is how onMsgSearchComplete picks out
        // this response.
        mRequest.startRequest(this, CHECK_FACE);
    }

    /**
     * Only a full-pass check is turned into a host result: the server's returnCode, returnMessage
     * and data are passed through handleResult unchanged.
     */
    @Override
    public void onMsgSearchComplete(NetworkResponse response) {
        if (isFinishing) return;
        if (response.key.equals(CHECK_FACE)) {
            if ("checkFace".equals(mRequest.checkType)) {
                CheckFaceResult result = JSON.parseObject(response.result, CheckFaceResult.class);
                if (mDetectionCallback != null)
                    mDetectionCallback.onDetectFinish(handleResult(result.returnCode, result.returnMessage, result.data));
            }
        }
    }

    /**
     * Retry sends the same failed request again through the request object, and cancel ends the
     * session with code "6". Both failure and full-pass uploads can reach this dialog.
     */
    @Override
    public void onNetError(final NetworkResponse error) {
        if (isFinishing) return;
        String message = "服务暂不可用，请稍后重试！";
        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.facelib_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.facelib_dialog_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        mRequest.retryRequest(error);
                    }
                })
                .setNegativeButton(R.string.facelib_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (mDetectionCallback != null)
                            mDetectionCallback.onDetectFinish(handleResult("6", "网络错误", null));
                    }
                })
                .show();
    }

    /**
     * Builds the one JSON shape used for every host callback: returnCode and returnMessage always,
     * plus a data object only when a server result is given. If a put fails, the fields added so
     * far are still returned.
     */
    private String handleResult(String errorCode, String errorMsg, CheckFaceResult.ResultData resultData) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("returnCode", errorCode);
            jsonObject.put("returnMessage", errorMsg);
            if (resultData != null) {
                JSONObject data = new JSONObject();
                data.put("result", resultData.result);
                data.put("token", resultData.token);
                data.put("extInfo", resultData.extInfo);
                jsonObject.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Gives the host the code "8" result to return when the user leaves; it changes no presenter
     * state.
     */
    public String onBackPressed() {
        return handleResult("8", "用户取消", null);
    }

    /**
     * Acts only after onPause has hidden the page during a started session. The camera was
     * released on pause, so the only option is an exit dialog that cannot be dismissed and reports
     * code "4". isShowBreakDialog keeps repeated resumes from stacking dialogs.
     */
    public void onResume() {
        if (!pageUnshow || isFinishing || mDetectionCallback == null || isShowBreakDialog) return;
        isShowBreakDialog = true;
        String message = "识别中断，请退出重试！";
        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.facelib_dialog_title)
                .setMessage(message)
                .setNegativeButton(R.string.facelib_dialog_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        mDetectionCallback.onDetectFinish(handleResult("4", "识别中断", null));
                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * Releases the camera, sound and countdown, then sets pageUnshow so late authorization results
     * and startDetect calls are ignored, and so onResume shows the interruption dialog.
     */
    public void onPause() {
        if (mCameraTool != null) {
            mCameraTool.releaseCamera();
        }
        if (mMediaPlayerTool != null) {
            mMediaPlayerTool.release();
        }
        stopTimer();
        pageUnshow = true;
    }

    /**
     * isFinishing is set first so timer ticks, detector and network callbacks that arrive during
     * teardown return early. Removing the handler's messages drops countdown posts already queued,
     * and clearing both callbacks stops any remaining path from reaching the host.
     */
    public void onDestroy() {
        isFinishing = true;
        stopTimer();
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        if (mDetector != null) mDetector.release();
        if (mCameraTool != null) mCameraTool.releaseCamera();
        if (mSensorTool != null) mSensorTool.release();
        if (mDetectionUIHelper != null) mDetectionUIHelper.release();
        if (mMediaPlayerTool != null) mMediaPlayerTool.release();
        mDetectionCallback = null;
        mPreCallBack = null;
    }

    /**
     * Collects the inputs that preDetect checks: context, which must be an Activity, the preview
     * TextureView, and a bundle with token, actions, checkFaceUrl and optional ext. build itself
     * validates nothing.
     */
    public static class Builder {
        private Context context;
        private TextureView textureView;
        private Bundle bundle;
        /**
         * Defaults to true and is passed to ConfigConstants.setDebug in preDetect, so the host
         * must call isDebugEnv(false) to change it.
         */
        private boolean isDebug = true;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder view(TextureView textureView) {
            this.textureView = textureView;
            return this;
        }

        public Builder params(Bundle parameterBundle) {
            this.bundle = parameterBundle;
            return this;
        }

        public Builder isDebugEnv(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public LivenessPresenter build() {
            return new LivenessPresenter(this);
        }
    }
}
