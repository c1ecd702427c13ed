package app.ui.dialog.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Works out how the phone is turned from the accelerometer and the magnetic field sensor. The
 * owner registers this listener for both sensors with sensorManager. Angles count counter-clockwise
 * turns from the upright portrait position, as Surface.ROTATION_* do: 90 is the phone turned a
 * quarter counter-clockwise, its top pointing left.
 */
public class OrientationSensor implements SensorEventListener {

    public interface OrientationListener {
        /**
         * actualOrientation is the turn in whole degrees, 0 to 359; screenOrientation is that
         * turn rounded to the nearest of 0, 90, 180 and 270.
         */
        void onOrientationUpdate(int actualOrientation, int screenOrientation);
    }

    public final SensorManager sensorManager;
    public final OrientationListener listener;
    public float[] gravity = null;
    public float[] geomagnetic = null;

    public OrientationSensor(Context context, OrientationListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        if (gravity == null || geomagnetic == null) {
            return;
        }
        float[] rotation = new float[9];
        // False in free fall or without a usable field: no orientation then.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        // The last row is the unit "up" vector in the phone's own axes: x to the right, y to the
        // top. Upright it is (0, 1); turned with the top pointing left it is (1, 0).
        double degrees = Math.toDegrees(Math.atan2(rotation[6], rotation[7]));
        int actual = ((int) Math.round(degrees) + 360) % 360;
        int screen = (Math.round(actual / 90f) % 4) * 90;
        listener.onOrientationUpdate(actual, screen);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
