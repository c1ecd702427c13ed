package app.ui.dialog.sensor;

import android.content.Context;
import android.hardware.Sensor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class OrientationSensorTest {
    private final int[] last = {-1, -1};

    @Test
    public void turnComesFromGravityInThePhonesAxes() {
        Context context = RuntimeEnvironment.getApplication();
        OrientationSensor sensor = new OrientationSensor(context, (actual, screen) -> {
            last[0] = actual;
            last[1] = screen;
        });
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

        // No orientation until both sensors have reported.
        sensor.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.81f, 0f}).build());
        assertArrayEquals(new int[]{-1, -1}, last);
        sensor.onSensorChanged(SensorEventBuilder.newBuilder(magnetic, new float[]{0f, 20f, -40f}).build());
        assertArrayEquals(new int[]{0, 0}, last);

        float[][] gravity = {{9.81f, 0f, 0f}, {0f, -9.81f, 0f}, {-9.81f, 0f, 0f}, {4.905f, 8.496f, 0f}, {7.515f, 6.306f, 0f}};
        int[][] expected = {{90, 90}, {180, 180}, {270, 270}, {30, 0}, {50, 90}};
        for (int i = 0; i < gravity.length; i++) {
            sensor.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, gravity[i]).build());
            assertArrayEquals(expected[i], last);
        }
    }
}
