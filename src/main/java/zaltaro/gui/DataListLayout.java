/*
 * Builds one list screen entirely in its constructor: a title, a scrolling column with one
 * clickable row per item of the given A3SList, and a bottom row of buttons. Each row gets its
 * click listener from HomeMenu.showDataDetails, built with the row's index, the list and the flag.
 * The flag is kept in a field because it decides three things: whether a clear button is added,
 * that button's caption, and which HomeMenu delete method runs after the user confirms.
 */
package zaltaro.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import belsato.client.R;

import zaltaro.A3SList;
import zaltaro.StoreData;
import zaltaro.Utils;

/**
 * The scrolling list screen of one A3SList (favourites, history or the full list): its title, one
 * row per item with its thumbnail, numbered title and date, each opening the item's details, and
 * a button row with Back and, for favourites and history, a button that clears the whole list.
 * Built on a worker thread, so the thumbnails are decoded off the UI thread.
 */
public class DataListLayout extends LinearLayout {
	private Context mainContext;
	private HomeMenu homeMenu;
	private A3SList dataList;
	/**
	 * Compared with Utils.FLAG_FAVORITE and Utils.FLAG_HISTORY, and passed on to showDataDetails
	 * for every row.
	 */
	private int flag;

	public DataListLayout(Context ctx, HomeMenu hm, A3SList list, OnClickListener backButtonClickCallback,
			OnFocusChangeListener focusCallback, OnTouchListener touchCallback, int flagList) {
		super(ctx);
		mainContext = ctx;
		homeMenu = hm;
		dataList = list;
		flag = flagList;

		int displayHeight = StoreData.getDisplayHeight();
		int displayWidth = StoreData.getDisplayWidth();
		// A small display uses one step smaller text: Medium instead of Large for the title, Small
		// instead of Medium for item titles.
		boolean small = displayHeight <= StoreData.getDiaplayHeightIsSmall();

		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.argb(255, 10, 10, 10));
		// Padding scales with the display. For example, a 1280 x 720 display gives 19 px at the
		// sides (1280 * 0.015 = 19.2, truncated) and 9 px at the top and bottom (720 * 0.013 =
		// 9.36).
		setPadding((int)(displayWidth*0.015), (int)(displayHeight*0.013), (int)(displayWidth*0.015), (int)(displayHeight*0.013));

		TextView titleText = new TextView(mainContext);
		titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		titleText.setTextAppearance(mainContext, small ? android.R.style.TextAppearance_Medium : android.R.style.TextAppearance_Large);
		titleText.setText(dataList.getTitle());
		titleText.setMaxLines(1);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		// Only the title takes the caller's focus and touch callbacks, so it must be focusable,
		// including in touch mode, for the focus callback to fire.
		titleText.setFocusable(true);
		titleText.setFocusableInTouchMode(true);
		titleText.setOnFocusChangeListener(focusCallback);
		titleText.setOnTouchListener(touchCallback);
		addView(titleText);

		ScrollView scroll = new ScrollView(mainContext);
		// A height of 0 with weight 1 makes the scroll take whatever height the title and the
		// button row leave, so the buttons stay on screen however many rows there are.
		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		scrollParams.weight = 1;
		scroll.setLayoutParams(scrollParams);
		addView(scroll);

		LinearLayout rows = new LinearLayout(mainContext);
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows);

		// One LayoutParams object serves every thumbnail: 15% of the display width by 10% of it, a
		// 3:2 box. A 1280-wide display gives 192 x 128 px.
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int)(displayWidth*0.15), (int)(displayWidth*0.1));
		// An empty list adds no rows, leaving only the title and the buttons.
		for (int i = 0; i < dataList.size(); i++) {
			A3SList.A3SListItem item = dataList.get(i);
			// Built once per row with index i and set on both the row and its thumbnail, so
			// tapping either opens the same item.
			OnClickListener details = homeMenu.showDataDetails(i, dataList, flag);

			LinearLayout row = new LinearLayout(mainContext);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(0, (int)(displayHeight*0.007), 0, (int)(displayHeight*0.007));
			row.setLayoutParams(rowParams);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackgroundColor(Color.argb(160, 50, 50, 50));
			row.setOnClickListener(details);
			rows.addView(row);

			ImageView image = new ImageView(mainContext);
			image.setLayoutParams(imageParams);
			image.setPadding(4, 4, 4, 4);
			image.setImageBitmap(item.getBitmap());
			image.setOnClickListener(details);
			row.addView(image);

			LinearLayout texts = new LinearLayout(mainContext);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(8, 4, 8, 4);
			row.addView(texts);

			TextView itemTitle = new TextView(mainContext);
			itemTitle.setTextAppearance(mainContext, small ? android.R.style.TextAppearance_Small : android.R.style.TextAppearance_Medium);
			// Numbering is 1-based, as on the new-content cards.
			itemTitle.setText(Integer.toString(i + 1) + ". " + item.getTitle());
			itemTitle.setMaxLines(1);
			itemTitle.setEllipsize(TextUtils.TruncateAt.END);
			texts.addView(itemTitle);

			TextView itemDate = new TextView(mainContext);
			itemDate.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
			itemDate.setText(item.getDate());
			texts.addView(itemDate);
		}

		LinearLayout buttons = new LinearLayout(mainContext);
		buttons.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		addView(buttons);

		// The buttons share this weighted width-0 LayoutParams, so they split the row equally:
		// Back alone fills it, and with a clear button each takes half.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		buttonParams.weight = 1;
		Button backButton = new Button(mainContext);
		backButton.setLayoutParams(buttonParams);
		backButton.setText(R.string.L_BACK);
		backButton.setOnClickListener(backButtonClickCallback);
		buttons.addView(backButton);

		// Any other flag, such as the full list, gets only Back.
		if (flag == Utils.FLAG_FAVORITE || flag == Utils.FLAG_HISTORY) {
			Button clearButton = new Button(mainContext);
			clearButton.setLayoutParams(buttonParams);
			clearButton.setText(flag == Utils.FLAG_FAVORITE ? R.string.L_MENU_CLEAR_FAVORITES : R.string.L_MENU_CLEAR_HISTORY);
			clearButton.setOnClickListener(clearClick());
			buttons.addView(clearButton);
		}
	}

	/** Asks before the whole list is cleared. */
	private OnClickListener clearClick() {
		// The flag is read when the button is clicked, not when the listener is created; the
		// constructor sets it once and nothing here changes it.
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alert = new AlertDialog.Builder(mainContext).create();
				// Same caption choice as the clear button, so the dialog title matches the button
				// that opened it.
				alert.setTitle(flag == Utils.FLAG_FAVORITE ? R.string.L_MENU_CLEAR_FAVORITES : R.string.L_MENU_CLEAR_HISTORY);
				alert.setMessage(mainContext.getString(R.string.L_MENU_DELETE_FAVORITE_CONTENT_SENTENSE));
				alert.setButton(AlertDialog.BUTTON_POSITIVE, mainContext.getString(R.string.L_YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before the HomeMenu deletion runs; No only
						// dismisses and changes nothing.
						dialog.dismiss();
						if (flag == Utils.FLAG_FAVORITE)
							homeMenu.deleteAllFavorites();
						else
							homeMenu.deleteAllHistory();
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainContext.getString(R.string.L_NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		};
	}
}
