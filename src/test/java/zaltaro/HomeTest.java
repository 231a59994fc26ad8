/*
 * Serves the files under stubs/contents from a local HTTP server for the whole class and opens the
 * home menu from an a3slist link to it, then checks the lists, details, history, typed addresses,
 * splash start and wifi polling. The server starts once before the tests and stops after all of
 * them, and list holds the link they open. appFile reads the app's saved files so history changes
 * are checked on disk.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import belsato.client.R;

import stubs.AppStart;
import zaltaro.gui.HomeMenu;

public class HomeTest extends AppTestBase {
	/**
	 * Shared by all tests of the class; created and started in serveContents, stopped in
	 * stopContents.
	 */
	private static HttpServer contents;
	private static String list;

	/** The contents server: stubs/contents on 127.0.0.1, its list pointing at this server. */
	@BeforeClass
	public static void serveContents() throws Exception {
		// Port 0 lets the system pick a free port, read back on the next line, and a backlog of 0
		// takes the system default.
		contents = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String host = "127.0.0.1:" + contents.getAddress().getPort();
		contents.createContext("/", exchange -> {
			// Each request path maps onto a file under stubs/contents; a path with no file answers
			// 404 with an empty body.
			File file = new File("stubs/contents", exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			if (file.getName().endsWith(".xml"))
				body = new String(body, "UTF-8").replace("127.0.0.1:8000", host).getBytes("UTF-8");
			// A length of -1 sends no body, as a HEAD reply needs; a length of 0, as for a missing
			// file, makes the exchange use chunked encoding, ended when the stream closes.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!exchange.getRequestMethod().equals("HEAD"))
					out.write(body);
			}
		});
		contents.start();
		list = "a3slist://" + host + "/list.xml";
	}

	@AfterClass
	public static void stopContents() {
		contents.stop(0);
	}

	private void openHome() throws Exception {
		start(list);
		app.run(1500);
		assertTrue(HomeMenu.isHomeMenuShowing());
	}

	private String appFile(String name) throws Exception {
		File file = new File(main().getFilesDir(), name);
		// A missing file reads as an empty string, so a deleted history and an empty one compare
		// the same.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	@Test
	public void aListLinkShowsTheNewContentsWithTheirMarksAndTheSpeed() throws Exception {
		openHome();
		// The home screen lists the first two entries; the third, Old Tower, is left to the full
		// list.
		assertTrue(shows(screen(), "1. River Bridge"));
		assertTrue(shows(screen(), "2. North Gate"));
		assertFalse(shows(screen(), "3. Old Tower"));
		assertTrue(shows(screen(), "City projects: " + string(R.string.L_MENU_NEW_SAMPLE_DATA)));
		boolean speed = false;
		// The pattern accepts digits, dots and commas, so a speed shown with either decimal mark
		// passes, e.g. "Main - Speed: 12,5 Mbps".
		for (View v : views(screen()))
			if (v instanceof TextView && ((TextView) v).getText().toString().matches(".* - Speed: [0-9.,]+ Mbps"))
				speed = true;
		assertTrue(speed);
		assertEquals(3, StoreData.getA3SListServer().size());
	}

	@Test
	public void theLauncherIconShowsTheHomeMenuWithEmptyListsDisabled() throws Exception {
		// A null link starts the app as the launcher icon would; with their lists empty,
		// favourites and the full list are disabled while typing an address stays enabled.
		start(null);
		app.run(3000);
		assertTrue(HomeMenu.isHomeMenuShowing());
		assertFalse(findText(screen(), string(R.string.L_MENU_FAVORITE)).isEnabled());
		assertFalse(findText(screen(), string(R.string.L_MENU_FULL_LIST)).isEnabled());
		assertTrue(findText(screen(), string(R.string.L_MENU_INPUT_FROM_URL)).isEnabled());
	}

	@Test
	public void theFullListOpensAnEntrysDetailsAndConnects() throws Exception {
		openHome();
		tap(string(R.string.L_MENU_FULL_LIST));
		app.run(500);
		assertTrue(shows(screen(), "City projects"));
		assertTrue(shows(screen(), "3. Old Tower"));
		// The click goes to the row, which sits two parents above the title's text view.
		View row = (View) findText(screen(), "1. River Bridge").getParent().getParent();
		row.performClick();
		settle();
		String details = dialogText();
		assertTrue(details.contains("River Bridge"));
		assertTrue(details.contains("a3s://127.0.0.1:5000/bridge"));
		assertTrue(details.contains("The new river bridge and its approaches"));
		assertTrue(details.contains("City works department"));
		assertTrue(details.contains("2026/11/02"));
		tap(string(R.string.L_CONNECT));
		app.run(500);
		assertEquals("River Bridge", main().getProject().getTitle());
	}

	@Test
	public void historyEntriesAreDeletedOneByOneOrAllAtOnce() throws Exception {
		start("a3s://127.0.0.1:5000/bridge");
		start("a3s://127.0.0.1:5000/gate");
		type(screen(), 0, "open sesame");
		tap(string(R.string.L_CONNECT));
		openHome();
		// The text "/gate<" matches an address ending in /gate right before the next tag.
		assertTrue(appFile("history.xml").contains("/gate<"));
		tap(string(R.string.L_MENU_HISTORY));
		app.run(500);
		assertTrue(shows(screen(), "1. River Bridge"));
		((View) findText(screen(), "2. North Gate").getParent().getParent()).performClick();
		settle();
		tap(string(R.string.L_MENU_DELETE));
		app.run(500);
		assertFalse(appFile("history.xml").contains("/gate<"));
		assertTrue(appFile("history.xml").contains("/bridge<"));
		assertTrue(shows(screen(), "1. River Bridge"));

		tap(string(R.string.L_MENU_CLEAR_HISTORY));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", appFile("history.xml"));
		assertFalse(findText(screen(), string(R.string.L_MENU_HISTORY)).isEnabled());
	}

	@Test
	public void aTypedUrlIsCheckedBeforeConnecting() throws Exception {
		openHome();
		tap(string(R.string.L_MENU_INPUT_FROM_URL));
		type(screen(), 0, "nowhere");
		tap(string(R.string.L_CONNECT));
		assertTrue(dialogText().contains(string(R.string.L_INVALID_URL)));
		answer(DialogInterface.BUTTON_POSITIVE);
		type(screen(), 0, "127.0.0.1:5000/bridge");
		tap(string(R.string.L_CONNECT));
		app.run(500);
		assertNotNull(main().getProject());
		assertEquals("River Bridge", main().getProject().getTitle());
	}

	@Test
	public void leavingTheSplashScreenAndComingBackLoadsTheListsOnce() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, AppStart.intentFor(list)).setup();
		// The splash screen goes through pause, stop, restart, start and resume straight after
		// setup, as when the user leaves and comes back.
		splash.pause().stop().restart().start().resume();
		int started = 0;
		long end = System.currentTimeMillis() + 15000;
		// The loop idles the main thread and counts each started activity for up to 15 s; the
		// first start cuts the deadline to 3 s later, so a first start at 4 s ends the loop at
		// about 7 s.
		while (System.currentTimeMillis() < end) {
			idleMain();
			while (shadowOf(splash.get()).getNextStartedActivity() != null) {
				// Another loader would start the main screen a little after the first.
				if (started++ == 0)
					end = System.currentTimeMillis() + 3000;
			}
			Thread.sleep(50);
		}
		assertEquals(1, started);
	}

	@Test
	public void theWifiSignalIsWatchedOnlyWhileTheHomeMenuShows() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		openHome();
		// Reflection reads MainActivity's private homeMenu and then HomeMenu's private Handler
		// hdl; a pending message with what 0 shows the polling is scheduled.
		java.lang.reflect.Field field = MainActivity.class.getDeclaredField("homeMenu");
		field.setAccessible(true);
		HomeMenu menu = (HomeMenu) field.get(main());
		field = HomeMenu.class.getDeclaredField("hdl");
		field.setAccessible(true);
		Handler poll = (Handler) field.get(menu);
		assertTrue(poll.hasMessages(0));
		tap(string(R.string.L_MENU_INPUT_FROM_URL));
		type(screen(), 0, "127.0.0.1:5000/bridge");
		tap(string(R.string.L_CONNECT));
		app.run(500);
		assertEquals("River Bridge", main().getProject().getTitle());
		// Once a project is open and the home menu is gone, no polling message remains queued.
		assertFalse(poll.hasMessages(0));
	}
}
