/*
 * Drives the Configure submenu of a connected, in-control app and checks what each dialog sends to
 * the stub server and what it shows when reopened. Dialog widgets are found by type and order in
 * the latest dialog and changed, and each test settles before asserting on the recorded messages.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import belsato.client.R;

public class ConfigureTest extends AppTestBase {

	private void configure(int entry) throws Exception {
		menu(R.string.L_CONFIGURE);
		pick(string(entry));
	}

	/**
	 * Returns the index-th view of that type in the latest dialog, counted depth first, and fails
	 * the test when there are fewer.
	 */
	private <T extends View> T inDialog(Class<T> type, int index) {
		int n = 0;
		for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
			if (type.isInstance(v) && n++ == index)
				return type.cast(v);
		throw new AssertionError("no " + type.getSimpleName() + " " + index);
	}

	private void choose(int spinner, int position) throws Exception {
		inDialog(Spinner.class, spinner).setSelection(position);
		settle();
	}

	@Test
	public void trafficAndEnvironmentToggleAndFollowTheServer() throws Exception {
		inControl();
		configure(R.string.L_ENABLE_ENVIRONMENT);
		// The project starts with the environment on: the toggle shows it and sends nothing.
		assertTrue(inDialog(ToggleButton.class, 0).isChecked());
		// Reading the initial state must not send the category 0, command 20 message; one click
		// then sends exactly one.
		assertEquals(0, sent(0, 20).size());
		inDialog(ToggleButton.class, 0).performClick();
		settle();
		assertEquals(1, sent(0, 20).size());
		tap(string(R.string.L_CLOSE));
		configure(R.string.L_ENABLE_ENVIRONMENT);
		// Reopening reads the state back, so the earlier click must have stuck.
		assertFalse(inDialog(ToggleButton.class, 0).isChecked());
		tap(string(R.string.L_CLOSE));

		configure(R.string.L_ENABLE_TRAFFIC);
		assertFalse(inDialog(ToggleButton.class, 0).isChecked());
		inDialog(ToggleButton.class, 0).performClick();
		settle();
		assertEquals(1, sent(0, 19).size());
		tap(string(R.string.L_CLOSE));
		configure(R.string.L_ENABLE_TRAFFIC);
		assertTrue(inDialog(ToggleButton.class, 0).isChecked());
	}

	@Test
	public void contextScenarioAndVisibilitySendTheChosenIndex() throws Exception {
		inControl();
		configure(R.string.L_CHANGE_CONTEXT);
		choose(0, 1);
		tap(string(R.string.L_OK));
		assertEquals(1, payload(sent(0, 21).get(0)).ReadInt());

		configure(R.string.L_CHANGE_SCENARIO);
		// The first spinner starts empty; after a start it lists the started scenario.
		assertEquals(0, inDialog(Spinner.class, 0).getCount());
		choose(1, 1);
		tap(string(R.string.L_START));
		assertEquals(1, payload(sent(0, 88).get(0)).ReadInt());
		configure(R.string.L_CHANGE_SCENARIO);
		assertEquals("Flood", inDialog(Spinner.class, 0).getItemAtPosition(0));
		tap(string(R.string.L_STOP_ALL_SCENARIOS));
		// Stop all is sent as the same command, with -1 in place of an index.
		assertEquals(-1, payload(sent(0, 88).get(1)).ReadInt());
		// By now two command 89 messages have been sent across the start and the stop.
		assertEquals(2, sent(0, 89).size());

		configure(R.string.L_CHANGE_VISIBILITY);
		choose(0, 1);
		tap(string(R.string.L_OK));
		assertEquals(1, payload(sent(0, 87).get(0)).ReadInt());
		// The choice is kept in the project, and the next dialog preselects it.
		assertEquals(1, main().getProject().getCurrentVisibilityList());
		configure(R.string.L_CHANGE_VISIBILITY);
		assertEquals(1, inDialog(Spinner.class, 0).getSelectedItemPosition());
	}

	@Test
	public void administratorModeNeedsTheProjectsPassword() throws Exception {
		inControl();
		configure(R.string.L_ADMIN_MODE);
		type(screen(), 0, "guess");
		tap(string(R.string.L_CONNECT));
		assertTrue(dialogText().contains(string(R.string.L_INVALID_PASSWORD)));
		answer(DialogInterface.BUTTON_POSITIVE);
		// A wrong password leaves administrator mode off.
		assertEquals(0, main().getPermission().getIsAdmin());

		configure(R.string.L_ADMIN_MODE);
		type(screen(), 0, "admin42");
		tap(string(R.string.L_CONNECT));
		assertEquals(1, main().getPermission().getIsAdmin());
		// Administrator mode opens every item's password.
		assertEquals(1, main().getPermission().permissionsCheckPassword("secret"));

		configure(R.string.L_LEAVE_ADMINISTRATOR_MODE);
		// Leaving resets both the flag and the password override.
		assertEquals(0, main().getPermission().getIsAdmin());
		assertEquals(0, main().getPermission().permissionsCheckPassword("secret"));
	}
}
