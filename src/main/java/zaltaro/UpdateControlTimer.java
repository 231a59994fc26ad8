package zaltaro;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Started by MainActivity once the project is retrieved: once a second, while the user has or
 * waits for control, it refreshes the GUI so the remaining time counts down (and the navigation
 * stops at its end). Its first refreshes also create the help layer once the main frame has a
 * height. It ends with the activity that started it.
 */
public class UpdateControlTimer {
	private final Timer timer = new Timer("UpdateControlTimer", true);

	public UpdateControlTimer() {
		final MainActivity activity = (MainActivity) MainActivity.staticMain;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (MainActivity.staticMain != activity || activity.isFinishing()) {
					timer.cancel();
					return;
				}
				int control = MainActivity.getUserControl();
				if (control == Utils.UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL || control == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL || activity.getHelp() == null)
					MainActivity.updateGUI();
			}
		}, 1000, 1000);
	}
}
