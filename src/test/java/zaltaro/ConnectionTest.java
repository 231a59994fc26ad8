/*
 * Starts the app against the stub server with several project URLs and checks connecting, password
 * tries, failure and drop alerts, menu actions, a version mismatch and sensor use after a
 * reconnect. Outcomes are read from the shown screen and dialogs, the files the app writes, the
 * messages the stub recorded and its connection counters. Each test begins from the fresh process
 * state the base class sets up.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import belsato.client.R;

import stubs.ShadowNativeA3sClient;
import zaltaro.gui.HomeMenu;

public class ConnectionTest extends AppTestBase {
	private static final String BRIDGE = "a3s://127.0.0.1:5000/bridge";

	/**
	 * Reads a file from the app's private files folder; a missing file gives an empty string, so
	 * contains checks fail instead of throwing.
	 */
	private String appFile(String name) throws Exception {
		File file = new File(main().getFilesDir(), name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	@Test
	public void connectingLoadsTheProjectAndSavesItInHistory() throws Exception {
		start(BRIDGE);
		assertEquals("River Bridge", main().getProject().getTitle());
		assertTrue(shows(screen(), string(R.string.L_NO_CONTROL)));
		assertTrue(shows(screen(), string(R.string.L_MENU)));
		// The saved URL is the connected one, with a single slash before the project.
		assertTrue(appFile("history.xml").contains(BRIDGE + "<"));
		// Exactly one category 0, command 90 message goes out on connect.
		assertEquals(1, sent(0, 90).size());
	}

	@Test
	public void aPasswordProjectGivesThreeTries() throws Exception {
		start("a3s://127.0.0.1:5000/gate");
		type(screen(), 0, "wrong");
		tap(string(R.string.L_CONNECT));
		assertTrue(dialogText().contains(string(R.string.L_INVALID_PASSWORD)));
		// Dismissing the alert returns to the password box for another try.
		answer(DialogInterface.BUTTON_POSITIVE);
		type(screen(), 0, "open sesame");
		tap(string(R.string.L_CONNECT));
		assertEquals("North Gate", main().getProject().getTitle());

		start("a3s://127.0.0.1:5000/gate");
		for (int i = 0; i < 3; i++) {
			type(screen(), 0, "wrong " + i);
			tap(string(R.string.L_CONNECT));
			// The third wrong try ends the attempts, so no retry alert is answered; the last alert
			// is the authentication failure for that URL.
			if (i < 2) {
				answer(DialogInterface.BUTTON_POSITIVE);
			}
		}
		assertTrue(dialogText().contains(String.format(string(R.string.L_AUTHENTICATION_FAILED), "a3s://127.0.0.1:5000/gate")));
	}

	@Test
	public void aFailedConnectionOffersReconnectAndReturnToHome() throws Exception {
		start("a3s://127.0.0.1:5000/tower");
		String url = "a3s://127.0.0.1:5000/tower";
		assertTrue(dialogText().contains(String.format(string(R.string.L_CANNOT_CONNECT_TO_SERVER), url)));
		MainActivity failed = main();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Reconnect starts the connection again, in a new MainActivity.
		assertTrue(failed.isFinishing());
		assertEquals("RESTART", main().getIntent().getAction());
		// The stub counted both the first attempt and the reconnect to this URL.
		assertEquals(2, ShadowNativeA3sClient.connects(url));

		// Port 0 also fails to connect and raises the same alert with its own URL.
		start("a3s://127.0.0.1:0/bridge");
		assertTrue(dialogText().contains(String.format(string(R.string.L_CANNOT_CONNECT_TO_SERVER), "a3s://127.0.0.1:0/bridge")));
		failed = main();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Return to home goes back through the splash screen to the home menu.
		assertTrue(failed.isFinishing());
		// Either the splash activity or the shown home menu passes.
		assertTrue(app.activity() instanceof SplashActivity || HomeMenu.isHomeMenuShowing());
	}

	@Test
	public void aDroppedConnectionShowsTheDisconnectedAlert() throws Exception {
		start(BRIDGE);
		ShadowNativeA3sClient.dropConnection();
		settle();
		assertTrue(dialogText().contains(String.format(string(R.string.L_DISCONNECTED), BRIDGE)));
	}

	@Test
	public void theMenuSetsTheVideoSizeAddsAFavouriteAndCloses() throws Exception {
		start(BRIDGE);
		menu(R.string.L_VIDEOSIZE);
		assertTrue(dialogText().contains(string(R.string.L_VIDEOSIZE)));
		pick(string(R.string.L_ZOOM));
		// Picking Zoom sets the stub's display mode to 1.
		assertEquals(1, ShadowNativeA3sClient.videoDisplayMode());
		menu(R.string.L_MENU_ADD_FAVORITE);
		assertTrue(appFile("favorite.xml").contains(BRIDGE + "<"));
		menu(R.string.L_DISCONNECT_AND_CLOSE);
		assertTrue(main().isFinishing());
		// Closing keeps the history file.
		assertFalse(appFile("history.xml").isEmpty());
	}

	@Test
	public void anotherServerVersionDisablesControlWithItsAlert() throws Exception {
		startChanged("bridge", "version=4.0", "version=4.1");
		// The alert is formatted with 4 and 1, taken from the changed version=4.1 setting.
		assertTrue(dialogText().contains(String.format(string(R.string.L_DIFFERENT_VERSION_TEXT), 4, 1)));
		// Control is turned off, and the screen shows view only.
		assertEquals(0, main().getProject().getControl());
		assertTrue(shows(screen(), string(R.string.L_VIEW_ONLY)));
	}

	@Test
	public void theTiltSensorAndGpsServeTheScreenAfterAReconnect() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are registered before the app starts so that its screen can find them.
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		start(BRIDGE);
		ShadowNativeA3sClient.dropConnection();
		settle();
		// The positive answer reconnects in a new MainActivity; the longer run gives it time to
		// connect.
		answer(DialogInterface.BUTTON_POSITIVE);
		app.run(1000);
		menu(R.string.L_TAKE_CONTROL);
		gpsFix(35.7, 139.7);
		menu(R.string.L_NAVIGATE);
		pick(string(R.string.L_JUMP_TO_CURRENT_POSITION));
		// The first float of the category 0, command 107 payload is the latitude of the fix.
		assertEquals(35.7, payload(sent(0, 107).get(0)).ReadFloat(), 1e-4);

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {0, 30, -40}).build(), magnetic);
		// Held upright: pitched by -90 degrees.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.81f, 0}).build(), accelerometer);
		// Takes the last text view containing " / " as the tilt reading; its second part is the
		// pitch.
		String reading = null;
		for (android.view.View v : views(screen()))
			if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(" / "))
				reading = ((android.widget.TextView) v).getText().toString();
		assertEquals("-90", reading.split(" / ")[1]);
		// Only the new screen listens.
		for (Object listener : shadowOf(sensors).getListeners())
			assertTrue(listener == main().getTiltClient());
	}
}
