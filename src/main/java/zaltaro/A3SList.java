/*
 * Holds an ordered list of items parsed from XML rooted at an a3slist element, keeps it in memory,
 * and writes it back as XML to an app-private file whose name is passed to the constructors. A
 * constructor stores the context and file name and, when given XML text, calls load, which appends
 * one A3SListItem per item element. The add and remove methods call save after every change, save
 * streams the list through saveMethod in the same tag layout that load reads, and clear deletes
 * the file instead. Items use the enclosing list's context to load their bitmaps on first request.
 */
package zaltaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import belsato.client.R;

//=============================================================================
public class A3SList {
	/**
	 * Live backing list; getArray hands out this same object, so changes made through it reach the
	 * file only at the next add, remove or save call.
	 */
	private ArrayList<A3SListItem> dataArray;
	/**
	 * Name of the private file used by save and clear; openFileOutput and deleteFile resolve it
	 * inside the app's own storage.
	 */
	private String file;
	private String listTitle = "";
	private Context mainContext;
	private SplashActivity splashActivity;
	/**
	 * True only when built from SplashActivity with a non-null handler; it turns on progress
	 * messages and the storing of the speedtest URL during load.
	 */
	private boolean msgFlag = false;
	private Handler progressDialogHandler;

//=============================================================================
	public class A3SListItem {
		/**
		 * A3SListItem is an inner, non-static class: each item reads the enclosing list's
		 * mainContext when it loads its bitmap, so an item depends on the list that created it.
		 */
		private String title = "";
		private String URL = "";
		private String image = "";
		private String description = "";
		private String copyright = "";
		private String date = "";
		private boolean isNew = false;
		private Bitmap bitmap = null;
//=============================================================================
		public String getTitle() {
			return title;
		}
//=============================================================================
		public String getURL() {
			return URL;
		}
//=============================================================================
		public String getImage() {
			return image;
		}
//=============================================================================
		public String getDescription() {
			return description;
		}
//=============================================================================
		public String getCopyright() {
			return copyright;
		}
//=============================================================================
		public String getDate() {
			return date;
		}
//=============================================================================
		public boolean getIsNew() {
			return isNew;
		}
//=============================================================================
		public Bitmap getBitmap() {
			// The first call decides the bitmap and caches it, including either placeholder, so a
			// failed download is not retried on later calls.
			if(bitmap == null) {
				// An empty image path skips loading and uses the bundled noimage drawable.
				if(image.equals("")) {
					bitmap = BitmapFactory.decodeResource(
						mainContext.getResources(),
						R.drawable.noimage
					);
				}
				else {
					// The two FileManager location flags are combined into one mask for this
					// lookup of the image path; a null result falls through to the download_failed
					// drawable.
					bitmap = FileManager.OpenAsBitmap(
						mainContext, image, null, FileManager.LOCATION_INTERNAL | FileManager.LOCATION_HTTP
					);

					if(bitmap == null) {
						bitmap = BitmapFactory.decodeResource(
							mainContext.getResources(),
							R.drawable.download_failed
						);
					}
				}
			}

			return bitmap;
		}
//=============================================================================
		public void setTitle(String text) {
			title = text.toString();
		}
//=============================================================================
		public void setURL(String text) {
			URL = text.toString();
		}
//=============================================================================
		public void setImage(String url) {
			image = url.toString();
		}
//=============================================================================
		public void setDescription(String text) {
			description = text.toString();
		}
//=============================================================================
		public void setCopyright(String text) {
			copyright = text.toString();
		}
//=============================================================================
		public void setDate(String text) {
			date = text.toString();
		}
//=============================================================================
	}
//=============================================================================
	public A3SList() {
//=============================================================================
		msgFlag = false;
		dataArray = new ArrayList<A3SListItem>();
	}
//=============================================================================
	public A3SList(MainActivity mAct, String url, String xml) {
//=============================================================================
		msgFlag = false;
		// Built from MainActivity, the list sends no progress messages and leaves the stored
		// speedtest URL unchanged during load.
		mainContext = mAct;
		file = url;
        dataArray = new ArrayList<A3SListItem>();

		// A null xml leaves the list empty; the file is not read here, so the caller supplies any
		// saved contents as text.
		if(xml != null) {
			load(xml);
		}
	}
//=============================================================================
	public A3SList(SplashActivity sAct, String url, String xml) {
//=============================================================================
		splashActivity = sAct;
		// msgFlag follows this handler: without one, load runs silently, as with the MainActivity
		// constructor.
		progressDialogHandler = splashActivity.getProgressDialogHandler();
		msgFlag = (progressDialogHandler != null);

		mainContext = sAct;
		file = url;
		dataArray = new ArrayList<A3SListItem>();

		if(xml != null) {
			load(xml);
		}
	}
//=============================================================================
	public void load(String xml) {
//=============================================================================
    	// XML parse
		try {
			Message msg;
			A3SListItem data = null;

			// The pull parser walks the document event by event; data holds the item being filled
			// between its start and end tags and is null outside items, so child tags found
			// outside an item are ignored.
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(new ByteArrayInputStream(xml.getBytes()), "utf-8");

			int eventType = xpp.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT) {
				// start tag
				if(eventType == XmlPullParser.START_TAG) {
					// The root element sets the list title; an empty title attribute is replaced
					// by the literal text title.
					if(xpp.getName().equals("a3slist")) {
						String title = xpp.getAttributeValue(null, "title");

						if(title.equals("")) {
							listTitle = "title";
						}
						else {
							listTitle = title;
						}

						// Only the splash flow copies the root's speedtest attribute into
						// StoreData, which saveMethod later writes back into the root.
						if(msgFlag) {
							StoreData.setSpeedTestURL(
								xpp.getAttributeValue(null, "speedtest")
									.toString()
							);
						}
					}
					else if(xpp.getName().equals("item")) {
						// A new item starts at each item start tag; the items wrapper element
						// needs no handling because it is neither item nor a child of one.
						data = new A3SListItem();
					}
					else if(data != null) {
						if(xpp.getName().equals("title")) {
							// nextText returns the element's text and leaves the parser on its end
							// tag, so the following next call moves past that element.
							data.title = xpp.nextText();
						}
						else if(xpp.getName().equals("URL")) {
							String url = xpp.nextText();

							if(url.equals("")) {
								data.URL = "";
							}
							else if(url.startsWith("a3s://")) {
								data.URL = url;
							}
							else {
								data.URL = "a3s://" + url;
							}
						}
						else if(xpp.getName().equals("image")) {
							data.image = xpp.nextText();
						}
						else if(xpp.getName().equals("description")) {
							data.description = xpp.nextText();
						}
						else if(xpp.getName().equals("copyright")) {
							data.copyright = xpp.nextText();
						}
						else if(xpp.getName().equals("date")) {
							data.date = xpp.nextText();
						}
						else if(xpp.getName().equals("new")) {
							// Only the exact text 1 marks the item new; 0, true or an empty
							// element all give false.
							if(xpp.nextText().equals("1")) {
								data.isNew = true;
							}
							else {
								data.isNew = false;
							}
						}
					}
				}
				else if(eventType == XmlPullParser.END_TAG) {
					// The finished item is appended in document order; load adds to whatever the
					// list already holds rather than replacing it.
					if(xpp.getName().equals("item")) {
						dataArray.add(data);
						data = null;
					}
				}

				eventType = xpp.next();

				// One message with what set to 1 goes out after every parser event, including
				// whitespace text between tags, so the count follows document size rather than
				// item count.
				if(msgFlag) {
					msg = new Message();
					msg.what = 1;
					progressDialogHandler.sendMessage(msg);
				}
			}	
		}
		catch(XmlPullParserException e) {
			// Parse or read errors are only logged; items appended before the failure stay in the
			// list.
			Log.e("XmlPullParserException", "Xml is invalid @ load xml");
		}
		catch(IOException e) {
			Log.e("IOException", "IO exception occurs @ load xml");
		}

		return;
	}
//=============================================================================
	public void save() {
//=============================================================================
		try {
			// MODE_PRIVATE replaces any existing file of this name with the full current list.
			OutputStream out = mainContext.openFileOutput(file, Context.MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			saveMethod(writer);

			writer.close();
			out.close();
		}
		catch(IOException e) {
			// A write failure is only logged; callers such as add receive no error.
			Log.e("IOException", "IO exception occurs @ save same name");
		}
	}
//=============================================================================
	// Escapes XML special characters so saved values parse back unchanged
	private static String escapeXml(String text) {
//=============================================================================
		if(text == null) {
			return "null";
		}

		// Ampersands are replaced first so that the & inside entities added by the later
		// replacements is not escaped again; for example a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}
//=============================================================================
	private void saveMethod(PrintWriter writer) {
//=============================================================================
		writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// Each line ends with the platform line separator; load handles only start and end tags,
		// so this whitespace does not affect reading.
		writer.append(System.getProperty("line.separator"));

		// The root carries the title and the speedtest URL held in StoreData, the two attributes
		// load reads back.
		writer.append(
			"<a3slist title=\"" +
			escapeXml(listTitle) +
			"\" speedtest=\"" +
			escapeXml(StoreData.getSpeedTestURL()) +
			"\">"
		);
		writer.append(System.getProperty("line.separator"));

		writer.append("\t<items>");
		writer.append(System.getProperty("line.separator"));

		int size = dataArray.size();

		for(int i = 0; i < size; i++) {
			writer.append("\t\t<item>");
			writer.append(System.getProperty("line.separator"));

			writer.append("\t\t\t<title>" + escapeXml(dataArray.get(i).getTitle()) + "</title>");
			writer.append(System.getProperty("line.separator"));

			writer.append("\t\t\t<URL>" + escapeXml(dataArray.get(i).getURL()) + "</URL>");
			writer.append(System.getProperty("line.separator"));

			writer.append("\t\t\t<image>" + escapeXml(dataArray.get(i).getImage()) + "</image>");
			writer.append(System.getProperty("line.separator"));

			writer.append("\t\t\t<description>" + escapeXml(dataArray.get(i).getDescription()) + "</description>");
			writer.append(System.getProperty("line.separator"));

			writer.append("\t\t\t<copyright>" + escapeXml(dataArray.get(i).getCopyright()) + "</copyright>");
			writer.append(System.getProperty("line.separator"));

			writer.append("\t\t\t<date>" + escapeXml(dataArray.get(i).getDate()) + "</date>");
			writer.append(System.getProperty("line.separator"));

			// load reads only "1" as new.
			writer.append("\t\t\t<new>" + (dataArray.get(i).getIsNew() ? "1" : "0") + "</new>");
			writer.append(System.getProperty("line.separator"));

			writer.append("\t\t</item>");
			writer.append(System.getProperty("line.separator"));
		}

		writer.append("\t</items>");
		writer.append(System.getProperty("line.separator"));
		writer.append("</a3slist>");
		writer.append(System.getProperty("line.separator"));

		// Closing the PrintWriter flushes its buffered text into the file stream before save
		// closes that stream.
		writer.close();

		return;
	}
//=============================================================================
	public ArrayList<A3SListItem> getArray() {
//=============================================================================
		return dataArray;
	}
//=============================================================================
	public void setArray(ArrayList<A3SListItem> array) {
//=============================================================================
		dataArray = array;
	}
//=============================================================================
	public String getTitle() {
//=============================================================================
		return listTitle;
	}
//=============================================================================
	public void setTitle(String text) {
//=============================================================================
		listTitle = text.toString();
	}
//=============================================================================
	public A3SListItem get(int index) {
//=============================================================================
		return dataArray.get(index);
	}
//=============================================================================
	public void add(A3SListItem data) {
//=============================================================================
		dataArray.add(data);
		// Every single add or remove rewrites the whole file, so a batch of n changes writes the
		// file n times.
		save();
	}
//=============================================================================
	public void add(int index, A3SListItem data) {
//=============================================================================
		dataArray.add(index, data);
		save();
	}
//=============================================================================
	public void remove(int index) {
//=============================================================================
		dataArray.remove(index);
		save();
	}
//=============================================================================
	public void clear() {
//=============================================================================
		dataArray.clear();
		// Clearing deletes the file outright instead of saving an empty list, so nothing remains
		// on disk.
		mainContext.deleteFile(file);
	}
//=============================================================================
	public int size() {
//=============================================================================
		return dataArray.size();
	}
//=============================================================================
}
