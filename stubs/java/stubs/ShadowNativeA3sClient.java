/*
 * Stand-in for the a3snative library and the a3s server it talks to (a remote 3D renderer), which
 * can't be had here. A Robolectric shadow of zaltaro.NativeA3sClient that is also a small
 * in-memory a3s server: projects are settings files (stubs/projects, or the folder named by the
 * system property a3s.projects), read at each connect; each project's discussions and photos are
 * kept while it runs. Executes answer from its state, informs change it and answer with the
 * notifications a server sends, on a data stream thread that calls
 * NativeA3sClient.DataCallback. It draws nothing: the OpenGL entry points do nothing.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zaltaro.A3sBlob;
import zaltaro.NativeA3sClient;

/**
 * Robolectric routes each call on NativeA3sClient's methods to the matching protected method here,
 * and all state is static, so every client shares it and Connect resets most of it. Calls must
 * come in order: Connect returns 1 when the project has a password, so AuthenticatePass must then
 * succeed, and ReceiveData must run before any notification is sent, because enqueue drops
 * notifications while no stream exists. Executes reply at once, chosen by category and command
 * byte. Informs change state under the class lock and queue their notifications on one thread,
 * counted in pending so that busy() keeps AppStart's loop running; a delayed notification counts
 * only once it fires.
 */
@Implements(NativeA3sClient.class)
public class ShadowNativeA3sClient {
	/** The client library's version; a project file may announce another server version. */
	public static final int MAJOR = 4, MINOR = 0;

	private static Properties project;
	private static File projectFolder;
	private static boolean authenticated;
	private static ScheduledExecutorService stream;
	private static int pending;
	private static int videoMode, surfaceWidth, surfaceHeight;
	private static final List<String> connected = Collections.synchronizedList(new ArrayList<String>());
	private static final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

	// Server state
	private static boolean traffic, environment;
	private static int context, visibility, selectedSlide = -1, navigationMode = 5, nextId = 1;
	private static final List<Integer> running = new ArrayList<Integer>();
	// Each project's discussions and photos, kept while the server runs
	private static final Map<String, List<Point>> forums = new HashMap<String, List<Point>>();
	private static final Map<String, List<Photo>> albums = new HashMap<String, List<Photo>>();
	private static List<Point> points = new ArrayList<Point>();
	private static List<Photo> photos = new ArrayList<Photo>();
	private static Photo jumpedPhoto;

	static class Comment {
		int id;
		String content, password;
		List<Comment> children = new ArrayList<Comment>();
	}

	static class Discussion {
		int id;
		String subject, password;
		List<Comment> comments = new ArrayList<Comment>();
	}

	static class Point {
		int id, diameter, color;
		float x, y, z, w;
		String password;
		List<Discussion> discussions = new ArrayList<Discussion>();
	}

	static class Photo {
		int id, color, moves;
		float lon, alt, lat;
		byte[] jpeg;
		String subject, password;
	}

	// ------------------------------------------------------------------ test and start hooks

	/** Every inform and execute the app sent, in order. */
	public static List<byte[]> received() {
		synchronized (received) {
			return new ArrayList<byte[]>(received);
		}
	}

	/** True while the data stream has notifications to deliver. */
	public static synchronized boolean busy() {
		return pending > 0;
	}

	/** A new server, which holds no discussions and photos yet: each test starts one. */
	public static synchronized void restart() {
		forums.clear();
		albums.clear();
	}

	/** The server goes away: the stream stops and the library tells the app, as it does. */
	public static void dropConnection() {
		enqueue(null);
	}

	/** How many times the app connected to that URL's project since the stand-in was loaded. */
	public static int connects(String url) {
		return Collections.frequency(connected, url.replaceFirst("^a3s://[^/]*/+", ""));
	}

	public static int videoDisplayMode() {
		return videoMode;
	}

	// ------------------------------------------------------------------ the library's natives

	@Implementation
	protected int MajorVersion() {
		return MAJOR;
	}

	@Implementation
	protected int MinorVersion() {
		return MINOR;
	}

	@Implementation
	protected int Connect(String host, int port, String streamPath) {
		stopStream();
		project = null;
		authenticated = false;
		projectFolder = new File(System.getProperty("a3s.projects", "stubs/projects"));
		String name = streamPath == null ? "" : streamPath.replaceFirst("^/+", "");
		connected.add(name);
		File file = new File(projectFolder, name + ".properties");
		if (name.isEmpty() || name.contains("/") || !file.isFile())
			return -1;
		Properties p = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(in);
		} catch (IOException e) {
			return -1;
		}
		project = p;
		traffic = flag("traffic");
		environment = flag("environment");
		visibility = number("currentVisibilityList", 0);
		navigationMode = number("navigationMode", 5);
		selectedSlide = -1;
		context = 0;
		running.clear();
		points = forums.computeIfAbsent(name, key -> new ArrayList<Point>());
		photos = albums.computeIfAbsent(name, key -> new ArrayList<Photo>());
		jumpedPhoto = null;
		received.clear();
		if (get("password").isEmpty()) {
			authenticated = true;
			return 0;
		}
		return 1;
	}

	@Implementation
	protected int AuthenticatePass(String pass) {
		authenticated = project != null && get("password").equals(pass);
		return authenticated ? 0 : -1;
	}

	@Implementation
	protected int AuthenticateUserPass(String user, String pass) {
		return -1;
	}

	@Implementation
	protected int Disconnect() {
		stopStream();
		return 0;
	}

	@Implementation
	protected int ReceiveVideo() {
		return authenticated ? 0 : -1;
	}

	@Implementation
	protected int ReceiveAudio() {
		return authenticated ? 0 : -1;
	}

	@Implementation
	protected int ReceiveData() {
		if (!authenticated)
			return -1;
		synchronized (ShadowNativeA3sClient.class) {
			if (stream == null)
				stream = Executors.newSingleThreadScheduledExecutor();
		}
		return 0;
	}

	@Implementation
	protected int VideoDisplayMode(int mode) {
		videoMode = mode;
		return 0;
	}

	@Implementation
	protected int GetVideoLimitWidth() {
		return number("videoWidth", 1280);
	}

	@Implementation
	protected int GetVideoLimitHeight() {
		return number("videoHeight", 720);
	}

	/** View pixels scaled into the video; until the renderer gives its surface size, one to one. */
	@Implementation
	protected int ConvertToServerCoordinateX(int x) {
		return surfaceWidth > 0 ? x * GetVideoLimitWidth() / surfaceWidth : x;
	}

	@Implementation
	protected int ConvertToServerCoordinateY(int y) {
		return surfaceHeight > 0 ? y * GetVideoLimitHeight() / surfaceHeight : y;
	}

	@Implementation
	protected static int OpenGLOnSurfaceCreated() {
		return 0;
	}

	@Implementation
	protected static int OpenGLOnSurfaceChanged(int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		return 0;
	}

	@Implementation
	protected static int OpenGLOnDraw() {
		return 0;
	}

	@Implementation
	protected byte[] SendCommandExecute(byte[] bytes, int length) {
		received.add(bytes.clone());
		if (!authenticated)
			return null;
		try {
			A3sBlob in = new A3sBlob(bytes);
			A3sBlob out = new A3sBlob();
			out.WriteByte((byte) 0);
			int category = in.ReadByte(), command = in.ReadByte() & 0xFF;
			synchronized (ShadowNativeA3sClient.class) {
				if (category == 0 && command == 90) {
					writeProjectInfo(out);
				} else if (category == 0 && command == 73) {
					int x = in.ReadShort(), y = in.ReadShort();
					boolean hit = x >= 0 && y >= 0 && x <= GetVideoLimitWidth() && y <= GetVideoLimitHeight();
					out.WriteByte((byte) (hit ? 0 : 1));
					// The ground under the pointed pixel: X across, Z in depth.
					out.WriteFloat(x + 0.5f);
					out.WriteFloat(0f);
					out.WriteFloat(y + 0.5f);
					out.WriteFloat(1f);
				} else if (category == 0 && command == 89) {
					out.WriteInt(running.size());
					for (int index : running)
						out.StringPack(list("scenarios").get(index));
				} else if (category == 1 && command == 102) {
					writeDiscussionList(out);
				} else if (category == 2 && command == 77) {
					writeStrings(out, "slides");
				} else if (category == 2 && command == 82) {
					List<String> slides = list("slides");
					out.WriteInt(selectedSlide);
					out.StringPack(selectedSlide >= 0 ? slides.get(selectedSlide) : "");
					writeColor(out, 0);
					out.StringPack("");
					out.WriteByte((byte) 0);
				} else if (category == 3 && command == 114) {
					out.WriteInt(photos.size());
					for (Photo photo : photos) {
						out.WriteInt(photo.id);
						out.StringPack(photo.subject);
						out.StringPack(photo.password);
						writeColor(out, photo.color);
					}
				} else {
					return null;
				}
			}
			return out.buffer;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Implementation
	protected int SendCommandInform(byte[] bytes, int length, int reserved) {
		received.add(bytes.clone());
		if (!authenticated)
			return -1;
		try {
			A3sBlob in = new A3sBlob(bytes);
			int category = in.ReadByte(), command = in.ReadByte() & 0xFF;
			synchronized (ShadowNativeA3sClient.class) {
				if (category == 0)
					informMain(command, in);
				else if (category == 1)
					informForum(command, in);
				else if (category == 2)
					informSlide(command, in);
				else if (category == 3)
					informPhoto(command, in);
			}
			return 0;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	// ------------------------------------------------------------------ informs

	private static void informMain(int command, A3sBlob in) throws IOException {
		switch (command) {
		case 11: // take control, after the project's waiting time if it has one, for its control time
			int seconds = number("controlTime", 120), wait = number("controlWait", 0);
			A3sBlob control = notification(0x03);
			control.WriteInt(seconds);
			if (wait > 0) {
				A3sBlob waiting = notification(0x02);
				waiting.WriteInt(wait);
				enqueue(waiting.buffer);
				schedule(control.buffer, wait);
			} else {
				enqueue(control.buffer);
			}
			schedule(notification(0x01).buffer, wait + seconds);
			break;
		case 100: // release control
			enqueue(notification(0x01).buffer);
			break;
		case 12: // camera position
			checkIndex(in.ReadInt(), list("cameras").size());
			setMode(5);
			break;
		case 13: // travel: road, direction, vehicle (-1 for none)
			int road = in.ReadInt();
			in.ReadByte();
			int vehicle = in.ReadInt();
			checkServerIndex(road, "roads");
			if (vehicle != -1)
				checkServerIndex(vehicle, "vehicles");
			setMode(6);
			break;
		case 14:
			checkServerIndex(in.ReadInt(), "flyPaths");
			setMode(7);
			break;
		case 15:
			checkServerIndex(in.ReadInt(), "roads");
			setMode(8);
			break;
		case 16:
			setMode(9);
			break;
		case 17:
			checkIndex(in.ReadInt(), list("scripts").size());
			setMode(10);
			break;
		case 18:
			setMode(5);
			break;
		case 19:
			traffic = !traffic;
			enqueue(notification(traffic ? 0x15 : 0x16).buffer);
			break;
		case 20:
			environment = !environment;
			enqueue(notification(environment ? 0x13 : 0x14).buffer);
			break;
		case 21:
			context = checkIndex(in.ReadInt(), list("contexts").size());
			break;
		case 87:
			visibility = checkIndex(in.ReadInt(), list("visibilityLists").size());
			A3sBlob changed = notification(0x17);
			changed.WriteInt(visibility);
			enqueue(changed.buffer);
			break;
		case 88: // start a scenario, or stop them all with -1
			int scenario = in.ReadInt();
			if (scenario == -1) {
				running.clear();
			} else if (!running.contains(checkIndex(scenario, list("scenarios").size()))) {
				running.add(scenario);
			}
			break;
		default: // pointer, jump, spin, look and the controllers' movements move the unseen camera
			break;
		}
	}

	private static void informForum(int command, A3sBlob in) throws IOException {
		Point point;
		Discussion discussion;
		switch (command) {
		case 32: // save discussion
		case 33: // save area
			point = new Point();
			point.id = nextId++;
			point.x = in.ReadFloat();
			point.y = in.ReadFloat();
			point.z = in.ReadFloat();
			point.w = in.ReadFloat();
			point.color = readColor(in);
			discussion = newDiscussion(in.StringUnpack(), in.StringUnpack(), in.StringUnpack());
			int diameter = in.ReadInt();
			point.diameter = command == 33 ? diameter : 0;
			point.password = command == 33 ? discussion.password : "";
			point.discussions.add(discussion);
			points.add(point);
			enqueue(notification(0x1E).buffer);
			break;
		case 35: { // add comment, under a parent comment or at the top (0)
			point = findPoint(in.ReadInt(), 15);
			discussion = findDiscussion(point, in.ReadInt(), 15);
			int parent = in.ReadInt();
			Comment comment = newComment(in.StringUnpack(), in.StringUnpack());
			if (parent == 0) {
				discussion.comments.add(comment);
			} else {
				Comment found = findComment(discussion.comments, parent);
				if (found == null)
					fail(15);
				found.children.add(comment);
			}
			break;
		}
		case 36: // add sub-discussion
			point = findPoint(in.ReadInt(), 18);
			point.discussions.add(newDiscussion(in.StringUnpack(), in.StringUnpack(), in.StringUnpack()));
			enqueue(notification(0x1E).buffer);
			break;
		case 72: { // select the point under (x, y)
			int x = in.ReadShort(), y = in.ReadShort();
			Point selected = null;
			for (Point p : points) {
				float reach = Math.max(16, p.diameter);
				if (Math.abs(p.x - (x + 0.5f)) <= reach && Math.abs(p.z - (y + 0.5f)) <= reach)
					selected = p;
			}
			if (selected == null) {
				enqueue(notification(0x1F).buffer);
			} else {
				A3sBlob out = notification(0x19);
				out.WriteInt(selected.id);
				out.WriteInt(selected.diameter);
				out.StringPack(selected.password);
				writeColor(out, selected.color);
				out.WriteInt(selected.discussions.size());
				for (Discussion d : selected.discussions) {
					out.WriteInt(d.id);
					out.StringPack(d.subject);
					out.StringPack(d.password);
				}
				if (!selected.discussions.isEmpty() && selected.diameter <= 0)
					writeComments(out, selected.discussions.get(0).comments);
				enqueue(out.buffer);
			}
			break;
		}
		case 74: { // get discussion
			A3sBlob out = notification(0x1A);
			Point p = pointById(in.ReadInt());
			Discussion d = p == null ? null : discussionById(p, in.ReadInt());
			if (d == null) {
				out.WriteByte((byte) 1);
			} else {
				out.WriteByte((byte) 0);
				out.WriteInt(d.id);
				out.StringPack(d.subject);
				writeColor(out, p.color);
				out.StringPack(d.password);
				writeComments(out, d.comments);
			}
			enqueue(out.buffer);
			break;
		}
		case 75: { // get area
			A3sBlob out = notification(0x1B);
			Point p = pointById(in.ReadInt());
			if (p == null) {
				out.WriteByte((byte) 1);
			} else {
				out.WriteByte((byte) 0);
				out.WriteInt(p.diameter);
				writeColor(out, p.color);
				out.StringPack(p.password);
				out.WriteInt(p.discussions.size());
				for (Discussion d : p.discussions) {
					out.WriteInt(d.id);
					out.StringPack(d.subject);
					out.StringPack(d.password);
				}
			}
			enqueue(out.buffer);
			break;
		}
		case 83: // edit discussion
			point = findPoint(in.ReadInt(), 14);
			discussion = findDiscussion(point, in.ReadInt(), 14);
			discussion.subject = in.StringUnpack();
			discussion.password = in.StringUnpack();
			point.color = readColor(in);
			enqueue(notification(0x1E).buffer);
			break;
		case 105: // edit sub-discussion
			point = findPoint(in.ReadInt(), 14);
			discussion = findDiscussion(point, in.ReadInt(), 14);
			discussion.subject = in.StringUnpack();
			discussion.password = in.StringUnpack();
			enqueue(notification(0x1E).buffer);
			break;
		case 84: { // edit comment
			point = findPoint(in.ReadInt(), 16);
			discussion = findDiscussion(point, in.ReadInt(), 16);
			Comment comment = findComment(discussion.comments, in.ReadInt());
			if (comment == null)
				fail(16);
			comment.content = in.StringUnpack();
			comment.password = in.StringUnpack();
			break;
		}
		case 85: // delete discussion, and its point with the last one
			point = findPoint(in.ReadInt(), 13);
			discussion = findDiscussion(point, in.ReadInt(), 13);
			point.discussions.remove(discussion);
			if (point.discussions.isEmpty())
				points.remove(point);
			enqueue(notification(0x1E).buffer);
			break;
		case 86: { // delete comment
			point = findPoint(in.ReadInt(), 17);
			discussion = findDiscussion(point, in.ReadInt(), 17);
			if (!removeComment(discussion.comments, in.ReadInt()))
				fail(17);
			break;
		}
		case 101: // edit area
			point = findPoint(in.ReadInt(), 19);
			point.password = in.StringUnpack();
			point.diameter = in.ReadInt();
			point.color = readColor(in);
			break;
		case 108: // point diameter
			point = findPoint(in.ReadInt(), 19);
			point.diameter = in.ReadInt();
			break;
		case 103: // jump to a discussion's point, spinning or not
			findPoint(in.ReadInt(), 12);
			break;
		default: // 104 stops the spin
			break;
		}
	}

	private static void informSlide(int command, A3sBlob in) throws IOException {
		if (command == 37) {
			selectedSlide = checkIndex(in.ReadInt(), list("slides").size());
			enqueue(notification(0x12).buffer);
		} else if (command == 92) {
			selectedSlide = -1;
		}
	}

	private static void informPhoto(int command, A3sBlob in) throws IOException {
		Photo photo;
		switch (command) {
		case 109: // a new photo
			photo = new Photo();
			photo.id = nextId++;
			photo.lon = in.ReadFloat();
			photo.alt = in.ReadFloat();
			photo.lat = in.ReadFloat();
			in.ReadFloat();
			photo.color = readColor(in);
			long size = in.ReadLong();
			photo.jpeg = in.ReadBinary();
			if (photo.jpeg == null || photo.jpeg.length != size)
				throw new IOException("JPEG length");
			photo.subject = in.StringUnpack();
			photo.password = in.StringUnpack();
			photos.add(photo);
			photoListChanged();
			break;
		case 115: // edit
			photo = findPhoto(in.ReadInt());
			photo.color = readColor(in);
			photo.subject = in.StringUnpack();
			photo.password = in.StringUnpack();
			photoListChanged();
			break;
		case 111: // delete
			photos.remove(findPhoto(in.ReadInt()));
			photoListChanged();
			break;
		case 112: { // the photo chosen from the list
			A3sBlob out = notification(0x23);
			photo = photoById(in.ReadInt());
			if (photo == null) {
				out.WriteByte((byte) 1);
			} else {
				out.WriteByte((byte) 0);
				writeColor(out, photo.color);
				out.StringPack(photo.password);
				out.WriteLong(photo.jpeg.length);
				out.WriteBinary(photo.jpeg);
			}
			enqueue(out.buffer);
			break;
		}
		case 110: // the icon under the pointer: the photo last jumped to
			in.ReadShort();
			in.ReadShort();
			if (jumpedPhoto != null && photos.contains(jumpedPhoto)) {
				A3sBlob out = notification(0x22);
				out.StringPack(jumpedPhoto.password);
				writeColor(out, jumpedPhoto.color);
				out.WriteLong(jumpedPhoto.jpeg.length);
				out.WriteBinary(jumpedPhoto.jpeg);
				enqueue(out.buffer);
			}
			break;
		case 116:
			jumpedPhoto = findPhoto(in.ReadInt());
			break;
		default:
			if (command >= 117 && command <= 123) { // icon moves; 123 resets
				photo = findPhoto(in.ReadInt());
				photo.moves = command == 123 ? 0 : photo.moves + 1;
			}
			break;
		}
	}

	private static void photoListChanged() throws IOException {
		enqueue(notification(0x24).buffer);
	}

	// ------------------------------------------------------------------ helpers

	/** A command the server can't carry out: answered with the info message of that failure. */
	static class Failure extends RuntimeException {
	}

	private static Point findPoint(int id, int failure) {
		Point p = pointById(id);
		if (p == null)
			fail(failure);
		return p;
	}

	private static Discussion findDiscussion(Point point, int id, int failure) {
		Discussion d = discussionById(point, id);
		if (d == null)
			fail(failure);
		return d;
	}

	private static void fail(int type) {
		try {
			A3sBlob out = notification(0x20);
			out.WriteByte((byte) type);
			out.WriteByte((byte) 1);
			out.WriteByte((byte) 0);
			enqueue(out.buffer);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		throw new Failure();
	}

	private static Point pointById(int id) {
		for (Point p : points)
			if (p.id == id)
				return p;
		return null;
	}

	private static Discussion discussionById(Point point, int id) {
		for (Discussion d : point.discussions)
			if (d.id == id)
				return d;
		return null;
	}

	private static Photo photoById(int id) {
		for (Photo p : photos)
			if (p.id == id)
				return p;
		return null;
	}

	private static Photo findPhoto(int id) {
		Photo p = photoById(id);
		if (p == null)
			throw new IllegalArgumentException("unknown photo " + id);
		return p;
	}

	private static Comment findComment(List<Comment> comments, int id) {
		for (Comment c : comments) {
			if (c.id == id)
				return c;
			Comment child = findComment(c.children, id);
			if (child != null)
				return child;
		}
		return null;
	}

	private static boolean removeComment(List<Comment> comments, int id) {
		for (Comment c : comments) {
			if (c.id == id)
				return comments.remove(c);
			if (removeComment(c.children, id))
				return true;
		}
		return false;
	}

	private static Discussion newDiscussion(String subject, String message, String password) {
		Discussion d = new Discussion();
		d.id = nextId++;
		d.subject = subject;
		d.password = password;
		d.comments.add(newComment(message, password));
		return d;
	}

	private static Comment newComment(String content, String password) {
		Comment c = new Comment();
		c.id = nextId++;
		c.content = content;
		c.password = password;
		return c;
	}

	private static void writeComments(A3sBlob out, List<Comment> comments) throws IOException {
		out.WriteInt(comments.size());
		for (Comment c : comments) {
			out.WriteInt(c.id);
			out.StringPack(c.content);
			out.StringPack(c.password);
			writeComments(out, c.children);
		}
	}

	/** Colours are 0xRRGGBB here; the client reads red, green, blue and sends blue, green, red. */
	private static int readColor(A3sBlob in) throws IOException {
		return (in.ReadByte() & 0xFF) | (in.ReadByte() & 0xFF) << 8 | (in.ReadByte() & 0xFF) << 16;
	}

	private static void writeColor(A3sBlob out, int color) throws IOException {
		out.WriteByte((byte) (color >> 16));
		out.WriteByte((byte) (color >> 8));
		out.WriteByte((byte) color);
	}

	private static int checkIndex(int index, int count) {
		if (index < 0 || index >= count)
			throw new IllegalArgumentException("unknown index " + index);
		return index;
	}

	/** Roads, vehicles and fly paths are known by the server's own index: name:index:... */
	private static void checkServerIndex(int index, String key) {
		for (String item : list(key))
			if (Integer.parseInt(item.split(":")[1].trim()) == index)
				return;
		throw new IllegalArgumentException("unknown " + key + " " + index);
	}

	private static void setMode(int mode) throws IOException {
		navigationMode = mode;
		enqueue(notification(mode).buffer);
	}

	private static A3sBlob notification(int code) throws IOException {
		A3sBlob out = new A3sBlob();
		out.WriteByte((byte) code);
		return out;
	}

	private static String get(String key) {
		return project == null ? "" : project.getProperty(key, "").trim();
	}

	private static boolean flag(String key) {
		return get(key).equals("1") || get(key).equalsIgnoreCase("true");
	}

	private static int number(String key, int byDefault) {
		return get(key).isEmpty() ? byDefault : Integer.parseInt(get(key));
	}

	private static List<String> list(String key) {
		List<String> items = new ArrayList<String>();
		for (String item : get(key).split("\\|"))
			if (!item.trim().isEmpty())
				items.add(item.trim());
		return items;
	}

	private static void writeStrings(A3sBlob out, String key) throws IOException {
		List<String> items = list(key);
		out.WriteInt(items.size());
		for (String item : items)
			out.StringPack(item);
	}

	private static void writeDiscussionList(A3sBlob out) throws IOException {
		int count = 0;
		for (Point p : points)
			count += p.discussions.size();
		out.WriteInt(count);
		for (Point p : points) {
			for (Discussion d : p.discussions) {
				out.WriteInt(d.id);
				out.WriteInt(p.id);
				out.StringPack(d.subject);
				out.WriteByte((byte) (p.diameter > 0 ? 1 : 0));
			}
		}
	}

	private static void writeProjectInfo(A3sBlob out) throws IOException {
		String[] version = get("version").isEmpty() ? new String[] {"4", "0"} : get("version").split("\\.");
		int major = Integer.parseInt(version[0]), minor = Integer.parseInt(version[1]);
		int control = number("control", 1);
		out.WriteByte((byte) 0xFF);
		out.WriteInt(major);
		out.WriteInt(minor);
		out.WriteByte((byte) number("video", 1));
		out.WriteByte((byte) number("audio", 0));
		out.WriteByte((byte) control);
		if (major >= 4) {
			out.StringPack(get("title"));
			out.StringPack(get("description"));
			out.StringPack(get("copyright"));
			byte[] image = new byte[0];
			if (!get("image").isEmpty())
				image = Files.readAllBytes(new File(projectFolder, get("image")).toPath());
			out.WriteBinary(image);
		}
		if (control != 1)
			return;
		out.WriteChar((char) navigationMode);
		out.WriteChar((char) (traffic ? 1 : 0));
		out.WriteChar((char) (environment ? 1 : 0));
		out.WriteShort((short) number("permissions", 0));
		out.StringPack(get("adminPassword"));
		out.WriteByte((byte) number("forumReadOnly", 0));
		out.WriteByte((byte) 0);
		writeStrings(out, "cameras");
		List<String> roads = list("roads");
		out.WriteInt(roads.size());
		for (String road : roads) { // name:index:length:speed:altitude
			String[] f = road.split(":");
			out.StringPack(f[0]);
			out.WriteInt(Integer.parseInt(f[1]));
			out.WriteFloat(Float.parseFloat(f[2]));
			out.WriteFloat(Float.parseFloat(f[3]));
			out.WriteFloat(Float.parseFloat(f[4]));
		}
		if (major >= 4) {
			List<String> vehicles = list("vehicles");
			out.WriteInt(vehicles.size());
			for (String vehicle : vehicles) { // name:index
				String[] f = vehicle.split(":");
				out.StringPack(f[0]);
				out.WriteInt(Integer.parseInt(f[1]));
			}
		}
		List<String> flyPaths = list("flyPaths");
		out.WriteInt(flyPaths.size());
		for (String flyPath : flyPaths) { // name:index:speed:altitude
			String[] f = flyPath.split(":");
			out.StringPack(f[0]);
			out.WriteInt(Integer.parseInt(f[1]));
			out.WriteFloat(Float.parseFloat(f[2]));
			out.WriteFloat(Float.parseFloat(f[3]));
		}
		writeStrings(out, "scripts");
		writeStrings(out, "scenarios");
		writeStrings(out, "contexts");
		writeStrings(out, "visibilityLists");
		out.WriteInt(visibility);
		List<String> colors = list("iconColors");
		if (major >= 4) {
			out.WriteInt(colors.size());
			for (String color : colors)
				writeColor(out, Integer.parseInt(color.replace("#", ""), 16));
		}
		writeStrings(out, "slides");
		out.WriteInt(colors.size());
		for (String color : colors)
			writeColor(out, Integer.parseInt(color.replace("#", ""), 16));
		writeDiscussionList(out);
		if (major >= 4) {
			String[] gps = (get("gps").isEmpty() ? "0,0,0,0" : get("gps")).split(",");
			for (String bound : gps)
				out.WriteFloat(Float.parseFloat(bound.trim()));
		}
	}

	// ------------------------------------------------------------------ the data stream

	private static void enqueue(final byte[] notification) {
		ScheduledExecutorService s;
		synchronized (ShadowNativeA3sClient.class) {
			s = stream;
			if (s == null)
				return;
			pending++;
		}
		s.execute(new Runnable() {
			public void run() {
				deliver(notification);
			}
		});
	}

	private static void schedule(final byte[] notification, int seconds) {
		synchronized (ShadowNativeA3sClient.class) {
			if (stream != null)
				stream.schedule(new Runnable() {
					public void run() {
						synchronized (ShadowNativeA3sClient.class) {
							pending++;
						}
						deliver(notification);
					}
				}, seconds, TimeUnit.SECONDS);
		}
	}

	private static void deliver(byte[] notification) {
		try {
			if (notification == null) {
				stopStream();
				NativeA3sClient.DisconnectCallback();
			} else {
				NativeA3sClient.DataCallback(notification);
			}
		} finally {
			synchronized (ShadowNativeA3sClient.class) {
				pending--;
			}
		}
	}

	private static void stopStream() {
		synchronized (ShadowNativeA3sClient.class) {
			// Notifications still waiting, such as the end of a control time, go with the stream.
			if (stream != null)
				stream.shutdownNow();
			stream = null;
		}
	}
}
