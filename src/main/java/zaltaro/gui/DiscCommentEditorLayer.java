/*
 * Builds the comment editor panel through DiscussionWaitLayer's shared panel and keeps the panel
 * and both fields in fields. Title and pre-filled text come from the Discussion's mode and viewer
 * status. Save checks that the message is not empty, stores the message and password with
 * setSaveCommentInfo, then calls saveCommentEditor. showKeyboard and onKeyboardShown use the
 * fields that createLayout sets, so they can only run after it.
 */
package zaltaro.gui;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.MainActivity;

/**
 * The comment editor: a message and an optional password, for a new comment, a reply or an edit
 * as the discussion's mode says. Save hands them to the discussion, Cancel closes the editor.
 */
public class DiscCommentEditorLayer {
	private MainActivity clientActivity;
	private FrameLayout menuFrame;
	private EditText messageEdit;
	private EditText passEdit;

	public FrameLayout createLayout(Context ctx, MainActivity mA) {
		clientActivity = mA;
		Discussion discussion = clientActivity.getDiscussion();
		byte mode = discussion.getDiscussionMode();
		// Both editing modes count as editing; this decides the title and whether the fields are
		// pre-filled.
		boolean editing = mode == Discussion.FORUM_STATUS_EDITING_DISCUSSION_COMMENT
				|| mode == Discussion.FORUM_STATUS_EDITING_AREA_COMMENT;

		LinearLayout column = new LinearLayout(ctx);
		menuFrame = DiscussionWaitLayer.createPanel(ctx, mA, column);
		// Precedence is editing first, then reply, then add. A reply being edited still gets the
		// edit title.
		int title = R.string.L_DISCUSSION_ADD_COMMENT;
		if (editing)
			title = R.string.L_DISCUSSION_EDIT_COMMENT;
		else if (discussion.getViewerStatus() == Discussion.DISC_STATUS_REPLY)
			title = R.string.L_REPLY;
		DiscussionWaitLayer.addTitle(ctx, column, ctx.getString(title));

		messageEdit = new EditText(ctx);
		// Height 0 with weight 1 gives the message box all height not taken by the title, password
		// and buttons, so it shrinks when fitToKeyboard shortens the panel.
		messageEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		messageEdit.setHint(R.string.L_DISCUSSION_MESSAGE);
		messageEdit.setGravity(android.view.Gravity.TOP);
		column.addView(messageEdit);

		passEdit = new EditText(ctx);
		passEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		passEdit.setHint(R.string.L_EDIT_PASSWORD);
		passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passEdit.setSingleLine(true);
		column.addView(passEdit);

		// Only an edit with a current comment is pre-filled; new comments and replies start empty.
		if (editing && discussion.getCurrentComment() != null) {
			messageEdit.setText(discussion.getCurrentComment().getContent());
			passEdit.setText(discussion.getCurrentComment().getPassword());
		}

		LinearLayout buttons = new LinearLayout(ctx);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		column.addView(buttons);
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		Button cancelButton = new Button(ctx);
		cancelButton.setLayoutParams(buttonLayout);
		cancelButton.setText(R.string.L_CANCEL);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clientActivity.getDiscussion().cancelCommentEditor();
			}
		});
		buttons.addView(cancelButton);
		Button saveButton = new Button(ctx);
		saveButton.setLayoutParams(buttonLayout);
		saveButton.setText(R.string.L_SAVE);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = messageEdit.getText().toString();
				// An empty message shows an error on the field and sends nothing. The password may
				// be empty, and a message of spaces only passes this check.
				if (message.equals("")) {
					messageEdit.setError(clientActivity.getString(R.string.L_DISCUSSION_FILL_ALL_FIELDS));
					return;
				}
				// The text must be handed over before saveCommentEditor runs, which works from
				// what was stored here.
				clientActivity.getDiscussion().setSaveCommentInfo(message, passEdit.getText().toString());
				try {
					clientActivity.getDiscussion().saveCommentEditor();
				} catch (IOException e) {
					// A failed save is only printed; this code shows the user nothing.
					e.printStackTrace();
				}
			}
		});
		buttons.addView(saveButton);
		return menuFrame;
	}

	public void showKeyboard() {
		messageEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(messageEdit, 0);
	}

	public void onKeyboardShown(boolean shown, int visibleHeight) {
		DiscussionWaitLayer.fitToKeyboard(menuFrame, shown, visibleHeight);
	}
}
