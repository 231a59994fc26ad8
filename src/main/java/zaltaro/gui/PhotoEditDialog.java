/*
 * Builds a half-screen overlay panel for saving a newly taken photo or editing an existing one,
 * and walks the user through pages for subject, icon color, icon position (editing only) and
 * password. The inputStatus field selects the page, and changeStatus shows that page's views and
 * hides the rest. The right button moves forward and, on the password page, hands subject and
 * password to the photo handler and sends the photo or the edited data. The left button steps back
 * or cancels. createLayout must run first, because every other method reads the views, display and
 * colors it sets up.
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.Utils;

public class PhotoEditDialog {
	private static final String TAG = "PhotoEditDialog.java";
	
	/**
	 * Page states for inputStatus; the order through the pages is set by the button listeners in
	 * createLayout, not by these values.
	 */
	private static final byte EDIT_SUBJECT = 0;
	private static final byte EDIT_COLOR = 1;
	private static final byte EDIT_POSITION = 2;
	private static final byte EDIT_PASSWORD = 3;
	
	private MainActivity mainActivity;
	private Context mainContext;
	private Display display;
	
	// View
	private FrameLayout menuFrame;
	private ImageView menuPanelImage;
	private TextView titleText;
	private Button titleWasherButton;
	private LinearLayout titleLinear;
	private EditText subjectEdit;
	private FrameLayout buttonFrame;
	private Button leftButton;
	private Button rightButton;
	private LinearLayout menuPanelLinear;
	private LinearLayout colorPalette;
	private LinearLayout colorPalette2;
	private LinearLayout position;
	private TextView positionText;
	private CheckBox passCheck;
	private EditText passEdit;
	private TextView subjectText;
	private TextView colorText;
	/**
	 * Starts as the title passed to the constructor; createLayout copies it into the subject
	 * field, and deletePhotoSender resets it to an empty string.
	 */
	private String subject = "";
	/**
	 * Set only when the password page is saved: the typed text when the checkbox is ticked,
	 * otherwise an empty string.
	 */
	private String password;
	/**
	 * Filled by setColors from the photo handler; index i matches toggle button i, split across
	 * the two palette rows.
	 */
	private int[] colors;
	/**
	 * Only a handoff from colorCheckedChangeCallback into the listener it creates; it is
	 * overwritten on every call.
	 */
	private int settingColorId = -1;
	/**
	 * Decided in createLayout before setColors runs, and setColors reads it to choose the
	 * color-swatch geometry.
	 */
	private boolean isPhoneMode = false;
	
	/**
	 * The panel always opens on the subject page, and every change to this field is followed by
	 * changeStatus.
	 */
	private byte inputStatus = EDIT_SUBJECT;
	
	/**
	 * Only stores references; no views exist until createLayout is called.
	 */
	public PhotoEditDialog(MainActivity mAct, String title) {
		this.mainActivity = mAct;
		this.mainContext = mainActivity;
		this.subject = title;
	}
	
	/**
	 * Builds the whole view tree, wires the listeners, shows the subject page and returns the root
	 * frame for the caller to attach. It also sets display, isPhoneMode and colors, which later
	 * methods depend on.
	 */
	public FrameLayout createLayout() {
		int margin;
		FrameLayout.LayoutParams menuFrameLayout;
		FrameLayout.LayoutParams menuPanelImageLayout;
		LinearLayout.LayoutParams textLinearsLayout;
		LinearLayout.LayoutParams titleLinearLayout;
		LinearLayout.LayoutParams textsLayout;
		LinearLayout.LayoutParams textEditLayout;
		LinearLayout.LayoutParams paletteLayout;
		LinearLayout.LayoutParams positionLayout;
		LinearLayout.LayoutParams dirButtonLayoutParams;
		LinearLayout.LayoutParams vPositionLayoutParams;
		LinearLayout.LayoutParams positionMidTierLayout;
		LinearLayout.LayoutParams azimuthButtonLayout;
		LinearLayout.LayoutParams hPositionTexLayout;
		LinearLayout.LayoutParams hPositionLayoutParams;
		LinearLayout.LayoutParams vPositionTextLayout;
		LinearLayout.LayoutParams washerButtonLayout;
		LinearLayout.LayoutParams passEditLayout;
		TextView hPositionText;
		TextView vPositionText;

		LinearLayout.LayoutParams buttonFrameLayout;
		LinearLayout resetLayout;
		LinearLayout dirButtonLayout;
		LinearLayout hPosition;
		LinearLayout vPosition;
		LinearLayout positionMidTier;
		Button north;
		Button south;
		Button west;
		Button east;
		Button upper;
		Button lower;
		Button reset;
		Button blank;
		Button blank2;
		FrameLayout.LayoutParams rightButtonLayout;
		FrameLayout.LayoutParams leftButtonLayout;
		
		display = mainActivity.getWindowManager().getDefaultDisplay();
		
		// サイズモード設定
		margin = (int)(128.0f * mainActivity.getResources().getDisplayMetrics().density + 0.5f);
		// Phone mode is chosen when 128dp is more than a third of the screen height. Example:
		// density 2.0 gives 128 * 2.0 + 0.5 = 256 px, and on a 720 px high screen 720 / 3 = 240,
		// so 256 > 240 selects phone mode.
		if(margin > display.getHeight() / 3)	isPhoneMode = true;
		else									isPhoneMode = false;

		// menuFrame ---------------------------------------------------------
		menuFrame = new FrameLayout(mainContext);
		// The panel takes the left half of the screen at full height; onKeyboardShown rebuilds
		// these same parameters when the soft keyboard appears.
		menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2, LayoutParams.FILL_PARENT);
		menuFrameLayout.gravity = Gravity.LEFT | Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);
		
			menuPanelImage = new ImageView(mainContext);
			menuPanelImageLayout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			menuPanelImageLayout.gravity = Gravity.FILL;
			menuPanelImage.setLayoutParams(menuPanelImageLayout);
			menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Alpha 100 out of 255 makes the background image translucent.
			menuPanelImage.setAlpha(100);
			menuPanelImage.setImageResource(R.drawable.toppanel);
			menuFrame.addView(menuPanelImage);
			
			// menuPanelLinear --------------------------------------------------
			menuPanelLinear = new LinearLayout(mainContext);
			menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
			textLinearsLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			textLinearsLayout.weight = 1.0f;
			menuPanelLinear.setLayoutParams(textLinearsLayout);
			menuFrame.addView(menuPanelLinear);
			
				// titleLinear ------------------------------------------------
				titleLinear = new LinearLayout(mainContext);
				titleLinearLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				titleLinear.setLayoutParams(titleLinearLayout);
				titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
				titleLinear.setOrientation(LinearLayout.HORIZONTAL);
				menuPanelLinear.addView(titleLinear);
				
					titleText = new TextView(mainContext);
					textsLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					textsLayout.gravity = Gravity.CENTER_VERTICAL;
					titleText.setLayoutParams(textsLayout);
					titleText.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
					titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					// Administrators, whose getIsAdmin value is 1, get a red title.
					if(mainActivity.getPermission().getIsAdmin() == 1)	titleText.setTextColor(Color.RED);
					titleLinear.addView(titleText);
					
					titleWasherButton = new Button(mainContext);
					washerButtonLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					titleWasherButton.setLayoutParams(washerButtonLayout);
					// INVISIBLE rather than GONE keeps the button in layout measurement while
					// hiding it.
					titleWasherButton.setVisibility(View.INVISIBLE);
					titleLinear.addView(titleWasherButton);
					
				subjectText = new TextView(mainContext);
				subjectText.setLayoutParams(textsLayout);
				subjectText.setText(R.string.L_DISCUSSION_SUBJECT);
				menuPanelLinear.addView(subjectText);

				subjectEdit = new EditText(mainContext);
				textEditLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				// Weight 1 lets the subject field absorb spare height on the subject page, which
				// is why changeStatus gives buttonFrame only wrap-content height there.
				textEditLayout.weight = 1.0f;
				subjectEdit.setLayoutParams(textEditLayout);
				subjectEdit.setGravity(Gravity.LEFT | Gravity.TOP);
				subjectEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				menuPanelLinear.addView(subjectEdit);
				
				colorText = new TextView(mainContext);
				colorText.setLayoutParams(textsLayout);
				colorText.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
				colorText.setText(R.string.L_DISCUSSION_COLOR);
				menuPanelLinear.addView(colorText);
				
				colorPalette = new LinearLayout(mainContext);
				paletteLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				colorPalette.setLayoutParams(paletteLayout);
				colorPalette.setOrientation(LinearLayout.HORIZONTAL);
				menuPanelLinear.addView(colorPalette);
				
				colorPalette2 = new LinearLayout(mainContext);
				colorPalette2.setLayoutParams(paletteLayout);
				colorPalette2.setOrientation(LinearLayout.HORIZONTAL);
				menuPanelLinear.addView(colorPalette2);
				
				// setColors fills both palette rows and attaches the check listeners, so it must
				// run before any toggle is checked.
				setColors();
				
				// Checking the first toggle fires its listener, which selects color id 0 in the
				// photo handler and disables that toggle. The cast expects the first row to hold a
				// button, which needs at least two colors.
				ToggleButton defaultColor = (ToggleButton)colorPalette.getChildAt(0);
				defaultColor.setChecked(true);
				
				positionText = new TextView(mainContext);
				positionText.setLayoutParams(textsLayout);
				positionText.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
				positionText.setText(R.string.L_PHOTO_CHANGE_POSITION);
				menuPanelLinear.addView(positionText);
				
				// position -----------------------------------------------------------------------------------
				position = new LinearLayout(mainContext);
				// The position block also takes weight 1, so on the position page it fills the
				// height and buttonFrame stays wrap-content.
				positionLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				positionLayout.weight = 1.0f;
				position.setLayoutParams(positionLayout);
				position.setOrientation(LinearLayout.VERTICAL);
				position.setGravity(Gravity.CENTER_HORIZONTAL);
				menuPanelLinear.addView(position);
				
					// 配置ボタン用レイアウト -------------------------------------------------------------------
					dirButtonLayout = new LinearLayout(mainContext);
					dirButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					dirButtonLayoutParams.weight = 1.0f;
					dirButtonLayout.setLayoutParams(dirButtonLayoutParams);
					dirButtonLayout.setGravity(Gravity.CENTER);
					position.addView(dirButtonLayout);
					
					// One LayoutParams object is shared by all direction buttons and the reset
					// button, so changing it resizes all of them.
					azimuthButtonLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
						// 水平配置ボタン用レイアウト -----------------------------------------------------------
						hPosition = new LinearLayout(mainContext);
						hPositionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						hPositionLayoutParams.weight = 1.0f;
						hPosition.setLayoutParams(hPositionLayoutParams);
						hPosition.setOrientation(LinearLayout.VERTICAL);
						hPosition.setGravity(Gravity.CENTER_HORIZONTAL);
						dirButtonLayout.addView(hPosition);
							hPositionText = new TextView(mainContext);
							hPositionTexLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							hPositionText.setLayoutParams(hPositionTexLayout);
							hPositionText.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
							hPositionText.setText(R.string.L_PHOTO_POSITION_HORIZONTAL);
							hPosition.addView(hPositionText);
							
							north = new Button(mainContext);
							north.setLayoutParams(azimuthButtonLayout);
							north.setText("N");
							// Each direction button sends one move command per tap; an IOException
							// is printed and the tap has no other effect.
							north.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										mainActivity.getPhotoHandler().sendIconMoved(Utils.PHOTO_ICON_MOVE_NORTH);
									} catch (IOException e) {	e.printStackTrace();	}
								}
							});
							hPosition.addView(north);
							
							positionMidTier = new LinearLayout(mainContext);
							positionMidTierLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							positionMidTier.setLayoutParams(positionMidTierLayout);
							hPosition.addView(positionMidTier);
							
								west = new Button(mainContext);
								west.setLayoutParams(azimuthButtonLayout);
								west.setText("W");
								west.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										try {
											mainActivity.getPhotoHandler().sendIconMoved(Utils.PHOTO_ICON_MOVE_WEST);
										} catch (IOException e) {	e.printStackTrace();	}
									}
								});
								positionMidTier.addView(west);
								
								blank = new Button(mainContext);
								blank.setLayoutParams(azimuthButtonLayout);
								blank.setText("B");
								positionMidTier.addView(blank);
								// The invisible blank holds the centre cell, so W and E sit apart
								// and N, W, E and S form a cross.
								blank.setVisibility(View.INVISIBLE);
								
								east = new Button(mainContext);
								east.setLayoutParams(azimuthButtonLayout);
								east.setText("E");
								east.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										try {
											mainActivity.getPhotoHandler().sendIconMoved(Utils.PHOTO_ICON_MOVE_EAST);
										} catch (IOException e) {	e.printStackTrace();	}
									}
								});
								positionMidTier.addView(east);
							
							south = new Button(mainContext);
							south.setLayoutParams(azimuthButtonLayout);
							south.setText("S");
							south.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										mainActivity.getPhotoHandler().sendIconMoved(Utils.PHOTO_ICON_MOVE_SOUTH);
									} catch (IOException e) {	e.printStackTrace();	}
								}
							});
							hPosition.addView(south);
							
						// 垂直移動ボタン -------------------------------------------------------------------
						vPosition = new LinearLayout(mainContext);
						vPositionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						vPositionLayoutParams.weight = 1.0f;
						vPosition.setLayoutParams(vPositionLayoutParams);
						vPosition.setOrientation(LinearLayout.VERTICAL);
						vPosition.setGravity(Gravity.CENTER_HORIZONTAL);
						dirButtonLayout.addView(vPosition);
							vPositionText = new TextView(mainContext);
							vPositionTextLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							vPositionText.setLayoutParams(vPositionTextLayout);
							vPositionText.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
							vPositionText.setText(R.string.L_PHOTO_POSITION_VERTICAL);
							vPosition.addView(vPositionText);
							
							upper = new Button(mainContext);
							upper.setLayoutParams(azimuthButtonLayout);
							upper.setText("↑");
							upper.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										mainActivity.getPhotoHandler().sendIconMoved(Utils.PHOTO_ICON_MOVE_UPPER);
									} catch (IOException e) {	e.printStackTrace();	}
								}
							});
							vPosition.addView(upper);
							
							// The invisible spacer keeps the up and down buttons apart, level with
							// the cross beside them.
							blank2 = new Button(mainContext);
							blank2.setLayoutParams(azimuthButtonLayout);
							blank2.setText("B");
							blank2.setVisibility(View.INVISIBLE);
							vPosition.addView(blank2);
							
							lower = new Button(mainContext);
							lower.setLayoutParams(azimuthButtonLayout);
							lower.setText("↓");
							lower.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										mainActivity.getPhotoHandler().sendIconMoved(Utils.PHOTO_ICON_MOVE_LOWER);
									} catch (IOException e) {	e.printStackTrace();	}
								}
							});
							vPosition.addView(lower);
					
					// リセットボタン -------------------------------------------------------------------
					resetLayout = new LinearLayout(mainContext);			
					// Bottom gravity keeps the reset button below the direction buttons inside the
					// weighted position block.
					buttonFrameLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					buttonFrameLayout.gravity = Gravity.BOTTOM;
					resetLayout.setLayoutParams(buttonFrameLayout);			
					resetLayout.setGravity(Gravity.LEFT);
					position.addView(resetLayout);
					
						reset = new Button(mainContext);
						reset.setLayoutParams(azimuthButtonLayout);
						reset.setText(R.string.L_PHOTO_POSITION_RESET);
						reset.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									mainActivity.getPhotoHandler().sendIconMoved(Utils.PHOTO_ICON_MOVE_RESET);
								} catch (IOException e) {	e.printStackTrace();	}
							}
						});
						resetLayout.addView(reset);
				
				// The checkbox decides whether the typed password is used; the right button reads
				// it when saving.
				passCheck = new CheckBox(mainContext);
				passCheck.setLayoutParams(textsLayout);
				passCheck.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
				passCheck.setText(R.string.L_PARTICIPATE_PASSWORD);
				menuPanelLinear.addView(passCheck);
				
				passEdit = new EditText(mainContext);
				passEditLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				passEdit.setLayoutParams(passEditLayout);
				passEdit.setGravity(Gravity.LEFT | Gravity.TOP);
				// The password variation masks the typed characters.
				passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				menuPanelLinear.addView(passEdit);
				
				// buttonFrame's layout parameters are replaced on every page change by
				// changeStatus, so none are set here.
				buttonFrame = new FrameLayout(mainContext);
				menuPanelLinear.addView(buttonFrame);
				
					rightButton = new Button(mainContext);
					rightButtonLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					rightButtonLayout.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				rightButton.setLayoutParams(rightButtonLayout);
				buttonFrame.addView(rightButton);
					
					leftButton = new Button(mainContext);
					leftButtonLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					leftButtonLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
				leftButton.setLayoutParams(leftButtonLayout);
				buttonFrame.addView(leftButton);
					
					// Must come after every view exists, since changeStatus touches the visibility
					// of all of them.
					changeStatus();

					// ラベル設定 ------------------------------------------------------------------
					// 新規作成モード
					if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_AFTER_TAKE_A_PHOTO) {
						// For a new photo the password fields start empty and unchecked.
						titleText.setText(R.string.L_PHOTO_SAVE);
						subjectEdit.setText(subject);
					}
					// 編集モード
					else {
						// The title set here is replaced again by changeStatus only on later page
						// changes, so both branches end up on the subject page.
						titleText.setText(R.string.L_PHOTO_EDIT);
						subjectEdit.setText(subject);
						// In edit mode the stored password of the current item fills the field.
						// The box is ticked when that password is non-empty, and the field is
						// enabled and focused only in that case.
						passEdit.setText(mainActivity.getProject().getPhotoPass(mainActivity.getPhotoHandler().getCurrentItemID()));
						passCheck.setChecked(!mainActivity.getProject().getPhotoPass(mainActivity.getPhotoHandler().getCurrentItemID()).equals(""));		// パスワードが入力されてればチェック
						passEdit.setEnabled(passCheck.isChecked());
						if(passCheck.isChecked())	passEdit.requestFocus();
					}
		
		// Forward navigation. Subject goes to color, then color goes to password for a new photo
		// or to position when editing, and position goes to password. On the password page the
		// click saves instead of moving.
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inputStatus == EDIT_SUBJECT) {
					inputStatus = EDIT_COLOR;
					changeStatus();
				} else if(inputStatus == EDIT_COLOR) {
					// If the photo mode is neither of the two states, inputStatus stays on the
					// color page, and changeStatus just redraws it.
					if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_AFTER_TAKE_A_PHOTO)
						inputStatus = EDIT_PASSWORD;
					else if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO)
						inputStatus = EDIT_POSITION;
					changeStatus();
				} else if(inputStatus == EDIT_POSITION) {
					inputStatus = EDIT_PASSWORD;
					changeStatus();
				} else if(inputStatus == EDIT_PASSWORD) {
					// An unticked box always saves an empty password, even if text remains in the
					// field.
					if(passCheck.isChecked())	password = passEdit.getText().toString();
					else						password = "";
					// The subject and password are handed to the photo handler before sending, so
					// sendPhoto and sendEditedData can use them. A send failure is only logged,
					// and the panel stays on the password page.
					mainActivity.getPhotoHandler().setCreatePhotoInfo(subjectEdit.getText().toString(), password);
					try {
						if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_AFTER_TAKE_A_PHOTO)
							mainActivity.getPhotoHandler().sendPhoto();
						else if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO)
							mainActivity.getPhotoHandler().sendEditedData();
					} catch(IOException e) {
						Log.e(TAG, "IOException @ PhotoSender");
					}				
				}
				// Runs after every branch, so any forward click hides the soft keyboard.
				InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		
		// Backward navigation mirrors the right button. On the subject page it cancels through
		// mainActivity.deletePhotoSender, and from the password page it returns to color or
		// position depending on the photo mode.
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The keyboard is hidden only here and in the password branch, the two pages that
				// have text fields.
				if(inputStatus == EDIT_SUBJECT) {
					InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mainActivity.deletePhotoSender();
				} else if(inputStatus == EDIT_COLOR) {
					inputStatus = EDIT_SUBJECT;
					changeStatus();
				} else if(inputStatus == EDIT_POSITION) {
					inputStatus = EDIT_COLOR;
					changeStatus();
				} else if(inputStatus == EDIT_PASSWORD) {
					if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_AFTER_TAKE_A_PHOTO)	inputStatus = EDIT_COLOR;
					else if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO)	inputStatus = EDIT_POSITION;
					InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					changeStatus();
				}
			}
		});
		
		// Ticking the box enables the password field and gives it focus; the clear-then-request
		// pair makes focus move even if the field already held it. Unticking disables it and drops
		// focus.
		passCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passEdit.setEnabled(passCheck.isChecked());
				if(passCheck.isChecked()) {
					passEdit.clearFocus();
					passEdit.requestFocus();
				} else		passEdit.clearFocus();
			}
		});
		
		return menuFrame;
	}
	
	/**
	 * Shows exactly one page's views and sets the title and button labels for inputStatus.
	 * buttonFrame gets weight 1 on the color and password pages, where no other weighted view is
	 * visible, so the buttons are pushed to the bottom.
	 */
	public void changeStatus() {
		switch(inputStatus) {
		case EDIT_SUBJECT:
			subjectText.setVisibility(View.VISIBLE);
			subjectEdit.setVisibility(View.VISIBLE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			positionText.setVisibility(View.GONE);
			position.setVisibility(View.GONE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_AFTER_TAKE_A_PHOTO)		titleText.setText(R.string.L_PHOTO_SAVE);
			else if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO)	titleText.setText(R.string.L_PHOTO_EDIT);
			rightButton.setText(R.string.L_NEXT);
			leftButton.setText(R.string.L_CANCEL);
			// On the subject page the subject field holds the spare height, so the button row only
			// wraps its content.
			LinearLayout.LayoutParams buttonFrameLayoutSubject = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutSubject.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutSubject);
			
			break;
			
		case EDIT_COLOR:
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			colorText.setVisibility(View.VISIBLE);
			colorPalette.setVisibility(View.VISIBLE);
			colorPalette2.setVisibility(View.VISIBLE);
			// When editing, the toggle matching the item's stored color is checked; its listener
			// then selects that color and unchecks the rest. Rows split at colors.length / 2.
			// Example: with 6 colors, index 4 is the second row's child 4 - 3 = 1.
			if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO) {
				for(int i = 0; i < colors.length; i++) {
					if(i < colors.length / 2) {
						ToggleButton nowColor = (ToggleButton) colorPalette.getChildAt(i);
						// The loop stops at the first matching index, so only one toggle is
						// checked even if the color list has duplicates.
						if(colors[i] == mainActivity.getProject().getPhotoColor(mainActivity.getPhotoHandler().getCurrentItemID())) {
							nowColor.setChecked(true);
							break;
						}
					} else {
						ToggleButton nowColor = (ToggleButton) colorPalette2.getChildAt(i - colors.length / 2);
						if(colors[i] == mainActivity.getProject().getPhotoColor(mainActivity.getPhotoHandler().getCurrentItemID())) {
							nowColor.setChecked(true);
							break;
						}
					}
				}
			}
			positionText.setVisibility(View.GONE);
			position.setVisibility(View.GONE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_AFTER_TAKE_A_PHOTO)
				titleText.setText(mainActivity.getString(R.string.L_PHOTO_SAVE) + ": " + subjectEdit.getText().toString());
			else if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO)
				titleText.setText(mainActivity.getString(R.string.L_PHOTO_EDIT) + ": " + subjectEdit.getText().toString());
			rightButton.setText(R.string.L_NEXT);
			leftButton.setText(R.string.L_BACK);
			// No weighted view is visible on the color page, so buttonFrame takes the spare height
			// and its bottom-gravity buttons sit at the panel's foot.
			LinearLayout.LayoutParams buttonFrameLayoutColor = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			buttonFrameLayoutColor.gravity = Gravity.BOTTOM;
			buttonFrameLayoutColor.weight = 1.0f;
			buttonFrame.setLayoutParams(buttonFrameLayoutColor);
			// Focus is taken off the password field when this page opens.
			passEdit.clearFocus();
			colorText.requestFocus();
			
			break;
		
		case EDIT_POSITION:
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			positionText.setVisibility(View.VISIBLE);
			position.setVisibility(View.VISIBLE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			// The position page is reached only while editing, so the title is always the edit
			// label.
			titleText.setText(R.string.L_PHOTO_EDIT);
			rightButton.setText(R.string.L_NEXT);
			leftButton.setText(R.string.L_BACK);
			LinearLayout.LayoutParams buttonFrameLayoutPosition = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutPosition.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutPosition);
			
			break;
			
		case EDIT_PASSWORD:
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			positionText.setVisibility(View.GONE);
			position.setVisibility(View.GONE);
			passCheck.setVisibility(View.VISIBLE);
			passEdit.setVisibility(View.VISIBLE);
			if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_AFTER_TAKE_A_PHOTO)
				titleText.setText(mainActivity.getString(R.string.L_PHOTO_SAVE) + ": " + subjectEdit.getText().toString());
			else if(mainActivity.getPhotoHandler().getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO)
				titleText.setText(mainActivity.getString(R.string.L_PHOTO_EDIT) + ": " + subjectEdit.getText().toString());
			// The right button becomes Save here, because its next click sends the data instead of
			// moving forward.
			rightButton.setText(R.string.L_SAVE);
			leftButton.setText(R.string.L_BACK);
			// As on the color page, buttonFrame absorbs the remaining height, since the password
			// field only wraps its content.
			LinearLayout.LayoutParams buttonFrameLayoutPass = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			buttonFrameLayoutPass.gravity = Gravity.BOTTOM;
			buttonFrameLayoutPass.weight = 1.0f;
			buttonFrame.setLayoutParams(buttonFrameLayoutPass);
			passCheck.requestFocus();
			
			break;
		}
	}
	
	/**
	 * Creates one toggle per icon color, each showing a colored bar sized for phone or tablet
	 * mode. The first half of the colors goes in the first row and the rest in the second.
	 * Example: with 7 colors, 7 / 2 = 3 puts indices 0 to 2 in the first row and 3 to 6 in the
	 * second.
	 */
	public void setColors() {
		// 色の設定
		final int versionCode = Build.VERSION.SDK_INT;
		// versionCode picks a border drawable for API level GINGERBREAD_MR1 and below in phone
		// mode.
		int i, buttonSize;
		int colorSizeBase;
		LinearLayout.LayoutParams tbLayout;
		ToggleButton tmpToggle;
		ShapeDrawable colorSign;
		ShapeDrawable colorSignBorder;
		
		// The colors array is replaced on each call, but the toggles are appended to the rows, so
		// the rows keep any earlier buttons.
		colors = mainActivity.getPhotoHandler().getIconColors();
		
		// Each toggle is 10% of the screen width wide and half that high. Example: width 1280
		// gives 128 x 64 px.
		buttonSize = (int)(display.getWidth() * 0.1);
		// Tablet unit for the swatch is 1% of the width in density-scaled pixels, rounded.
		// Example: 1280 * 0.01 * 1.5 + 0.5 = 19.7, which becomes 19.
		colorSizeBase = (int)(display.getWidth() * 0.01 * mainActivity.getResources().getDisplayMetrics().density + 0.5);
		for(i = 0; i < colors.length; i++) {
			tmpToggle = new ToggleButton(mainContext);
			tbLayout = new LinearLayout.LayoutParams(buttonSize, buttonSize / 2);
			tmpToggle.setLayoutParams(tbLayout);
			tmpToggle.setText("");
			tmpToggle.setTextOn("");
			tmpToggle.setTextOff("");
			
			colorSign = new ShapeDrawable(new RectShape());
			// The low byte is used as red, the next as green and the third as blue, drawn at alpha
			// 200. Example: 0x00FF00 gives green 255 with red and blue 0.
			colorSign.getPaint().setColor(Color.argb(200, colors[i] & 0xFF, (colors[i]>>>8) & 0xFF, (colors[i]>>>16) & 0xFF));
			
			if(isPhoneMode) {
				// In phone mode the unit becomes a tenth of the button size, for example 128 * 0.1
				// = 12. The same value is recomputed on every pass.
				colorSizeBase = (int)(buttonSize * 0.1);
				if(versionCode <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					colorSignBorder = new ShapeDrawable(new RectShape());
					colorSignBorder.getPaint().setColor(Color.argb(200, 255, 255, 255));
					colorSignBorder.getPaint().setStyle(Paint.Style.STROKE);
					colorSignBorder.getPaint().setStrokeJoin(Paint.Join.ROUND);
					
					// On older versions the bar spans units 2 to 3 as the top drawable, and a
					// stroked white rectangle spans units 3 to 4 as the bottom drawable, both 8
					// units wide.
					colorSignBorder.setBounds(0, colorSizeBase * 3, colorSizeBase * 8, colorSizeBase * 4);
					colorSign.setBounds(0, colorSizeBase * 2, colorSizeBase * 8, colorSizeBase * 3);
					tmpToggle.setCompoundDrawables(null, colorSign, null, colorSignBorder);
				} else {
					// On newer versions the bar spans units 0.3 to 1.7, truncated to pixels, and
					// is 6 units wide. Example: unit 12 gives rows 3 to 20 and a width of 72.
					colorSign.setBounds(0, (int) (colorSizeBase * 0.3), colorSizeBase * 6, (int) (colorSizeBase * 1.7));
					tmpToggle.setCompoundDrawables(null, colorSign, null, null);
				}
			} else {
				colorSign.setBounds(0, colorSizeBase, colorSizeBase * 8, colorSizeBase * 3);
				tmpToggle.setCompoundDrawables(null, colorSign, null, null);
			}
			
			// The split must match the lookups in changeStatus and colorCheckedChangeCallback,
			// which map indices past colors.length / 2 into the second row.
			if(i < colors.length / 2) {
				colorPalette.addView(tmpToggle);
			} else {
				colorPalette2.addView(tmpToggle);
			}
			// The listener is attached after the toggle is added, so the checking done later in
			// createLayout and changeStatus fires it.
			tmpToggle.setOnCheckedChangeListener(colorCheckedChangeCallback(i));
		}
	}
	
	/**
	 * Returns a listener that makes the color toggles act as one radio group for color index id.
	 * The id is passed through settingColorId and copied into the listener's own field as it is
	 * built, so each listener keeps the index it was created with.
	 */
	public CompoundButton.OnCheckedChangeListener colorCheckedChangeCallback(int id) {
		settingColorId = id;
		return new CompoundButton.OnCheckedChangeListener() {
			int id = settingColorId;
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int i;
				// When a toggle is checked, the photo handler gets its index, every other toggle
				// in both rows is unchecked, and the checked one is disabled so tapping it again
				// cannot clear the choice.
				if(isChecked) {
					mainActivity.getPhotoHandler().setEditedPointColor(id);
					for(i = 0; i < colors.length / 2; i++) {
						ToggleButton tg = (ToggleButton) colorPalette.getChildAt(i);
						tg.setChecked((i == id));				
					}
					// Second-row button i stands for color id i + colors.length / 2, the first row's
					// size.
					for(i = 0; i < colorPalette2.getChildCount(); i++) {
						ToggleButton tg = (ToggleButton) colorPalette2.getChildAt(i);
						tg.setChecked((i == id - colors.length / 2));				
					}
					// Unchecking the others fires their listeners with isChecked false; those
					// calls re-enable the toggles that were disabled by earlier selections.
					buttonView.setEnabled(false);
				}else {				
					buttonView.setEnabled(true);
				}					
			}
		};
	}
	
	/**
	 * Moves focus to the subject field and asks the input method to show the keyboard for it;
	 * clearing focus first makes the request a real focus change.
	 */
	public void showKeyboard() {
		subjectEdit.clearFocus();
		subjectEdit.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(subjectEdit, 0);
	}
	
	/**
	 * Fits the panel to the area left by the soft keyboard. Width stays half the screen. Height
	 * shrinks to visibleHeight - 20 only while the keyboard is up and a text field has focus, for
	 * example 400 becomes 380; otherwise it returns to full height.
	 */
	public void onKeyboardShown(boolean shown, int visibleHeight) {
		FrameLayout.LayoutParams menuFrameLayout;
		if(shown) {
			if(subjectEdit.isFocused() || passEdit.isFocused())	menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2, visibleHeight - 20);
			else											menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2, LayoutParams.FILL_PARENT);
		} else {
			menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2, LayoutParams.FILL_PARENT);
		}
		menuFrameLayout.gravity = Gravity.LEFT | Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);
	}
		
	/**
	 * Clears the stored subject and password, empties the panel and detaches it from parentView.
	 */
	public void deletePhotoSender(ViewGroup parentView) {
		subject = "";
		password = "";
		menuFrame.removeAllViews();
		parentView.removeView(menuFrame);
		// After this menuFrame is null, so onKeyboardShown must not be called again until
		// createLayout builds a new panel.
		menuFrame = null;
	}
}
