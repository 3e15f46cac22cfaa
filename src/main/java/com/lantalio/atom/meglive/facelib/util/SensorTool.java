package com.lantalio.atom.meglive.facelib.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer from construction, to tell whether the phone is held upright.
 */
public class SensorTool implements SensorEventListener {
    /** How long listening may go without a reading before the sensor counts as giving no data. */
    private static final long NO_DATA_MS = 3000;
    private SensorManager mSensorManager;
    private boolean hasSensor;
    private long mStartTime;
    private float[] mValues;

    public SensorTool(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer nothing is registered, and haveAccelerometerSensorPermission is
        // always false.
        hasSensor = sensor != null;
        // Start of the window in which the first reading has to arrive.
        mStartTime = SystemClock.elapsedRealtime();
        if (hasSensor) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Upright: gravity in the last reading lies mostly along the phone's long axis, top up.
     */
    public boolean isVertical() {
        float[] values = mValues;
        // values are x, y and z in m/s². Example: {0, 9.8, 0} is upright. {0, 2, 7.8} is not,
        // because y is below z.
        return values != null && values[1] > Math.abs(values[0]) && values[1] > Math.abs(values[2]);
    }

    /**
     * False only where there is no accelerometer, or no reading came in the first seconds.
     */
    public boolean haveAccelerometerSensorPermission() {
        // Example: with no reading yet this is true for the first 3000 ms and false after that.
        // Once any reading has come, it stays true.
        return hasSensor && (mValues != null || SystemClock.elapsedRealtime() - mStartTime < NO_DATA_MS);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Cloned because the system may reuse the event's array for later events.
        mValues = event.values.clone();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void release() {
        // Stops the listening the constructor started; without this call the listener stays
        // registered.
        mSensorManager.unregisterListener(this);
    }
}
