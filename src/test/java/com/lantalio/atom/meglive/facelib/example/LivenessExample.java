/*
 * Runs a sample host Activity under Robolectric. The Activity wires LivenessPresenter to a
 * TextureView and starts the pre-checks on create. It starts detection only after a passing
 * pre-check, and finishes on a failed pre-check, on the final result or on back. Lifecycle calls
 * are passed on to the presenter. The test fills the intent from system properties, grants the
 * camera and phone-state permissions, then runs the main looper until the Activity finishes or
 * about ten seconds pass.
 */
package com.lantalio.atom.meglive.facelib.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;

import com.lantalio.atom.meglive.facelib.liveness.DetectCallback;
import com.lantalio.atom.meglive.facelib.liveness.LivenessPresenter;
import com.lantalio.atom.meglive.facelib.liveness.PreCallBack;
import com.megvii.livenessdetection.Detector.DetectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An example caller, run under Robolectric from the README's command: an Activity that builds the
 * presenter from its intent extras and prints each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessExample {
    /**
     * Implements both callback interfaces, so the presenter calls straight back into the Activity.
     */
    public static class ExampleActivity extends Activity implements PreCallBack, DetectCallback {
        private LivenessPresenter presenter;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextureView textureView = new TextureView(this);
            setContentView(textureView);
            // Reads the token, actions, checkFaceUrl and ext extras that run puts in the intent.
            presenter = new LivenessPresenter.Builder().with(this).view(textureView)
                    .params(getIntent().getExtras()).isDebugEnv(false).build();
            // Reports onPreStart, then onPreFinish with the pre-check outcome.
            presenter.preDetect(this);
        }

        public void onPreStart() {
            System.out.println("onPreStart");
        }

        public void onPreFinish(boolean isSuccess, String result) {
            System.out.println("onPreFinish " + isSuccess + " " + result);
            // Detection starts only after a passing pre-check; a failed one ends the Activity.
            if (isSuccess) {
                presenter.startDetect(this);
            } else {
                finish();
            }
        }

        public void onDetectStart() {
            System.out.println("onDetectStart");
        }

        public void onPromptStepChange(String name, String tip, DetectionType type) {
            System.out.println("onPromptStepChange " + name + " " + tip + " " + type);
        }

        public void onTimeCountdown(int timeCountdown) {
            System.out.println("onTimeCountdown " + timeCountdown);
        }

        public void onIdentityStart() {
            System.out.println("onIdentityStart");
        }

        public void onDetectFinish(String result) {
            System.out.println("onDetectFinish " + result);
            // Finishing after any result lets the test's isFinishing loop stop early.
            finish();
        }

        @Override
        public void onBackPressed() {
            // Prints the result string the presenter hands back for a cancel, then finishes.
            System.out.println("onBackPressed " + presenter.onBackPressed());
            finish();
        }

        @Override
        protected void onResume() {
            super.onResume();
            presenter.onResume();
        }

        @Override
        protected void onPause() {
            // The presenter is paused before super.onPause and destroyed before super.onDestroy.
            presenter.onPause();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            presenter.onDestroy();
            super.onDestroy();
        }
    }

    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        // A missing property becomes "" rather than null; the presenter tests expect empty input
        // to be refused with code 1 or 9.
        for (String key : new String[]{"token", "actions", "checkFaceUrl", "ext"}) {
            intent.putExtra(key, System.getProperty(key, ""));
        }
        // The presenter tests expect a denied READ_PHONE_STATE to give code 18, so both
        // permissions are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
        // setup runs create, start and resume, so preDetect has already begun here.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // The licence's answer comes back on the main thread.
        for (int i = 0; i < 200 && !controller.get().isFinishing(); i++) {
            // The sleep gives background work time, and idle runs whatever it posted to the main
            // thread; 200 rounds of 50 ms cap the wait at about ten seconds.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs the rest of the lifecycle, so the presenter's pause and destroy handling runs.
        controller.pause().stop().destroy();
    }
}
