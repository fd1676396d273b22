/*
 * Draws power lines: two emitter models at the ends of each line, using the normal or the charged
 * texture according to the line's action, plus a lightning mesh while zapping. The lightning has
 * POWER_MODELS animation frames, loaded from one resource as direct client-side arrays and picked
 * by the line's lightningFrame; the emitter uses a ModelDataBuffer. A power box is four lines that
 * share corner emitters. Its draw keeps a flag per corner, so an emitter already drawn for a
 * charging or zapping line is not drawn again in the normal state. reInit recreates all three
 * textures, and release nulls the buffers.
 */
package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap.Config;

import com.zalretra.lightracer3dbasic.R;
import com.zalretra.lightracer3dbasic.maps.PowerBox;
import com.zalretra.lightracer3dbasic.maps.PowerLine;
import com.zalretra.xyzutils.FPMath;
import com.zalretra.xyzutils.ModelData3D;
import com.zalretra.xyzutils.ModelDataBuffer;
import com.zalretra.xyzutils.S3DImporter;

import java.io.InputStream;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class PowerLineRenderer extends BaseRenderer
{
	/**
	 * Number of lightning frames; the power resource must hold meshes named Power1 through Power7.
	 */
	public static final int POWER_MODELS = 7;
	
	private IntBuffer[] powerVertexBuffer;
	private ShortBuffer[] powerIndexBuffer;
	private IntBuffer[] powerTexBuffer;
	private IntBuffer[] powerNormalBuffer;
	private int[] powerVertexCount;
	private int powerTextureId;
	
	private ModelDataBuffer emitterDataBuffer;
	private int emitterNormalTextureId;
	private int emitterChargedTextureId;
	
	/**
	 * Height of the lightning above the map plane: 13.4 in 16.16 fixed point.
	 */
	private static final int POWER_Z = FPMath.toFP(13.4f);
	
	public PowerLineRenderer(Context context, GL10 gl) throws Exception
	{
		super(context);
		
		InputStream inputStream = context.getResources().openRawResource(R.raw.emitter);
		HashMap<String, ModelData3D> models = S3DImporter.importS3D(inputStream);
		ModelData3D model = models.get("Emitter");
		emitterDataBuffer = new ModelDataBuffer(model, gl);
		
		// reInit only touches the emitter buffer and the textures, so it can run before the
		// lightning arrays below are built.
		reInit(gl, 0, 0);
		
		inputStream = context.getResources().openRawResource(R.raw.power);
		models = S3DImporter.importS3D(inputStream);
		powerVertexBuffer = new IntBuffer[POWER_MODELS];
		powerIndexBuffer = new ShortBuffer[POWER_MODELS];
		powerTexBuffer = new IntBuffer[POWER_MODELS];
		powerNormalBuffer = new IntBuffer[POWER_MODELS];
		powerVertexCount = new int[POWER_MODELS];
		for (int i = 0; i < POWER_MODELS; ++i)
		{
			// Frame i is read from the mesh named "Power" + (i + 1), so frame 0 comes from Power1.
			model = models.get("Power" + (i + 1));
			powerVertexBuffer[i] = createDirectIntBuffer(model.vertices);
			powerIndexBuffer[i] = createDirectShortBuffer(model.indices);
			powerTexBuffer[i] = createDirectIntBuffer(model.tex);
			powerNormalBuffer[i] = createDirectIntBuffer(model.normals);
			// vertexCount is later used as the index count for glDrawElements.
			powerVertexCount[i] = model.vertexCount;
		}
	}

	public void draw(GL10 gl, PowerLine powerLine)
	{
		// A single line always gets both emitters; the lightning is added only while zapping.
		drawEmitters(gl, powerLine);
		if (powerLine.action == PowerLine.ACTION_ZAPPING)
		{
			drawLightning(gl, powerLine);
		}
	}

	public void draw(GL10 gl, PowerBox powerBox)
	{
		 // Neighbouring lines share an emitter; track which ones are already drawn
		 boolean[] emitters = new boolean[4];
		
		 PowerLine[] powerLines = powerBox.powerLines;

		 for (int c = 0; c < 4; ++c)
		 {
			 PowerLine powerLine = powerLines[c];
			 byte action = powerLine.action;
			 // Only charging or zapping lines draw in this pass, always with the charged texture,
			 // and they mark their corners so the idle pass skips them.
			 if (action == PowerLine.ACTION_CHARGING || action == PowerLine.ACTION_ZAPPING)
			 {
				 switch (c)
				 {
				 case 0:
					 drawEmitters(gl, powerLine);
					 emitters[0] = true;
					 emitters[1] = true;
					 break;

				 case 1:
					 if (emitters[1])
					 {
						 drawEmitter2(gl, powerLine);
					 }
					 else
					 {
						 drawEmitters(gl, powerLine);
						 emitters[1] = true;
					 }
					 emitters[2] = true;
					 break;

				 case 2:
					 if (emitters[2])
					 {
						 drawEmitter1(gl, powerLine);
					 }
					 else
					 {
						 drawEmitters(gl, powerLine);
						 emitters[2] = true;
					 }
					 emitters[3] = true;
					 break;

				 case 3:
					 if (!emitters[0] && !emitters[3])
					 {
						 drawEmitters(gl, powerLine);
					 }
					 else if (!emitters[0])
					 {
						 drawEmitter1(gl, powerLine);
					 }
					 else if (!emitters[3])
					 {
						 drawEmitter2(gl, powerLine);
					 }
					 emitters[0] = true;
					 emitters[3] = true;
					 break;
				 }
			 }
		 }
		 
		 // Draw remaining emitters in normal state
		 for (int c = 0; c < 4; ++c)
		 {
			 if (!emitters[0]) drawEmitter1(gl, powerLines[0]);
			 if (!emitters[1]) drawEmitter1(gl, powerLines[1]);
			 if (!emitters[2]) drawEmitter2(gl, powerLines[2]);
			 if (!emitters[3]) drawEmitter2(gl, powerLines[3]);
		 }

		 // Draw Lightning
		 for (int c = 0; c < 4; ++c)
		 {
			 PowerLine powerLine = powerLines[c];
			 // Lightning comes after all emitters, and a frame of -1 means no mesh is drawn.
			 if (powerLine.action == PowerLine.ACTION_ZAPPING && powerLine.lightningFrame > -1)
			 {
				 drawLightning(gl, powerLine);
			 }
		 }
	}

	private void drawEmitter1(GL10 gl, PowerLine powerLine)
	{
		int textureId = emitterNormalTextureId;
		byte action = powerLine.action;
		if (action == PowerLine.ACTION_CHARGING || action == PowerLine.ACTION_ZAPPING)
		{
			textureId = emitterChargedTextureId;
		}

		// Draw emitters
		int x = powerLine.x;
		int y = powerLine.y;
		// x and y are the line's centre and size is its full length. For example, y = 100 and size
		// = 60 give startY = 70 and emitter1 at 85.
		int size = powerLine.size;
	
		int emitterX1;
		int emitterY1;
		
		if (powerLine.isVertical)
		{
			int startY = y - (size / 2);
			emitterX1 = x;
			emitterY1 = startY + 15;
		}
		else
		{
			int startX = x - (size / 2);
			emitterX1 = startX + 15;
			emitterY1 = y;
		}
		
		// The position is shifted into 16.16 with y negated, as for all map positions here.
		drawEmitter(gl, emitterX1 << 16, -emitterY1 << 16, textureId);
	}

	private void drawEmitter2(GL10 gl, PowerLine powerLine)
	{
		int textureId = emitterNormalTextureId;
		byte action = powerLine.action;
		if (action == PowerLine.ACTION_CHARGING || action == PowerLine.ACTION_ZAPPING)
		{
			textureId = emitterChargedTextureId;
		}

		// Draw emitters
		int x = powerLine.x;
		int y = powerLine.y;
		int size = powerLine.size;
	
		int emitterX2;
		int emitterY2;

		if (powerLine.isVertical)
		{
			int startY = y - (size / 2);
			emitterX2 = x;
			// Same example: 70 + 60 - 15 puts emitter2 at 115.
			emitterY2 = startY + size - 15;
		}
		else
		{
			int startX = x - (size / 2);
			emitterX2 = startX + size - 15;
			emitterY2 = y;
		}
		
		drawEmitter(gl, emitterX2 << 16, -emitterY2 << 16, textureId);
	}

	private void drawEmitters(GL10 gl, PowerLine powerLine)
	{
		int textureId = emitterNormalTextureId;
		byte action = powerLine.action;
		if (action == PowerLine.ACTION_CHARGING || action == PowerLine.ACTION_ZAPPING)
		{
			textureId = emitterChargedTextureId;
		}

		// Draw emitters
		int x = powerLine.x;
		int y = powerLine.y;
		int size = powerLine.size;
	
		int emitterX1;
		int emitterY1;

		int emitterX2;
		int emitterY2;

		if (powerLine.isVertical)
		{
			// Integer halving truncates, so for an odd size such as 61 the line reaches 31 units
			// past the centre but only 30 before it.
			int startY = y - (size / 2);
			int endY = startY + size;
			emitterX1 = x;
			emitterY1 = startY + 15;
			emitterX2 = x;
			emitterY2 = endY - 15;
		}
		else
		{
			int startX = x - (size / 2);
			int endX = startX + size;
			emitterX1 = startX + 15;
			emitterY1 = y;
			emitterX2 = endX - 15;
			emitterY2 = y;
		}
		
		drawEmitter(gl, emitterX1 << 16, -emitterY1 << 16, textureId);
		drawEmitter(gl, emitterX2 << 16, -emitterY2 << 16, textureId);
	}

	private void drawEmitter(GL10 gl, int x, int y, int textureId)
	{
		gl.glPushMatrix();
		gl.glTranslatex(x, y, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glFrontFace(GL10.GL_CCW);
		emitterDataBuffer.draw(gl);
		gl.glPopMatrix();
	}
	
	private void drawLightning(GL10 gl, PowerLine powerLine)
	{
		gl.glPushMatrix();
		
		// Vertical lightning uses the mesh as it is, or turned 180 degrees when reversed;
		// horizontal lightning turns 270 degrees, or 90 when reversed. With no frame no transform
		// is applied, but the push and pop still balance.
		if (powerLine.isVertical)
		{
			if (powerLine.lightningFrame > -1)
			{
				int scale = FPMath.toFP(powerLine.lightningScale);

				gl.glTranslatex(powerLine.x << 16, -powerLine.y << 16, POWER_Z);
				if (powerLine.reverseOrientation)
				{
					gl.glRotatex(180 << 16, 0, 0, 1 << 16);
				}
				gl.glScalex(scale, scale, scale);
			}
		}
		else
		{
			if (powerLine.lightningFrame > -1)
			{
				int scale = FPMath.toFP(powerLine.lightningScale);

				gl.glTranslatex(powerLine.x << 16, -powerLine.y << 16, POWER_Z);
				gl.glRotatex(powerLine.reverseOrientation ? (90 << 16) : (270 << 16), 0, 0, 1 << 16);
				gl.glScalex(scale, scale, scale);
			}
		}
			
		// lightningFrame indexes the frame arrays, so any value above -1 must be below
		// POWER_MODELS.
		int modelNumber = powerLine.lightningFrame;
		if (modelNumber > -1)
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, powerTextureId);
			gl.glFrontFace(GL10.GL_CCW);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, powerTexBuffer[modelNumber]);
			gl.glNormalPointer(GL10.GL_FIXED, 0, powerNormalBuffer[modelNumber]);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, powerVertexBuffer[modelNumber]);
			// The stored vertexCount serves as the number of short indices to read.
			gl.glDrawElements(GL10.GL_TRIANGLES, powerVertexCount[modelNumber], GL10.GL_UNSIGNED_SHORT, powerIndexBuffer[modelNumber]);
		}
		
		gl.glPopMatrix();
	}

	@Override
	public void reInit(GL10 gl, int width, int height)
	{
		emitterDataBuffer.reInit(gl);

		int[] tmp = new int[3];
		// One call supplies all three names: index 0 for the normal emitter, 1 for the charged
		// emitter and 2 for the lightning.
		gl.glGenTextures(3, tmp, 0);
		emitterNormalTextureId = tmp[0];
		emitterChargedTextureId = tmp[1];
		powerTextureId = tmp[2];
		
		loadTexture(gl, emitterNormalTextureId, R.drawable.emitter_normal_tex, Config.RGB_565, true);
		loadTexture(gl, emitterChargedTextureId, R.drawable.emitter_charged_tex, Config.RGB_565, true);
		loadTexture(gl, powerTextureId, R.drawable.power_tex, Config.RGB_565, true);
	}

	@Override
	public void release()
	{
		if (emitterDataBuffer != null)
		{
			emitterDataBuffer.release();
		}
		emitterDataBuffer = null;
		
		// The lightning frames are plain direct buffers, so release only drops their references.
		powerVertexBuffer = null;
		powerIndexBuffer = null;
		powerTexBuffer = null;
		powerNormalBuffer = null;
	}

}
