package zaltaro.gui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.Utils;

/**
 * The on-screen controllers shown while the user has control: a pad on the left (the game
 * controller, or the left-right controller when driving) and the up-down controller on the right,
 * both vertically centred, as the help layer describes them. A held zone sends its movement
 * command and the stop of the one it replaces. The gesture callbacks leave every touch to
 * MainActivity's own handling.
 */
public class ControlsLayer implements GestureDetector.OnGestureListener {
	private static final byte NONE = -1;

	private MainActivity mainActivity;
	private FrameLayout controlsLayout;
	private ImageViewButton gameController;
	private ImageViewButton leftRightController;
	private ImageViewButton upDownController;
	/** The held actions: left pad vertical, left pad horizontal, right pad; -1 for none. */
	private byte[] currentActions = {NONE, NONE, NONE};

	public ControlsLayer(MainActivity activity, Context ctx) {
		mainActivity = activity;
		int buttonSize = (int) (128 * ctx.getResources().getDisplayMetrics().density + 0.5f);

		controlsLayout = new FrameLayout(ctx);
		controlsLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		gameController = addButton(ctx, R.drawable.gamecontroller, buttonSize, Gravity.LEFT | Gravity.CENTER_VERTICAL);
		leftRightController = addButton(ctx, R.drawable.controllerleftright, buttonSize, Gravity.LEFT | Gravity.CENTER_VERTICAL);
		upDownController = addButton(ctx, R.drawable.controllerupdown, buttonSize, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		leftRightController.setVisibility(View.GONE);
	}

	private ImageViewButton addButton(Context ctx, int resource, int size, int gravity) {
		ImageViewButton button = new ImageViewButton(ctx, resource);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		params.gravity = gravity;
		button.setLayoutParams(params);
		controlsLayout.addView(button);
		return button;
	}

	public FrameLayout getControlsLayout() {
		return controlsLayout;
	}

	public void setVisibility(boolean visible) {
		controlsLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean Visible() {
		return controlsLayout.getVisibility() == View.VISIBLE;
	}

	/** Driving shows the left-right controller in place of the game controller. */
	public void setLeftControlVisibility(boolean driving) {
		gameController.setVisibility(driving ? View.GONE : View.VISIBLE);
		leftRightController.setVisibility(driving ? View.VISIBLE : View.GONE);
	}

	public ImageViewButton leftController(int navigationMode) {
		return (navigationMode == Utils.UCW_NOTIFY_NAVIGATION_DRIVE) ? leftRightController : gameController;
	}

	public ImageViewButton rightController() {
		return upDownController;
	}

	/**
	 * The held actions, for MainActivity.StopNavigationButtons to stop once it has reset the
	 * controllers: a controller that is no longer down holds nothing after that.
	 */
	public byte[] getCurrentActionsArray() {
		byte[] actions = currentActions.clone();
		if (!gameController.isDown() && !leftRightController.isDown() && !upDownController.isDown())
			currentActions = new byte[] {NONE, NONE, NONE};
		return actions;
	}

	public void FindLeftControlCurrentZone(MotionEvent event, int offset, MainActivity activity, int navigationMode) {
		int[] zone = leftController(navigationMode).currentZone(event, offset);
		byte vertical = NONE, horizontal = NONE;
		if (zone != null) {
			boolean look = navigationMode == Utils.UCW_NOTIFY_NAVIGATION_TRAVEL || navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FLY;
			if (navigationMode != Utils.UCW_NOTIFY_NAVIGATION_DRIVE) {
				if (zone[1] == 0)
					vertical = look ? Utils.UCW_COMMAND_LOOK_UP : Utils.UCW_COMMAND_MOVE_IN;
				else if (zone[1] == 2)
					vertical = look ? Utils.UCW_COMMAND_LOOK_DOWN : Utils.UCW_COMMAND_MOVE_OUT;
			}
			boolean steer = navigationMode == Utils.UCW_NOTIFY_NAVIGATION_DRIVE;
			if (zone[0] == 0)
				horizontal = steer ? Utils.UCW_COMMAND_MOVE_LEFT : Utils.UCW_COMMAND_LOOK_LEFT;
			else if (zone[0] == 2)
				horizontal = steer ? Utils.UCW_COMMAND_MOVE_RIGHT : Utils.UCW_COMMAND_LOOK_RIGHT;
		}
		changeActions(new byte[] {vertical, horizontal, currentActions[2]});
	}

	public void FindRightControlCurrentZone(MotionEvent event, int offset, MainActivity activity) {
		int[] zone = upDownController.currentZone(event, offset);
		byte action = NONE;
		if (zone != null && zone[1] != 1) {
			boolean up = zone[1] == 0;
			switch (activity.getNavigationMode()) {
			case Utils.UCW_NOTIFY_NAVIGATION_FREE:
				action = up ? Utils.UCW_COMMAND_MOVE_UP : Utils.UCW_COMMAND_MOVE_DOWN;
				break;
			case Utils.UCW_NOTIFY_NAVIGATION_WALK:
				action = up ? Utils.UCW_COMMAND_LOOK_UP : Utils.UCW_COMMAND_LOOK_DOWN;
				break;
			default:
				action = up ? Utils.UCW_COMMAND_SPEED_UP : Utils.UCW_COMMAND_SPEED_DOWN;
			}
		}
		changeActions(new byte[] {currentActions[0], currentActions[1], action});
	}

	/** Stops the actions that are no longer held, then starts the new ones. */
	private void changeActions(byte[] actions) {
		byte[] stopped = {NONE, NONE, NONE};
		boolean stop = false;
		for (int i = 0; i < 3; i++) {
			if (currentActions[i] != actions[i] && currentActions[i] != NONE) {
				stopped[i] = currentActions[i];
				stop = true;
			}
		}
		try {
			if (stop)
				MainActivity.utils.informBytes(MainActivity.client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_STOP_COMMAND, stopped);
			for (int i = 0; i < 3; i++) {
				if (actions[i] != NONE && actions[i] != currentActions[i])
					MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_MAIN, actions[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		currentActions = actions;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
