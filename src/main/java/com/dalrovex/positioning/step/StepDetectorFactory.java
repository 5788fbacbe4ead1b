package com.dalrovex.positioning.step;

import android.content.Context;

/**
 * This class is responsible for creating an instance of
 * the StepDetector class for the active platform
 */
public class StepDetectorFactory {
    private static StepDetector detector;
    private static Context context;

    public static void setContext(Context context) {
        StepDetectorFactory.context = context;
    }

    /**
     * One shared detector is created lazily from the context set at that moment. Throws when the
     * device has no accelerometer.
     */
    public static StepDetector getStepDetector() throws Exception {
        if (detector == null) {
            detector = new AccelerometerStepDetector(context);
        }
        return detector;
    }
}
