/*
 * Wraps the shared discussion panel around a single masked password field with Cancel and OK. The
 * constructor only stores the caption and the two listeners, and createLayout builds the views.
 * The listeners read the typed text through getInputText and can reset it with setInputText. Every
 * accessor uses passEdit or menuFrame, so all of them need createLayout to have run first.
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

import belsato.client.R;

import zaltaro.MainActivity;

/**
 * The prompt for a protected item's password. The OK and Cancel listeners it is given do the
 * checking.
 */
public class DiscussionPasswordLayer {
	private MainActivity clientActivity;
	private String caption;
	private View.OnClickListener okListener;
	private View.OnClickListener cancelListener;
	private FrameLayout menuFrame;
	private EditText passEdit;

	/**
	 * Nothing is built here; the caption and listeners wait for createLayout.
	 */
	public DiscussionPasswordLayer(MainActivity mA, String text, View.OnClickListener ok, View.OnClickListener cancel) {
		clientActivity = mA;
		caption = text;
		okListener = ok;
		cancelListener = cancel;
	}

	public FrameLayout createLayout(MainActivity mA) {
		LinearLayout column = new LinearLayout(mA);
		menuFrame = DiscussionWaitLayer.createPanel(mA, mA, column);
		DiscussionWaitLayer.addTitle(mA, column, caption);

		passEdit = new EditText(mA);
		passEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		passEdit.setHint(R.string.L_PASSWORD);
		// The password variation masks the typed characters.
		passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passEdit.setSingleLine(true);
		column.addView(passEdit);

		LinearLayout buttons = new LinearLayout(mA);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		column.addView(buttons);
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		Button cancelButton = new Button(mA);
		cancelButton.setLayoutParams(buttonLayout);
		cancelButton.setText(R.string.L_CANCEL);
		cancelButton.setOnClickListener(cancelListener);
		buttons.addView(cancelButton);
		Button okButton = new Button(mA);
		okButton.setLayoutParams(buttonLayout);
		okButton.setText(R.string.L_OK);
		okButton.setOnClickListener(okListener);
		buttons.addView(okButton);
		return menuFrame;
	}

	/**
	 * Read by the OK listener to check the entry; passEdit is null until createLayout runs.
	 */
	public String getInputText() {
		return passEdit.getText().toString();
	}

	public void setInputText(String text) {
		passEdit.setText(text);
	}

	public void showKeyboard() {
		passEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(passEdit, 0);
	}

	/**
	 * Shortens the panel to the visible height while the keyboard shows, so the field and buttons
	 * stay reachable.
	 */
	public void onKeyboardShown(boolean shown, int visibleHeight) {
		DiscussionWaitLayer.fitToKeyboard(menuFrame, shown, visibleHeight);
	}
}
