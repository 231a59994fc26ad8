/*
 * Shows, sends and edits photo points for MainActivity. Outgoing commands are built into an
 * A3sBlob that starts with the photo class byte and a command byte, then passed to
 * MainActivity.client. selectPhoto and getPhotoFromList read replies into the shared photo fields,
 * and createPhotoFrame turns those fields into an on-screen frame. The GPS choice from
 * useGPSDialog, the subject and password from setCreatePhotoInfo and the color from
 * setEditedPointColor stay in fields until sendPhoto or sendEditedData reads them. Edit and delete
 * can pass through a password layer before the edit dialog or the delete confirmation opens.
 */
package zaltaro.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

import belsato.client.R;

import zaltaro.A3sBlob;
import zaltaro.MainActivity;
import zaltaro.Utils;
import zaltaro.StoreData;

public class PhotoHandler {

	private static final String TAG = "PhotoHandler.java";

	private MainActivity mainActivity = null;

	/**
	 * Position passed to the latest editPhotoDialog or deletePhotoDialog; the password listeners
	 * look up the stored password by it. It stays -1 until one of them runs.
	 */
	private int currentItemID = -1;

	/**
	 * Values for photoMode. This class itself only sets PHOTO_STATUS_FREE, after sendPhoto or
	 * sendEditedData; the other values come in through setPhotoMode.
	 */
	public static final byte PHOTO_STATUS_FREE = 0;
	public static final byte PHOTO_STATUS_AFTER_TAKE_A_PHOTO = 1;
	public static final byte PHOTO_STATUS_EDITING_PHOTO = 2;

	// photo data
	private String subject;
	private String password;
	/**
	 * Color of the received point: 0xFF000000 plus three received bytes, the first byte lowest.
	 * createPhotoFrame uses it for the border of the photo frame.
	 */
	private int pointColor;

	private byte[] photoByteArray;
	/**
	 * Number of leading bytes of photoByteArray to decode; checkPhotoSize keeps it between 0 and
	 * the array length.
	 */
	private long byteSize;
	private Bitmap photoBmp;
	private LinearLayout baseLayout;
	private ViewGroup parentView;

	/**
	 * Color table filled by parseIconColors; nbIconColors is its length and bounds the index
	 * accepted by setEditedPointColor.
	 */
	private int nbIconColors = 0;
	private int[] iconColors = null;
	/**
	 * Color sent with a new or edited photo; parseIconColors sets it to the first table entry and
	 * setEditedPointColor changes it.
	 */
	private int editedPointColor = 0;
	/**
	 * Point used by sendEditedData, sendIconMoved and confirmDeletePhoto; taken from the project
	 * in editPhotoDialog and deletePhotoDialog, and reset to 0 by initialize.
	 */
	private int pointID;

	/**
	 * Set in useGPSDialog; tells sendPhoto whether to send the current GPS position or zeros.
	 */
	private boolean GPSflag = false;

	private byte photoMode = PHOTO_STATUS_FREE;

	public PhotoHandler(MainActivity mAct) {
		mainActivity = mAct;
	}

	/**
	 * Asks whether to place the new photo at the GPS position, building the dialog in a Runnable
	 * posted to MainActivity.handler. Yes opens the camera with GPSflag set only when GPS is
	 * enabled and inside the project area; otherwise one of the two notice dialogs appears and the
	 * camera stays closed. No opens the camera with GPSflag cleared.
	 */
	public void useGPSDialog() {
		MainActivity.handler.post(new Runnable() {
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(mainActivity)
						.create();
				alert.setTitle(R.string.L_PHOTO_ICON_CREATE_ON_GPS_POSITION);
				alert.setMessage(mainActivity
						.getString(R.string.L_PHOTO_ASK_ICON_CREATE_ON_GPS_POSITION));
				alert.setButton(mainActivity.getString(R.string.L_YES),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (mainActivity.getGPSClient().isEnabeled()) {
									if (mainActivity
											.isGPSWithinProjectCoordinate()) {
										GPSflag = true;
										mainActivity.createCameraLayout();
									} else { // GPS outside project area
										showGPSOutsideAreaDialog();
									}
								} else { // GPS is disabled
									showGPSDisableDialog();
								}

							}
						});
				alert.setButton2(mainActivity.getString(R.string.L_NO),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								GPSflag = false;
								mainActivity.createCameraLayout();
							}
						});
				alert.show();
			}
		});
	}

	private void showGPSOutsideAreaDialog() {
		MainActivity.handler.post(new Runnable() {
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(mainActivity)
						.create();
				alert.setTitle(R.string.L_PHOTO_GPS_POSITION_OUTSIDE_PROJECT);
				alert.setMessage(mainActivity
						.getString(R.string.L_PHOTO_NOTIFY_GPS_POSITION_OUTSIDE_PROJECT));
				alert.setButton(mainActivity.getString(R.string.L_CLOSE),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						});
				alert.show();
			}
		});
	}

	private void showGPSDisableDialog() {
		MainActivity.handler.post(new Runnable() {
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(mainActivity)
						.create();
				alert.setTitle(R.string.L_GPS_DISABLED);
				alert.setMessage(mainActivity
						.getString(R.string.L_PHOTO_CAMERA_GPS_DISABLED));
				alert.setButton(mainActivity.getString(R.string.L_CLOSE),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						});
				alert.show();
			}
		});
	}

	/**
	 * Builds, but does not attach, the layout that shows photoBmp, so it needs a decoded bitmap
	 * from selectPhoto or getPhotoFromList first; setPhotoFrame attaches the result.
	 */
	public void createPhotoFrame() {

		baseLayout = new LinearLayout(mainActivity);
		LinearLayout.LayoutParams baseLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		baseLayout.setLayoutParams(baseLayoutParams);
		baseLayout.setGravity(Gravity.CENTER);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		// A tap on the shown photo closes it.
		baseLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removePhotoFrame();
			}
		});

		FrameLayout frame = new FrameLayout(mainActivity);

		// fit the photo into 75% of the display, keeping its aspect ratio
		int height = (int) (StoreData.getDisplayHeight() * 0.75);
		int width = photoBmp.getWidth() * height / photoBmp.getHeight();

		// Example: a display 480 wide and 800 high with a 640x480 photo gives height 600 and width
		// 800, which is too wide, so width becomes 360 and height 480*360/640 = 270.
		if (width > StoreData.getDisplayWidth()) {
			width = (int) (StoreData.getDisplayWidth() * 0.75);
			height = photoBmp.getHeight() * width / photoBmp.getWidth();
		}

		// The 12 extra pixels make room for the 6-pixel padding on each side of the inner layout,
		// so the colored frame shows as a border around the image.
		FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(
				width + 12, height + 12);
		frame.setLayoutParams(frameLayout);
		// Border at alpha 200, with the lowest byte of the point color as red: received bytes
		// 0x10, 0x20, 0x30 give pointColor 0xFF302010 and argb(200, 0x10, 0x20, 0x30).
		frame.setBackgroundColor(Color.argb(200, pointColor & 0x000000FF,
				pointColor >>> 8 & 0x000000FF, pointColor >>> 16 & 0x000000FF));

		baseLayout.addView(frame);

		LinearLayout layout = new LinearLayout(mainActivity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		layout.setPadding(6, 6, 6, 6);

		frame.addView(layout);

		ImageView image = new ImageView(mainActivity);
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		image.setLayoutParams(imageLayoutParams);
		image.setImageBitmap(photoBmp);

		layout.addView(image);

	}

	/**
	 * Stores the parent so removePhotoFrame can detach the layout later. The addView is posted to
	 * MainActivity.handler, so it runs after this method returns. createPhotoFrame must have run
	 * first.
	 */
	public void setPhotoFrame(ViewGroup parent) {
		parentView = parent;

		MainActivity.handler.post(new Runnable() {
			public void run() {
				parentView.addView(baseLayout);
			}
		});
	}

	/**
	 * Detaches the frame and drops baseLayout. Before the frame can be shown again, setPhotoFrame
	 * must have run and createPhotoFrame must run once more; a second call before that would
	 * dereference the null layout.
	 */
	public void removePhotoFrame() {
		baseLayout.removeAllViews();
		parentView.removeView(baseLayout);
		baseLayout = null;
	}

	/**
	 * Sends the class byte, the command byte and the position as an int. Like the other senders it
	 * is synchronized, so messages from this handler are built one at a time.
	 */
	public synchronized void selectPhotoFromList(int position)
			throws IOException {

		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO); // class ID
		blobIn.WriteByte(Utils.UCW_COMMAND_GET_PHOTO_FROM_LIST); // command ID 1st byte
		blobIn.WriteInt(position);

		// send message
		MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
		blobIn.destroy();

		mainActivity.deletePhotoSender();
	}

	/**
	 * Same layout as selectPhotoFromList but with the delete command; confirmDeletePhoto passes a
	 * point ID here, not a list position.
	 */
	public synchronized void deletePhotoFromList(int position)
			throws IOException {
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO); // class ID
		blobIn.WriteByte(Utils.UCW_COMMAND_DELETE_PHOTO); // command ID 1st byte
		blobIn.WriteInt(position);

		// send message
		MainActivity.client
				.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
		blobIn.destroy();

		mainActivity.deletePhotoSender();
	}

	/**
	 * Sends the taken photo together with its position, color, subject and
	 * password.
	 * 
	 * @throws IOException
	 */
	public synchronized void sendPhoto() throws IOException {
		// create message
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO); // class ID
		blobIn.WriteByte(Utils.UCW_COMMAND_SET_PHOTO); // command ID 1st byte
		// Position order in the message is longitude, altitude, latitude, each narrowed to float;
		// without GPS all three are 0.
		if (GPSflag) {
			blobIn.WriteFloat((float) mainActivity.getGPSClient()
					.getCurrentLongitude());
			blobIn.WriteFloat((float) mainActivity.getGPSClient()
					.getCurrentAltitude());
			blobIn.WriteFloat((float) mainActivity.getGPSClient()
					.getCurrentLatitude());
		} else { // no GPS position
			blobIn.WriteFloat(0);
			blobIn.WriteFloat(0);
			blobIn.WriteFloat(0);
		}
		// reserved field, always zero
		blobIn.WriteFloat(0);

		// Color bytes go highest first: a table color built from received bytes 0x10, 0x20, 0x30
		// (0xFF302010) is sent as 0x30, 0x20, 0x10, and the alpha byte is dropped.
		blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));
		blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));
		blobIn.WriteByte((byte) (editedPointColor & 0xFF));

		// A length prefix as a long, then the JPEG bytes; the two come from separate calls to
		// getPhotoByteArrayJPG.
		blobIn.WriteLong(mainActivity.getCameraLayout()
				.getPhotoByteArrayJPG().length);
		blobIn.WriteBinary(mainActivity.getCameraLayout()
				.getPhotoByteArrayJPG());
		blobIn.StringPack(subject);
		blobIn.StringPack(password);

		// send message
		MainActivity.client
				.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
		blobIn.destroy();

		mainActivity.deletePhotoSender();

		// The mode returns to free only after the message has been handed to the client; an
		// IOException above leaves photoMode unchanged.
		photoMode = PHOTO_STATUS_FREE;
	}

	/**
	 * Sends changes to an existing point: its pointID, the edited color in the same byte order as
	 * sendPhoto, then subject and password, with no position or image.
	 */
	public synchronized void sendEditedData() throws IOException {
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO); // class ID
		blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_PHOTO); // command ID 1st byte
		blobIn.WriteInt(pointID);
		blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));
		blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));
		blobIn.WriteByte((byte) (editedPointColor & 0xFF));
		blobIn.StringPack(subject);
		blobIn.StringPack(password);

		// send message
		MainActivity.client
				.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
		blobIn.destroy();

		mainActivity.deletePhotoSender();

		photoMode = PHOTO_STATUS_FREE;
	}

	/**
	 * Sends one move step for the point in pointID; direction picks the command byte, and the
	 * point ID follows as an int.
	 */
	public synchronized void sendIconMoved(int direction) throws IOException {
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO); // class ID
		switch (direction) {
		case Utils.PHOTO_ICON_MOVE_RESET:
			blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO_ICON_MOVE_RESET); // command ID 1st byte
			break;
		case Utils.PHOTO_ICON_MOVE_NORTH:
			blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO_ICON_MOVE_NORTH); // command ID 1st byte
			break;
		case Utils.PHOTO_ICON_MOVE_WEST:
			blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO_ICON_MOVE_WEST); // command ID 1st byte
			break;
		case Utils.PHOTO_ICON_MOVE_EAST:
			blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO_ICON_MOVE_EAST); // command ID 1st byte
			break;
		case Utils.PHOTO_ICON_MOVE_SOUTH:
			blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO_ICON_MOVE_SOUTH); // command ID 1st byte
			break;
		case Utils.PHOTO_ICON_MOVE_UPPER:
			blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO_ICON_MOVE_UPPER); // command ID 1st byte
			break;
		case Utils.PHOTO_ICON_MOVE_LOWER:
			blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO_ICON_MOVE_LOWER); // command ID 1st byte
			break;
		}
		blobIn.WriteInt(pointID);

		MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
		blobIn.destroy();
	}

	/**
	 * Clears the received-photo fields before a new reply is read; subject, editedPointColor,
	 * GPSflag and the icon table are kept.
	 */
	public void initialize() {
		pointID = 0;
		password = "";
		pointColor = 0;
		photoByteArray = null;
		byteSize = 0L;
		photoBmp = null;
	}

	/**
	 * Sends the touch position so the server can pick a photo icon. The coordinates are cast to
	 * short, so values above 32767 wrap, and a send failure is only logged.
	 */
	public synchronized void trySelectPhoto(int touchX, int touchY) {
		try {
			MainActivity.utils.informXY(MainActivity.client, Utils.UCW_COMMAND_PHOTO,
					Utils.UCW_COMMAND_SELECT_PHOTO, (short) touchX, (short) touchY);
		} catch (IOException e) {
			Log.e(TAG, "Photo select is failed");
		}
	}

	/**
	 * Select the photo icon by touching, regardless of active status.
	 * 
	 * @param blob
	 * @throws IOException
	 */
	public synchronized int selectPhoto(A3sBlob blob, boolean canExecute)
			throws IOException {

		initialize();

		// This reply's layout: password, three color bytes (lowest first, alpha forced to 0xFF),
		// length, image bytes.
		password = blob.StringUnpack();
		pointColor = (blob.ReadByte() & 0xff) | (blob.ReadByte() << 8 & 0xff00)
				| (blob.ReadByte() << 16 & 0xff0000) | 0xFF000000;

		// checkPhotoSize runs before decoding, so the length given to decodeByteArray is never
		// negative or past the array end, and the cast to int keeps the value because it is within
		// an array length.
		byteSize = blob.ReadLong();
		photoByteArray = blob.ReadBinary();
		checkPhotoSize();
		photoBmp = BitmapFactory.decodeByteArray(photoByteArray, 0,
				(int) byteSize);

		return 1;
	}

	/**
	 * Throws when the array is missing or byteSize is negative or larger than the array; a smaller
	 * byteSize is accepted, and only that many leading bytes are decoded.
	 */
	private void checkPhotoSize() throws IOException {
		if (photoByteArray == null || byteSize < 0
				|| byteSize > photoByteArray.length)
			throw new IOException("Invalid photo size: " + byteSize);
	}

	/**
	 * Reads the photo sent in reply to a list selection.
	 * 
	 * @throws IOException
	 */
	public synchronized int getPhotoFromList(A3sBlob blob, boolean canExecute)
			throws IOException {
		initialize();
		// 0 means a photo follows; any other value returns -1 with the fields as initialize left
		// them.
		byte responseResult = blob.ReadByte();

		if (responseResult == 0) {

			// Unlike selectPhoto, this reply puts the color before the password.
			pointColor = (blob.ReadByte() & 0xff)
					| (blob.ReadByte() << 8 & 0xff00)
					| (blob.ReadByte() << 16 & 0xff0000) | 0xFF000000;
			password = blob.StringUnpack();

			byteSize = blob.ReadLong();
			photoByteArray = blob.ReadBinary();
			checkPhotoSize();
			photoBmp = BitmapFactory.decodeByteArray(photoByteArray, 0,
					(int) byteSize);

			return 1;
		} else
			return -1;
	}

	/**
	 * Kept until the next call; both sendPhoto and sendEditedData read these.
	 */
	public synchronized void setCreatePhotoInfo(String sub, String pas) {
		subject = sub;
		password = pas;
	}

	/**
	 * Indexes the table from parseIconColors; an index out of range, or any index before the table
	 * arrives, leaves the color unchanged.
	 */
	public synchronized void setEditedPointColor(int newColor) {
		if (newColor >= 0 && newColor < nbIconColors)
			editedPointColor = iconColors[newColor];
	}

	/**
	 * Returns the table itself, or null before parseIconColors has run.
	 */
	public int[] getIconColors() {
		return iconColors;
	}

	/**
	 * Reads a count and then that many three-byte colors. The count may not exceed the buffer
	 * length divided by three (at most 10 for a 30-byte buffer), which bounds the array before it
	 * is allocated; a failed check keeps the previous table.
	 */
	public synchronized void parseIconColors(A3sBlob blob) throws IOException {
		int count = blob.ReadInt();
		// each color takes three bytes of the message
		if (count < 0 || count > blob.buffer.length / 3)
			throw new IOException("Invalid icon color count: " + count);
		nbIconColors = count;

		iconColors = new int[nbIconColors];
		for (int i = 0; i < nbIconColors; i++) {
			iconColors[i] = (blob.ReadByte() & 0xff)
					| (blob.ReadByte() << 8 & 0xff00)
					| (blob.ReadByte() << 16 & 0xff0000) | 0xFF000000;
		}

		// An empty table leaves editedPointColor as it was.
		if (nbIconColors > 0)
			editedPointColor = iconColors[0];
	}

	/**
	 * Opens the edit dialog for the list item at position. An item without a password goes
	 * straight to it; otherwise a password layer is added to the main frame, and
	 * passwordListenerForEdit opens the dialog once the input matches.
	 */
	public void editPhotoDialog(int position) {
		currentItemID = position;
		pointID = mainActivity.getProject().getPhotoId(position);

		if (mainActivity.getProject().getPhotoPass(position).equals("")) {
			mainActivity.createPhotoEditDialog(mainActivity.getProject()
					.getPhotoName(position));
		} else {
			discussionPasswordLayer = new DiscussionPasswordLayer(
					mainActivity,
					mainActivity
							.getString(R.string.L_PARTICIPATE_PROTECTION_CHECK),
					passwordListenerForEdit(), passCancelListener());
			discussionPasswordFrame = discussionPasswordLayer
					.createLayout(mainActivity);
			mainActivity.getMainFrame().addView(discussionPasswordFrame);
		}
	}

	/**
	 * Compares the input with the password of currentItemID, looked up again at click time. A
	 * match removes the layer and clears both fields; a mismatch keeps the layer and shows the
	 * error dialog.
	 */
	private View.OnClickListener passwordListenerForEdit() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// check input password equals to defined one.
				if (discussionPasswordLayer.getInputText().equals(
						mainActivity.getProject().getPhotoPass(currentItemID))) {
					mainActivity.getMainFrame().removeView(
							discussionPasswordFrame);
					discussionPasswordFrame = null;
					discussionPasswordLayer = null;

					mainActivity.createPhotoEditDialog(mainActivity
							.getProject().getPhotoName(currentItemID));

				} else {
					// show password error dialog
					wrongPasswordInputted();
				}
			}
		};
	}

	/**
	 * The password layer on screen and its frame, shared by the edit and delete flows and set to
	 * null once removed.
	 */
	private DiscussionPasswordLayer discussionPasswordLayer;
	private FrameLayout discussionPasswordFrame;

	/**
	 * Cancel for either flow: removes the layer without editing or deleting anything.
	 */
	private View.OnClickListener passCancelListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				mainActivity.getMainFrame().removeView(discussionPasswordFrame);
				discussionPasswordFrame = null;
				discussionPasswordLayer = null;
			}
		};
	}

	/**
	 * Closing this dialog empties the input of the still-open password layer so the user can try
	 * again.
	 */
	private void wrongPasswordInputted() {
		MainActivity.handler.post(new Runnable() {
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(mainActivity)
						.create();
				alert.setTitle(R.string.L_PHOTO_INVALID_PASSWORD);
				alert.setMessage(mainActivity
						.getString(R.string.L_PHOTO_INPUT_CORRECT_PASSWORD));
				alert.setButton(mainActivity.getString(R.string.L_CLOSE),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								discussionPasswordLayer.setInputText("");
							}

						});
				alert.show();
			}
		});
	}

	/**
	 * Delete counterpart of editPhotoDialog: it ends in confirmDeletePhoto, either directly or
	 * after a matching password.
	 */
	public void deletePhotoDialog(int position) {

		currentItemID = position;
		pointID = mainActivity.getProject().getPhotoId(position);
		if (mainActivity.getProject().getPhotoPass(position).equals("")) {
			confirmDeletePhoto();
		} else {
			// get password from user.
			discussionPasswordLayer = new DiscussionPasswordLayer(
					mainActivity,
					mainActivity
							.getString(R.string.L_PARTICIPATE_PROTECTION_CHECK),
					passwordListenerForDelete(), passCancelListener());
			discussionPasswordFrame = discussionPasswordLayer
					.createLayout(mainActivity);
			mainActivity.getMainFrame().addView(discussionPasswordFrame);
		}
	}

	private View.OnClickListener passwordListenerForDelete() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// check input password equals to defined one.
				if (discussionPasswordLayer.getInputText().equals(
						mainActivity.getProject().getPhotoPass(currentItemID))) {
					mainActivity.getMainFrame().removeView(
							discussionPasswordFrame);
					discussionPasswordFrame = null;
					discussionPasswordLayer = null;
					confirmDeletePhoto();

				} else {
					// show password error dialog
					wrongPasswordInputted();
				}
			}
		};
	}

	/**
	 * Only Yes sends the delete command, for pointID; a send failure is printed as a stack trace
	 * and not shown to the user.
	 */
	private void confirmDeletePhoto() {
		// confirm the deletion
		MainActivity.handler.post(new Runnable() {
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(mainActivity)
						.create();
				alert.setTitle(R.string.L_PHOTO_DELETE);
				alert.setMessage(mainActivity
						.getString(R.string.L_PHOTO_CONFIRM_DELETE));
				alert.setButton(DialogInterface.BUTTON_POSITIVE,
						mainActivity.getString(R.string.L_YES),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								try {
									deletePhotoFromList(pointID);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						});
				alert.setButton(DialogInterface.BUTTON_NEGATIVE,
						mainActivity.getString(R.string.L_NO),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						});
				alert.show();
			}
		});
	}

	public int getCurrentItemID() {
		return currentItemID;
	}

	public byte getPhotoMode() {
		return photoMode;
	}

	public void setPhotoMode(byte mode) {
		photoMode = mode;
	}

}
