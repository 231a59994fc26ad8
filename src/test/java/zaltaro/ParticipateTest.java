package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import belsato.client.R;

public class ParticipateTest extends AppTestBase {

	private void inControl() throws Exception {
		start("a3s://127.0.0.1:5000/bridge");
		menu(R.string.L_TAKE_CONTROL);
	}

	private void participate(int entry) throws Exception {
		menu(R.string.L_PARTICIPATE);
		pick(string(entry));
	}

	/** A tap on the 3D view at a point of the main frame. */
	private void tapView(int x, int y) throws Exception {
		int[] frame = new int[2];
		main().getMainFrame().getLocationInWindow(frame);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, frame[0] + x, frame[1] + y, 0);
			main().getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
			now += 500;
		}
		settle();
	}

	/** Fills the discussion editor step by step: subject, message, colour, password. */
	private void fillEditor(String subject, String message, String password) throws Exception {
		type(screen(), 0, subject);
		tap(string(R.string.L_NEXT));
		if (message != null) {
			type(screen(), 0, message);
			tap(string(R.string.L_NEXT));
		}
		if (findText(screen(), string(R.string.L_DISCUSSION_COLOR)) != null)
			tap(string(R.string.L_NEXT));
		if (password != null) {
			((CheckBox) findText(screen(), string(R.string.L_PARTICIPATE_PASSWORD))).setChecked(true);
			settle();
			type(screen(), 0, password);
		}
		tap(string(R.string.L_SAVE));
		app.run(500);
	}

	private void createDiscussion(int x, int y, String subject, String message, String password) throws Exception {
		participate(R.string.L_CREATE_NEW_DISCUSSION);
		assertTrue(shows(screen(), string(R.string.L_DISCUSSION_CLICK_TO_CREATE)));
		tapView(x, y);
		fillEditor(subject, message, password);
	}

	private void openFromList(String subject) throws Exception {
		participate(R.string.L_VIEW_USER_DISCUSSION);
		pick(subject);
		tap(string(R.string.L_OPEN));
		app.run(500);
	}

	/** The comment rows of the viewer, as their text and indentation. */
	private String comments() {
		StringBuilder rows = new StringBuilder();
		for (View v : views(screen()))
			if (v.getId() == R.id.discussion_comment_text && v.isShown())
				rows.append(((View) v.getParent()).getPaddingLeft()).append(':').append(((TextView) v).getText()).append('\n');
		return rows.toString();
	}

	private void onRow(String text, int button) throws Exception {
		for (View v : views(screen()))
			if (v.getId() == R.id.discussion_comment_text && ((TextView) v).getText().toString().equals(text)) {
				((View) v.getParent()).findViewById(button).performClick();
				settle();
				return;
			}
		throw new AssertionError("no comment " + text);
	}

	@org.junit.Before
	public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

	@Test
	public void aDiscussionIsCreatedListedOpenedRepliedToAndDeleted() throws Exception {
		inControl();
		createDiscussion(200, 150, "Bridge crack", "Rust on the east side", null);
		assertEquals(1, sent(1, 32).size());
		assertEquals(1, main().getProject().getDiscussionCount());

		openFromList("Bridge crack");
		assertEquals(1, sent(1, 103).size());
		assertTrue(shows(screen(), "Bridge crack"));
		assertEquals("0:Rust on the east side\n", comments());

		onRow("Rust on the east side", R.id.discussion_comment_add_button);
		type(screen(), 0, "Painted last spring");
		tap(string(R.string.L_SAVE));
		app.run(500);
		assertEquals("0:Rust on the east side\n24:Painted last spring\n", comments());

		tap(string(R.string.L_DISCUSSION_DELETE_DISCUSSION));
		answer(DialogInterface.BUTTON_POSITIVE);
		app.run(500);
		assertEquals(1, sent(1, 85).size());
		assertEquals(0, main().getProject().getDiscussionCount());
	}
}
