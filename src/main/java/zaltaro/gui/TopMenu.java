/*
 * Builds a translucent black bar holding the launcher icon, the app name, a menu button and a help
 * toggle, laid out left to right. The constructor wires the two buttons to the callbacks it is
 * given and hides them. showMenuButton reveals both, and the toggle's checked state can be set or
 * read afterwards.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import belsato.client.R;

import zaltaro.MainActivity;

public class TopMenu extends LinearLayout {

	private ImageView iconImage;
	private TextView appNameText;
	private Button openMenuButton;
	private ToggleButton openHelpButton;

	/**
	 * mAct supplies only the toggle's on and off labels; every view is created with context.
	 */
	public TopMenu(MainActivity mAct, Context context, 
			View.OnClickListener menuClickCallback, 
			CompoundButton.OnCheckedChangeListener helpClickCallback) {
		super(context);

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundColor(Color.argb(127, 0, 0, 0));

		iconImage = new ImageView(context);
		LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		iconLayout.gravity = Gravity.FILL;
		iconLayout.setMargins(10, 0, 10, 0);
		iconImage.setLayoutParams(iconLayout);
		iconImage.setImageResource(R.drawable.ic_launcher);

		addView(iconImage);

		appNameText = new TextView(context);
		LinearLayout.LayoutParams appNameLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the name take all the width the other views leave, which pushes both
		// buttons to the right edge.
		appNameLayout.weight = 1;
		appNameText.setLayoutParams(appNameLayout);
		appNameText.setGravity(Gravity.CENTER_VERTICAL);

		appNameText.setText(R.string.app_name);
		appNameText.setTextAppearance(context,
				android.R.style.TextAppearance_Medium);

		addView(appNameText);

		openMenuButton = new Button(context);
		LinearLayout.LayoutParams openMenuLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		openMenuLayout.gravity = Gravity.CENTER_VERTICAL;
		openMenuLayout.setMargins(10, 0, 10, 0);
		openMenuButton.setLayoutParams(openMenuLayout);

		openMenuButton.setText(R.string.L_MENU);
		openMenuButton.setOnClickListener(menuClickCallback);

		// Above API level 10 the medium text style is used; at level 10 or below the inverse
		// variant is used.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			openMenuButton.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);
		else
			openMenuButton.setTextAppearance(context,
					android.R.style.TextAppearance_Medium_Inverse);

		addView(openMenuButton);
		// Added but hidden with GONE, so it takes no space until showMenuButton runs.
		openMenuButton.setVisibility(View.GONE);

		openHelpButton = new ToggleButton(context);
		LinearLayout.LayoutParams openHelpLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		openHelpLayout.gravity = Gravity.CENTER_VERTICAL;
		openHelpLayout.setMargins(0, 0, 0, 0);
		openHelpButton.setLayoutParams(openHelpLayout);

		openHelpButton.setText(R.string.L_HELP);
		// The label is the same for on and off, so only the toggle's own look shows whether it is
		// checked.
		openHelpButton.setTextOff(mAct
				.getString(R.string.L_HELP));
		openHelpButton.setTextOn(mAct
				.getString(R.string.L_HELP));

		openHelpButton.setOnCheckedChangeListener(helpClickCallback);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			openHelpButton.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);
		else
			openHelpButton.setTextAppearance(context,
					android.R.style.TextAppearance_Medium_Inverse);

		addView(openHelpButton);
		openHelpButton.setVisibility(View.GONE);
	}
	
	public synchronized void showMenuButton() {
		openMenuButton.setVisibility(View.VISIBLE);
		openHelpButton.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * setChecked also calls helpClickCallback when the state actually changes.
	 */
	public synchronized void setMenuButtonsCheck(boolean value) {
		openHelpButton.setChecked(value);
	}

	public boolean isHelpShowing() {
		return openHelpButton.isChecked();
	}

	/**
	 * Only defers to the layout of LinearLayout.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
}
