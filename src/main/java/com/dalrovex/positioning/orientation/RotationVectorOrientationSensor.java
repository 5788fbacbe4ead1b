/*
 * Reads the device rotation vector sensor and reports the azimuth to the listeners of the base
 * class. Each event's quaternion is expanded into a 4x4 rotation matrix, and the azimuth is taken
 * from that matrix. Registration with the sensor manager follows the base class's first-listener
 * and last-listener hooks.
 */
package com.dalrovex.positioning.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

/**
 * Orientation sensor based on the rotation vector sensor.
 */
class RotationVectorOrientationSensor extends OrientationSensor implements SensorEventListener {

    private static final Logger logger = LoggerFactory.getLogger(RotationVectorOrientationSensor.class);

    private SensorManager sensorManager;
    private Sensor rotationSensor;

    /**
     * Throws when the device has no rotation vector sensor, so no instance exists without one.
     */
    public RotationVectorOrientationSensor(Context context) throws Exception {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (rotationSensor == null)
            throw new Exception("Compass not supported on the device");
    }

    @Override
    protected void onStart() {
        boolean result =  sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
        if (result)
            logger.debug("Started the rotation vector orientation sensor successfully");
        else
            logger.error("Could not register a listener to the rotation vector sensor");
    }

    @Override
    protected void onStop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A row-major 4x4 matrix, of which only the upper-left 3x3 block holds rotation.
        float[] rotationVector = new float[16];

        float[] values = event.values;
        float q1 = values[0];
        float q2 = values[1];
        float q3 = values[2];
        float q0;

        // When the scalar component is absent, it follows from the unit-length rule, clamped at 0
        // against rounding: q1=q2=0 and q3=0.6 give q0=sqrt(1-0.36)=0.8.
        if (values.length >= 4)
            q0 = values[3];
        else {
            q0 = 1 - q1 * q1 - q2 * q2 - q3 * q3;
            q0 = (q0 > 0) ? (float) Math.sqrt(q0) : 0;
        }

        // Doubled products shared by the standard quaternion-to-rotation-matrix terms below.
        float sq_q1 = 2 * q1 * q1;
        float sq_q2 = 2 * q2 * q2;
        float sq_q3 = 2 * q3 * q3;
        float q1_q2 = 2 * q1 * q2;
        float q3_q0 = 2 * q3 * q0;
        float q1_q3 = 2 * q1 * q3;
        float q2_q0 = 2 * q2 * q0;
        float q2_q3 = 2 * q2 * q3;
        float q1_q0 = 2 * q1 * q0;

        rotationVector[0] = 1 - sq_q2 - sq_q3;
        rotationVector[1] = q1_q2 - q3_q0;
        rotationVector[2] = q1_q3 + q2_q0;
        rotationVector[3] = 0.0f;

        rotationVector[4] = q1_q2 + q3_q0;
        rotationVector[5] = 1 - sq_q1 - sq_q3;
        rotationVector[6] = q2_q3 - q1_q0;
        rotationVector[7] = 0.0f;

        rotationVector[8] = q1_q3 - q2_q0;
        rotationVector[9] = q2_q3 + q1_q0;
        rotationVector[10] = 1 - sq_q1 - sq_q2;
        rotationVector[11] = 0;

        rotationVector[14] = rotationVector[13] = rotationVector[12] = 0.0f;
        rotationVector[15] = 1.0f;

        float[] orientationValues = new float[3];

        // orientation computed directly from the rotation matrix; only the azimuth (index 0) is passed on
        orientationValues[0] = (float) Math.atan2(rotationVector[1], rotationVector[5]);
        orientationValues[1] = (float) Math.asin(-rotationVector[9]);
        orientationValues[2] = (float) Math.atan2(-rotationVector[8], rotationVector[10]);
        callOrientationSensorListeners(orientationValues[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
