/*
 * Tracks walking movement from a step detector and an orientation sensor: each step event adds a
 * timestamp to a short history, and each heading event replaces the stored heading. start and stop
 * register and unregister both listeners, and getVelocity turns the recent step timestamps into a
 * speed estimate, trimming the history as it goes.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.positioning.orientation.OrientationSensor;
import com.dalrovex.positioning.orientation.OrientationSensorFactory;
import com.dalrovex.positioning.step.StepDetector;
import com.dalrovex.positioning.step.StepDetectorFactory;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class MovementCalculator implements EventListener {
    private static final Logger logger = LoggerFactory.getLogger(MovementCalculator.class);

    /**
     * Newest first; it holds at most 10 timestamps, because each step is inserted at index 0 and
     * the last entry is dropped beyond that size.
     */
    private List<Long> timestamps;
    private float heading;

    private GetDataListener<Void> stepListener;
    private GetDataListener<Float> headingListener;

    private StepDetector stepDetector;
    private OrientationSensor orientationSensor;

    /**
     * Always true in the shown code; start and stop do nothing when it is false.
     */
    private boolean enabled;

    public MovementCalculator() throws Exception {
        timestamps = new ArrayList<>(12);
        heading = 0f;
        enabled = true;

        stepListener = new GetDataListener<Void>() {
            @Override

            public void onGetData(Void result, Exception error) {
                timestamps.add(0, TimingProvider.getInstance().getTime());

                if (timestamps.size() > 10)
                    timestamps.remove(timestamps.size()-1);
            }
        };

        headingListener = new GetDataListener<Float>() {
            @Override
            public void onGetData(Float result, Exception error) {
                heading = result;
            }
        };

        stepDetector = StepDetectorFactory.getStepDetector();
        orientationSensor = OrientationSensorFactory.getOrientationSensor();
    }

    public void start() {
        if (!enabled) return;

        stepDetector.start(stepListener);
        orientationSensor.start(headingListener);
    }

    public void stop() {
        if (!enabled) return;

        stepDetector.stop(stepListener);
        orientationSensor.stop(headingListener);
    }

    /**
     * Heading from magnetometer, where North points to 0, east 90, etc.
     * @return heading
     */
    public float getHeading() {
        return heading;
    }

    /**
     * Estimates velocity from last 10 step timestamps
     * @return velocity
     */
    public float getVelocity() {
        int i = 0;
        int n = 1000;
        int windowSize = 3;
        int staleIndex;
        int distance = 80; // hardcoded, static distance per step

        long currentTime = TimingProvider.getInstance().getTime();
        float velocity = 0f;

        if (timestamps.size() == 0)
            return 0f;

        // Because the list is newest first, the loop stops at the first timestamp older than 3000
        // time units (windowSize times n) and adds 80 for each recent step. Example: 4 steps
        // inside the window give 320, which is returned as 320 / 3, about 106.7.
        while (i < timestamps.size() && currentTime - timestamps.get(i) <= (windowSize*n)){
            velocity = velocity + distance;
            i++;
        }

        // Everything from index i on is older than the window and is removed, so later calls scan
        // fewer entries.
        for (staleIndex = timestamps.size()-1; staleIndex >= i; staleIndex--){
            timestamps.remove(staleIndex);
        }

        return velocity / windowSize;
    }

}
