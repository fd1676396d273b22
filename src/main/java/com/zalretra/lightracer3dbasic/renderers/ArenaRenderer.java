package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.R;
import com.zalretra.xyzutils.FPMath;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer for the Arena: four textured walls and a tiled floor.
 * The floor lies in the X/Y plane starting at the origin, and the
 * walls rise along the Z axis.
 */
public class ArenaRenderer extends BaseRenderer {

	// Number of times the floor tile texture repeats along each side of the floor (fixed point)
	private static final int FLOOR_REPEAT_TIMES = 20 << 16;
	
	
	// The four walls of the arena, drawn as indexed triangles (two per wall)
	private IntBuffer wallVertexBuffer;
	private ByteBuffer wallIndexBuffer;
	private IntBuffer wallTexBuffer;
	
	// The floor is drawn as two indexed triangles
	
	private IntBuffer floorVertexBuffer;
	private ByteBuffer floorIndexBuffer;
	private IntBuffer floorTexBuffer;
	
	// "Advanced graphics" enables blending of the floor and loads the floor texture as ARGB_8888
	private boolean advancedGraphics;
	
	// Texture resources
	private int wallTextureId;
	private int floorTextureId;
	
	private boolean blue;
			
	/**
	 * Create the renderer
	 * @param context
	 * @param gl
	 * @param width the X dimension of the box
	 * @param length the Y dimension of the box
	 * @param height the Z dimension of the box
	 * @param blue true if we're rendering in blue, false if we're rendering in green
	 * @param advancedGraphicsEnabled true to blend the floor and use a higher quality floor texture
	 */
	public ArenaRenderer(Context context, GL10 gl, int width, int length, int height, boolean blue, boolean advancedGraphicsEnabled) {
		super(context);
		
		this.blue = blue;
		this.advancedGraphics = advancedGraphicsEnabled;
		
		// Dimensions are converted to 16.16 fixed point for GL_FIXED vertex data, e.g. 100 becomes
		// 6553600.
		width <<= 16;
		length <<= 16;
		height <<= 16;
		
		// The blue arena uses the second half of the wall texture, the green arena the first half
		int wallTextureInset = (blue ? FPMath.HALF : 0);

		// ------ floor -------
		
		int[] floorVertexData = new int[] {
			     0, 	 0,	 0,
			     0, length,	 0,
			 width, length,	 0,
			 width,		 0,	 0,
		};
						
		floorVertexBuffer = createDirectIntBuffer(floorVertexData);
		
		byte[] floorIndexData = new byte[] {
				0, 1, 2,
				0, 2, 3
		};

		floorIndexBuffer = createDirectByteBuffer(floorIndexData);			
		
		// Texture coordinates above 1.0 make the repeating floor texture tile 20 times along each
		// side.
		int[] floorTexData = new int[] {
				0,		FLOOR_REPEAT_TIMES,
				0,		0,
				FLOOR_REPEAT_TIMES,		0,
				FLOOR_REPEAT_TIMES,		FLOOR_REPEAT_TIMES
		};

		floorTexBuffer = createDirectIntBuffer(floorTexData);
		
		// -------- walls --------

		int[] wallVertexData = new int[] {
				0, 		0, 		0,		// four quads, one per wall
				0, 		0, 		height,
		 		0,      length, height,
			 	0, 		length, 0,
			 		 
			 	0, 		length,	0,
		 		0,      length, height,
		 		width, 	length, height,
		 		width, 	length, 0,
		 		
		 		width, 	length,	0,
		 		width,  length, height,
		 		width,  0,      height,
				width, 	0, 		0,
				 		
		 		width, 	0,      0,
	 			width, 	0,      height,
	    		0,      0,      height,
		 		0, 		0, 		0,
		};
		
		wallVertexBuffer = createDirectIntBuffer(wallVertexData);
		
		byte[] wallIndexData = new byte[] {
			0, 1, 2,
			0, 2, 3,
			4, 5, 6,
			4, 6, 7,
			8, 9, 10,
			8, 10, 11,
			12, 13, 14,
			12, 14, 15,
		};
		
		wallIndexBuffer = createDirectByteBuffer(wallIndexData);
		
		// Each wall spans half the texture horizontally and its full height, in 16.16 fixed point.
		int hRepeats = FPMath.HALF;
		int one = 1 << 16;
		
		int[] wallTexData = new int[] {
				wallTextureInset, 			  0,
				wallTextureInset + hRepeats,  0,
				wallTextureInset + hRepeats,  one,
				wallTextureInset, 			  one,
			     		
				wallTextureInset, 			  0,
				wallTextureInset + hRepeats,  0,
				wallTextureInset + hRepeats,  one,
				wallTextureInset, 			  one,
				    		 
				wallTextureInset, 			  0,
				wallTextureInset + hRepeats,  0,
				wallTextureInset + hRepeats,  one,
				wallTextureInset, 			  one,
			    		 
				wallTextureInset, 			  0,
				wallTextureInset + hRepeats,  0,
				wallTextureInset + hRepeats,  one,
				wallTextureInset, 			  one,
		};
		
		wallTexBuffer = createDirectIntBuffer(wallTexData);

		// The initial texture load uses this constructor's advanced-graphics flag.
		reInit(gl, 0,0,advancedGraphicsEnabled);
	}
	
	/**
	 * Draw the Arena
	 */
	public void draw(GL10 gl) {
		
		gl.glPushMatrix();

		// Shifts the arena its full height down the Y axis before drawing.
		gl.glTranslatex(0, -(LightRacerConstants.ARENA_HEIGHT << 16), 0);

		// Clockwise winding is set here to match the order of the index data for both walls and
		// floor.
		gl.glFrontFace(GL10.GL_CW);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, wallTextureId);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, wallTexBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, wallVertexBuffer);
		// 8 triangles of 3 indices each, matching the wall index array.
		gl.glDrawElements(GL10.GL_TRIANGLES, 8 * 3, GL10.GL_UNSIGNED_BYTE, wallIndexBuffer);
		
		if (advancedGraphics) {
			// Blending is on only for the floor draw and is switched off again so later draws are
			// not blended.
			gl.glEnable(GL10.GL_BLEND);
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, floorTextureId);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, floorTexBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, floorVertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, floorIndexBuffer);
		
		if (advancedGraphics) {
			gl.glDisable(GL10.GL_BLEND);
		}
		
		gl.glPopMatrix();
	}

	/**
	 * This overload reloads the floor at the quality last set.
	 */
	@Override
	public void reInit(GL10 gl, int width, int height) {
		reInit(gl, width, height, advancedGraphics);
	}
	
	public void reInit(GL10 gl, int width, int height, boolean advancedGraphicsEnabled) {
		
		this.advancedGraphics = advancedGraphicsEnabled;
		
		// Texture ids are generated afresh on every reInit, so the previous ids stop being used
		// after a context reload.
		int[] textures = new int[2];
		gl.glGenTextures(2, textures, 0);
		wallTextureId = textures[0];
		floorTextureId = textures[1];
		
		loadTexture(gl, wallTextureId, R.drawable.arena_wall_tex, Bitmap.Config.RGB_565, false, false);
		if (advancedGraphicsEnabled) {
			if (blue) {
				loadRepeatingTexture(gl, floorTextureId, R.drawable.arena_floor_tile_blue_tex, Bitmap.Config.ARGB_8888, true);
			} else {
				loadRepeatingTexture(gl, floorTextureId, R.drawable.arena_floor_tile_green_tex, Bitmap.Config.ARGB_8888, true);
			}
		} else {
			if (blue) {
				loadRepeatingTexture(gl, floorTextureId, R.drawable.arena_floor_tile_blue_tex, Bitmap.Config.RGB_565, true);
			} else {
				loadRepeatingTexture(gl, floorTextureId, R.drawable.arena_floor_tile_green_tex, Bitmap.Config.RGB_565, true);
			}
		}
	}
	
	@Override
	public void release() {
		wallVertexBuffer = null;
		wallIndexBuffer = null;
		wallTexBuffer = null;
		floorVertexBuffer = null;
		floorIndexBuffer = null;
		floorTexBuffer = null;
	}

}
