package zaltaro.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import belsato.client.R;

import zaltaro.A3SList.A3SListItem;
import zaltaro.StoreData;
import zaltaro.Utils;

public class DataDetailDialog {
	private Context mainContext;
	/**
	 * Read only in the constructor, where it picks the label for the date row.
	 */
	private int mFlag = 0;
	
	private Dialog dialog;
	/**
	 * Kept as a field so addDeleteButton can append to the row after construction.
	 */
	private LinearLayout buttonLayout;
	/**
	 * Created and styled in the constructor but not attached to any layout until addDeleteButton
	 * runs.
	 */
	private Button deleteButton;

	public DataDetailDialog(Context ctx, int flag, A3SListItem data, OnClickListener connectButtonClickCallback, OnClickListener backButtonClickCallback) {
		mainContext = ctx;
		mFlag = flag;

		// Display height at or below which small text is used
		int displayHeightIsSmall = StoreData.getDiaplayHeightIsSmall();

		// Obtain button text size and display height and width stored in application
		float buttonCharacterSize = StoreData.getButtonCharacterSize();
		int displayHeight = StoreData.getDisplayHeight();
		int displayWidth = StoreData.getDisplayWidth();

		LinearLayout baseLayout = new LinearLayout(mainContext);
		LayoutParams baseLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		baseLayout.setLayoutParams(baseLayoutParams);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		
		ScrollView scroll = new ScrollView(mainContext);
		LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Weight 1 lets the scroll area take whatever height the wrap-content button row leaves,
		// so the buttons stay on screen while long content scrolls.
		scrollParams.weight = 1;
		// Margins scale with the display; for example a 1080 by 1920 display gives 21 px at the
		// sides, 24 px on top and 13 px at the bottom after the int casts truncate.
		scrollParams.setMargins((int)(displayWidth * 0.02), (int)(displayHeight * 0.013), (int)(displayWidth * 0.02), (int)(displayHeight * 0.007));
		scroll.setLayoutParams(scrollParams);
		baseLayout.addView(scroll);

		LinearLayout imageLayout = new LinearLayout(mainContext);
		LayoutParams imageLayoutLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		imageLayoutLayoutParams.setMargins((int)(displayWidth * 0.002), (int)(displayHeight * 0.013), (int)(displayWidth * 0.002), (int)(displayHeight * 0.007));
		imageLayout.setLayoutParams(imageLayoutLayoutParams);
		imageLayout.setOrientation(LinearLayout.VERTICAL);
		imageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		scroll.addView(imageLayout);

		TextView imageText = new TextView(mainContext);
		LayoutParams imageTextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		imageText.setLayoutParams(imageTextLayoutParams);
		imageText.setMinWidth((int)(displayWidth * 0.3));
		// This first label is always Medium, unlike the rows below, which drop to Small on short
		// displays.
		imageText.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
		imageText.setGravity(Gravity.CENTER_HORIZONTAL);
		imageText.setPadding(0, (int)(displayHeight * 0.025), 0, (int)(displayHeight * 0.013));
		// An empty title, or one that merely repeats the URL, gives no extra information, so the
		// label shows the URL with its prefix instead.
		if (data.getTitle().equals(data.getURL()) || data.getTitle().equals("")){
			imageText.setText(mainContext.getString(R.string.L_MENU_URL) + data.getURL());
		}else{
			imageText.setText(mainContext.getString(R.string.L_MENU_TITLE) + data.getTitle());
		}
		imageLayout.addView(imageText);

		// If the title is shown and the item is new, show the URL as well
		TextView URLText = new TextView(mainContext);
		LayoutParams URLTextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		URLText.setLayoutParams(URLTextLayoutParams);
		if(displayHeight > displayHeightIsSmall){
			URLText.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
		}else{
			URLText.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
		}
		URLText.setGravity(Gravity.CENTER_HORIZONTAL);
		URLText.setPadding((int)(displayWidth * 0.008), (int)(displayHeight * 0.013), (int)(displayWidth * 0.008), (int)(displayHeight * 0.013));

		// The URL row is attached only when the label above took the title branch and the item is
		// new; in every other case URLText is built but never added.
		if (!imageText.getText().equals(mainContext.getString(R.string.L_MENU_URL) + data.getURL())) {
			if (data.getIsNew()) {
				URLText.setText(mainContext.getString(R.string.L_MENU_URL) + data.getURL());
				imageLayout.addView(URLText);
			}
		}

		LinearLayout imageFrame = new LinearLayout(mainContext);
		LayoutParams imageFrameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		imageFrame.setLayoutParams(imageFrameParams);
		imageFrame.setGravity(Gravity.CENTER);
		imageFrame.setPadding((int)(displayWidth * 0.008), (int)(displayHeight * 0.013), (int)(displayWidth * 0.008), (int)(displayHeight * 0.013));
		imageLayout.addView(imageFrame);

		FrameLayout imageFrame2 = new FrameLayout(mainContext);
		FrameLayout.LayoutParams imageFrameParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		imageFrame2.setLayoutParams(imageFrameParams2);
		// The 4 px padding shows the semi-transparent white background as a thin border around the
		// image.
		imageFrame2.setPadding(4, 4, 4, 4);
		imageFrame2.setBackgroundColor(Color.argb(160, 255, 255, 255));
		imageFrame.addView(imageFrame2);

		// The image box is half the display height with a 3:2 aspect; for a display height of 800,
		// h is 400 and w is 600.
		int h = (int)(0.5 * displayHeight);
		int w = (int)(h * 1.5);

		ImageView image = new ImageView(mainContext);
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(w, h);
		image.setLayoutParams(imageLayoutParams);
		image.setImageBitmap(data.getBitmap());
		// The dark background fills any part of the fixed-size box that the bitmap does not cover.
		image.setBackgroundColor(Color.argb(255, 40, 40, 40));
		imageFrame2.addView(image);

		// Display description if available
		TextView description = new TextView(mainContext);
		LayoutParams descriptionLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		description.setLayoutParams(descriptionLayoutParams);

		if(displayHeight > displayHeightIsSmall){
			description.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
		}else{
			description.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
		}

		description.setGravity(Gravity.CENTER_HORIZONTAL);
		description.setPadding((int)(displayWidth * 0.008), (int)(displayHeight * 0.013), (int)(displayWidth * 0.008), (int)(displayHeight * 0.013));
		description.setText(data.getDescription());
		// The description row is attached only when the item has non-empty description text.
		if (!description.getText().equals("")) {
			imageLayout.addView(description);
		}

		// Display copyright if available
		TextView copyright = new TextView(mainContext);
		LayoutParams copyrightLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		copyright.setLayoutParams(copyrightLayoutParams);
		if(displayHeight > displayHeightIsSmall){
			copyright.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
		}else{
			copyright.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
		}
		copyright.setGravity(Gravity.CENTER_HORIZONTAL);
		copyright.setPadding((int)(displayWidth * 0.008), (int)(displayHeight * 0.013), (int)(displayWidth * 0.008), (int)(displayHeight * 0.013));
		copyright.setText("(c) " + data.getCopyright());
		if (!copyright.getText().equals("(c) ")) {
			imageLayout.addView(copyright);
		}

		// Display release date
		TextView releaseDate = new TextView(mainContext);
		LayoutParams releaseDateLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		releaseDate.setLayoutParams(releaseDateLayoutParams);
		if(displayHeight > displayHeightIsSmall){
			releaseDate.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
		}else{
			releaseDate.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
		}
		releaseDate.setGravity(Gravity.CENTER_HORIZONTAL);
		releaseDate.setPadding((int)(displayWidth * 0.008), (int)(displayHeight * 0.013), (int)(displayWidth * 0.008), (int)(displayHeight * 0.013));
		// FLAG_FAVORITE labels the date as a favorite date and FLAG_HISTORY as a history date. Any
		// other value falls back to the release-date label.
		if (mFlag == Utils.FLAG_FAVORITE) {
			// getText returns a CharSequence; the string concatenation turns it and the date into
			// a plain String.
			releaseDate.setText(mainContext.getText(R.string.L_MENU_FAVORITE_DATE) + data.getDate());
		} else if (mFlag == Utils.FLAG_HISTORY) {
			releaseDate.setText(mainContext.getText(R.string.L_MENU_HISTORY_DATE) + data.getDate());
		} else {
			releaseDate.setText(mainContext.getText(R.string.L_MENU_RELEASE_DATE) + data.getDate());
		}
		imageLayout.addView(releaseDate);

		// Button row
		buttonLayout = new LinearLayout(mainContext);
		LayoutParams buttonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins((int)(displayWidth * 0.015), (int)(displayHeight * 0.007), (int)(displayWidth * 0.015), (int)(displayHeight * 0.013));
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setGravity(Gravity.CENTER);
		// Added after the scroll view, so the buttons sit below the scrolling content.
		baseLayout.addView(buttonLayout);
		
		// Button "CONNECT"
		Button ConnectButton = new Button(mainContext);
		LayoutParams okButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Equal weights split the row width evenly between the buttons: two after construction,
		// three once addDeleteButton has run.
		okButtonLayoutParams.weight = 1;
		ConnectButton.setLayoutParams(okButtonLayoutParams);
		ConnectButton.setText(R.string.L_CONNECT);
		// COMPLEX_UNIT_PX applies the stored size as raw pixels, with no density or font-scale
		// conversion.
		ConnectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonCharacterSize);
		// The dialog does not close itself on a click; each callback must call dismissDialog if it
		// wants the dialog closed.
		ConnectButton.setOnClickListener(connectButtonClickCallback);
		buttonLayout.addView(ConnectButton);
		
		// Button "BACK"
		Button backButton = new Button(mainContext);
		LayoutParams backHomeButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backHomeButtonLayoutParams.weight = 1;
		backButton.setLayoutParams(backHomeButtonLayoutParams);
		backButton.setText(R.string.L_BACK);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonCharacterSize);
		backButton.setOnClickListener(backButtonClickCallback);
		buttonLayout.addView(backButton);

		// Button "DELETE", added to the row only by addDeleteButton
		deleteButton = new Button(mainContext);
		LayoutParams deleteButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		deleteButtonLayoutParams.weight = 1;
		deleteButton.setLayoutParams(deleteButtonLayoutParams);
		deleteButton.setText(R.string.L_MENU_DELETE);
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonCharacterSize);

		// Create dialog
		dialog = new Dialog(mainContext);
		dialog.setTitle(R.string.L_MENU_DETAIL_DATA);
		dialog.setContentView(baseLayout);
	}
	
	public void showDialog(){
		dialog.show();
	}
	
	public void dismissDialog(){
		dialog.dismiss();
	}
	
	/**
	 * Appends the prepared delete button at the end of the row, after Back, and sets its listener.
	 * An Android view can have only one parent, so this can be called at most once per instance; a
	 * second call adds the same button again and fails.
	 */
	public void addDeleteButton(OnClickListener clickCallback){
		buttonLayout.addView(deleteButton);
		deleteButton.setOnClickListener(clickCallback);
	}
}
