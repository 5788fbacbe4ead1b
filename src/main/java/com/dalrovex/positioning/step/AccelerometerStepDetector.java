/*
 * Detects steps from the device accelerometer by reporting a step whenever the acceleration
 * magnitude rises above a fixed threshold, with a minimum gap between steps. StepDetector's
 * listener counting decides when onStart registers this object for sensor events and onStop
 * unregisters it. Each qualifying event calls callStepListeners.
 */
package com.dalrovex.positioning.step;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

class AccelerometerStepDetector extends StepDetector implements SensorEventListener {
    private static final Logger logger = LoggerFactory.getLogger(AccelerometerStepDetector.class);

    /**
     * Compared with the vector magnitude, which includes gravity. At rest, (0, 0, 9.8) gives 9.8,
     * so no step is reported. A reading of (2, 3, 10.5) gives sqrt(123.25) ≈ 11.1, which counts as
     * a step.
     */
    private double stepThreshold = 11;
    /**
     * Measured in the units of TimingProvider's time. Events arriving within this gap after the
     * last step are dropped before any magnitude is computed.
     */
    private long minStepInterval = 500;
    private long lastStepTime = 0;

    private Sensor accelerometer;
    private SensorManager sensorManager;

    public AccelerometerStepDetector(Context context) throws Exception {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Construction fails here, so no detector exists that could never report a step.
        if (accelerometer == null) {
            throw new Exception("Accelerometer not supported on the device");
        }
    }

    @Override
    public void onStart() {
        boolean didRegisterListener = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

        // A failed registration is only logged. The caller gets no signal, and no steps will
        // arrive.
        if (!didRegisterListener) {
            logger.error("Could not register a listener to the accelerometer sensor");
            return;
        }

        logger.debug("Started the accelerometer step detector successfully");
    }

    @Override
    public void onStop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = TimingProvider.getInstance().getTime();
        if (now < lastStepTime + minStepInterval) {
            return;
        }

        // calculate the magnitude of the acceleration vector
        double acceleration = 0;
        for (int i = 0; i < event.values.length; i++) {
            acceleration += event.values[i] * event.values[i];
        }
        acceleration = Math.sqrt(acceleration);

        // if the acceleration is above the threshold we found a step
        if (acceleration > stepThreshold) {
            lastStepTime = now;
            this.callStepListeners();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
