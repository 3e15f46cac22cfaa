/*
 * Drives LivenessPresenter under Robolectric with a back camera at id 0, a front camera at id 1
 * and granted permissions. The listeners record every callback as a string in events and every
 * created MediaPlayer in sounds. Helpers reach private presenter members by reflection, feed
 * accelerometer readings and uniform-luma preview frames, and run the main looper while waiting.
 * Tests check the returnCode JSON of each path, prompt order, sounds, camera release and what
 * reaches CheckFaceServer. Most tests drop the licence request by replacing the AsyncTask executor
 * and call openCamera and initDetector directly.
 */
package com.lantalio.atom.meglive.facelib.liveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;

import com.lantalio.atom.meglive.facelib.R;
import com.lantalio.atom.meglive.facelib.camera.CameraInterface;
import com.megvii.livenessdetection.DetectionFrame;
import com.megvii.livenessdetection.Detector.DetectionType;
import com.megvii.livenessdetection.bean.FaceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import checkface.CheckFaceServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LivenessPresenterTest {
    /**
     * Entries look like "preStart", "prompt name tip TYPE", "countdown n" or "finish json", so
     * tests compare them as strings or by prefix.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Filled by the create listener, so the last entry is the most recently created sound.
     */
    final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    Activity activity;
    LivenessPresenter presenter;
    /**
     * Only known to the sensor manager once a test adds it; without it no readings arrive.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    final PreCallBack preCallBack = new PreCallBack() {
        public void onPreStart() {
            events.add("preStart");
        }

        public void onPreFinish(boolean isSuccess, String result) {
            events.add("preFinish " + isSuccess + " " + result);
        }
    };

    final DetectCallback detectCallback = new DetectCallback() {
        public void onDetectStart() {
            events.add("detectStart");
        }

        public void onPromptStepChange(String name, String tip, DetectionType type) {
            events.add("prompt " + name + " " + tip + " " + type);
        }

        public void onTimeCountdown(int timeCountdown) {
            events.add("countdown " + timeCountdown);
        }

        public void onIdentityStart() {
            events.add("identityStart");
        }

        public void onDetectFinish(String result) {
            events.add("finish " + result);
        }
    };

    @Before
    public void setUp() {
        // The front camera sits at id 1, so openCamera has to pass over id 0.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both are granted by default; one test later denies READ_PHONE_STATE.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Orientation 270 at display rotation 0 gives the front-camera angle (360 - 270 % 360) %
        // 360 = 90.
        info.orientation = 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * ext is always "e1", which the success answer is expected to echo as extInfo.
     */
    LivenessPresenter build(String token, String actions, String checkFaceUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        bundle.putString("actions", actions);
        bundle.putString("checkFaceUrl", checkFaceUrl);
        bundle.putString("ext", "e1");
        return new LivenessPresenter.Builder().with(activity).view(new TextureView(activity)).params(bundle)
                .isDebugEnv(false).build();
    }

    /** Good input, then what the licence's pass runs; the licence request itself never answers. */
    void passLicence(String actions, String checkFaceUrl) throws Exception {
        // The task's execute still runs onPreExecute and so records preStart, but its background
        // work is dropped.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        presenter = build("t1", actions, checkFaceUrl);
        presenter.preDetect(preCallBack);
        // Expected to open the front camera and report preFinish true.
        assertEquals(true, call("openCamera"));
        call("initDetector");
    }

    /** A session on an upright phone, whose first frame starts step 1. */
    void startSession(String actions, String checkFaceUrl) throws Exception {
        // Added before passLicence builds the presenter.
        sensors().addSensor(accelerometer);
        passLicence(actions, checkFaceUrl);
        presenter.startDetect(detectCallback);
        // Readings of x 0, y 9.8, z 0 count as upright, because y exceeds both |x| and |z|.
        tilt(9.8f);
        frame(128);
        // A countdown of 9 shows the timer ticked once after step 1 began.
        waitFor(() -> events.contains("countdown 9"));
    }

    /** A session against the check-face server stand-in, with its first action passed. */
    CheckFaceServer passFirstAction(String actions) throws Exception {
        // Port 0 lets the server pick a free port, which port() reads back.
        CheckFaceServer server = new CheckFaceServer(0);
        startSession(actions, "http://127.0.0.1:" + server.port() + "/");
        // The tests rely on a frame of luma 128 followed by one of 200 to pass the current action.
        frame(128);
        frame(200);
        return server;
    }

    /**
     * Only no-argument private methods can be called, and the name must match exactly or
     * NoSuchMethodException is thrown.
     */
    Object call(String method) throws Exception {
        Method m = LivenessPresenter.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(presenter);
    }

    Object field(String name) throws Exception {
        Field f = LivenessPresenter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(presenter);
    }

    ShadowCamera camera() throws Exception {
        // Reads the presenter's private camera and gets its Robolectric shadow, which can feed
        // frames.
        return Shadow.extract(field("mCamera"));
    }

    org.robolectric.shadows.ShadowSensorManager sensors() {
        return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    void tilt(float y) {
        // x is 0 and y plus z make 9.8, so tilt(2f) gives y 2, z 7.8, which is not upright.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, y, 9.8f - y}).build());
    }

    void frame(int luma) throws Exception {
        // (byte) 200 is stored as -56, but every byte still carries the unsigned value 200.
        byte[] data = new byte[64];
        java.util.Arrays.fill(data, (byte) luma);
        // Delivered through the preview callback that the presenter set on the camera.
        camera().invokePreviewCallback(data);
    }

    long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, each running pending main-thread work.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final assert turns a timeout into a test failure.
        assertTrue(condition.getAsBoolean());
    }

    static AlertDialog dialog() {
        // The latest dialog shown anywhere in the test, or null before any.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        // Idling after the click runs whatever the button's handler posted.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preDetectOnGoodInputEndsInLicenceRefusal() throws Exception {
        // The executor is left alone here, so the real licence request runs; its refusal is
        // expected as code 3.
        presenter = build("t1", "blink_mouth", "http://127.0.0.1:1/");
        presenter.preDetect(preCallBack);
        waitFor(() -> events.size() == 2);
        assertEquals("preStart", events.get(0));
        assertEquals("preFinish false {\"returnCode\":\"3\",\"returnMessage\":\"授权没通过\"}", events.get(1));
    }

    @Test
    public void preDetectRejectsMissingInputAndPermissions() {
        // In order, the expected codes are 1 with no params, 1 with an empty token, 1 with empty
        // actions, 9 with an empty URL and 18 with phone state denied.
        new LivenessPresenter.Builder().with(activity).build().preDetect(preCallBack);
        build("", "blink", "http://127.0.0.1:1/").preDetect(preCallBack);
        build("t1", "", "http://127.0.0.1:1/").preDetect(preCallBack);
        build("t1", "blink", "").preDetect(preCallBack);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        build("t1", "blink", "http://127.0.0.1:1/").preDetect(preCallBack);
        List<String> codes = new ArrayList<>();
        for (String e : events) {
            // The regex keeps only the digits of each preFinish returnCode.
            if (e.startsWith("preFinish")) codes.add(e.replaceAll(".*returnCode\":\"(\\d+)\".*", "$1"));
        }
        assertEquals(List.of("1", "1", "1", "9", "18"), codes);
        // Each of the five calls reports preStart even when its input is refused.
        assertEquals(5, count("preStart"));
    }

    @Test
    public void licencePassOpensFrontCameraAndLoadsDetector() throws Exception {
        passLicence("blink", "http://127.0.0.1:1/");
        assertEquals(List.of("preStart", "preFinish true null"), events);
        // Id 1 is the front camera; the back camera at id 0 is passed over.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // 90 comes from the front-camera angle worked out above.
        assertEquals(90, camera().getDisplayOrientation());
    }

    @Test
    public void noFrontCameraGivesCode2Alone() throws Exception {
        // Clearing both and adding only a back camera leaves no front camera.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        presenter = build("t1", "blink", "http://127.0.0.1:1/");
        presenter.preDetect(preCallBack);
        assertEquals(false, call("openCamera"));
        // Code 2 is expected as the only preFinish.
        assertEquals(List.of("preStart", "preFinish false {\"returnCode\":\"2\",\"returnMessage\":\"相机调起失败\"}"), events);
    }

    @Test
    public void firstCleanFrameStartsStepOneWithCountdownAndSound() throws Exception {
        sensors().addSensor(accelerometer);
        passLicence("blink_mouth", "http://127.0.0.1:1/");
        presenter.startDetect(detectCallback);
        assertTrue(camera().isPreviewing());
        // With y 2 and z 7.8 the phone is not upright, so the prompt has an empty tip, which shows
        // as two spaces, and type NONE.
        tilt(2f);
        frame(128);
        assertEquals("prompt 请竖直握紧手机  NONE", events.get(events.size() - 1));
        tilt(9.8f);
        frame(128);
        assertTrue(events.contains("prompt 眨眼 请缓慢眨眼 BLINK"));
        // The step's sound is the last player created.
        assertEquals(R.raw.facelib_blink, sounds.get(sounds.size() - 1).getSourceResId());
        waitFor(() -> events.contains("countdown 9"));
    }

    @Test
    public void facePromptsComeAtMostOncePerElevenFrames() throws Exception {
        sensors().addSensor(accelerometer);
        passLicence("blink", "http://127.0.0.1:1/");
        presenter.startDetect(detectCallback);
        tilt(9.8f);
        FaceInfo covered = new FaceInfo();
        covered.mouthOcclusion = 0.9f;
        // Eleven occluded frames go straight to onFrameDetected, then 22 dark frames of luma 10
        // follow. After the first three events, one occlusion prompt and two light prompts are
        // expected, one per eleven frames.
        for (int i = 0; i < 11; i++) presenter.onFrameDetected(0, new DetectionFrame(new byte[64], 8, 8, covered));
        for (int i = 0; i < 22; i++) frame(10);
        assertEquals(List.of("prompt 请勿遮挡面部  NONE", "prompt 请调整到合适光线  NONE", "prompt 请调整到合适光线  NONE"),
                events.subList(3, events.size()));
    }

    @Test
    public void noSensorDataShowsDialogOnceAndGivesCode17() throws Exception {
        // No accelerometer is added, so the presenter is expected to show a dialog on the first
        // frame.
        passLicence("blink", "http://127.0.0.1:1/");
        presenter.startDetect(detectCallback);
        frame(128);
        AlertDialog dialog = dialog();
        frame(128);
        // A second frame keeps the same dialog showing instead of opening another.
        assertTrue(dialog == dialog() && dialog.isShowing());
        // The positive button ends the session with code 17.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(events.get(events.size() - 1).startsWith("finish {\"returnCode\":\"17\""));
    }

    @Test
    public void startDetectWithoutDetectorOrPreviewGivesCode4() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        presenter = build("t1", "blink", "http://127.0.0.1:1/");
        // With the executor dropped there is no camera or detector, so this startDetect is
        // expected to give code 4.
        presenter.preDetect(preCallBack);
        presenter.startDetect(detectCallback);
        passLicence("blink", "http://127.0.0.1:1/");
        // After a real licence pass, the holder's camera is released, so the second startDetect is
        // expected to fail with code 4 as well.
        CameraInterface.getInstance(activity).releaseCamera();
        presenter.startDetect(detectCallback);
        String failed = "finish {\"returnCode\":\"4\",\"returnMessage\":\"活体检测失败\"}";
        assertEquals(List.of("preStart", "detectStart", failed, "preStart", "preFinish true null", "detectStart", failed), events);
    }

    @Test
    public void lifecycleBackPauseResume() throws Exception {
        // A separate presenter paused during its pre-check; the last assert expects it to report
        // no failed preFinish.
        LivenessPresenter paused = build("t1", "blink", "http://127.0.0.1:1/");
        paused.preDetect(preCallBack);
        paused.onPause();
        startSession("blink", "http://127.0.0.1:1/");
        // Back during a session is expected to hand back code 8.
        assertEquals("{\"returnCode\":\"8\",\"returnMessage\":\"用户取消\"}", presenter.onBackPressed());
        ShadowCamera shadowCamera = camera();
        presenter.onPause();
        assertTrue(shadowCamera.isReleased());
        int before = events.size();
        presenter.startDetect(detectCallback);
        // Resuming twice must still show only one dialog.
        presenter.onResume();
        presenter.onResume();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        // After the negative button, a bit over a second passes and the looper runs, and only a
        // code 4 finish is expected.
        click(AlertDialog.BUTTON_NEGATIVE);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("finish {\"returnCode\":\"4\",\"returnMessage\":\"识别中断\"}"), events.subList(before, events.size()));
        assertEquals(0, count("preFinish false"));
    }

    @Test
    public void destroyStopsEverything() throws Exception {
        startSession("blink", "http://127.0.0.1:1/");
        ShadowCamera shadowCamera = camera();
        // After destroy, a frame and a second's wait must add no events.
        presenter.onDestroy();
        int before = events.size();
        frame(200);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, events.size());
        assertTrue(shadowCamera.isReleased());
    }

    @Test
    public void passedActionsUploadAndHandBackServerAnswer() throws Exception {
        CheckFaceServer server = passFirstAction("blink_mouth");
        // After the first action passes, the mouth prompt comes next and well_done is the last
        // sound.
        assertEquals("prompt 张嘴 请张嘴，再合拢 MOUTH", events.get(events.size() - 1));
        assertEquals(R.raw.well_done, sounds.get(sounds.size() - 1).getSourceResId());
        // These two frames pass the last action; the camera is then expected to be released and
        // identityStart reported before the upload.
        frame(200);
        frame(128);
        assertTrue(camera().isReleased());
        assertTrue(events.contains("identityStart"));
        waitFor(() -> count("finish") == 1);
        server.stop();
        assertEquals("finish {\"returnCode\":\"0\",\"returnMessage\":\"成功\",\"data\":{\"result\":\"true\",\"token\":\"t1\",\"extInfo\":\"e1\"}}",
                events.get(events.size() - 1));
        // The posted actions are "best,env," followed by the actions passed.
        assertEquals("best,env,blink,mouth", server.requests.get(0).get("actions"));
    }

    @Test
    public void fourthFailedActionGivesCodeAndPostsImagedLabels() throws Exception {
        CheckFaceServer server = passFirstAction("blink_mouth_yaw");
        for (int i = 0; i < 4; i++) {
            frame(200);
            // Moving the clock 11 s between frames lets the current action's time run out; four
            // rounds are expected to end with code 12.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
            frame(200);
        }
        assertEquals("finish {\"returnCode\":\"12\",\"returnMessage\":\"活体检测失败，请在规定时间内完成动作\"}",
                events.get(events.size() - 1));
        waitFor(() -> server.requests.size() == 1);
        server.stop();
        // One upload is expected, with checkType livingIdenFail, errCode 2 and actions that stop
        // at the one action passed.
        assertEquals("livingIdenFail 2 best,env,blink", String.join(" ", server.requests.get(0).get("checkType"),
                server.requests.get(0).get("errCode"), server.requests.get(0).get("actions")));
        // Only one finish, though four rounds ran.
        assertEquals(1, count("finish"));
    }

    @Test
    public void failedUploadOffersRetryAndCancel() throws Exception {
        int port;
        // A free port is taken and closed again, so the first upload meets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startSession("blink", "http://127.0.0.1:" + port + "/");
        frame(128);
        frame(200);
        // A failed upload is expected to show a dialog.
        waitFor(() -> dialog() != null);
        // The server now listens on that port before the retry.
        CheckFaceServer server = new CheckFaceServer(port);
        // The positive button retries the upload, which reaches the server and finishes.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> count("finish") == 1);
        server.stop();
        assertEquals("best,env,blink", server.requests.get(0).get("actions"));
        // Calling onNetError directly brings up the dialog again; its negative button is expected
        // to end with code 6.
        presenter.onNetError(null);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("finish {\"returnCode\":\"6\",\"returnMessage\":\"网络错误\"}", events.get(events.size() - 1));
    }
}
