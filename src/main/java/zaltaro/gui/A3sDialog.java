/*
 * Builds an Android dialog in code, with a scrolling column of labelled spinners above a row of
 * buttons, check boxes and toggle buttons. The constructor creates the dialog at once; callers
 * then add controls and call showDialog, which resizes the window and splits the bottom row evenly
 * before showing it. While the dialog is up the help view is hidden; it comes back when the dialog
 * is dismissed or cancelled, if the top menu says help is showing. Cancelling the dialog whose
 * caption matches the user-discussion string also sends a stop command to the client.
 */
package zaltaro.gui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.Utils;

public class A3sDialog {
	protected Context dialogContext;
	protected MainActivity dialogActivity;
	protected Dialog dialog;
	protected ScrollView mainScroll;
	protected ListView itemList;
	protected LinearLayout bottomLayout;
	protected LinearLayout spinnersLayout;
	protected String dialogCaption;
	/**
	 * Set by addSpinner and never cleared; resetDialogSize reads it to lift the window off the
	 * bottom of the screen.
	 */
	protected boolean hasSpinner;
	/**
	 * Counts every control added to the bottom row and is reset to 0 in createDialog;
	 * resetDialogSize divides by it to share the row's width.
	 */
	protected int buttonCount;
	/**
	 * Its length caps how many values setSelectedItems applies.
	 */
	protected String[] items;

	
	@SuppressLint("InflateParams")
	public A3sDialog(Context ctx, MainActivity mAct, String caption) {
		dialogContext = ctx;
		dialogActivity = mAct;
		dialogCaption = caption;
		hasSpinner = false;
		// The caption must be assigned before this call, because createDialog passes it to
		// setTitle.
		createDialog(dialogContext);
	}
	
	
	public Dialog createDialog(Context ctx) {
		// General dialog layout
		LinearLayout mainLayout = new LinearLayout(ctx);
		LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainLayoutParams);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Scroll to wrap the spinners
		mainScroll = new ScrollView(ctx);
		LinearLayout.LayoutParams mainScrollLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the scroll area take the height the bottom row leaves over, so many
		// spinners scroll rather than push the buttons off the dialog.
		mainScrollLayout.weight = 1;
		mainScrollLayout.leftMargin = 16;
		mainScrollLayout.topMargin = 8;
		mainScrollLayout.rightMargin = 16;
		mainScrollLayout.bottomMargin = 8;
		mainScroll.setLayoutParams(mainScrollLayout);
		mainLayout.addView(mainScroll);
		
		// Layout to wrap the spinners
		spinnersLayout = new LinearLayout(ctx);
		LinearLayout.LayoutParams spinnersLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		spinnersLayout.setLayoutParams(spinnersLayoutParams);
		spinnersLayout.setOrientation(LinearLayout.VERTICAL);
		mainScroll.addView(spinnersLayout);
		
		// Layout to wrap the buttons at the bottom
		bottomLayout = new LinearLayout(ctx);
		LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomLayoutParams.leftMargin = 16;
		bottomLayoutParams.topMargin = 8;
		bottomLayoutParams.rightMargin = 16;
		bottomLayoutParams.bottomMargin = 8;
		bottomLayout.setLayoutParams(bottomLayoutParams);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.addView(bottomLayout);
		// The new bottom row is empty, so the count starts again to match it.
		buttonCount = 0;
		
		// Configuring dialog
		dialog = new Dialog(ctx);
		WindowManager.LayoutParams dialogLayoutParams = dialog.getWindow().getAttributes();
		dialogLayoutParams.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(dialogLayoutParams);
		
		dialog.setContentView(mainLayout);
		dialog.setTitle(dialogCaption);
		// The cancel listener runs on back press or on a touch outside the window, but not on
		// dismiss(), which is why dismissDialog restores help itself.
		dialog.setOnCancelListener(helpCheckListener());
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}
	
	
	public void resetDialogSize() {
		WindowManager.LayoutParams dialogLayoutParams = dialog.getWindow().getAttributes();
		if (hasSpinner) {
			dialogLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
			// With bottom gravity, this margin is a fraction of the screen height measured from
			// the bottom, so the dialog sits about 40% of the way up.
			dialogLayoutParams.verticalMargin = 0.4f;
		} else {
			dialogLayoutParams.gravity = Gravity.CENTER;
		}
		
		// The window is half as wide as the main frame, for example 640 pixels for a 1280-pixel
		// frame.
		dialog.getWindow().setLayout((int)dialogActivity.getMainFrame().getWidth()/2,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setAttributes(dialogLayoutParams);
		
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		// One params object is shared by all controls, each getting an equal weight, for example
		// 1/3 for three buttons. With no controls the float division gives infinity, but the loop
		// then has no children to apply it to.
		buttonLayoutParams.weight = 1.0f / buttonCount;
		for (int i = 0; i < bottomLayout.getChildCount(); i++) {
			bottomLayout.getChildAt(i).setLayoutParams(buttonLayoutParams);
		}
	}
	
	
	public void addButton(String caption, View.OnClickListener clickCallback) {
		Button button = new Button(dialogContext);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonCount++;
		button.setLayoutParams(buttonLayoutParams);
		button.setText(caption);
		button.setOnClickListener(clickCallback);
		bottomLayout.addView(button);
	}
	
	
	public void addCheckBox(String caption, CompoundButton.OnCheckedChangeListener clickCallback, boolean defaultChecked) {
		CheckBox checkBox = new CheckBox(dialogContext);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonCount++;
		checkBox.setLayoutParams(buttonLayoutParams);
		checkBox.setText(caption);
		checkBox.setOnCheckedChangeListener(clickCallback);
		// The box starts unchecked, so passing true here invokes the callback once during setup.
		checkBox.setChecked(defaultChecked);
		bottomLayout.addView(checkBox);
	}
	
	
	public void addToggleButton(String caption, CompoundButton.OnCheckedChangeListener clickCallback, boolean defaultChecked) {
		ToggleButton toggleButton = new ToggleButton(dialogContext);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonCount++;
		toggleButton.setLayoutParams(buttonLayoutParams);
		toggleButton.setText(caption);
		toggleButton.setTextOn(caption);
		// Giving both states the caption keeps the label fixed, so only the checked state shows
		// whether the toggle is on.
		toggleButton.setTextOff(caption);
		toggleButton.setOnCheckedChangeListener(clickCallback);
		toggleButton.setChecked(defaultChecked);
		bottomLayout.addView(toggleButton);
	}
	
	
	@SuppressLint("InflateParams")
	public void addSpinner(String caption, String[] listItems, AdapterView.OnItemSelectedListener itemClickCallback) {
		TextView spinnerLabel = new TextView(dialogContext);
		
		LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		spinnerLabel.setLayoutParams(labelLayout);
		// A caption of "Size" gives the label "Size :".
		spinnerLabel.setText(caption + " :");
		spinnersLayout.addView(spinnerLabel);
		
		Spinner itemSpinner;
		if (listItems.length < 6) {
			itemSpinner = new Spinner(dialogContext);
		} else {
			itemSpinner = new Spinner(dialogContext);
		}
		
		LinearLayout.LayoutParams itemListLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		itemSpinner.setLayoutParams(itemListLayout);
		ArrayAdapter<String> itemListAdapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_spinner_item, listItems);
		itemListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemSpinner.setAdapter(itemListAdapter);
		itemSpinner.setOnItemSelectedListener(itemClickCallback);
		itemSpinner.setSelection(0);
		spinnersLayout.addView(itemSpinner);
		
		// Any one spinner is enough to move the dialog lower on its next show.
		hasSpinner = true;
	}
	
	
	public void showDialog() {
		// dismissDialog keeps the dialog, so it shows again with the controls added to it. The
		// dialog is null only before createDialog has run.
		if (dialog == null) {
			createDialog(dialogContext);
		} else {
			if (!dialog.isShowing()) {
				// The size is worked out again on each show, so controls added since the last show
				// get their share of the row.
				resetDialogSize();
				dialog.show();
				dialogActivity.getHelp().setVisibility(false);
			}
		}
	}
	
	
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// This does the same help restore as the cancel listener, because dismiss() does not
			// fire it.
			if (dialogActivity.getTopMenu().isHelpShowing()) {
				dialogActivity.showHelp();
			}
		}
	}
	
	
	public boolean isShowing() {
		return (dialog != null) ? dialog.isShowing() : false;
	}
	
	
	protected DialogInterface.OnCancelListener helpCheckListener() {
		return new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialogActivity.getTopMenu().isHelpShowing()) {
					dialogActivity.getHelp().setVisibility(true);
				}
				
				// The caption is compared with the localized string, so only the discussion dialog
				// sends the stop command. An IOException is printed and the cancel still
				// completes.
				if (dialogCaption.equals(dialogActivity.getString(R.string.L_VIEW_USER_DISCUSSION))) {
					try {
						MainActivity.utils.inform(
								MainActivity.client,
								Utils.UCW_COMMAND_FORUM,
								Utils.UCW_COMMAND_STOPSPIN_DISCUSSION);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	
	
	public int getSelectedItem() {
		return itemList.getCheckedItemPosition();
	}
	
	
	public int[] getSelectedItems() {
		// The array always holds 1024 slots. Selected positions fill the front in order, and the
		// rest stay 0. For example, checks {2:true, 5:false, 7:true} give [2, 7, 0, ...].
		int[] result = new int[1024];
		int count = 0;
		SparseBooleanArray selected = itemList.getCheckedItemPositions();
		int size = selected.size(); // number of name-value pairs in the array
		for (int i = 0; i < size && i < 1024; i++) {
			if (selected.valueAt(i)) result[count++] = selected.keyAt(i);
		}
		return result;
	}
	
	
	public void setSelectedItems(boolean[] itemValues) {
		// Only the shorter of the two lengths is applied, so 5 values for 3 items set the first 3
		// rows.
		int count = (itemValues.length <= items.length) ? itemValues.length : items.length;
		for (int i = 0; i < count; i++) {
			itemList.setItemChecked(i, itemValues[i]);
		}
	}
}
