/*
 * Stand-in for the device's camera under Robolectric: Robolectric's own camera shadow, except that
 * a picture taken hands the JPEG callback the image a run gave with setPicture, as a camera hands
 * it the picture it took, and that it refuses a preview size it doesn't support, as a camera does.
 */
package stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
	private static byte[] picture = new byte[0];

	@RealObject
	private Camera camera;

	public static void setPicture(byte[] jpeg) {
		picture = jpeg.clone();
	}

	@Implementation
	protected void setParameters(Camera.Parameters parameters) {
		if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()))
			throw new RuntimeException("setParameters failed");
		super.setParameters(parameters);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null)
			shutter.onShutter();
		if (jpeg != null)
			jpeg.onPictureTaken(picture.clone(), camera);
	}
}
