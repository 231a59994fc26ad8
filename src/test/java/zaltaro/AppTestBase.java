package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;

import belsato.client.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppStart;
import stubs.ShadowNativeA3sClient;
import zaltaro.gui.HomeMenu;

/** Starts the app as a phone would and works its screens as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = AppStart.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	protected AppStart app;

	/**
	 * Each test starts the app as a new process does. On a phone the process ends when the app
	 * stops (MainActivity calls System.exit); here the classes stay loaded, so the home menu's
	 * static flag and the stored display size are cleared. Each test has a new server too.
	 */
	@Before
	public void newProcess() throws Exception {
		Field flag = HomeMenu.class.getDeclaredField("isHomeMenu");
		flag.setAccessible(true);
		flag.setBoolean(null, false);
		StoreData.setDisplayHeight(0);
		StoreData.setDiaplayWidth(0);
		ShadowNativeA3sClient.restart();
	}

	protected MainActivity start(String uri) throws Exception {
		app = AppStart.start(uri);
		app.run(1500);
		return main();
	}

	/** Starts the app on a copy of a project of stubs/projects with one setting changed. */
	protected MainActivity startChanged(String project, String setting, String changed) throws Exception {
		java.io.File folder = java.nio.file.Files.createTempDirectory("projects").toFile();
		String text = new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/projects/" + project + ".properties").toPath()), "UTF-8");
		java.nio.file.Files.write(new java.io.File(folder, project + ".properties").toPath(),
				text.replace(setting, changed).replace("image=bridge.png", "image=").getBytes("UTF-8"));
		System.setProperty("a3s.projects", folder.getPath());
		try {
			return start("a3s://127.0.0.1:5000/" + project);
		} finally {
			System.clearProperty("a3s.projects");
		}
	}

	protected MainActivity main() {
		return (MainActivity) app.activity();
	}

	protected void settle() throws Exception {
		app.run(300);
	}

	/** Every view under root, depth first. */
	protected static List<View> views(View root) {
		List<View> all = new ArrayList<View>();
		all.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				all.addAll(views(((ViewGroup) root).getChildAt(i)));
		return all;
	}

	protected View screen() {
		return main().getWindow().getDecorView();
	}

	protected static TextView findText(View root, String text) {
		for (View v : views(root))
			if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
				return (TextView) v;
		return null;
	}

	protected static boolean shows(View root, String text) {
		return findText(root, text) != null;
	}

	/** The shown text made from a template with one %d, such as a remaining time. */
	protected View findTime(String template) {
		String pattern = java.util.regex.Pattern.quote(template).replace("%d", "\\E[0-9]+\\Q");
		for (View v : views(screen()))
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().matches(pattern))
				return v;
		return null;
	}

	protected boolean showsTime(String template) {
		return findTime(template) != null;
	}

	protected String string(int id) {
		return main().getString(id);
	}

	/** Taps the shown button (or other text view) with that text, on the screen or the latest dialog. */
	protected void tap(String text) throws Exception {
		TextView view = findText(screen(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (view == null && dialog != null && dialog.isShowing())
			view = findText(dialog.getWindow().getDecorView(), text);
		assertNotNull("no '" + text + "' shown", view);
		view.performClick();
		settle();
	}

	/** Picks the row with that text in a shown list, on the latest dialog or the screen. */
	protected void pick(String text) throws Exception {
		List<View> candidates = new ArrayList<View>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			candidates.addAll(views(dialog.getWindow().getDecorView()));
		candidates.addAll(views(screen()));
		for (View v : candidates) {
			if (v instanceof ListView) {
				ListView list = (ListView) v;
				for (int i = 0; i < list.getCount(); i++) {
					if (text.equals(String.valueOf(list.getItemAtPosition(i))) && (list.isShown() || list.getParent() == main().getMainFrame())) {
						list.performItemClick(null, i, i);
						settle();
						return;
					}
				}
			}
		}
		fail("no list row '" + text + "'");
	}

	/** Connects to the full project and takes control. */
	protected void inControl() throws Exception {
		start("a3s://127.0.0.1:5000/bridge");
		menu(R.string.L_TAKE_CONTROL);
	}

	protected void participate(int entry) throws Exception {
		menu(R.string.L_PARTICIPATE);
		pick(string(entry));
	}

	/** Ticks the password box of an editor and types the password. */
	protected void protect(String password) throws Exception {
		((android.widget.CheckBox) findText(screen(), string(R.string.L_PARTICIPATE_PASSWORD))).setChecked(true);
		settle();
		type(screen(), 0, password);
	}

	/** Opens the top menu and picks an entry. */
	protected void menu(int entry) throws Exception {
		tap(string(R.string.L_MENU));
		pick(string(entry));
	}

	protected void type(View root, int index, String text) {
		int n = 0;
		for (View v : views(root))
			if (v instanceof EditText && v.isShown() && n++ == index)
				((EditText) v).setText(text);
	}

	/** The text of the latest dialog's message or caption views. */
	protected String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		if (dialog != null && dialog.isShowing())
			for (View v : views(dialog.getWindow().getDecorView()))
				if (v instanceof TextView && !(v instanceof Button) && v.isShown())
					text.append(((TextView) v).getText()).append('\n');
		return text.toString();
	}

	/** The informs and executes the app sent, as [category, command] pairs with their payloads. */
	protected static List<byte[]> sent(int category, int command) {
		List<byte[]> found = new ArrayList<byte[]>();
		for (byte[] message : ShadowNativeA3sClient.received())
			if (message[0] == category && (message[1] & 0xFF) == command)
				found.add(message);
		return found;
	}

	/** Presses a button of the latest alert. */
	protected void answer(int which) throws Exception {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		settle();
	}

	protected static A3sBlob payload(byte[] message) throws IOException {
		A3sBlob blob = new A3sBlob(message);
		blob.ReadByte();
		blob.ReadByte();
		return blob;
	}

	/** The payload of a save that begins with the four position floats (discussion, area, photo), read past them. */
	protected static A3sBlob afterPosition(byte[] message) throws IOException {
		A3sBlob blob = payload(message);
		for (int i = 0; i < 4; i++)
			blob.ReadFloat();
		return blob;
	}

	/** The project's icon colours cut down to the first seven: three in the palette's first row, four in the second. */
	protected void startWithSevenColours() throws Exception {
		startChanged("bridge", "|#6D4C41|#757575|#FFFFFF", "");
		menu(R.string.L_TAKE_CONTROL);
	}

	/** Taps the colour at that index in the shown palette, which leaves it the only one checked. */
	protected void pickColour(int index) throws Exception {
		List<ToggleButton> palette = new ArrayList<ToggleButton>();
		for (View v : views(screen()))
			if (v instanceof ToggleButton && v.isShown() && ((ToggleButton) v).getText().length() == 0)
				palette.add((ToggleButton) v);
		palette.get(index).performClick();
		settle();
		for (int i = 0; i < palette.size(); i++)
			assertEquals("colour " + i, i == index, palette.get(i).isChecked());
	}

	/** The GPS provider is on and gives this fix, at 12 m. */
	protected void gpsFix(double latitude, double longitude) throws Exception {
		LocationManager manager = (LocationManager) main().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(12);
		shadowOf(manager).simulateLocation(location);
		settle();
	}

	protected static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
