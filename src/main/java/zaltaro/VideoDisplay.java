package zaltaro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view that shows the server's video: the native library renders each frame through its
 * OpenGL entry points, and touches go to the listener MainActivity gives.
 */
public class VideoDisplay extends GLSurfaceView {
	public VideoDisplay(Context context, View.OnTouchListener touchListener, MainActivity activity) {
		super(context);
		setOnTouchListener(touchListener);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				NativeA3sClient.OpenGLOnSurfaceCreated();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				NativeA3sClient.OpenGLOnSurfaceChanged(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				NativeA3sClient.OpenGLOnDraw();
			}
		});
	}
}
