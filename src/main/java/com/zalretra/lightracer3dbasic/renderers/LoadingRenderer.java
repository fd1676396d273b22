/*
 * Draws the loading screen: a textured 384x256 panel centred in the viewport and, once a step
 * count is set, a flat-coloured progress bar stretched horizontally by the share of steps done.
 * The constructor builds all geometry once as direct buffers in 16.16 fixed point, then reInit
 * creates and loads the panel texture. draw swaps in a pixel-space orthographic projection with
 * depth testing off, and restores both before it returns. cleanup deletes the texture, while
 * release only drops the buffer references.
 */
package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap.Config;

import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LoadingRenderer extends BaseRenderer
{
	private static final String TAG = "LoadingRenderer";
	
	/**
	 * Four 16.16 RGBA components per vertex, about 0.34, 0.72 and 0.99 for red, green and blue,
	 * with alpha 1.0.
	 */
	private static final int[] PROGRESS_COLOR = new int[]{0x5800, 0xB800, 0xFE00, 0x10000}; 

	/**
	 * Panel size in pixels, also used by draw to centre it.
	 */
	private static final int WIDTH = 384;
	private static final int HEIGHT = 256;
	
	/**
	 * Bar offset and full size in pixels, relative to the panel's top-left corner, because y grows
	 * downward under draw's projection.
	 */
	private static final int PROGRESS_X = 16;
	private static final int PROGRESS_Y = 100;
	private static final int PROGRESS_WIDTH = 170;
	private static final int PROGRESS_HEIGHT = 15;
	
	private IntBuffer vertexBuffer;
	private ByteBuffer indexBuffer;
	private IntBuffer texBuffer;
	
    private IntBuffer progressVertexBuffer;
    private ByteBuffer progressIndexBuffer;
    private IntBuffer progressColorBuffer;
	
	private int texId;
	
	/**
	 * Total step count for the bar; zero or less hides the bar.
	 */
	private int progressSteps;
	
	public void setProgressSteps(int steps)
	{
		progressSteps = steps;
	}
	
	public LoadingRenderer(Context context, GameResources resources, GL10 gl, int width, int height)
	{
		super(context);
		
		// The corners run bottom-left, top-left, top-right, bottom-right on screen, which is
		// clockwise and matches glFrontFace(GL_CW) in draw.
		int[] vertices = new int[]
		{
			0, HEIGHT << 16, 0,
			0, 0, 0,
			WIDTH << 16, 0, 0,
			WIDTH << 16, HEIGHT << 16, 0
		};
		vertexBuffer = createDirectIntBuffer(vertices);
		
		byte[] indices = new byte[]{ 0, 1, 2, 0, 2, 3 };
		indexBuffer = createDirectByteBuffer(indices);

		// Texture v is 1.0 (0x10000) at the bottom corners and 0 at the top ones.
		int[] texCoords = new int[]
		{
			0, 0x10000,
			0, 0,
			0x10000, 0,
			0x10000, 0x10000
		};
		texBuffer = createDirectIntBuffer(texCoords);
		
		vertices = new int[]
		{
			0, PROGRESS_HEIGHT << 16, 0,
			0, 0, 0,
			PROGRESS_WIDTH << 16, 0, 0,
			PROGRESS_WIDTH << 16, PROGRESS_HEIGHT << 16, 0
		};
		progressVertexBuffer = createDirectIntBuffer(vertices);
		
		indices = new byte[]{ 0, 1, 2, 0, 2, 3 };
		progressIndexBuffer = createDirectByteBuffer(indices);

		// 16 ints: the same four RGBA components for each of the four vertices, so the bar is one
		// flat colour.
		progressColorBuffer = createDirectIntBuffer(16);
		progressColorBuffer
			.put(PROGRESS_COLOR)
			.put(PROGRESS_COLOR)
			.put(PROGRESS_COLOR)
			.put(PROGRESS_COLOR)
			;
		((Buffer) progressColorBuffer).position(0);
		
		reInit(gl, width, height);
	}
	
	public void draw(GL10 gl, int width, int height, int progressStep)
	{
		gl.glDisable(GL10.GL_DEPTH_TEST);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Top is 0 and bottom is height, so y runs downward in pixels. Only the projection matrix
		// is saved and restored, while the modelview matrix is left as set here.
		gl.glOrthox(0, width << 16, height << 16, 0, 0, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Centres the panel: an 800x480 view gives an offset of (400 - 192, 240 - 128) = (208,
		// 112).
		gl.glTranslatex(((width / 2) - (WIDTH / 2)) << 16,
				((height / 2) - (HEIGHT / 2)) << 16, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		gl.glFrontFace(GL10.GL_CW);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, indexBuffer);

		if (progressSteps > 0)
		{
			// Share of the bar to fill: step 3 of 12 gives 0.25. It is not clamped, so a step past
			// the total draws the bar wider than PROGRESS_WIDTH.
			float progress = ((float)progressStep) / progressSteps;
			
			// Texturing is switched off and the colour array on for the flat bar; both are
			// switched back afterwards for later textured draws.
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glTranslatex((PROGRESS_X) << 16,
					((PROGRESS_Y)) << 16, 0);
			// The scale comes after the translate, so the bar grows from its left edge, which
			// stays at PROGRESS_X.
			gl.glScalef(progress, 1, 1);

			gl.glVertexPointer(3, GL10.GL_FIXED, 0, progressVertexBuffer);
			gl.glColorPointer(4, GL10.GL_FIXED, 0, progressColorBuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, progressIndexBuffer);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();

		// Depth testing is switched on afterwards whatever its state was before draw.
		gl.glEnable(GL10.GL_DEPTH_TEST);

	}
	
	public void cleanup(GL10 gl)
	{
		int[] tmp = new int[]{ texId };
		// Only the panel texture is deleted; the geometry buffers are kept.
		gl.glDeleteTextures(1, tmp, 0);
	}

	@Override
	public void reInit(GL10 gl, int width, int height)
	{
		int[] tmp = new int[1];
		gl.glGenTextures(1, tmp, 0);
		texId = tmp[0];
		loadTexture(gl, texId, R.drawable.loading_tex, Config.RGB_565, false);
	}

	@Override
	public void release()
	{
		// Only the buffer references are dropped; the texture is freed by cleanup.
		vertexBuffer = null;
		indexBuffer = null;
		texBuffer = null;
		
        progressVertexBuffer = null;
        progressIndexBuffer = null;
        progressColorBuffer = null;
	}

}
