/*
 * Drives control of the remote view through the menus and through touches on the window, then
 * checks the entries recorded by sent() and the value of MainActivity.getUserControl(). Touch
 * events take their times from the time field, which moves 100 ms per event so each event is later
 * than the last. touch runs the app for 50 ms after each event so its handlers react; tap does
 * not, which lets several taps land close together as a double tap needs.
 */
package zaltaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import belsato.client.R;

import stubs.ShadowNativeA3sClient;

public class ControlTest extends AppTestBase {
	private long time = SystemClock.uptimeMillis();

	/** Touches the screen at a point of the window, as a finger does. */
	private void touch(int action, int x, int y) throws Exception {
		tap(action, x, y);
		app.run(50);
	}

	/** A touch with no wait after it, as in a double tap. */
	private void tap(int action, int x, int y) {
		time += 100;
		// The event time is 100 ms past the previous event and the down time 10 ms before it;
		// three calls starting from T give event times T+100, T+200 and T+300.
		MotionEvent event = MotionEvent.obtain(time - 10, time, action, x, y, 0);
		main().getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Window coordinates of the view's horizontal centre at rowFraction of its height; a view at
	 * (100, 200), 80 wide and 200 high, with 0.15 gives (140, 230).
	 */
	private int[] centreOf(View view, float rowFraction) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new int[] {location[0] + view.getWidth() / 2, location[1] + (int) (view.getHeight() * rowFraction)};
	}

	@Test
	public void controlIsTakenWithItsRemainingTimeAndReleased() throws Exception {
		inControl();
		assertEquals(1, sent(0, 11).size());
		assertEquals(3, MainActivity.getUserControl());
		assertTrue(showsTime(string(R.string.L_CONTROL_REMAINING_TIME_FREE)));
		// The whole label text is kept so that, after 2.2 s, the check can show the countdown
		// changed it while the label itself stays.
		String status = ((android.widget.TextView) findTime(string(R.string.L_CONTROL_REMAINING_TIME_FREE))).getText().toString();
		app.run(2200);
		assertFalse(shows(screen(), status));
		assertTrue(showsTime(string(R.string.L_CONTROL_REMAINING_TIME_FREE)));

		menu(R.string.L_RELEASE_CONTROL);
		assertEquals(1, sent(0, 100).size());
		assertEquals(1, MainActivity.getUserControl());
		assertTrue(shows(screen(), string(R.string.L_NO_CONTROL)));
	}

	@Test
	public void theWaitForControlCountsDownBeforeControlComes() throws Exception {
		// The bridge project starts with controlWait=2 added after controlTime=120, so taking
		// control passes through state 2 and its wait label, and the 2.5 s run outlasts the wait.
		startChanged("bridge", "controlTime=120", "controlTime=120\ncontrolWait=2");
		menu(R.string.L_TAKE_CONTROL);
		assertEquals(2, MainActivity.getUserControl());
		assertTrue(showsTime(string(R.string.L_WAIT_TIME_BEFORE_CONTROL)));
		app.run(2500);
		assertEquals(3, MainActivity.getUserControl());
		assertTrue(showsTime(string(R.string.L_CONTROL_REMAINING_TIME_FREE)));
	}

	@Test
	public void aHeldControllerZoneMovesUntilReleased() throws Exception {
		inControl();
		assertTrue(main().getControls().Visible());
		int[] forward = centreOf(main().getControls().leftController(5), 0.15f);
		touch(MotionEvent.ACTION_DOWN, forward[0], forward[1]);
		assertEquals(1, sent(0, Utils.UCW_COMMAND_MOVE_IN).size());
		touch(MotionEvent.ACTION_UP, forward[0], forward[1]);
		assertEquals(1, sent(0, Utils.UCW_COMMAND_STOP_COMMAND).size());
		// The stop's binary payload is the move-in code followed by two bytes of -1.
		byte[] stopped = payload(sent(0, Utils.UCW_COMMAND_STOP_COMMAND).get(0)).ReadBinary();
		assertArrayEquals(new byte[] {Utils.UCW_COMMAND_MOVE_IN, -1, -1}, stopped);

		int[] up = centreOf(main().getControls().rightController(), 0.15f);
		touch(MotionEvent.ACTION_DOWN, up[0], up[1]);
		assertEquals(1, sent(0, Utils.UCW_COMMAND_MOVE_UP).size());
		touch(MotionEvent.ACTION_UP, up[0], up[1]);
		assertEquals(2, sent(0, Utils.UCW_COMMAND_STOP_COMMAND).size());
	}

	@Test
	public void aZoneHeldWhenControlEndsMovesAgainAtTheNextControl() throws Exception {
		startChanged("bridge", "controlTime=120", "controlTime=2");
		menu(R.string.L_TAKE_CONTROL);
		View pad = main().getControls().leftController(5);
		int[] lowerLeft = centreOf(pad, 0.85f);
		// Shifts left by a third of the pad's width; a pad 300 wide starting at x 0 gives x 50,
		// inside its left third, 85% of the way down.
		lowerLeft[0] -= pad.getWidth() / 3;
		touch(MotionEvent.ACTION_DOWN, lowerLeft[0], lowerLeft[1]);
		// With controlTime=2 the 2.5 s run ends control while the finger is still down, which
		// sends one stop and returns the state to 1.
		app.run(2500);
		assertEquals(1, MainActivity.getUserControl());
		assertEquals(1, sent(0, Utils.UCW_COMMAND_STOP_COMMAND).size());

		menu(R.string.L_TAKE_CONTROL);
		touch(MotionEvent.ACTION_DOWN, lowerLeft[0], lowerLeft[1]);
		// Counts of 2 take in the move and the turn of the first press, so the same corner pressed
		// under the new control sends both again.
		assertEquals(2, sent(0, Utils.UCW_COMMAND_MOVE_OUT).size());
		assertEquals(2, sent(0, Utils.UCW_COMMAND_LOOK_LEFT).size());
		touch(MotionEvent.ACTION_UP, lowerLeft[0], lowerLeft[1]);
		assertEquals(2, sent(0, Utils.UCW_COMMAND_STOP_COMMAND).size());
	}

	@Test
	public void dragAndDoubleTapOnTheVideo() throws Exception {
		inControl();
		int[] middle = centreOf(main().getMainFrame(), 0.5f);
		touch(MotionEvent.ACTION_DOWN, middle[0], middle[1]);
		touch(MotionEvent.ACTION_MOVE, middle[0] + 40, middle[1]);
		touch(MotionEvent.ACTION_UP, middle[0] + 40, middle[1]);
		assertEquals(1, sent(0, 23).size());
		assertEquals(1, sent(0, 27).size());
		// The first message of sent(0, 22) starts with a short equal to the x of the move and the
		// lift, the centre plus 40.
		A3sBlob up = payload(sent(0, 22).get(0));
		assertEquals(middle[0] + 40, up.ReadShort());

		// The clock restarts from the current uptime; the four taps then come 100 ms apart with no
		// run between them, and settle lets the app handle them, which must give exactly one entry
		// in sent(0, 95).
		time = SystemClock.uptimeMillis();
		tap(MotionEvent.ACTION_DOWN, middle[0], middle[1]);
		tap(MotionEvent.ACTION_UP, middle[0], middle[1]);
		tap(MotionEvent.ACTION_DOWN, middle[0], middle[1]);
		tap(MotionEvent.ACTION_UP, middle[0], middle[1]);
		settle();
		assertEquals(1, sent(0, 95).size());
	}

	@Test
	public void helpShowsTheCurrentModeAndHidesUnderTheMenu() throws Exception {
		inControl();
		tap(string(R.string.L_HELP));
		assertTrue(shows(screen(), string(R.string.L_HELP_FREE_TOP)));
		tap(string(R.string.L_MENU));
		assertFalse(shows(screen(), string(R.string.L_HELP_FREE_TOP)));
		assertEquals(0, ShadowNativeA3sClient.videoDisplayMode());
	}
}
