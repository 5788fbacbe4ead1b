/*
 * Lazily creates one shared rotation-vector sensor from the context stored by setContext, which
 * must run before the first request.
 */
package com.dalrovex.positioning.orientation;

import android.content.Context;

public class OrientationSensorFactory {

    private static OrientationSensor sensor;
    private static Context context;

    public static void setContext(Context context) {
        OrientationSensorFactory.context = context;
    }

    public static OrientationSensor getOrientationSensor() throws Exception {
        // If construction throws, sensor stays null, so the next call tries again.
        if (sensor == null)
            sensor = new RotationVectorOrientationSensor(context);

        return sensor;
    }
}
