/*
 * The start: runs the app in Robolectric as a phone would. It builds SplashActivity with the
 * launcher intent, or with a VIEW intent for the a3slist:// or a3s:// link given in -Da3s.uri,
 * hands each activity that the app starts on to that activity as the system does, idles the main
 * looper by the real time that passes while the app's threads work, prints the app's log and
 * saves a PNG of each screen once it has settled (in -Da3s.screens, target/screens by default),
 * for -Da3s.seconds seconds.
 * Run it with: mvn test -Dtest=AppStart -Da3s.uri=...
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import zaltaro.SplashActivity;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = AppStart.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/** A phone held in landscape. */
	public static final String SCREEN = "w960dp-h540dp-land-mdpi";

	private ActivityController<? extends Activity> current;
	private int screens = 0;
	/** When the main looper last idled: the phone's clock follows real time. */
	private long idled = System.currentTimeMillis();

	/** The intent a tap on the launcher icon sends, or a VIEW intent for the link. */
	public static Intent intentFor(String uri) {
		Intent intent = (uri == null || uri.isEmpty())
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		return intent.setClassName("belsato.client", SplashActivity.class.getName());
	}

	public static AppStart start(String uri) {
		AppStart app = new AppStart();
		app.current = Robolectric.buildActivity(SplashActivity.class, intentFor(uri)).setup();
		return app;
	}

	public Activity activity() {
		return current.get();
	}

	/**
	 * Lets the app run for the given time: the main looper idles while the app's threads (list
	 * loading, data stream) work, and each activity the app starts takes over from the one that
	 * started it, as the system does. Returns true when an activity was started.
	 */
	public boolean run(long millis) throws Exception {
		boolean started = false;
		long end = System.currentTimeMillis() + millis;
		do {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - idled));
			idled = now;
			Intent next = shadowOf(current.get()).getNextStartedActivity();
			if (next == null)
				next = shadowOf(current.get().getApplication()).getNextStartedActivity();
			if (next != null) {
				handOn(next);
				started = true;
			} else {
				Thread.sleep(20);
			}
		} while (System.currentTimeMillis() < end || ShadowNativeA3sClient.busy() && System.currentTimeMillis() < end + 5000);
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	/** Pauses the current activity, starts the next with its intent, then stops the first. */
	@SuppressWarnings("unchecked")
	private void handOn(Intent next) throws ClassNotFoundException {
		ActivityController<? extends Activity> previous = current;
		previous.pause();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		current = Robolectric.buildActivity(type, next).setup();
		previous.stop();
		if (previous.get().isFinishing())
			previous.destroy();
	}

	/** Draws the screen, with the dialog on top when one shows, into a PNG file. */
	public File saveScreen(File folder, String name) throws IOException {
		View root = current.get().getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		folder.mkdirs();
		File file = new File(folder, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void runTheApp() throws Exception {
		ShadowLog.stream = System.out;
		String uri = System.getProperty("a3s.uri", "");
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("a3s.seconds", 15);
		File folder = new File(System.getProperty("a3s.screens", "target/screens"));
		current = Robolectric.buildActivity(SplashActivity.class, intentFor(uri)).setup();
		String shown = null;
		while (System.currentTimeMillis() < end) {
			String name = current.get().getClass().getSimpleName();
			if (!run(Math.min(3000, end - System.currentTimeMillis())) && !name.equals(shown)) {
				// Settled: nothing was started for a while.
				shown = name;
				System.out.println("AppStart: screen saved to " + saveScreen(folder, (++screens) + "-" + name));
			}
		}
		System.out.println("AppStart: screen saved to " + saveScreen(folder, (++screens) + "-" + current.get().getClass().getSimpleName()));
	}
}
