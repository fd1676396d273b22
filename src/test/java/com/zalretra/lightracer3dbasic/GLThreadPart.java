package com.zalretra.lightracer3dbasic;

import static org.junit.Assert.assertTrue;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.util.ReflectionHelpers;

/**
 * Plays what Android's GL thread and surface do for a LightRacerView, which never happens under
 * Robolectric: the renderer is drawn with the given GL until it is ready, then a 480x320 surface
 * is reported to the view's game thread.
 */
final class GLThreadPart {

	private GLThreadPart() {
	}

	/** Returns the number of frames drawn before the renderer was ready. */
	static int surfaceReady(LightRacerView view, GL10 gl) {
		// These field names must match LightRacerView's.
		WorldRenderer renderer = ReflectionHelpers.getField(view, "renderer");
		// The same order as Android's GL thread: created, changed, then frames.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 320);
		int frames = 0;
		while (!view.isRendererReady()) {
			// The bound makes a renderer that never becomes ready fail the test instead of hanging
			// it.
			assertTrue("renderer ready within 50 frames", ++frames <= 50);
			renderer.onDrawFrame(gl);
		}
		// the thread the view already made: getThread() would make another one until it runs
		LightRacerGameThread thread = ReflectionHelpers.getField(view, "thread");
		thread.setSurfaceSize(480, 320);
		thread.setSurfaceCreated(true);
		return frames;
	}
}
