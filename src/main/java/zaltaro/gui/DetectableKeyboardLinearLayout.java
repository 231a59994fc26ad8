package zaltaro.gui;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import zaltaro.MainActivity;

/**
 * An empty layout over the main frame that watches the window's visible frame: the window pans for
 * the soft keyboard instead of resizing, so the keyboard shows only as a shorter visible frame.
 * Each change tells the discussion whether the keyboard shows and the height left under the top
 * menu.
 */
public class DetectableKeyboardLinearLayout extends LinearLayout {
	private int topMenuHeight;
	private Boolean keyboardShown = null;

	public DetectableKeyboardLinearLayout(Context context, int topHeight) {
		super(context);
		topMenuHeight = topHeight;
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				getWindowVisibleDisplayFrame(visible);
				int screenHeight = getRootView().getHeight();
				// A keyboard takes more than a quarter of the screen.
				boolean shown = screenHeight - visible.bottom > screenHeight / 4;
				if (keyboardShown == null || keyboardShown != shown) {
					keyboardShown = shown;
					MainActivity activity = (MainActivity) getContext();
					if (activity.getDiscussion() != null)
						activity.getDiscussion().keyboardShownListener(shown, visible.height() - topMenuHeight);
				}
			}
		});
	}
}
