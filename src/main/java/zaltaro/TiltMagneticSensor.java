/*
 * Combines the latest accelerometer and magnetic-field readings into a rotation matrix and shows
 * the resulting orientation angles. The constructor registers for whichever of the two sensors the
 * device has. onSensorChanged keeps the newest reading of each and redraws only once both readings
 * and a TextView are present. disableTiltSensor removes every registration of this listener.
 */
package zaltaro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

/**
 * Like GPSClient for the device's tilt: it listens to the accelerometer and the magnetic field and
 * writes the azimuth, pitch and roll, in degrees, into the TextView it is given.
 */
public class TiltMagneticSensor implements SensorEventListener {
	private SensorManager sensorManager;
	private TextView testTextView;
	private float[] gravity;
	private float[] geomagnetic;

	/**
	 * Each sensor is registered only if the device has it; when either is missing, its array stays
	 * null and nothing is ever displayed.
	 */
	public TiltMagneticSensor(MainActivity activity) {
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer != null)
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		if (magnetic != null)
			sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
	}

	public void receiveTestTextView(TextView textView) {
		testTextView = textView;
	}

	public void disableTiltSensor() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The readings are cloned because Android may reuse the event's values array for later
		// events.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = event.values.clone();
		if (gravity == null || geomagnetic == null || testTextView == null)
			return;

		float[] rotation = new float[9];
		// getRotationMatrix returns false when the readings cannot give a matrix, for example in
		// free fall, and the view then keeps its old text.
		if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotation, orientation);
			// getOrientation gives radians; %.0f rounds each value to whole degrees, so a pitch of
			// -0.7854 shows as -45.
			testTextView.setText(String.format("%.0f / %.0f / %.0f",
					Math.toDegrees(orientation[0]), Math.toDegrees(orientation[1]), Math.toDegrees(orientation[2])));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
