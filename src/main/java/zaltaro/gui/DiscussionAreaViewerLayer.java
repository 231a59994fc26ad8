/*
 * Builds and runs a half-screen side panel that lists forum discussions and can walk the user
 * through a three-step editor for an area's diameter, colour and password. createLayout must run
 * first. It creates every widget, fills the list from the Discussion's chain of ForumDiscussion
 * entries and wires all listeners, and the other public methods rely on the widgets and colour
 * array it sets up. Picking a list entry hands the download over to Discussion. The editor keeps
 * its current step in inputStatus: the save and cancel buttons move that step forward or back, and
 * changeStatus shows the widget group for it. Edits are pushed to Discussion through
 * setEditAreaInfo, gated by Discussion's diameter-editable flag.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import belsato.client.R;

import zaltaro.ForumDiscussion;
import zaltaro.Discussion;
import zaltaro.MainActivity;

public class DiscussionAreaViewerLayer {
	/**
	 * Set by createLayout and used by every listener to reach the Discussion, project and
	 * permission objects.
	 */
	private MainActivity clientActivity = null;
	/**
	 * Kept so that setColors can build its toggle buttons after createLayout has stored the
	 * context.
	 */
	private Context myCtx = null;
	/* GUI部品 */
	protected Button	saveButton = null;
	private Button		addButton = null, editButton = null,
						cancelButton = null, washerButton = null;
	private FrameLayout	menuFrame = null, 		menuViewFrame = null,
						buttonsFrame = null;
	private TextView	titleText = null, 		colorText = null, diameterText = null,
						diameterDisplay = null;
	private LinearLayout	menuPanelLinear = null, editorLinear = null, titleLinear = null,
							colorPalette = null,	colorPalette2 = null;
	private LinearLayout	diameterEditLinear = null;
	private ImageView	menuPanelImage = null;
	private ListView	discussionList = null;
	private EditText	passEdit = null;
	private SeekBar		diameterSeek = null;
	private CheckBox	passCheck = null;

	// communicate data
	private ForumDiscussion currentDiscussion = null;
	/**
	 * settingColorId only hands a palette index to the listener built in
	 * colorCheckedChangeCallback. diameterValue is the edited diameter in metres, which the seek
	 * bar handling holds between 1 and 50.
	 */
	private int settingColorId = -1, diameterValue = 10;	//edit data

	/**
	 * Copied from diameterValue when switchEdit opens the editor, and copied back when the editor
	 * is cancelled from the diameter step.
	 */
	private int	backupDiameterValue;	//when cancel button pressed.

	/**
	 * Packed colour ints from Discussion.getIconColors. The first half fills the top palette row
	 * and the rest fills the second row.
	 */
	private int[] colors;

	/**
	 * Its width sets both the panel width (half of it) and the colour button size.
	 */
	private Display display;

	/* phone mode */
	private boolean	isPhoneMode = false;

	/* label signs */
	private static final byte EDIT_DIAMETER = 0;
	private static final byte EDIT_COLOR = 1;
	private static final byte EDIT_PASSWORD = 2;

	/**
	 * Current editor step. Save moves it forward from DIAMETER to COLOR to PASSWORD, cancel moves
	 * it back, and changeStatus shows the widgets for it.
	 */
	private byte inputStatus = EDIT_DIAMETER;	//0:diameter, 1:color, 2:password

/***********************
	Access method
 ***********************/
	public ListView	getDiscussionList()	{		return discussionList;	}
	/**
	 * Copies the current diameterValue into the seek bar without going through the bar's touch
	 * listener.
	 */
	public void setSeekBarValue()	{	diameterSeek.setProgress(diameterValue);	}
/*****************************************************************************/


	public FrameLayout createLayout(Context ctx, MainActivity mA) {
		clientActivity = mA;
		display = clientActivity.getWindowManager().getDefaultDisplay();
		currentDiscussion = null;
		myCtx = ctx;
		FrameLayout.LayoutParams menuFrameLayout;
		FrameLayout.LayoutParams menuPanelImageLayout;
		FrameLayout.LayoutParams leftButtonLayout;
		FrameLayout.LayoutParams rightButtonLayout;
		FrameLayout.LayoutParams menuPanelLinearLayout;

		LinearLayout.LayoutParams buttonFrameLayout;
		LinearLayout.LayoutParams menuViewerLinearLayout;
		LinearLayout.LayoutParams discussionListLayout;
		LinearLayout.LayoutParams titleLinearLayout;
		LinearLayout.LayoutParams textsLayout;
		LinearLayout.LayoutParams washerButtonLayout;
		LinearLayout.LayoutParams diameterTextLayout;
		LinearLayout.LayoutParams diameterSeekLayout;
		LinearLayout.LayoutParams diameterSettingLinearLayout;
		LinearLayout.LayoutParams paletteLayout;
		LinearLayout.LayoutParams passEditLayout;

		/** Menu Frame **/
		diameterValue = clientActivity.getDiscussion().getAreaDiameter();
		// Both values are read before any widget exists, so the seek bar, its label and the list
		// below all start from them.
		this.currentDiscussion = clientActivity.getDiscussion().getParticipateDiscussion();

		menuFrame = new FrameLayout(ctx);
		menuFrameLayout = new FrameLayout.LayoutParams(
				(display.getWidth()/2), LayoutParams.MATCH_PARENT);
		menuFrameLayout.gravity = Gravity.LEFT | Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);

		menuPanelImage = new ImageView(ctx);
		menuPanelImageLayout = new FrameLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		menuPanelImageLayout.gravity = Gravity.FILL;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setImageResource(R.drawable.toppanel);
	    menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The int overload of ImageView.setAlpha takes 0..255, so 100 leaves the background image
		// about 40% opaque.
		menuPanelImage.setAlpha(100);
		menuFrame.addView(menuPanelImage);

		/** Linear Elements for Menu **/
		menuPanelLinear = new LinearLayout(ctx);
		menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
		menuPanelLinearLayout = new FrameLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		menuPanelLinearLayout.gravity = Gravity.CENTER;
		menuPanelLinear.setLayoutParams(menuPanelLinearLayout);
		menuFrame.addView(menuPanelLinear);

		titleLinear = new LinearLayout(ctx);
		titleLinear.setOrientation(LinearLayout.HORIZONTAL);
		titleLinearLayout = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleLinear.setLayoutParams(titleLinearLayout);
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
		menuPanelLinear.addView(titleLinear);

		titleText = new TextView(ctx);
		textsLayout = new LinearLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textsLayout.gravity = Gravity.CENTER_VERTICAL;
		titleText.setLayoutParams(textsLayout);
		titleText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		titleText.setText(R.string.L_DISCUSSION_AREA_SELECT);
		titleLinear.addView(titleText);

		washerButton = new Button(ctx);
		washerButtonLayout = new LinearLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		washerButton.setLayoutParams(washerButtonLayout);
		// Kept INVISIBLE rather than GONE so that it still takes a button's size in the title row.
		washerButton.setVisibility(View.INVISIBLE);	//spacer
		titleLinear.addView(washerButton);

		discussionList = new ListView(ctx);
		discussionListLayout = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		discussionListLayout.weight = 2;
		discussionList.setLayoutParams(discussionListLayout);
		discussionList.setScrollingCacheEnabled(false);

		ForumDiscussion current = currentDiscussion;
		ArrayAdapter<String> discussionDataListArray = new ArrayAdapter<String>(ctx, R.layout.menu_row);
		// Walks the chain from getParticipateDiscussion through getNextDiscussion and adds each
		// title in order. List position 0 is therefore the first entry of the chain, which the
		// click listener relies on.
		for(;current != null; current = current.getNextDiscussion())	discussionDataListArray.add(current.getTitle());
		discussionList.setAdapter(discussionDataListArray);
		menuPanelLinear.addView(discussionList);

		/** View Area **/
		menuViewFrame = new FrameLayout(ctx);
		menuViewerLinearLayout = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		menuViewFrame.setLayoutParams(menuViewerLinearLayout);
		menuPanelLinear.addView(menuViewFrame);

		/** Each Buttons **/
		addButton = new Button(ctx);
		leftButtonLayout = new FrameLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftButtonLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
		addButton.setLayoutParams(leftButtonLayout);
		addButton.setText(R.string.L_DISCUSSION_ADD_SUBDISCUSSION);
		menuViewFrame.addView(addButton);

		editButton = new Button(ctx);
		rightButtonLayout = new FrameLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightButtonLayout.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		editButton.setText(R.string.L_DISCUSSION_EDIT_AREA);
		editButton.setLayoutParams(rightButtonLayout);
		menuViewFrame.addView(editButton);

		// Edit Form
		editorLinear = new LinearLayout(ctx);
		editorLinear.setOrientation(LinearLayout.VERTICAL);
		editorLinear.setLayoutParams(new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menuPanelLinear.addView(editorLinear);

		diameterText = new TextView(ctx);
		// textsLayout is one params object shared by the title, the labels and the check box, so
		// changing it affects all of them.
		diameterText.setLayoutParams(textsLayout);
		diameterText.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
		diameterText.setText(R.string.L_DISCUSSION_DIAMETER);
		editorLinear.addView(diameterText);

		diameterEditLinear = new LinearLayout(ctx);
		diameterEditLinear.setOrientation(LinearLayout.HORIZONTAL);
		diameterSettingLinearLayout = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		diameterEditLinear.setLayoutParams(diameterSettingLinearLayout);
		editorLinear.addView(diameterEditLinear);

		diameterSeek = new SeekBar(ctx);
		diameterSeekLayout = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		diameterSeekLayout.weight = 1;
		diameterSeekLayout.gravity = Gravity.CENTER_VERTICAL;
		diameterSeek.setLayoutParams(diameterSeekLayout);
		// The seek range is 0..50; the listeners lift 0 to 1, so an accepted diameter is 1..50 m.
		diameterSeek.setMax(50);
		diameterSeek.setProgress(diameterValue);
		diameterSeek.setPadding(15, 0, 15, 0);
		diameterEditLinear.addView(diameterSeek);

		diameterDisplay = new TextView(ctx);
		diameterTextLayout = new LinearLayout.LayoutParams
				((int)(64 * clientActivity.getResources().getDisplayMetrics().density+0.5f),
						LayoutParams.WRAP_CONTENT);
		diameterTextLayout.gravity = Gravity.CENTER_VERTICAL;
		diameterDisplay.setGravity(Gravity.RIGHT);
		diameterDisplay.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		diameterDisplay.setLayoutParams(diameterTextLayout);
		diameterDisplay.setText(String.valueOf(diameterValue) + " m");
		diameterEditLinear.addView(diameterDisplay);

		colorText = new TextView(ctx);
		colorText.setLayoutParams(textsLayout);
		colorText.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
		colorText.setText(R.string.L_DISCUSSION_COLOR);
		editorLinear.addView(colorText);

		/** Color selector Buttons **/
		colorPalette = new LinearLayout(ctx);
		paletteLayout = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		colorPalette.setLayoutParams(paletteLayout);
		colorPalette.setOrientation(LinearLayout.HORIZONTAL);
		editorLinear.addView(colorPalette);
		colorPalette2 = new LinearLayout(ctx);
		colorPalette2.setLayoutParams(paletteLayout);
		colorPalette2.setOrientation(LinearLayout.HORIZONTAL);
		editorLinear.addView(colorPalette2);

		// Must follow the addView of both palette rows, because setColors fills those rows with
		// toggle buttons.
		setColors();	//Palette set

		passCheck = new CheckBox(ctx);
		passCheck.setLayoutParams(textsLayout);
		passCheck.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
		passCheck.setChecked(false);
		passCheck.setText(R.string.L_PARTICIPATE_PASSWORD);
		editorLinear.addView(passCheck);

		passEdit = new EditText(ctx);
		passEditLayout = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		passEdit.setLayoutParams(passEditLayout);
		passEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		passEdit.setEnabled(false);
		passEdit.setText(clientActivity.getDiscussion().getPointPassword());
		passEdit.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editorLinear.addView(passEdit);

		buttonsFrame = new FrameLayout(ctx);
		buttonFrameLayout = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		buttonFrameLayout.gravity = Gravity.BOTTOM;
		buttonFrameLayout.weight = 1;
		buttonsFrame.setLayoutParams(buttonFrameLayout);
		editorLinear.addView(buttonsFrame);

		saveButton = new Button(ctx);
		// saveButton and cancelButton reuse the params objects of editButton and addButton, so
		// they sit bottom-right and bottom-left in the same way.
		saveButton.setLayoutParams(rightButtonLayout);
		saveButton.setText(R.string.L_OK);
		buttonsFrame.addView(saveButton);

		cancelButton = new Button(ctx);
		cancelButton.setLayoutParams(leftButtonLayout);
		cancelButton.setText(R.string.L_CANCEL);
		buttonsFrame.addView(cancelButton);

		/* ReadOnlyかつ管理者でなければボタン類を封じる */
		if((clientActivity.getProject().getForumReadOnly() != 0) && (!clientActivity.getPermission().adminCheck())) {
			addButton.setEnabled(false);
			editButton.setEnabled(false);
		} else {
			addButton.setEnabled(true);
			editButton.setEnabled(true);
		}

		// The panel starts in list mode, and the editor stays hidden until switchEdit shows it.
		editorLinear.setVisibility(View.GONE);

		/** LISTENER settings **/
		/* ListView Listener */
		discussionList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ListView listView = (ListView)parent;
				listView.clearFocus();
				String item = (String)listView.getItemAtPosition(position);
				// Matches by title, so when two entries share a title the first one in the chain
				// is chosen. If nothing matches, currentDiscussion keeps its previous value.
				ForumDiscussion searchTrial = clientActivity.getDiscussion().getParticipateDiscussion();
				// search the discussion with the selected title
				for(; searchTrial != null; searchTrial = searchTrial.getNextDiscussion()) {
					if(item.equals(searchTrial.getTitle())) {
						currentDiscussion = searchTrial;
						break;
					}
				}
				// Position 0 is the first entry of the chain, which is flagged to Discussion as
				// the root.
				if(position == 0) {
					clientActivity.getDiscussion().setRootCheck(true);
				} else {
					clientActivity.getDiscussion().setRootCheck(false);
				}
				// The viewer frame is hidden and destroyed and the wait frame is created before
				// updateCurrentDiscussion starts the download.
				clientActivity.getDiscussion().getAreaViewerFrame().setVisibility(View.INVISIBLE);
				clientActivity.getDiscussion().destroyDiscAreaViewerFrame();
				clientActivity.getDiscussion().createForumWaitFrame(); //送信までの待ち画面
				clientActivity.getDiscussion().setDiscussionMode(Discussion.FORUM_STATUS_VIEWING_SUBDISCUSSION);
				updateCurrentDiscussion();
			}
		});

		/* Add Button Listener */
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Discussion is switched into adding mode and given the add status before its add
				// form is cleared.
				clientActivity.getDiscussion().setDiscussionMode(Discussion.FORUM_STATUS_ADDING_DISCUSSION);
				clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_ADD_DISCUSSION);
				// clear the data
				clientActivity.getDiscussion().initAddingDiscussionMode();
			}
		});

		/* Edit Button Listener */
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_EDIT_DIAMETER);
				// A password prompt appears only when the area has a non-empty password and the
				// permission check doesn't return 1; otherwise the editor opens directly.
				if(!clientActivity.getDiscussion().getPointPassword().equals("")
						&& (clientActivity.getPermission().permissionsCheckPassword(clientActivity.getDiscussion().getPointPassword()) != 1)) {	//Is this discussion password needed?
					//描画なので，単なるフレーム表示を行う
					clientActivity.getDiscussion().createDiscPassFrame();
				} else {	//既にログイン済みicon選択パスワードは開放中である
					switchEdit();
				}
			}
		});

		/* PasswordCheckBox Listener */
		passCheck.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// The field is editable only while the box is ticked. Clearing focus before
				// requesting it again is what brings the soft keyboard up for the field.
				passEdit.setEnabled(passCheck.isChecked());
				if(passCheck.isChecked()) {
					passEdit.clearFocus();
					passEdit.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager)
							clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(passEdit,0);//キーボードを表示
				} else {
					passEdit.clearFocus();
				}
			}
		});

		/* SeekBar Listener */
		diameterSeek.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener(){

					public void onStartTrackingTouch(SeekBar seekBar) {
						// Sets the flag that lets the next touch-driven change send an update.
						clientActivity.getDiscussion().setDiameterEditable(true);
					}
					public synchronized void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if(seekBar != null && fromTouch) {
							// Out-of-range progress is ignored. A progress of 0 falls to the next
							// branch and is lifted to 1, both in diameterValue and on the bar.
							if(progress > 50 || progress < 0)	return;	//理屈的にはreturnが心地よいが・・・
							else if(progress <= 0)	{	// 0はだめ
								diameterValue = 1;
								diameterSeek.setProgress(1);
							}
							else	diameterValue = progress;

							// 各種設定を書き換える
							diameterDisplay.setText(String.valueOf(diameterValue) + " m");
							// The flag gates sending. A change that finds the flag set clears it,
							// sends the diameter with the stored password (or an empty string when
							// the box is unticked) and calls updateAreaDiameter. Later moves in
							// the same drag then only refresh the label unless Discussion sets the
							// flag again, e.g. a drag from 10 whose first reported step is 11
							// sends 11 and only relabels 12..20.
							if(clientActivity.getDiscussion().getDiameterEditable()) {
								clientActivity.getDiscussion().setDiameterEditable(false);
								clientActivity.getDiscussion().setDiscussionMode(Discussion.FORUM_STATUS_EDITING_AREA);
								if(passCheck.isChecked()) {
									clientActivity.getDiscussion().setEditAreaInfo(clientActivity.getDiscussion().getPointPassword(), diameterValue);
								} else {
									clientActivity.getDiscussion().setEditAreaInfo("", diameterValue);
								}
								try {
									clientActivity.getDiscussion().updateAreaDiameter();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
					public void onStopTrackingTouch(SeekBar seekBar) {
						Log.v("onStopTrackingTouch()", String.valueOf(seekBar.getProgress()));
						// Repeats the clamp to at least 1 and the gated send once more when the
						// finger lifts.
						if(seekBar.getProgress() <= 0)	seekBar.setProgress(1);
						if(diameterValue <= 0)	diameterValue = 1;
						diameterDisplay.setText(String.valueOf(diameterValue) + " m");
						if(clientActivity.getDiscussion().getDiameterEditable()) {
							clientActivity.getDiscussion().setDiameterEditable(false);
							clientActivity.getDiscussion().setDiscussionMode(Discussion.FORUM_STATUS_EDITING_AREA);
							if(passCheck.isChecked()) {
								clientActivity.getDiscussion().setEditAreaInfo(clientActivity.getDiscussion().getPointPassword(), diameterValue);
							} else {
								clientActivity.getDiscussion().setEditAreaInfo("", diameterValue);
							}
							try {
								clientActivity.getDiscussion().updateAreaDiameter();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});

		/* 設定保存ボタン */
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Save advances one step at a time; only the password step commits the edit.
				switch(inputStatus) {
				case EDIT_DIAMETER:
					inputStatus = EDIT_COLOR;
					changeStatus();
					break;
				case EDIT_COLOR:
					inputStatus = EDIT_PASSWORD;
					changeStatus();
					break;
				case EDIT_PASSWORD:
					clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_EDIT_DIAMETER);
					while(! clientActivity.getDiscussion().getDiameterEditable());
					clientActivity.getDiscussion().setDiameterEditable(false);
					clientActivity.getDiscussion().setDiscussionMode(Discussion.FORUM_STATUS_EDITING_AREA);
					if(passCheck.isChecked()) {
						// Unlike the seek bar, which sends the stored password, the commit sends
						// the text typed in passEdit, or an empty string when the box is unticked.
						clientActivity.getDiscussion().setEditAreaInfo(passEdit.getText().toString(), diameterValue);
					} else {
						clientActivity.getDiscussion().setEditAreaInfo("", diameterValue);
					}
					try {
						clientActivity.getDiscussion().saveAreaEditor();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Returns to list mode: the list is re-enabled and shown, the add and edit
					// buttons reappear, the editor and keyboard are hidden and the title is
					// restored.
					discussionList.setEnabled(true);	//書き込み終了
					titleText.setText(R.string.L_DISCUSSION_AREA_SELECT);
					editorLinear.setVisibility(View.GONE);
					discussionList.setVisibility(View.VISIBLE);
					menuViewFrame.setVisibility(View.VISIBLE);

					InputMethodManager inputMethodManager = (InputMethodManager)
							clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

					MainActivity.updateHELP();
					break;
				}
			}
		});

		/* 設定キャンセルボタン */
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel steps back one step; only at the diameter step does it leave the editor.
				switch(inputStatus) {
				case EDIT_DIAMETER:
					clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_EDIT_DIAMETER);
					while(! clientActivity.getDiscussion().getDiameterEditable());
					clientActivity.getDiscussion().setDiameterEditable(false);
					clientActivity.getDiscussion().setDiscussionMode(Discussion.FORUM_STATUS_EDITING_AREA);
					// Sends the stored password and the current diameter before cancelAreaEditor,
					// then restores the diameter that was in effect before switchEdit.
					clientActivity.getDiscussion().setEditAreaInfo(clientActivity.getDiscussion().getPointPassword(), diameterValue);
					try {
						clientActivity.getDiscussion().cancelAreaEditor();
					} catch (IOException e1) {
						e1.printStackTrace();
						Log.e("[cancel]","miss!!");
					}
					diameterValue = backupDiameterValue;

					discussionList.setEnabled(true);	//書き込み終了
					titleText.setText(R.string.L_DISCUSSION_AREA_SELECT);
					editorLinear.setVisibility(View.GONE);
					discussionList.setVisibility(View.VISIBLE);
					menuViewFrame.setVisibility(View.VISIBLE);

					InputMethodManager inputMethodManager = (InputMethodManager)
							clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

					MainActivity.updateHELP();
					break;
				case EDIT_COLOR:
					inputStatus = EDIT_DIAMETER;
					changeStatus();
					break;
				case EDIT_PASSWORD:
					inputStatus = EDIT_COLOR;
					changeStatus();
					break;
				}
			}
		});

		return menuFrame;
	}


	/**
	 *	エリア修正モードにシフトさせる
	 */
	public void switchEdit() {
		// The backup is taken before diameterValue is replaced from Discussion below, so cancel
		// restores the diameter that was in effect when the editor opened.
		backupDiameterValue = diameterValue;
		// Walks the colours in palette order, mapping index i to child i of the first row or child
		// i - length/2 of the second row. Each toggle is set to whether its colour equals the
		// current one, and the loop stops at the first match. Checking a toggle fires its
		// listener, which records the colour and unchecks the others.
		for(int i = 0; i < colors.length; i++) {
			if(i < (colors.length/2)) {
				ToggleButton nowColor = (ToggleButton)colorPalette.getChildAt(i);
				nowColor.setChecked(colors[i] == clientActivity.getDiscussion().getCurrentColor());
				if(nowColor.isChecked())	break;
			} else {
				ToggleButton nowColor = (ToggleButton)colorPalette2.getChildAt(i-(colors.length/2));
				nowColor.setChecked(colors[i] == clientActivity.getDiscussion().getCurrentColor());
				if(nowColor.isChecked())	break;
			}
		}
		// The bar and label show the pre-edit value; diameterValue is then re-read from Discussion
		// once editing mode is set.
		diameterSeek.setProgress(diameterValue);
		diameterDisplay.setText(String.valueOf(diameterValue) + " m");
		passEdit.setText(clientActivity.getDiscussion().getPointPassword());
		// The box is ticked exactly when the stored password is non-empty.
		passCheck.setChecked((clientActivity.getDiscussion().getPointPassword().equals(""))?false:true);
		passEdit.setEnabled(passCheck.isChecked());

		clientActivity.getDiscussion().setDiscussionMode(Discussion.FORUM_STATUS_EDITING_AREA);	//値の取得
		diameterValue = clientActivity.getDiscussion().getAreaDiameter();

		discussionList.setEnabled(false);
		discussionList.setVisibility(View.GONE);
		menuViewFrame.setVisibility(View.GONE);
		editorLinear.setVisibility(View.VISIBLE);
		titleText.setText(R.string.L_DISCUSSION_EDIT_AREA);

		// The editor always opens on the diameter step.
		inputStatus = EDIT_DIAMETER;
		changeStatus();

		MainActivity.updateHELP();
	}

	/**
	 * 編集時の表示状態を切り替える
	 */
	public void changeStatus() {
		// Each step shows only its own widget group and hides the other two. The save label reads
		// Next until the last step, and the cancel label reads Back after the first step.
		switch(inputStatus) {
		case EDIT_DIAMETER:
			diameterText.setVisibility(View.VISIBLE);
			diameterEditLinear.setVisibility(View.VISIBLE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			saveButton.setText(R.string.L_NEXT);
			cancelButton.setText(R.string.L_CANCEL);
			break;
		case EDIT_COLOR:
			diameterText.setVisibility(View.GONE);
			diameterEditLinear.setVisibility(View.GONE);
			colorText.setVisibility(View.VISIBLE);
			colorPalette.setVisibility(View.VISIBLE);
			colorPalette2.setVisibility(View.VISIBLE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			saveButton.setText(R.string.L_NEXT);
			cancelButton.setText(R.string.L_BACK);
			break;
		case EDIT_PASSWORD:
			diameterText.setVisibility(View.GONE);
			diameterEditLinear.setVisibility(View.GONE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			passCheck.setVisibility(View.VISIBLE);
			passEdit.setVisibility(View.VISIBLE);
			saveButton.setText(R.string.L_SAVE);
			cancelButton.setText(R.string.L_BACK);
			// Focus and the keyboard are given to the password field only when its box is already
			// ticked.
			if(passCheck.isChecked()) {
				passEdit.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager)
						clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(passEdit,0);//キーボードを表示
			}
			break;
		}
	}

	public void clickCancel() {
		// Forcing the first step makes performClick run the cancel listener's full
		// leave-the-editor branch rather than just stepping back.
		inputStatus = EDIT_DIAMETER;
		cancelButton.performClick();
	}

	public void setColors() {
		@SuppressWarnings("deprecation")
		int versionCode = Build.VERSION.SDK_INT;
		colors = clientActivity.getDiscussion().getIconColors();
		// A button is a tenth of the display width wide and half that tall, e.g. 1080 px gives 108
		// by 54. colorSizeBase is 1% of the width times density, rounded, e.g. 1080 at density 2.0
		// gives (int)(21.6 + 0.5) = 22.
		int buttonSize = (int)(display.getWidth() * 0.1);
		int colorSizeBase = (int)(display.getWidth() * 0.01
				* clientActivity.getResources().getDisplayMetrics().density + 0.5);

		for(int i= 0; i < colors.length; i++){
			ToggleButton tmpToggle = new ToggleButton(myCtx);
			// 色選択ボタンの作成
			LinearLayout.LayoutParams rbLayout = new LinearLayout.LayoutParams(
					buttonSize, buttonSize/2);
			tmpToggle.setLayoutParams(rbLayout);
			tmpToggle.setText("");
			tmpToggle.setTextOn("");
			tmpToggle.setTextOff("");
			ShapeDrawable colorSign = new ShapeDrawable(new RectShape());
			// The low byte of the packed int becomes red, the next byte green and the third byte
			// blue, drawn at alpha 200; e.g. 0x00FF00 gives red 0, green 255, blue 0.
			colorSign.getPaint()
			.setColor(Color.argb(200, (colors[i]) & 0xff,
					(colors[i]>>>8) & 0xff,(colors[i]>>>16) & 0xff));
			if(isPhoneMode) {
				// In phone mode the size unit becomes a tenth of the button width instead, e.g.
				// 108 gives 10.
				colorSizeBase = (int)(buttonSize * 0.1);
				// Up to API 10, a white stroked rectangle is added as the bottom compound
				// drawable, and the swatch sits as the top drawable one unit above it.
				if(versionCode <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					// API 10 以下では枠線を別に描画する
					ShapeDrawable colorSignBorder = new ShapeDrawable(new RectShape());
					colorSignBorder.getPaint().setColor(Color.argb(200, 255, 255, 255));
					colorSignBorder.getPaint().setStyle(Paint.Style.STROKE);
					colorSignBorder.getPaint().setStrokeJoin(Paint.Join.ROUND);
					colorSignBorder.setBounds(0, colorSizeBase*3, colorSizeBase*8, colorSizeBase*4);
					colorSign.setBounds(0, colorSizeBase*2, colorSizeBase*8, colorSizeBase*3);
					tmpToggle.setCompoundDrawables(null,colorSign, null , colorSignBorder);
				} else {
					colorSign.setBounds(0, (int)(colorSizeBase*0.3),
							colorSizeBase*6, (int)(colorSizeBase*1.7));
					tmpToggle.setCompoundDrawables(null,colorSign, null , null);
				}
			} else {
				// The default swatch is 8 units wide and 2 tall, e.g. a unit of 22 gives 176 by 44
				// pixels, drawn above the button's empty text.
				colorSign.setBounds(0, colorSizeBase, colorSizeBase*8, colorSizeBase*3);
				tmpToggle.setCompoundDrawables(null,colorSign, null , null);
			}

			// switchEdit and the listener use the same split: with 7 colours, indexes 0..2 go to
			// the first row and 3..6 to the second.
			if(i < (colors.length/2)) {
				colorPalette.addView(tmpToggle);
			} else {
				colorPalette2.addView(tmpToggle);
			}

			// Each toggle gets its own listener carrying its index i.
			tmpToggle.setOnCheckedChangeListener(colorCheckedChangeCallback(i));
		}
	}

	public CompoundButton.OnCheckedChangeListener colorCheckedChangeCallback(int i) {
		// The index passes through the field into the anonymous class's field initializer, so each
		// listener keeps the i it was built with even though the field changes on every call.
		settingColorId = i;
		return new CompoundButton.OnCheckedChangeListener(){
			int id = settingColorId;
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {	//一つのラジオボタンがチェックされたときのみ自分以外のボタンをはずす
					clientActivity.getDiscussion().setEditedPointColor(id);
					// First-row children are compared with id directly and second-row children
					// with the shifted id. Each toggle that gets unchecked fires this listener
					// with false, which re-enables that button.
					for(int i = 0; i < colors.length/2; i++) {
						ToggleButton tg = (ToggleButton)colorPalette.getChildAt(i);
						tg.setChecked(i==id);
					}
					for(int i = 0; i < colorPalette2.getChildCount(); i++) {
						ToggleButton tg = (ToggleButton)colorPalette2.getChildAt(i);
						// Second-row child k is matched against id-colors.length/2, the row split in
						// setColors (e.g. 7 colours: ids 3..6 map to children 0..3).
						tg.setChecked(i==(id-colors.length/2));
					}

					// Disabling the checked button stops a tap from unticking it, so one colour
					// stays selected until another is picked.
					buttonView.setEnabled(false);

					// Unlike the seek bar path, this only passes the area info to Discussion,
					// without an update call, and then sets the flag again afterwards.
					if(clientActivity.getDiscussion().getDiameterEditable()) {
						clientActivity.getDiscussion().setDiameterEditable(false);
						clientActivity.getDiscussion().setDiscussionMode(Discussion.FORUM_STATUS_EDITING_AREA);
						if(passCheck.isChecked()) {
							clientActivity.getDiscussion().setEditAreaInfo(clientActivity.getDiscussion().getPointPassword(), diameterValue);
						} else {
							clientActivity.getDiscussion().setEditAreaInfo("", diameterValue);
						}
						clientActivity.getDiscussion().setDiameterEditable(true);
					}
				} else {
					buttonView.setEnabled(true);
				}
			}
		};
	}

	public void updateCurrentDiscussion() {
		// The status is set before the download so that Discussion treats it as a sub-area view.
		clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_VIEW_AREA_SUB);
		try {
			clientActivity.getDiscussion().tryDownloadDiscussion(currentDiscussion);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Read back even when the download threw, so currentDiscussion follows Discussion's
		// current entry rather than the clicked one.
		currentDiscussion = clientActivity.getDiscussion().getCurrentDiscussion();
	}

	/**
	 * キーボードの表示幅を補正するために外部から起動される
	 */
	public void onKeyboardShown(boolean isKeyboardShown, int currentHeight) {
		FrameLayout.LayoutParams menuFrameLayout;
		// The panel shrinks only while the keyboard is up and the password field has focus: the
		// height becomes currentHeight minus 20, e.g. 600 gives 580. In every other case the panel
		// is full height, and the width always stays at half the display.
		if(isKeyboardShown) {
			if(passEdit.isFocused()) {
				menuFrameLayout = new FrameLayout.LayoutParams(
						(display.getWidth()/2), (currentHeight-20));
			} else {
				menuFrameLayout = new FrameLayout.LayoutParams(
						(display.getWidth()/2), LayoutParams.MATCH_PARENT);
			}
		} else {
			menuFrameLayout = new FrameLayout.LayoutParams(
					(display.getWidth()/2), LayoutParams.MATCH_PARENT);
		}
		menuFrameLayout.gravity = Gravity.LEFT | Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);
	}
}
