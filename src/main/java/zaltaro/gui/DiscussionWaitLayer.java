package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import belsato.client.R;

import zaltaro.MainActivity;

/**
 * The please-wait panel shown while a discussion or an area loads. Its panel, the left half of the
 * display over the translucent top panel image, is the one the other discussion layers use too.
 */
public class DiscussionWaitLayer {

	/** The left-half panel frame and, in it, the vertical column that the layer fills. */
	static FrameLayout createPanel(Context ctx, MainActivity mA, LinearLayout column) {
		FrameLayout menuFrame = new FrameLayout(ctx);
		FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(
				mA.getWindowManager().getDefaultDisplay().getWidth() / 2, LayoutParams.MATCH_PARENT);
		menuFrameLayout.gravity = Gravity.LEFT | Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);

		ImageView menuPanelImage = new ImageView(ctx);
		menuPanelImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menuPanelImage.setImageResource(R.drawable.toppanel);
		menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		menuPanelImage.setAlpha(100);
		menuFrame.addView(menuPanelImage);

		column.setOrientation(LinearLayout.VERTICAL);
		column.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menuFrame.addView(column);
		return menuFrame;
	}

	/** A bold title row, as the area viewer's. */
	static TextView addTitle(Context ctx, LinearLayout column, CharSequence text) {
		TextView titleText = new TextView(ctx);
		titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		titleText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		titleText.setBackgroundColor(Color.argb(122, 0, 0, 0));
		titleText.setPadding(8, 8, 8, 8);
		titleText.setText(text);
		column.addView(titleText);
		return titleText;
	}

	/** While the keyboard shows, a panel shrinks to the visible height so its fields stay in view. */
	static void fitToKeyboard(FrameLayout menuFrame, boolean shown, int visibleHeight) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuFrame.getLayoutParams();
		params.height = shown ? visibleHeight - 20 : LayoutParams.MATCH_PARENT;
		menuFrame.setLayoutParams(params);
	}

	public FrameLayout createLayout(Context ctx, MainActivity mA) {
		LinearLayout column = new LinearLayout(ctx);
		FrameLayout menuFrame = createPanel(ctx, mA, column);
		column.setGravity(Gravity.CENTER);

		ProgressBar progress = new ProgressBar(ctx);
		progress.setIndeterminate(true);
		column.addView(progress);

		TextView waitText = new TextView(ctx);
		waitText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		waitText.setGravity(Gravity.CENTER);
		waitText.setText(ctx.getString(R.string.L_PLEASE_WAIT) + "\n" + ctx.getString(R.string.L_LOADING));
		column.addView(waitText);
		return menuFrame;
	}
}
