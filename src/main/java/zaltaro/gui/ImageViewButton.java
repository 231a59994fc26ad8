package zaltaro.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The image of an on-screen controller, used as a button that one pointer holds: it remembers
 * which pointer pressed it and the vertical offset between the touch coordinates and its parent.
 */
public class ImageViewButton extends ImageView {
	private int pointerID = -1;
	private int offset = 0;
	private boolean down = false;

	public ImageViewButton(Context context, int resource) {
		super(context);
		setImageResource(resource);
	}

	/** The index, in the event that pressed it, of the pointer holding the button; -1 when up. */
	public int getPointerID() {
		return pointerID;
	}

	public boolean isDown() {
		return down;
	}

	/** True when (x, y), in touch coordinates, lies outside the button. */
	public boolean isMouseOut(int x, int y) {
		return getVisibility() != VISIBLE || x < getLeft() || x > getRight()
				|| y < getTop() + offset || y > getBottom() + offset;
	}

	/** Presses the button when the pointer that went down lies on it. */
	public boolean buttonHit(MotionEvent event, int touchOffset) {
		int index = event.getActionIndex();
		offset = touchOffset;
		if (down || isMouseOut((int) event.getX(index), (int) event.getY(index)))
			return false;
		pointerID = index;
		down = true;
		return true;
	}

	/**
	 * Releases the button; true when this event released it. A null event only resets it; the
	 * lifting of another pointer leaves it down.
	 */
	public boolean buttonUp(MotionEvent event) {
		if (!down)
			return false;
		if (event != null && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
				&& event.getActionIndex() != pointerID)
			return false;
		down = false;
		pointerID = -1;
		return event != null;
	}

	/** The zone the pointer holds: columns and rows 0, 1 or 2 of a three by three grid, as {column, row}. */
	int[] currentZone(MotionEvent event, int touchOffset) {
		if (!down || event == null || pointerID >= event.getPointerCount())
			return null;
		float x = (event.getX(pointerID) - getLeft()) / Math.max(1, getWidth());
		float y = (event.getY(pointerID) - getTop() - touchOffset) / Math.max(1, getHeight());
		return new int[] {x < 1f / 3 ? 0 : (x < 2f / 3 ? 1 : 2), y < 1f / 3 ? 0 : (y < 2f / 3 ? 1 : 2)};
	}
}
