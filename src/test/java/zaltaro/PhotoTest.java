/*
 * Takes photos through the Participate camera with a fixed JPEG given to ShadowPictureCamera, then
 * checks the entry in sent(3, 109), the project's photo list, the photo shown on the main frame,
 * and editing and deleting behind a password. takePhoto drives the preview surface's callbacks by
 * hand: created, changed, a touch, then destroyed. Only after that does it fill the photo editor
 * pages.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

import belsato.client.R;

import stubs.ShadowPictureCamera;

public class PhotoTest extends AppTestBase {

	private SurfaceView preview() {
		for (View v : views(screen()))
			if (v instanceof SurfaceView && !(v instanceof VideoDisplay))
				return (SurfaceView) v;
		return null;
	}

	private void takePhoto(String subject, String password) throws Exception {
		// A colour of -1 skips the pick on the colour page and keeps the first colour.
		takePhoto(subject, password, -1);
	}

	/** Takes a picture of a small image, as the camera would, and sends it with a subject, colour (-1 the first) and password. */
	private void takePhoto(String subject, String password, int colour) throws Exception {
		Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// A solid 64 by 48 image compressed at quality 90; its width of 64 is what the shown-photo
		// check later matches.
		image.eraseColor(Color.rgb(40, 120, 200));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ShadowPictureCamera.setPicture(jpeg.toByteArray());

		participate(R.string.L_PHOTO_CAMERA);
		answer(DialogInterface.BUTTON_NEGATIVE);
		SurfaceView preview = preview();
		// The preview takes half the display's height.
		assertEquals(main().getResources().getDisplayMetrics().heightPixels / 2, preview.getHeight());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, preview.getWidth(), preview.getHeight());
		long now = SystemClock.uptimeMillis();
		// The touch on the preview at (10, 10) comes while the surface exists, before the destroy
		// callbacks run.
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		settle();

		type(screen(), 0, subject);
		tap(string(R.string.L_NEXT));
		if (colour >= 0)
			pickColour(colour);
		tap(string(R.string.L_NEXT));
		if (password != null)
			protect(password);
		tap(string(R.string.L_SAVE));
		app.run(500);
	}

	private void onPhoto(String subject, int button) throws Exception {
		participate(R.string.L_PHOTO_VIEW_USER_PHOTO);
		pick(subject);
		tap(string(button));
	}

	@Test
	public void aPhotoIsTakenSentListedAndShown() throws Exception {
		inControl();
		takePhoto("North gate", null);
		A3sBlob sent = afterPosition(sent(3, 109).get(0));
		// After the position come three colour bytes, then a long length that must equal the
		// length of the binary that follows, then the subject.
		sent.ReadByte();
		sent.ReadByte();
		sent.ReadByte();
		long length = sent.ReadLong();
		assertEquals(length, sent.ReadBinary().length);
		assertEquals("North gate", sent.StringUnpack());
		assertEquals(1, main().getProject().getPhotoCount());
		assertEquals("North gate", main().getProject().getPhotoName(0));

		onPhoto("North gate", R.string.L_PHOTO_SHOW);
		app.run(500);
		boolean shown = false;
		for (View v : views(main().getMainFrame()))
			if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null
					&& ((ImageView) v).getDrawable().getIntrinsicWidth() == 64 && v.getWidth() > 0)
				shown = true;
		assertTrue(shown);
		// Framed in the project's first icon colour, #E53935.
		boolean framed = false;
		for (View v : views(main().getMainFrame()))
			if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == Color.argb(200, 0xE5, 0x39, 0x35))
				framed = true;
		assertTrue(framed);
	}

	@Test
	public void theColourTappedInEitherRowOfThePaletteIsTheOneSent() throws Exception {
		startWithSevenColours();
		// Index 6 is picked on the colour page; its three bytes follow the position, lowest first.
		takePhoto("Kerb", null, 6);
		A3sBlob sent = afterPosition(sent(3, 109).get(0));
		// #8E24AA, sent as c2, c1, c0.
		assertEquals(0xAA, sent.ReadByte() & 0xFF);
		assertEquals(0x24, sent.ReadByte() & 0xFF);
		assertEquals(0x8E, sent.ReadByte() & 0xFF);
	}

	@Test
	public void aPhotoIsEditedMovedAndDeletedBehindItsPassword() throws Exception {
		inControl();
		takePhoto("North gate", "pw3");

		onPhoto("North gate", R.string.L_PHOTO_EDIT);
		// Editing a protected photo asks for its password before the editor opens.
		assertTrue(shows(screen(), string(R.string.L_PARTICIPATE_PROTECTION_CHECK)));
		type(screen(), 0, "pw3");
		tap(string(R.string.L_OK));
		type(screen(), 0, "North gate, west side");
		tap(string(R.string.L_NEXT));
		tap(string(R.string.L_NEXT));
		tap("N");
		tap(string(R.string.L_NEXT));
		tap(string(R.string.L_SAVE));
		app.run(500);
		// Saving the edit records one entry each in sent(3, 117) and sent(3, 115), and the new
		// subject replaces the old.
		assertEquals(1, sent(3, 117).size());
		assertEquals(1, sent(3, 115).size());
		assertEquals("North gate, west side", main().getProject().getPhotoName(0));

		onPhoto("North gate, west side", R.string.L_DELETE);
		type(screen(), 0, "guess");
		tap(string(R.string.L_OK));
		// A wrong password for the delete brings the correct-password dialog; once it is
		// dismissed, the right password is typed and the delete is confirmed.
		assertTrue(dialogText().contains(string(R.string.L_PHOTO_INPUT_CORRECT_PASSWORD)));
		answer(DialogInterface.BUTTON_POSITIVE);
		type(screen(), 0, "pw3");
		tap(string(R.string.L_OK));
		answer(DialogInterface.BUTTON_POSITIVE);
		app.run(500);
		// The confirmed delete records one entry in sent(3, 111) and empties the photo list.
		assertEquals(1, sent(3, 111).size());
		assertEquals(0, main().getProject().getPhotoCount());
		assertFalse(shows(screen(), "North gate, west side"));
	}
}
