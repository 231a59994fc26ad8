/*
 * Creates, opens, edits and deletes discussions, discussion areas and comments through the
 * Participate menu, and selects slides, then checks the entries recorded by sent() and the
 * project's discussion list. tapView turns points relative to the main frame into window taps,
 * fillEditor steps through the editor pages, and comments() renders the viewer's rows as
 * "padding:text" lines so one string compares a whole thread with its reply nesting. Passwords go
 * through protect when saving and through the protection check dialog when editing or deleting.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;

import belsato.client.R;

public class ParticipateTest extends AppTestBase {

	/** A tap on the 3D view at a point of the main frame. */
	private void tapView(int x, int y) throws Exception {
		int[] frame = new int[2];
		main().getMainFrame().getLocationInWindow(frame);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Both events take a down time equal to their event time; the point is offset by the
			// frame's window position, so a frame at (0, 80) tapped at (200, 150) gets (200, 230).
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
		// The colour page is passed only when its label is on screen, so the helper serves editors
		// with and without it.
		if (findText(screen(), string(R.string.L_DISCUSSION_COLOR)) != null)
			tap(string(R.string.L_NEXT));
		// The password step runs only when a password is given; null skips it.
		if (password != null)
			protect(password);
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
		// The match is on the exact text, and the button is looked up inside that same row, so the
		// action lands on that comment alone.
		for (View v : views(screen()))
			if (v.getId() == R.id.discussion_comment_text && ((TextView) v).getText().toString().equals(text)) {
				((View) v.getParent()).findViewById(button).performClick();
				settle();
				return;
			}
		throw new AssertionError("no comment " + text);
	}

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

		// A reply made from the first comment's add button shows below it, indented by 24.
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

	@Test
	public void aProtectedDiscussionAsksForItsPasswordBeforeEditing() throws Exception {
		inControl();
		createDiscussion(300, 200, "Gate hinge", "Loose bolt", "pw1");
		openFromList("Gate hinge");
		tap(string(R.string.L_DISCUSSION_EDIT_DISCUSSION));
		assertTrue(shows(screen(), string(R.string.L_PARTICIPATE_PROTECTION_CHECK)));
		type(screen(), 0, "guess");
		tap(string(R.string.L_OK));
		// A wrong password keeps the check dialog up and the editor closed; only pw1 lets the
		// editor open.
		assertTrue(shows(screen(), string(R.string.L_PARTICIPATE_PROTECTION_CHECK)));
		assertFalse(shows(screen(), string(R.string.L_DISCUSSION_EDIT_DISCUSSION)));
		type(screen(), 0, "pw1");
		tap(string(R.string.L_OK));
		assertFalse(shows(screen(), string(R.string.L_PARTICIPATE_PROTECTION_CHECK)));
		assertTrue(shows(screen(), string(R.string.L_DISCUSSION_EDIT_DISCUSSION)));
		type(screen(), 0, "Gate hinges");
		tap(string(R.string.L_NEXT));
		tap(string(R.string.L_NEXT));
		tap(string(R.string.L_SAVE));
		app.run(500);
		A3sBlob edit = payload(sent(1, 83).get(0));
		// Skips two ints of the payload; the new subject and the stored password follow.
		edit.ReadInt();
		edit.ReadInt();
		assertEquals("Gate hinges", edit.StringUnpack());
		assertEquals("pw1", edit.StringUnpack());
		assertEquals("Gate hinges", main().getProject().getDiscussionName(0));
	}

	@Test
	public void tappingAPointOpensItsDiscussion() throws Exception {
		inControl();
		createDiscussion(400, 120, "Lamp post", "Light out", null);
		tapView(400, 120);
		app.run(500);
		// Takes the most recent entry of sent(1, 72), the one left after this tap.
		A3sBlob select = payload(sent(1, 72).get(sent(1, 72).size() - 1));
		assertTrue(shows(screen(), "Lamp post"));
		assertTrue(shows(screen(), "Light out"));
		assertEquals(1, main().getViewingDiscussion());
		// The first short of that entry is above 400, the x given to tapView.
		assertTrue(select.ReadShort() > 400);
	}

	@Test
	public void anAreaListsItsSubDiscussionsAndTakesANewOne() throws Exception {
		inControl();
		participate(R.string.L_CREATE_NEW_DISCUSSION_AREA);
		tapView(250, 250);
		// The user clears the diameter and types 2 then 5.
		EditText diameter = null;
		// The last shown EditText in view order is taken as the diameter field.
		for (View v : views(screen()))
			if (v instanceof EditText && v.isShown())
				diameter = (EditText) v;
		diameter.getText().clear();
		for (String digit : new String[] {"2", "5"})
			diameter.getText().insert(diameter.getSelectionEnd(), digit);
		assertEquals("25", diameter.getText().toString());
		fillEditor("Park", "Benches to repaint", null);
		A3sBlob area = afterPosition(sent(1, 33).get(0));
		// After the position come three colour bytes and three strings; the diameter follows as an
		// int.
		area.ReadByte();
		area.ReadByte();
		area.ReadByte();
		area.StringUnpack();
		area.StringUnpack();
		area.StringUnpack();
		assertEquals(25, area.ReadInt());
		openFromList("Park");
		assertTrue(shows(screen(), "Benches to repaint"));
		tap(string(R.string.L_BACK_TO_AREA));
		app.run(500);
		// Going back from the discussion opens the area's selection view and records one entry in
		// sent(1, 75).
		assertTrue(shows(screen(), string(R.string.L_DISCUSSION_AREA_SELECT)));
		assertEquals(1, sent(1, 75).size());
		tap(string(R.string.L_DISCUSSION_ADD_SUBDISCUSSION));
		fillEditor("Fountain", "Leaking", null);
		// Adding a sub-discussion records one entry in sent(1, 36); after the run the area lists
		// Fountain and the project holds two discussions.
		assertEquals(1, sent(1, 36).size());
		app.run(500);
		assertTrue(shows(screen(), "Fountain"));
		assertEquals(2, main().getProject().getDiscussionCount());

		tap(string(R.string.L_DISCUSSION_EDIT_AREA));
		tap(string(R.string.L_NEXT));
		tap(string(R.string.L_NEXT));
		protect("pw4");
		// The last step's button may read Save or OK, so the test taps whichever one is on screen.
		tap(string(shows(screen(), string(R.string.L_SAVE)) ? R.string.L_SAVE : R.string.L_OK));
		A3sBlob edit = payload(sent(1, 101).get(0));
		// The payload starts with an int, then the area password pw4, then the diameter 25.
		edit.ReadInt();
		assertEquals("pw4", edit.StringUnpack());
		assertEquals(25, edit.ReadInt());
	}

	@Test
	public void theColourTappedInEitherRowOfThePaletteIsTheOneSent() throws Exception {
		startWithSevenColours();
		participate(R.string.L_CREATE_NEW_DISCUSSION_AREA);
		tapView(250, 250);
		type(screen(), 0, "Square");
		tap(string(R.string.L_NEXT));
		type(screen(), 0, "Paving loose");
		tap(string(R.string.L_NEXT));
		// Picking index 6 and then index 4 leaves index 4 chosen, so the last tap wins.
		pickColour(6);
		pickColour(4);
		tap(string(R.string.L_NEXT));
		tap(string(R.string.L_SAVE));
		app.run(500);
		// Each byte is masked with 0xFF so it reads 0 to 255; 0xE5 would otherwise come back as
		// -27.
		A3sBlob save = afterPosition(sent(1, 33).get(0));
		// #1E88E5, sent as c2, c1, c0.
		assertEquals(0xE5, save.ReadByte() & 0xFF);
		assertEquals(0x88, save.ReadByte() & 0xFF);
		assertEquals(0x1E, save.ReadByte() & 0xFF);

		openFromList("Square");
		tap(string(R.string.L_BACK_TO_AREA));
		app.run(500);
		tap(string(R.string.L_DISCUSSION_EDIT_AREA));
		tap(string(R.string.L_NEXT));
		// Only index 6 is picked in the edit, and the edit message carries its colour.
		pickColour(6);
		tap(string(R.string.L_NEXT));
		tap(string(shows(screen(), string(R.string.L_SAVE)) ? R.string.L_SAVE : R.string.L_OK));
		A3sBlob edit = payload(sent(1, 101).get(0));
		edit.ReadInt();
		edit.StringUnpack();
		edit.ReadInt();
		// #8E24AA
		assertEquals(0xAA, edit.ReadByte() & 0xFF);
	}

	@Test
	public void theServersChangesAndFailuresReachTheForum() throws Exception {
		inControl();
		createDiscussion(200, 300, "Sign", "Faded", null);
		openFromList("Sign");
		// Another user deletes the discussion: the list follows, and this user's delete fails.
		A3sBlob delete = new A3sBlob();
		// The message built here carries byte 1, byte 85, then the first discussion's point id and
		// id, and goes to the client through SendCommandInform.
		delete.WriteByte((byte) 1);
		delete.WriteByte((byte) 85);
		delete.WriteInt(main().getProject().getDiscussionPointId(0));
		delete.WriteInt(main().getProject().getDiscussionId(0));
		MainActivity.client.SendCommandInform(delete.buffer, delete.buffer.length, 0);
		app.run(500);
		assertEquals(0, main().getProject().getDiscussionCount());
		tap(string(R.string.L_DISCUSSION_DELETE_DISCUSSION));
		answer(DialogInterface.BUTTON_POSITIVE);
		app.run(500);
		assertTrue(dialogText().contains(string(R.string.L_INFO_MSG_DELETE_DISCUSSION_FAIL)));
	}

	@Test
	public void slidesAreListedAndSelected() throws Exception {
		inControl();
		participate(R.string.L_VIEW_USER_ANNOTATION);
		pick("Deck detail");
		// Picking the slide records an entry in sent(2, 37) whose first int is 1, and one entry in
		// sent(2, 82).
		assertEquals(1, payload(sent(2, 37).get(0)).ReadInt());
		assertEquals(1, sent(2, 82).size());
	}

	@Test
	public void commentsAreAddedEditedAndDeletedBehindTheirPassword() throws Exception {
		inControl();
		createDiscussion(150, 350, "Railing", "Bent bar", null);
		openFromList("Railing");
		tap(string(R.string.L_DISCUSSION_ADD_COMMENT));
		type(screen(), 0, "Reported");
		type(screen(), 1, "pw2");
		tap(string(R.string.L_SAVE));
		app.run(500);
		assertEquals("0:Bent bar\n0:Reported\n", comments());

		onRow("Reported", R.id.discussion_comment_edit_button);
		// Editing a protected comment asks for its password first; after pw2 the edit records one
		// entry in sent(1, 84).
		assertTrue(shows(screen(), string(R.string.L_PARTICIPATE_PROTECTION_CHECK)));
		type(screen(), 0, "pw2");
		tap(string(R.string.L_OK));
		type(screen(), 0, "Reported twice");
		tap(string(R.string.L_SAVE));
		app.run(500);
		assertEquals(1, sent(1, 84).size());
		assertEquals("0:Bent bar\n0:Reported twice\n", comments());

		// The password typed for it still opens it.
		onRow("Reported twice", R.id.discussion_comment_delete_button);
		assertFalse(shows(screen(), string(R.string.L_PARTICIPATE_PROTECTION_CHECK)));
		// Confirming the delete records one entry in sent(1, 86) and leaves only the first
		// comment.
		answer(DialogInterface.BUTTON_POSITIVE);
		app.run(500);
		assertEquals(1, sent(1, 86).size());
		assertEquals("0:Bent bar\n", comments());
	}

	@Test
	public void aReadOnlyForumIsViewedWithItsEditingDisabled() throws Exception {
		inControl();
		// Builds a thread with a reply and an area at (400, 300) before the project turns
		// read-only, so both can be checked afterwards.
		createDiscussion(200, 150, "Bridge crack", "Rust on the east side", null);
		openFromList("Bridge crack");
		onRow("Rust on the east side", R.id.discussion_comment_add_button);
		type(screen(), 0, "Painted last spring");
		tap(string(R.string.L_SAVE));
		app.run(500);
		tap(string(R.string.L_CLOSE));
		participate(R.string.L_CREATE_NEW_DISCUSSION_AREA);
		tapView(400, 300);
		fillEditor("Park", "Benches to repaint", null);

		// The server keeps its forum when the project is made read-only.
		startChanged("bridge", "forumReadOnly=0", "forumReadOnly=1");
		menu(R.string.L_TAKE_CONTROL);
		participate(R.string.L_CREATE_NEW_DISCUSSION);
		assertTrue(dialogText().contains(string(R.string.L_INFO_MSG_FORUM_READ_ONLY)));
		assertEquals(0, main().getCreatingDiscussion());
		answer(DialogInterface.BUTTON_POSITIVE);

		openFromList("Bridge crack");
		// The thread still reads in full with its reply, but editing it is disabled.
		assertEquals("0:Rust on the east side\n24:Painted last spring\n", comments());
		assertFalse(findText(screen(), string(R.string.L_DISCUSSION_EDIT_DISCUSSION)).isEnabled());
		tap(string(R.string.L_CLOSE));
		// Tapping the area's point still opens its selection view, with adding a sub-discussion
		// disabled.
		tapView(400, 300);
		app.run(500);
		assertTrue(shows(screen(), string(R.string.L_DISCUSSION_AREA_SELECT)));
		assertFalse(findText(screen(), string(R.string.L_DISCUSSION_ADD_SUBDISCUSSION)).isEnabled());
	}
}
