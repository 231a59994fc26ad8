/*
 * Shows a camera preview in a coloured 4:3 frame with a close button, and turns a tap into a
 * stored photo. The inner preview opens the camera when its surface appears, fits the preview size
 * to the surface, and releases the camera when the surface goes. A tap takes one picture. The JPEG
 * is scaled down toward 640x480, encoded again, given a timestamp title, and shown in place of the
 * preview before the activity opens the photo edit dialog. Callers attach the layout with
 * setCameraLayout and read the result through the two getters.
 */
package zaltaro.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.StoreData;

public class CameraLayout{
	/**
	 * These limits set how far a captured picture is scaled down before it is encoded again.
	 */
	private static int MAX_WIDTH = 640, MAX_HEIGHT = 480;
	public static final String TAG = "CameraLayout.java";
	
	private MainActivity mainActivity;
	private ViewGroup parentView;
	private LinearLayout baseLayout;
	private CameraPreview cameraPreview;
	private FrameLayout canvas;
	/**
	 * Stays null until a capture has been encoded; it holds the bytes that getPhotoByteArrayJPG
	 * returns.
	 */
	private byte[] photo;
	private String subject;
	
	
	private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		protected Camera camera;
		/**
		 * True means a tap may start a capture.
		 */
		private boolean takenPicture = true;
		
		
		public CameraPreview(MainActivity mAct) {
			super(mAct);
			mainActivity = mAct;
			setFocusable(true);
			setZOrderOnTop(true);
			getHolder().addCallback(this);
		}
		

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i("CameraPreview.java", "surfaceCreated");
			// The camera is held from here until surfaceDestroyed, and every other camera call
			// depends on it being open.
			camera = Camera.open();
		}
		

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			
			try {
				// The preview must be stopped before the size changes. The preview size is then
				// set to the largest size the camera supports that fits the new surface.
				camera.stopPreview();
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size previewSize = null;
				// For example, on an 800x600 surface with sizes 1280x720, 640x480 and 320x240,
				// 1280x720 is too wide and 640x480 wins as the larger of the two that fit.
				for (Camera.Size size : parameters.getSupportedPreviewSizes())
					if (size.width <= width && size.height <= height
							&& (previewSize == null || size.width * size.height > previewSize.width * previewSize.height))
						previewSize = size;
				// If no supported size fits, the camera keeps its current preview size.
				if (previewSize != null)
					parameters.setPreviewSize(previewSize.width, previewSize.height);
				camera.setParameters(parameters);
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch(IOException e) {
				// If the preview display can't be attached, the preview stays blank; the camera is
				// still released when the surface goes.
				Log.e("IOException", "surfaceChanged @ CameraPreview");
			}
		}


		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i("CameraPreview.java", "surfaceDestroyed");
			camera.stopPreview();
			// Releasing lets other apps open the camera; the field is nulled so no call reaches
			// the released object.
			camera.release();
			camera = null;
		}
		
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && takenPicture) {
				// Cleared before the capture, so a second tap before the picture arrives is ignored.
				takenPicture = false;
				// Only the JPEG callback is supplied; there is no shutter or raw callback.
				camera.takePicture(null, null, takePictureListener);
			}
			
			// Every touch is consumed, so later events of the same gesture also reach this view.
			return true;
		}
		
		
		private Camera.PictureCallback takePictureListener = new Camera.PictureCallback() {
			@SuppressWarnings("deprecation")
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				camera.stopPreview();
				// Taps stay ignored, as they have been since the capture began. Only a failed encode
				// re-enables them.
				takenPicture = false;
				if (data != null) {
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String subject = format.format(new Date());
					
					try {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// This first pass only reads the image size into opts, without decoding
						// any pixels.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(data, 0, data.length, opts);
						// Integer division keeps the larger scale factor. For example, 2592x1944
						// gives max(4, 4) = 4 and about 648x486 pixels. A picture smaller than the
						// limits gives 0, which the decoder treats as 1.
						opts.inSampleSize = Math.max(
								opts.outWidth/MAX_WIDTH, opts.outHeight/MAX_HEIGHT);
						opts.inJustDecodeBounds = false;
						Bitmap adjustedImage = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
						
						ByteArrayOutputStream currentPhotoStream = new ByteArrayOutputStream();
						adjustedImage.compress(Bitmap.CompressFormat.JPEG, 100, currentPhotoStream);
						photo = currentPhotoStream.toByteArray();
						// The local subject hides the outer field, so the outer instance is named
						// to store the title. It must be set before showTakenPhoto, which passes
						// it on.
						CameraLayout.this.subject = subject;
						currentPhotoStream.close();
						
						showTakenPhoto(adjustedImage);
					} catch (IOException e) {
						Log.e(TAG, "IOException @ takePictureListener");
						// After a failure, taps are enabled again and the preview restarts, so the
						// user can try another capture.
						takenPicture = true;
						camera.startPreview();
					}
				}
			}
		};
	}
	
	
	public CameraLayout(MainActivity mAct, final double heightRatioToDisplay) {
		mainActivity = mAct;
		baseLayout = new LinearLayout(mainActivity);
		LinearLayout.LayoutParams baseLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		baseLayout.setLayoutParams(baseLayoutParams);
		baseLayout.setGravity(Gravity.RIGHT | Gravity.TOP);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		
		FrameLayout frame = new FrameLayout(mainActivity);
		// For example, a 1080-pixel display and a ratio of 0.5 give 540x720, and a 552x732 frame
		// once the 12-pixel border is added.
		int height = (int)(StoreData.getDisplayHeight() * heightRatioToDisplay);
		int width = height * 4 / 3;
		FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(
				width + 12, height + 12); // +12 for margin
		frame.setLayoutParams(frameLayout);
		frame.setBackgroundColor(Color.argb(255, 82, 111, 181));
		baseLayout.addView(frame);
		
		LinearLayout layout = new LinearLayout(mainActivity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		// The 6-pixel padding on each side uses up the 12 pixels added to the frame, leaving a
		// coloured border around the canvas.
		layout.setPadding(6, 6, 6, 6); // padding for margin
		frame.addView(layout);
		
		canvas = new FrameLayout(mainActivity);
		FrameLayout.LayoutParams canvasLayoutParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		canvas.setLayoutParams(canvasLayoutParams);
		layout.addView(canvas);
		
		cameraPreview = new CameraPreview (mainActivity);
		LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		cameraPreview.setLayoutParams(cameraLayoutParams);
		// The preview sits alone in the canvas, so showTakenPhoto can swap it for the photo.
		canvas.addView(cameraPreview);
		
		Button button = new Button(mainActivity);
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		button.setLayoutParams(buttonLayout);
		button.setText(R.string.L_CLOSE);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCameraLayout();
				baseLayout = null;
			}
		});
		baseLayout.addView(button);
	}
	
	
	/**
	 * This must run before removeCameraLayout, which detaches the layout from the parent stored
	 * here.
	 */
	public void setCameraLayout(ViewGroup parent) {
		parentView = parent;
		parentView.addView(baseLayout);
	}
	
	
	public void removeCameraLayout() {
		// Clearing the views also detaches the preview, which ends its surface and so releases the
		// camera in surfaceDestroyed.
		baseLayout.removeAllViews();
		parentView.removeView(baseLayout);
		baseLayout = null;
	}
	
	
	public void showTakenPhoto(Bitmap bitmap) {
		// Removing the preview ends its surface, which releases the camera before the still image
		// takes its place.
		canvas.removeView(cameraPreview);
		ImageView image = new ImageView(mainActivity);
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		image.setLayoutParams(imageLayoutParams);
		image.setImageBitmap(bitmap);
		canvas.addView(image);
		
		mainActivity.createPhotoEditDialog(subject);
	}
	
	
	public byte[] getPhotoByteArrayJPG() {
		// Returns null until a capture has been encoded.
		return this.photo;
	}
	
	
	public String getPhotoTitle() {
		return this.subject;
	}
}
