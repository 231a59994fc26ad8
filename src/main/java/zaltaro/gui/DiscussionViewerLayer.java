package zaltaro.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.ForumComment;
import zaltaro.ForumDiscussion;
import zaltaro.MainActivity;

/**
 * The panel that shows the current discussion: its title, then its comments, one row each in the
 * depth-first order Discussion.findCurrentComment maps rows back with (the first row is the
 * discussion's own message), indented by depth. Its buttons add a comment, reply to, edit or
 * delete a comment, edit or delete the discussion, go back to the area, or close; protected items
 * ask for their password first. In a read-only forum only the administrator changes anything.
 */
public class DiscussionViewerLayer {
	private MainActivity clientActivity;
	private Context myCtx;
	private LinearLayout commentsLinear;
	private boolean editable;
	private int rowCount;

	public FrameLayout createLayout(Context ctx, MainActivity mA) {
		clientActivity = mA;
		myCtx = ctx;
		Discussion discussion = clientActivity.getDiscussion();
		ForumDiscussion currentDiscussion = discussion.getCurrentDiscussion();
		editable = clientActivity.getProject().getForumReadOnly() == 0 || clientActivity.getPermission().adminCheck();

		LinearLayout column = new LinearLayout(ctx);
		FrameLayout menuFrame = DiscussionWaitLayer.createPanel(ctx, mA, column);
		DiscussionWaitLayer.addTitle(ctx, column, currentDiscussion.getTitle());

		ScrollView scroll = new ScrollView(ctx);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		column.addView(scroll);
		commentsLinear = new LinearLayout(ctx);
		commentsLinear.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(commentsLinear);
		rowCount = 0;
		addComments(currentDiscussion.getComments(), 0);

		LinearLayout buttons = new LinearLayout(ctx);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		column.addView(buttons);
		addButton(buttons, R.string.L_DISCUSSION_ADD_COMMENT, editable, new View.OnClickListener() {
			public void onClick(View v) {
				clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_ADD_COMMENT);
				clientActivity.getDiscussion().setCurrentCommentPosition(-1);
				clientActivity.getDiscussion().initCommentingMode();
			}
		});
		addButton(buttons, R.string.L_DISCUSSION_EDIT_DISCUSSION, editable, protectedAction(Discussion.DISC_STATUS_EDIT_DISCUSSION, null, -1));
		addButton(buttons, R.string.L_DISCUSSION_DELETE_DISCUSSION, editable, protectedAction(Discussion.DISC_STATUS_DELETE_DISCUSSION, null, -1));
		if (discussion.getDiscussionMode() == Discussion.FORUM_STATUS_VIEWING_SUBDISCUSSION) {
			addButton(buttons, R.string.L_BACK_TO_AREA, true, new View.OnClickListener() {
				public void onClick(View v) {
					clientActivity.getDiscussion().closeViewingMode();
				}
			});
		}
		addButton(buttons, R.string.L_CLOSE, true, new View.OnClickListener() {
			public void onClick(View v) {
				// Viewed as a plain discussion, closing leaves the forum instead of returning to the area.
				clientActivity.getDiscussion().setDiscussionMode(Discussion.FORUM_STATUS_VIEWING_DISCUSSION);
				clientActivity.getDiscussion().closeViewingMode();
			}
		});
		return menuFrame;
	}

	private void addButton(LinearLayout buttons, int caption, boolean enabled, View.OnClickListener listener) {
		Button button = new Button(myCtx);
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		button.setText(caption);
		button.setEnabled(enabled);
		button.setOnClickListener(listener);
		buttons.addView(button);
	}

	/** One row per comment, depth first: each comment, then its replies, then its next sibling. */
	private void addComments(ForumComment comment, int depth) {
		for (; comment != null; comment = comment.getNextComment()) {
			final ForumComment rowComment = comment;
			final int position = rowCount++;
			View row = LayoutInflater.from(myCtx).inflate(R.layout.discussion_comment_inflater, commentsLinear, false);
			row.setPadding(Math.min(depth, Discussion.INDENT_MAX) * 24, 4, 4, 4);
			((TextView) row.findViewById(R.id.discussion_comment_text)).setText(comment.getContent());
			Button reply = (Button) row.findViewById(R.id.discussion_comment_add_button);
			reply.setEnabled(editable);
			reply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_REPLY);
					clientActivity.getDiscussion().setCurrentCommentPosition(position);
					clientActivity.getDiscussion().initCommentingMode();
				}
			});
			Button edit = (Button) row.findViewById(R.id.discussion_comment_edit_button);
			edit.setEnabled(editable);
			edit.setOnClickListener(protectedAction(Discussion.DISC_STATUS_EDIT_COMMENT, rowComment, position));
			Button delete = (Button) row.findViewById(R.id.discussion_comment_delete_button);
			if (position == 0) {
				// The first row is the discussion's own message: it goes with the discussion.
				delete.setVisibility(View.GONE);
				row.findViewById(R.id.space2).setVisibility(View.GONE);
			}
			delete.setEnabled(editable);
			delete.setOnClickListener(protectedAction(Discussion.DISC_STATUS_DELETE_COMMENT, rowComment, position));
			commentsLinear.addView(row);
			addComments(comment.getComments(), depth + 1);
		}
	}

	/**
	 * Edits or deletes the comment (or, without one, the discussion), after the password prompt when
	 * the item has a password that Permission doesn't unlock.
	 */
	private View.OnClickListener protectedAction(final int status, final ForumComment comment, final int position) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Discussion discussion = clientActivity.getDiscussion();
				discussion.setViewerStatus(status);
				discussion.setCurrentComment(comment);
				discussion.setCurrentCommentPosition(position);
				String password = (comment != null) ? comment.getPassword() : discussion.getCurrentDiscussion().getPassword();
				if (!password.equals("") && clientActivity.getPermission().permissionsCheckPassword(password) != 1) {
					discussion.createDiscPassFrame();
				} else if (status == Discussion.DISC_STATUS_EDIT_COMMENT) {
					discussion.initEditingCommentMode();
				} else if (status == Discussion.DISC_STATUS_DELETE_COMMENT) {
					discussion.initDeletingCommentMode();
				} else if (status == Discussion.DISC_STATUS_EDIT_DISCUSSION) {
					discussion.initEditingDiscussionMode();
				} else {
					discussion.initDeletingDiscussionMode();
				}
			}
		};
	}
}
