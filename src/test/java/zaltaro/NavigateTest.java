/*
 * Opens each entry of the Navigate menu while in control, fills the option dialog that follows,
 * and checks the message sent and MainActivity.getNavigationMode(). navigate opens the menu and
 * picks an entry by its text; choose sets a spinner picked by its order among the spinners of the
 * latest dialog.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import belsato.client.R;

public class NavigateTest extends AppTestBase {

	private void navigate(int entry) throws Exception {
		menu(R.string.L_NAVIGATE);
		pick(string(entry));
	}

	/** Chooses an item of the option dialog's spinner. */
	private void choose(int spinner, int position) throws Exception {
		// n counts the spinners in view order, so choose(1, 1) passes the first spinner and sets
		// the second to position 1; settle lets the app react to the selection.
		int n = 0;
		for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
			if (v instanceof Spinner && n++ == spinner)
				((Spinner) v).setSelection(position);
		settle();
	}

	@Test
	public void aCameraPositionIsChosen() throws Exception {
		inControl();
		navigate(R.string.L_JUMP_TO_POSITION);
		choose(0, 2);
		tap(string(R.string.L_START));
		assertEquals(2, payload(sent(0, 12).get(0)).ReadInt());
		assertEquals(5, main().getNavigationMode());
	}

	@Test
	public void travelOnARoadShowsItsTimeAndStops() throws Exception {
		inControl();
		navigate(R.string.L_TRAVEL_ON_ROAD);
		choose(0, 1);
		choose(1, 1);
		choose(2, 1);
		tap(string(R.string.L_START));
		// The payload reads int 12, byte 1 and int 22, in that order.
		A3sBlob travel = payload(sent(0, 13).get(0));
		assertEquals(12, travel.ReadInt());
		assertEquals(1, travel.ReadByte());
		assertEquals(22, travel.ReadInt());
		assertEquals(6, main().getNavigationMode());
		assertTrue(showsTime(string(R.string.L_TRAVEL_IN_PROGRESS) + " " + string(R.string.L_CONTROL_REMAINING_TIME)));
		menu(R.string.L_STOP);
		assertEquals(1, sent(0, 18).size());
		assertEquals(5, main().getNavigationMode());
	}

	@Test
	public void flyDriveWalkAndScriptEachSetTheirMode() throws Exception {
		// Each navigation is stopped before the next starts, so each mode, 7 to 10, is read from a
		// fresh start.
		inControl();
		navigate(R.string.L_TRAVEL_ON_FLYPATH);
		tap(string(R.string.L_START));
		assertEquals(31, payload(sent(0, 14).get(0)).ReadInt());
		assertEquals(7, main().getNavigationMode());
		menu(R.string.L_STOP);

		navigate(R.string.L_DRIVE_AROUND);
		choose(0, 1);
		tap(string(R.string.L_START));
		assertEquals(12, payload(sent(0, 15).get(0)).ReadInt());
		assertEquals(8, main().getNavigationMode());
		menu(R.string.L_STOP);

		navigate(R.string.L_WALK_AROUND);
		assertEquals(1, sent(0, 16).size());
		assertEquals(9, main().getNavigationMode());
		menu(R.string.L_STOP);

		navigate(R.string.L_EXECUTE_SCRIPT);
		tap(string(R.string.L_EXECUTE));
		assertEquals(0, payload(sent(0, 17).get(0)).ReadInt());
		assertEquals(10, main().getNavigationMode());
	}

	@Test
	public void theGpsJumpGoesInsideTheAreaOnlyAndCanFollowEachFix() throws Exception {
		inControl();
		gpsFix(10.0, 10.0);
		navigate(R.string.L_JUMP_TO_CURRENT_POSITION);
		// A GPS position at 10, 10 lies outside the project's area: the not-in-range dialog shows
		// and nothing is recorded in sent(0, 107).
		assertTrue(dialogText().contains(string(R.string.L_GPS_NOT_IN_RANGE)));
		assertEquals(0, sent(0, 107).size());

		gpsFix(35.7, 139.7);
		navigate(R.string.L_JUMP_TO_CURRENT_POSITION);
		A3sBlob jump = payload(sent(0, 107).get(0));
		// The coordinates are compared within a tolerance since they are read back as floats.
		assertEquals(35.7, jump.ReadFloat(), 1e-4);
		assertEquals(139.7, jump.ReadFloat(), 1e-3);

		navigate(R.string.L_AUTOMATIC_JUMP_ON);
		// Turning automatic jump on sends one jump at once and one more for each new position;
		// once it is off, a new position sends nothing.
		assertEquals(2, sent(0, 107).size());
		gpsFix(35.71, 139.71);
		assertEquals(3, sent(0, 107).size());
		navigate(R.string.L_AUTOMATIC_JUMP_OFF);
		gpsFix(35.72, 139.72);
		assertEquals(3, sent(0, 107).size());
	}
}
