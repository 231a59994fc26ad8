/*
 * Builds and drives a left-half panel that walks the user through creating or editing a
 * discussion, sub-discussion or area in steps: subject, message, color and password, plus a
 * diameter setting when creating an area. createLayout must run first. It creates every widget,
 * decides from the Discussion mode which optional widgets exist, wires the Next/Save and
 * Back/Cancel buttons, and shows the first step. changeStatus then shows only the widgets of the
 * step held in inputStatus, which the two button listeners move forward and back. The final Save
 * hands the entered text, password and diameter to the Discussion object, and onKeyboardShown
 * resizes the panel around the soft keyboard.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.MainActivity;

/**
 * Widgets live in fields so that changeStatus and the listeners can reach them after createLayout
 * returns. Optional widgets stay null in modes that do not build them.
 */
public class DiscussionEditorLayer {
	private MainActivity clientActivity;
	private Context mContext;
	private FrameLayout menuFrame;
	private ImageView menuPanelImage;
	private LinearLayout menuPanelLinear, titleLinear, colorPalette, colorPalette2, diameterSettingLinear;
	private FrameLayout buttonFrame;
	private Button backButton, saveButton;
	private TextView titleText, subjectText, messageText, colorText, diameterText;
	private EditText subjectEdit, messageEdit, passEdit, diameterEdit;
	private SeekBar diameterSeek;
	private Button titleWasherButton;
	private CheckBox passCheck;
	private Display display;
	/**
	 * Packed colors from getIconColors, filled by setColors. Index i matches the i-th palette
	 * button counted across both rows, and that index is what setEditedPointColor receives.
	 */
	private int[] colors;
	/**
	 * Area diameter, kept between 1 and 50 by the text watcher. It starts at 10 to match the seek
	 * bar's initial progress.
	 */
	private int diameterValue = 10;
	/**
	 * Slot that hands a button index into each new color listener. Each listener copies it at
	 * creation, so a later overwrite does not change an earlier listener.
	 */
	private int settingColorId = -1;
    /**
     * True when 128 dp is taller than a third of the display height. setColors uses it to pick the
     * smaller swatch layout.
     */
    private boolean isPhoneMode = false;
	
	/**
	 * Wizard steps, in the order the Next button normally visits them. Which steps are skipped
	 * depends on the Discussion mode.
	 */
	private final static byte EDIT_TITLE = 0;
	private final static byte EDIT_MESSAGE = 1;
	private final static byte EDIT_COLOR = 2;
	private final static byte EDIT_PASSWORD = 3;
	
	/**
	 * Current step. createLayout shows it through changeStatus, and the two button listeners
	 * change it.
	 */
	private byte inputStatus = EDIT_TITLE;
	
	/**
	 * Builds the panel, keeps the activity, context and display for later methods, and returns the
	 * root frame for the caller to attach. Widgets for every step are created at once, in
	 * top-to-bottom order, and changeStatus hides the ones the current step does not use.
	 */
	public FrameLayout createLayout(Context ctx, MainActivity mC) {
		clientActivity = mC;
		// setColors and onKeyboardShown read this display again for their width-based sizes.
		display = clientActivity.getWindowManager().getDefaultDisplay();
		mContext = ctx;
        // 128 dp converted to pixels and rounded to the nearest pixel. At density 2.0 this is 256.
        // A 720-pixel-high display has a third of 240, so phone mode is on. A 1080-pixel display
        // gives 360, so it stays off.
        int borderInPixels = (int) (128 * clientActivity.getResources().getDisplayMetrics().density + 0.5f);
        if (borderInPixels > display.getHeight() / 3) {
        	isPhoneMode = true;
        } else {
        	isPhoneMode = false;
        }
        
		menuFrame = new FrameLayout(ctx);
		// The panel takes half the display width and its full height; onKeyboardShown later
		// replaces these params.
		FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth()/2, LayoutParams.MATCH_PARENT);
		menuFrameLayout.gravity = Gravity.LEFT|Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);
		
		menuPanelImage = new ImageView(ctx);
		FrameLayout.LayoutParams menuPanelImageLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		menuPanelImageLayout.gravity = Gravity.BOTTOM|Gravity.LEFT|Gravity.RIGHT|Gravity.TOP;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Alpha 100 out of 255 leaves the background image faint behind the controls.
		menuPanelImage.setAlpha(100);
		menuPanelImage.setImageResource(R.drawable.toppanel);
		menuFrame.addView(menuPanelImage);
		
		menuPanelLinear = new LinearLayout(ctx);
		menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textLinearsLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textLinearsLayout.weight = (float) 1.0;
		menuPanelLinear.setLayoutParams(textLinearsLayout);
		menuFrame.addView(menuPanelLinear);
		
		titleLinear = new LinearLayout(ctx);
		LinearLayout.LayoutParams titleLinearLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleLinear.setLayoutParams(titleLinearLayout);
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
		titleLinear.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.addView(titleLinear);
		
		titleText = new TextView(ctx);
		// This one LayoutParams object is shared by the title and by every label and check box
		// below.
		LinearLayout.LayoutParams textsLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textsLayout.gravity = Gravity.CENTER_VERTICAL;
		titleText.setLayoutParams(textsLayout);
		titleText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// Admin users see the title in red.
		if (clientActivity.getPermission().getIsAdmin() == 1) {
			titleText.setTextColor(Color.RED);
		}
		titleLinear.addView(titleText);
		
		titleWasherButton = new Button(ctx);
		LinearLayout.LayoutParams washerButtonLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleWasherButton.setLayoutParams(washerButtonLayout);
		// INVISIBLE still takes layout space, so this hidden button gives the title row the height
		// of a button.
		titleWasherButton.setVisibility(View.INVISIBLE);
		titleLinear.addView(titleWasherButton);
		
		subjectText = new TextView(ctx);
		subjectText.setLayoutParams(textsLayout);
		subjectText.setText(R.string.L_DISCUSSION_SUBJECT);
		menuPanelLinear.addView(subjectText);
		
    	subjectEdit = new EditText(ctx);
		// Shared by the subject and message fields. With weight 1, whichever of them is visible
		// fills the height left over in the column.
		LinearLayout.LayoutParams textEditLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textEditLayout.weight = (float) 1.0;
		subjectEdit.setLayoutParams(textEditLayout);
		subjectEdit.setGravity(Gravity.LEFT|Gravity.TOP);
		subjectEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		menuPanelLinear.addView(subjectEdit);
		
		// Diameter widgets exist only when creating an area. In other modes these fields stay
		// null, and changeStatus checks for that.
		if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA) {
			diameterText = new TextView(ctx);
			diameterText.setLayoutParams(textsLayout);
			menuPanelLinear.addView(diameterText);
			
			diameterSettingLinear = new LinearLayout(ctx);
			LinearLayout.LayoutParams diameterSettingLinearLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			diameterSettingLinear.setLayoutParams(diameterSettingLinearLayout);
			diameterSettingLinear.setOrientation(LinearLayout.HORIZONTAL);
			menuPanelLinear.addView(diameterSettingLinear);
			
			diameterSeek = new SeekBar(ctx);
			LinearLayout.LayoutParams diameterSeekLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			diameterSeekLayout.weight = (float) 1.0;
			diameterSeekLayout.setMargins(5, 0, 20, 0);
			diameterSeek.setLayoutParams(diameterSeekLayout);
			diameterSeek.setPadding(12, 0, 15, 0);
			diameterSettingLinear.addView(diameterSeek);

			diameterEdit = new EditText(ctx);
			// The edit box is a tenth of the display width and sits beside the seek bar, which
			// takes the rest through its weight of 1.
			LinearLayout.LayoutParams diameterEditLayout = new LinearLayout.LayoutParams(display.getWidth()/10, LayoutParams.WRAP_CONTENT);
			diameterEditLayout.gravity = Gravity.RIGHT;
			diameterEdit.setLayoutParams(diameterEditLayout);
			diameterEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			diameterEdit.setGravity(Gravity.CENTER);
			diameterSettingLinear.addView(diameterEdit);
		}
		
		messageText = new TextView(ctx);
		messageText.setLayoutParams(textsLayout);
		messageText.setText(R.string.L_DISCUSSION_MESSAGE);
		menuPanelLinear.addView(messageText);
		
		messageEdit = new EditText(ctx);
		messageEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		messageEdit.setLayoutParams(textEditLayout);
		messageEdit.setGravity(Gravity.LEFT|Gravity.TOP);
		menuPanelLinear.addView(messageEdit);
		
		// The color palette is built for every mode except adding a sub-discussion and editing
		// one. In those two modes the Next button never reaches the color step.
		if (clientActivity.getDiscussion().getDiscussionMode() != Discussion.FORUM_STATUS_ADDING_DISCUSSION && clientActivity.getDiscussion().getDiscussionMode() != Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION) {
			colorText = new TextView(ctx);
			colorText.setLayoutParams(textsLayout);
			colorText.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
			colorText.setText(R.string.L_DISCUSSION_COLOR);
			menuPanelLinear.addView(colorText);
			
			colorPalette = new LinearLayout(ctx);
			LinearLayout.LayoutParams paletteLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			colorPalette.setLayoutParams(paletteLayout);
			colorPalette.setOrientation(LinearLayout.HORIZONTAL);
			menuPanelLinear.addView(colorPalette);
			
			colorPalette2 = new LinearLayout(ctx);
			colorPalette2.setLayoutParams(paletteLayout);
			colorPalette2.setOrientation(LinearLayout.HORIZONTAL);
			menuPanelLinear.addView(colorPalette2);
			
			// setColors adds buttons into both rows, so both rows must exist before it runs.
			setColors();
			// Checking the first button fires its listener, which reports index 0 to the
			// Discussion and unchecks the others. This needs colors to hold at least two entries,
			// so that the first row is not empty.
			ToggleButton defaultColor = (ToggleButton) colorPalette.getChildAt(0);
			defaultColor.setChecked(true);
		}
		
		passCheck = new CheckBox(ctx);
		passCheck.setLayoutParams(textsLayout);
		passCheck.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
		passCheck.setText(R.string.L_PARTICIPATE_PASSWORD);
		passCheck.setChecked(false);
		menuPanelLinear.addView(passCheck);
		
		passEdit = new EditText(ctx);
		LinearLayout.LayoutParams passEditLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		passEdit.setLayoutParams(passEditLayout);
		passEdit.setGravity(Gravity.LEFT|Gravity.TOP);
		passEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The password field stays disabled until the check box is ticked.
		passEdit.setEnabled(false);
		menuPanelLinear.addView(passEdit);
		
		// changeStatus gives this frame different LayoutParams for each step.
		buttonFrame = new FrameLayout(ctx);
		menuPanelLinear.addView(buttonFrame);
		
		saveButton = new Button(ctx);
		FrameLayout.LayoutParams saveButtonLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		saveButtonLayout.gravity = Gravity.RIGHT|Gravity.BOTTOM;
		saveButton.setLayoutParams(saveButtonLayout);
		buttonFrame.addView(saveButton);
		
		backButton = new Button(ctx);
		FrameLayout.LayoutParams backButtonLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backButtonLayout.gravity = Gravity.LEFT|Gravity.BOTTOM;
		backButton.setLayoutParams(backButtonLayout);
		buttonFrame.addView(backButton);
		
		// Lays out the first step, leaving only the title row, the subject widgets and any
		// diameter widgets showing.
		changeStatus();
		
		if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION) {
			titleText.setText(R.string.L_CREATE_NEW_DISCUSSION);
		}
		
		// In edit modes the fields start from the current discussion. The password box is ticked
		// exactly when the stored password is not empty.
		if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA) {
			titleText.setText(R.string.L_DISCUSSION_EDIT_DISCUSSION);
			subjectEdit.setText(clientActivity.getDiscussion().getCurrentDiscussion().getTitle());
			messageEdit.setText(clientActivity.getDiscussion().getCurrentDiscussion().getComments().getContent());
			passEdit.setText(clientActivity.getDiscussion().getCurrentDiscussion().getPassword());
			passCheck.setChecked(!clientActivity.getDiscussion().getCurrentDiscussion().getPassword().equals(""));
			passEdit.setEnabled(passCheck.isChecked());
			if (passCheck.isChecked() == true) passEdit.requestFocus();
		}
		
		// The seek bar runs from 0 to 50 and starts at 10, matching diameterValue. Text and
		// progress are set before the listeners are attached, so these setup calls fire no
		// callbacks.
		if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA) {
			titleText.setText(R.string.L_CREATE_NEW_DISCUSSION_AREA);
			diameterText.setText(R.string.L_DISCUSSION_DIAMETER);
			diameterSeek.setMax(50);
			diameterSeek.setProgress(10);
			diameterEdit.setText(String.valueOf(diameterValue));
			diameterEdit.addTextChangedListener(diameterChangeCallback());
			diameterSeek.setOnSeekBarChangeListener(diameterSeekCallback());
		}
		
		if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION) {
			titleText.setText(R.string.L_DISCUSSION_ADD_SUBDISCUSSION);
		}
		
		// Next/Save: each step checks its own input before moving on, and which step follows
		// depends on the mode. From the title step, editing a sub-discussion jumps to password,
		// editing a discussion jumps to color, and every other mode goes to message.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputStatus == EDIT_TITLE) {
					if (subjectEdit.getText().toString().length() != 0) {
						if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION) {
							inputStatus = EDIT_PASSWORD;
						} else if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION) {
							inputStatus = EDIT_COLOR;
							// The keyboard is hidden because the color step has no text field.
							InputMethodManager imm = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						} else {
							inputStatus = EDIT_MESSAGE;
						}
						changeStatus();
					}
				} else if (inputStatus == EDIT_MESSAGE) {
					if (messageEdit.getText().toString().length() != 0) {
						// From the message step, only creating a discussion or an area goes on to
						// color. Other modes skip straight to password.
						if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION
								|| clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA) {
							inputStatus = EDIT_COLOR;
							InputMethodManager imm = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						} else {
							inputStatus = EDIT_PASSWORD;
						}
						changeStatus();
					}
				} else if (inputStatus == EDIT_COLOR) {
					// The color step still requires a non-empty message before it moves on.
					if (messageEdit.getText().toString().length() != 0) {
						inputStatus = EDIT_PASSWORD;
						changeStatus();
					}
				} else if (inputStatus == EDIT_PASSWORD) {
					// Final Save refuses only when subject and message are both empty. It then
					// stores the input through the setter and save call that match the mode. An
					// unticked box sends an empty password whatever the field holds. An
					// IOException from a save is printed, and the keyboard is hidden regardless.
					if (subjectEdit.getText().toString().length() == 0 && messageEdit.getText().toString().length() == 0) return;
					
					if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION
							|| clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION) {
						if (passCheck.isChecked() == true) {
							clientActivity.getDiscussion().setCreateDiscInfo(subjectEdit.getText().toString(), messageEdit.getText().toString(), passEdit.getText().toString());
						} else {
							clientActivity.getDiscussion().setCreateDiscInfo(subjectEdit.getText().toString(), messageEdit.getText().toString(), "");
						}
						try {
							clientActivity.getDiscussion().saveDiscussionCreator();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Edits pass only the subject and password to setEditDiscInfo; the message
					// text is not sent.
					if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION
							|| clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION) {
						if (passCheck.isChecked() == true) {
							clientActivity.getDiscussion().setEditDiscInfo(subjectEdit.getText().toString(), passEdit.getText().toString());
						} else {
							clientActivity.getDiscussion().setEditDiscInfo(subjectEdit.getText().toString(), "");
						}
						try {
							if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION) {
								clientActivity.getDiscussion().saveDiscussionEditor();
							}
							if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION) {
								clientActivity.getDiscussion().saveSubDiscussionEditor();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
	
					// Area creation also passes diameterValue, which the text watcher has already
					// clamped to 1..50.
					if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA) {
						if (passCheck.isChecked() == true) {
							clientActivity.getDiscussion().setCreateAreaInfo(subjectEdit.getText().toString(), messageEdit.getText().toString(), passEdit.getText().toString(), diameterValue);
						} else {
							clientActivity.getDiscussion().setCreateAreaInfo(subjectEdit.getText().toString(), messageEdit.getText().toString(), "", diameterValue);
						}
						try {
							clientActivity.getDiscussion().saveAreaCreator();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					InputMethodManager imm = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
		// Back/Cancel: these ifs are not chained with else, so their order matters. Each one moves
		// the status to an earlier step. Earlier steps are tested first, so a status that was just
		// moved back is not tested again in the same click.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the title step the button cancels instead of stepping back. Creation modes
				// call cancelDiscussionCreator, editing a discussion or sub-discussion calls
				// closeEditingDiscussionMode, and other modes only hide the keyboard.
				if (inputStatus == EDIT_TITLE) {
					if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION
							|| clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA
							|| clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION) {
						clientActivity.getDiscussion().cancelDiscussionCreator();
					} else if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION
							|| clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION) {
						clientActivity.getDiscussion().closeEditingDiscussionMode();
					}
					InputMethodManager imm = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				if (inputStatus == EDIT_MESSAGE) {
					inputStatus = EDIT_TITLE;
					changeStatus();
				}
				// Editing a discussion goes back to title, because that mode skipped the message
				// step on the way forward.
				if (inputStatus == EDIT_COLOR) {
					if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION) {
						inputStatus = EDIT_TITLE;
					} else {
						inputStatus = EDIT_MESSAGE;
					}
					changeStatus();
				}
				// The password step returns to whichever step led to it in the Next flow for that
				// mode: message when adding, title when editing a sub-discussion, and color for
				// the rest.
				if (inputStatus == EDIT_PASSWORD) {
					if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION) {
						inputStatus = EDIT_MESSAGE;
					} else if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION) {
						inputStatus = EDIT_TITLE;
					} else {
						inputStatus = EDIT_COLOR;
						InputMethodManager imm = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					changeStatus();
				}
			}
		});
		
		// Ticking the box enables the password field and moves focus into it; unticking disables
		// the field and drops its focus. The final Save reads the box state, not whether the field
		// holds text.
		passCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passEdit.setEnabled(passCheck.isChecked());
				if (passCheck.isChecked() == true) {
					passEdit.clearFocus();
					passEdit.requestFocus();
				} else {
					passEdit.clearFocus();
				}
			}
		});
		
		return menuFrame;
	}
	
	/**
	 * Shows only the widgets of the current step, sets the title and button texts, and moves
	 * focus. Optional widgets are null-checked because createLayout builds them only in some
	 * modes. After the title step, the title gains the subject typed so far, for example the
	 * create label followed by ": Picnic".
	 */
	public void changeStatus() {
		switch (inputStatus) {
		case EDIT_TITLE:
			subjectText.setVisibility(View.VISIBLE);
			subjectEdit.setVisibility(View.VISIBLE);
			if (diameterText != null && diameterSettingLinear != null) {
				diameterText.setVisibility(View.VISIBLE);
				diameterSettingLinear.setVisibility(View.VISIBLE);
			}
			messageText.setVisibility(View.GONE);
			messageEdit.setVisibility(View.GONE);
			if (colorText != null && colorPalette != null && colorPalette2 != null) {
				colorText.setVisibility(View.GONE);
				colorPalette.setVisibility(View.GONE);
				colorPalette2.setVisibility(View.GONE);
			}
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION) {
				titleText.setText(R.string.L_CREATE_NEW_DISCUSSION);
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION) {
				titleText.setText(R.string.L_DISCUSSION_ADD_SUBDISCUSSION);
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA) {
				titleText.setText(R.string.L_DISCUSSION_EDIT_DISCUSSION);
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA) {
				titleText.setText(R.string.L_CREATE_NEW_DISCUSSION_AREA);
			}
			saveButton.setText(R.string.L_NEXT);
			backButton.setText(R.string.L_CANCEL);
			// While an edit field is visible, its weight fills the column, so the button frame
			// only wraps its buttons.
			LinearLayout.LayoutParams buttonFrameLayoutSubject = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutSubject.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutSubject);
			subjectEdit.requestFocus();
			break;
		case EDIT_MESSAGE:
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			if (diameterText != null && diameterSettingLinear != null) {
				diameterText.setVisibility(View.GONE);
				diameterSettingLinear.setVisibility(View.GONE);
			}
			messageText.setVisibility(View.VISIBLE);
			messageEdit.setVisibility(View.VISIBLE);
			if (colorText != null && colorPalette != null && colorPalette != null) {
				colorText.setVisibility(View.GONE);
				colorPalette.setVisibility(View.GONE);
				colorPalette2.setVisibility(View.GONE);
			}
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION) {
				titleText.setText(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION) + ": " + subjectEdit.getText().toString());
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION) {
				titleText.setText(clientActivity.getString(R.string.L_DISCUSSION_ADD_SUBDISCUSSION) + ": " + subjectEdit.getText().toString());
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA) {
				titleText.setText(clientActivity.getString(R.string.L_DISCUSSION_EDIT_DISCUSSION) + ": " + subjectEdit.getText().toString());
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA) {
				titleText.setText(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA) + ": " + subjectEdit.getText().toString());
			}
			saveButton.setText(R.string.L_NEXT);
			backButton.setText(R.string.L_BACK);
			LinearLayout.LayoutParams buttonFrameLayoutMessage = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutMessage.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutMessage);
			messageEdit.requestFocus();
			break;
		case EDIT_COLOR:
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			if (diameterText != null && diameterSettingLinear != null) {
				diameterText.setVisibility(View.GONE);
				diameterSettingLinear.setVisibility(View.GONE);
			}
			messageText.setVisibility(View.GONE);
			messageEdit.setVisibility(View.GONE);
			if (colorText != null && colorPalette != null && colorPalette2 != null) {
				colorText.setVisibility(View.VISIBLE);
				colorPalette.setVisibility(View.VISIBLE);
				colorPalette2.setVisibility(View.VISIBLE);
				// Edit modes preselect the stored color. Buttons are set in index order until the
				// one matching getCurrentColor is checked. Any change of state fires the color
				// listener, which reports the index and unchecks the others. Index i sits in the
				// first row when below colors.length / 2, and otherwise at i - colors.length / 2
				// in the second row. With 7 colors, indices 0-2 are in the first row and 3-6 in
				// the second.
				if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
						clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA) {
					for (int i = 0; i < colors.length; i++) {
						if (i < colors.length / 2) {
							ToggleButton nowColor = (ToggleButton) colorPalette.getChildAt(i);
							nowColor.setChecked(colors[i] == clientActivity.getDiscussion().getCurrentColor());
							if (nowColor.isChecked() == true) break;
						} else {
							ToggleButton nowColor = (ToggleButton) colorPalette2.getChildAt(i - colors.length / 2);
							nowColor.setChecked(colors[i] == clientActivity.getDiscussion().getCurrentColor());
							if (nowColor.isChecked() == true) break;
						}
					}
				}
			}
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION) {
				titleText.setText(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION) + ": " + subjectEdit.getText().toString());
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION) {
				titleText.setText(clientActivity.getString(R.string.L_DISCUSSION_ADD_SUBDISCUSSION) + ": " + subjectEdit.getText().toString());
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA) {
				titleText.setText(clientActivity.getString(R.string.L_DISCUSSION_EDIT_DISCUSSION) + ": " + subjectEdit.getText().toString());
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA) {
				titleText.setText(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA) + ": " + subjectEdit.getText().toString());
			}
			saveButton.setText(R.string.L_NEXT);
			backButton.setText(R.string.L_BACK);
			// No edit field is visible at this step, so the frame takes the spare height through
			// weight 1. The bottom gravity of its buttons keeps them at the foot of the panel.
			LinearLayout.LayoutParams buttonFrameLayoutColor = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			buttonFrameLayoutColor.gravity = Gravity.BOTTOM;
			buttonFrameLayoutColor.weight = 1;
			buttonFrame.setLayoutParams(buttonFrameLayoutColor);
			// Focus is cleared from both text fields because this step has nothing to type into.
			passEdit.clearFocus();
			messageEdit.clearFocus();
			colorText.requestFocus();
			break;
		case EDIT_PASSWORD:
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			if (diameterText != null && diameterSettingLinear != null) {
				diameterText.setVisibility(View.GONE);
				diameterSettingLinear.setVisibility(View.GONE);
			}
			messageText.setVisibility(View.GONE);
			messageEdit.setVisibility(View.GONE);
			if (colorText != null && colorPalette != null && colorPalette2 != null) {
				colorText.setVisibility(View.GONE);
				colorPalette.setVisibility(View.GONE);
				colorPalette2.setVisibility(View.GONE);
			}
			passCheck.setVisibility(View.VISIBLE);
			passEdit.setVisibility(View.VISIBLE);
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION) {
				titleText.setText(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION) + ": " + subjectEdit.getText().toString());
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION) {
				titleText.setText(clientActivity.getString(R.string.L_DISCUSSION_ADD_SUBDISCUSSION) + ": " + subjectEdit.getText().toString());
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA) {
				titleText.setText(clientActivity.getString(R.string.L_DISCUSSION_EDIT_DISCUSSION) + ": " + subjectEdit.getText().toString());
			}
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA) {
				titleText.setText(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA) + ": " + subjectEdit.getText().toString());
			}
			// On the last step Next becomes Save, and a click runs the save branch of the
			// listener.
			saveButton.setText(R.string.L_SAVE);
			backButton.setText(R.string.L_BACK);
			LinearLayout.LayoutParams buttonFrameLayoutPass = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			buttonFrameLayoutPass.gravity = Gravity.BOTTOM;
			buttonFrameLayoutPass.weight = 1;
			buttonFrame.setLayoutParams(buttonFrameLayoutPass);
			passCheck.requestFocus();
			break;
		}
	}
	
	/**
	 * Creates one toggle per color, half in each row, each showing only a colored swatch. The
	 * lowest byte of a packed color is used as red, the next as green and the third as blue. So
	 * 0x0000FF shows red and 0xFF0000 shows blue, both with a fixed alpha of 200.
	 */
	public void setColors() {
		int versionCode = Build.VERSION.SDK_INT;
		colors = clientActivity.getDiscussion().getIconColors();
		// Each button is a tenth of the display width wide and half that high, for example 80 by
		// 40 on an 800-pixel-wide display.
		final int buttonSize = (int) (display.getWidth() * 0.1); 
		// Swatch unit: 1% of the width times the density, rounded. A 1280-pixel width at density
		// 1.5 gives 19.2 + 0.5, cut to 19. Phone mode replaces this unit inside the loop.
		int colorSizeBase = (int) ((display.getWidth() * 0.01 * clientActivity.getResources().getDisplayMetrics().density) + 0.5);
		
		for(int i = 0; i < colors.length; i++) {
			ToggleButton tmpToggle = new ToggleButton(mContext);
			LinearLayout.LayoutParams tbLayout = new LinearLayout.LayoutParams(buttonSize, buttonSize / 2);
			tmpToggle.setLayoutParams(tbLayout);
			tmpToggle.setText("");
			tmpToggle.setTextOn("");
			tmpToggle.setTextOff("");
			ShapeDrawable colorSign = new ShapeDrawable(new RectShape());
			colorSign.getPaint().setColor(Color.argb(200, (colors[i] & 0xFF), ((colors[i] >>> 8) & 0xFF), ((colors[i] >>> 16) & 0xFF)));
			if (isPhoneMode == true) {
				// Phone mode uses a tenth of the button width as the unit, for example 8 for an
				// 80-pixel button.
				colorSizeBase = (int) (buttonSize * 0.1);
		    	// Up to API 10, the swatch spans units 2 to 3 vertically, with a white outline
		    	// strip from 3 to 4 as the bottom drawable; with unit 8 that is 64 by 8 pixels.
		    	// Newer versions draw a swatch 6 units wide from 0.3 to 1.7 units, which is 48
		    	// pixels wide from 2 to 13 with unit 8.
		    	if (versionCode <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			    	ShapeDrawable colorSignBorder = new ShapeDrawable(new RectShape());
			    	colorSignBorder.getPaint().setColor(Color.argb(200, 255, 255, 255));
			    	colorSignBorder.getPaint().setStyle(Paint.Style.STROKE);
			    	colorSignBorder.getPaint().setStrokeJoin(Paint.Join.ROUND);
			    	
			    	colorSignBorder.setBounds(0, colorSizeBase * 3, colorSizeBase * 8, colorSizeBase * 4);
					colorSign.setBounds(0, colorSizeBase * 2, colorSizeBase * 8, colorSizeBase * 3);
					tmpToggle.setCompoundDrawables(null, colorSign, null, colorSignBorder);
		    	} else {
					colorSign.setBounds(0, (int) (colorSizeBase * 0.3), colorSizeBase * 6, (int) (colorSizeBase * 1.7));
					tmpToggle.setCompoundDrawables(null, colorSign, null, null);
		    	}
			} else {
				// The non-phone swatch is 8 units wide and 2 high, for example 152 by 38 pixels
				// with unit 19.
				colorSign.setBounds(0, colorSizeBase, colorSizeBase * 8, colorSizeBase * 3);
				tmpToggle.setCompoundDrawables(null, colorSign, null, null);
			}
			
			// This is the same split the selection loops use: with 7 colors, indices 0-2 go to the
			// first row and 3-6 to the second.
			if (i < colors.length / 2) {
				colorPalette.addView(tmpToggle);
			} else {
				colorPalette2.addView(tmpToggle);
			}
			
			// The listener is attached after the button is placed, so buttons created unchecked
			// here fire nothing.
			tmpToggle.setOnCheckedChangeListener(colorCheckedChangeCallback(i));
		}
	}
	
	/**
	 * Returns a listener bound to palette index id. On check, it reports the index to the
	 * Discussion, makes its button the only checked one across both rows, and disables it, so
	 * tapping it again cannot leave no color selected. Unchecking happens when another button is
	 * chosen, and it re-enables the button.
	 */
	public CompoundButton.OnCheckedChangeListener colorCheckedChangeCallback(int id) {
		settingColorId = id;
		return new CompoundButton.OnCheckedChangeListener() {
			// Copied when the listener is created, so each listener keeps its own index even
			// though the next call overwrites settingColorId.
			int id = settingColorId;
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					clientActivity.getDiscussion().setEditedPointColor(id);
					ToggleButton tg;
					// The first row holds indices below colors.length / 2. Unchecking another
					// button here fires that button's own listener, which re-enables it.
					for (int i = 0; i < colors.length / 2; i++) {
						tg = (ToggleButton) colorPalette.getChildAt(i);
						tg.setChecked(i == id);
					}
					for (int i = 0; i < colorPalette2.getChildCount(); i++) {
						tg = (ToggleButton) colorPalette2.getChildAt(i);
						// The second row starts after the first row's colors.length / 2 buttons, so
						// button i in that row counts as selected when id equals i + colors.length / 2.
						tg.setChecked(i == id - colors.length / 2);
					}
					buttonView.setEnabled(false);
				} else {
					buttonView.setEnabled(true);
				}
			}
		};
	}
	
	/**
	 * Keeps diameterEdit and diameterValue in step. The text is normalized, clamped to 1..50 and
	 * written back, and the seek bar follows it.
	 */
	public TextWatcher diameterChangeCallback() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editable) {
				String diameterString = diameterEdit.getText().toString();
				// An empty field is left empty for the user to type into, and the value stays as it
				// was. The seek bar can reach 0, but that turns into text "0" and then into value 1,
				// so the bar springs back to 1.
				if(diameterString.length() < 1) {
					return;
				} else {
					// Leading zeros are stripped but one character always remains, so "007"
					// becomes "7" and "0" stays "0".
					while(diameterString.substring(0, 1).equals("0") && diameterString.length() > 1) {
						diameterString = diameterString.substring(1);
					}
					// Three or more digits become 51, which the clamp below turns into 50. For
					// example, typing a digit after "12" gives 50.
					if(diameterString.length() > 2) {
						diameterString = "51";
					}
				}
				
				boolean textChanged;
				if(!diameterEdit.getText().toString().equals(diameterString)) {
					textChanged = true;
				} else {
					textChanged = false;
				}
				int tempValue = Integer.parseInt(diameterString);
				
				// The update runs only when the value or the text changed, and this ends the
				// recursion. setText below re-enters this method, but diameterValue is already
				// updated, so that nested pass finds nothing to do. For example, typing "60"
				// stores 50 and rewrites the text to "50".
				if(!(diameterValue == tempValue) || textChanged) {
					if(tempValue < 1) {
						tempValue = 1;
					}
					if(tempValue > 50) {
						tempValue = 50;
					}
					diameterValue = tempValue;
					diameterEdit.setText(String.valueOf(diameterValue));
					// Moving the bar fires its listener, which writes the same number back as
					// text. The watcher then sees no change.
					diameterSeek.setProgress(diameterValue);
					// Both setText calls put the cursor at the start; the next digit goes at the end.
					diameterEdit.setSelection(diameterEdit.getText().length());
				}
			}
		};
	}
	
	/**
	 * Every bar event writes the current progress, from 0 to 50, as text. The text watcher then
	 * does the clamping and stores diameterValue.
	 */
	public SeekBar.OnSeekBarChangeListener diameterSeekCallback() {
		return new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.v("onStartTrackingTouch()",String.valueOf(seekBar.getProgress()));
				diameterEdit.setText(String.valueOf(seekBar.getProgress()));
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				Log.v("onProgressChanged()",String.valueOf(progress)+", "+String.valueOf(fromTouch));
				diameterEdit.setText(String.valueOf(seekBar.getProgress()));
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v("onStopTrackingTouch()",String.valueOf(seekBar.getProgress()));
				diameterEdit.setText(String.valueOf(seekBar.getProgress()));
			}
		};
	}
	
	/**
	 * Puts focus on the subject field, clearing its focus first, and asks the input method to show
	 * the keyboard for it.
	 */
	public void showKeyboard() {
		subjectEdit.clearFocus();
		subjectEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(subjectEdit, 0);
	}
	
	/**
	 * Resizes the panel around the soft keyboard. While the keyboard is shown and the subject,
	 * message or password field has focus, the panel height becomes sub minus 20. Otherwise, and
	 * whenever the keyboard hides, the height goes back to -1, which is MATCH_PARENT. diameterEdit
	 * is not among the checked fields, so focusing it keeps the full height.
	 */
	public void onKeyboardShown(boolean shown, int sub) {
		if (shown == true) {
			// ソフトキーボードが表示された時の処理
			if (subjectEdit.isFocused() == true || messageEdit.isFocused() == true || passEdit.isFocused() == true) {
				FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth()/2, sub - 20);
				menuFrameLayout.gravity = Gravity.LEFT|Gravity.TOP;
				menuFrame.setLayoutParams(menuFrameLayout);
			} else {
				FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth()/2, -1);
				menuFrameLayout.gravity = Gravity.LEFT|Gravity.TOP;
				menuFrame.setLayoutParams(menuFrameLayout);
			}
		} else {
			// ソフトキーボードが非表示の時の処理
			FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth()/2, -1);
			menuFrameLayout.gravity = Gravity.LEFT|Gravity.TOP;
			menuFrame.setLayoutParams(menuFrameLayout);
		}
	}
}
