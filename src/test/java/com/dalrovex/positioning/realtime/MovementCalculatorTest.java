/*
 * Drives MovementCalculator with simulated Robolectric sensor events and checks the heading it
 * derives from rotation-vector readings and the velocity it builds from detected steps. The setup
 * clears static fields in the step and orientation factories so that each test starts with a fresh
 * detector and sensor. The tests register the accelerometer and rotation-vector sensors before
 * constructing the calculator, push events through the shadow SensorManager, and finally check
 * that stop unregisters every listener. A second test checks that construction fails when the
 * device has no sensors.
 */
package com.dalrovex.positioning.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dalrovex.positioning.orientation.OrientationSensorFactory;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.positioning.step.StepDetector;
import com.dalrovex.positioning.step.StepDetectorFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MovementCalculatorTest {
    SensorManager sensors;

    @Before
    public void setUp() throws Exception {
        // The factories keep the detector and sensor of an earlier device.
        for (Class<?> factory : new Class<?>[]{StepDetectorFactory.class, OrientationSensorFactory.class}) {
            for (String name : new String[]{"detector", "sensor"}) {
                try {
                    Field field = factory.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (NoSuchFieldException e) {
                    // the other factory's field
                }
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        StepDetectorFactory.setContext(context);
        OrientationSensorFactory.setContext(context);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Builds an event for the default sensor of the given type and hands it to every listener
     * registered with the shadow SensorManager.
     */
    void send(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    @Test
    public void stepsAndHeadingGiveVelocity() throws Exception {
        // Both sensors must exist before the calculator is constructed, because
        // withoutSensorsThereIsNoCalculator shows that construction fails without them.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        MovementCalculator calculator = new MovementCalculator();
        calculator.start();

        // A quarter turn about the vertical axis: the azimuth is -90 degrees, in radians.
        float half = (float) Math.sqrt(0.5);
        // With half = sqrt(0.5) ≈ 0.7071, the quaternion (0, 0, 0.7071, 0.7071) is a 90-degree
        // turn about z.
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, half, half);
        assertEquals(-Math.PI / 2, calculator.getHeading(), 1e-5);
        // A fifth value, the heading accuracy, keeps the given scalar part, here negative.
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, half, -half, 0);
        // With the scalar part negated, the reported heading flips sign to +π/2.
        assertEquals(Math.PI / 2, calculator.getHeading(), 1e-5);

        // A listener may stop from its step callback.
        StepDetector steps = StepDetectorFactory.getStepDetector();
        List<Void> heard = new ArrayList<>();
        steps.start(new GetDataListener<Void>() {
            @Override
            public void onGetData(Void data, Exception error) {
                heard.add(data);
                steps.stop(this);
            }
        });

        // Standing still is no step; a peak is, but only one per half second.
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        assertEquals(0, calculator.getVelocity(), 0);
        // Each of these readings has a magnitude of sqrt(9 + 16 + 121) ≈ 12.08. The second reading
        // arrives within half a second of the first, so only one step is counted, and the velocity
        // rises by 80/3.
        send(Sensor.TYPE_ACCELEROMETER, 3, 4, 11);
        send(Sensor.TYPE_ACCELEROMETER, 3, 4, 11);
        assertEquals(80 / 3f, calculator.getVelocity(), 1e-3);
        // The step listener removed itself on its first callback, so the later step does not reach
        // it.
        assertEquals(1, heard.size());
        // Waiting 550 ms passes the half-second gap, so the next peak counts as a second step and
        // brings the velocity to 160/3.
        Thread.sleep(550);
        send(Sensor.TYPE_ACCELEROMETER, 3, 4, 11);
        assertEquals(160 / 3f, calculator.getVelocity(), 1e-3);

        calculator.stop();
        // An empty listener list shows that stop unregistered every sensor listener that start
        // added.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void withoutSensorsThereIsNoCalculator() {
        // No sensors were added to the shadow SensorManager in this test, so the constructor
        // throws.
        assertThrows(Exception.class, MovementCalculator::new);
    }
}
