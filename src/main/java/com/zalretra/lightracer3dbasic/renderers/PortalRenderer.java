/*
 * Draws a portal as two copies of one model at fixed offsets 7 and 433 along one axis, each with
 * its own rotation and both scaled by the portal's scale. A vertical portal places its halves at
 * its x position and a horizontal one at its y position. The constructor loads the Portal mesh,
 * then reInit re-initialises it against the context and loads its texture.
 */
package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap.Config;

import com.zalretra.lightracer3dbasic.R;
import com.zalretra.lightracer3dbasic.maps.Portal;
import com.zalretra.xyzutils.FPMath;
import com.zalretra.xyzutils.ModelData3D;
import com.zalretra.xyzutils.ModelDataBuffer;
import com.zalretra.xyzutils.S3DImporter;

import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class PortalRenderer extends BaseRenderer
{
	private ModelDataBuffer modelDataBuffer;
	private int textureId;
	
	public PortalRenderer(Context context, GL10 gl) throws Exception
	{
		super(context);
		
		InputStream inputStream = context.getResources().openRawResource(R.raw.portal);
		HashMap<String, ModelData3D> models = S3DImporter.importS3D(inputStream);
		ModelData3D model = models.get("Portal");
		modelDataBuffer = new ModelDataBuffer(model, gl);

		reInit(gl, 0, 0);
	}
	
	public void draw(GL10 gl, Portal portal)
	{
		// The float scale is converted to 16.16 once and shared by both halves.
		int fixedScale = FPMath.toFP(portal.scale);
		
		if (portal.isVertical)
		{
			int x = portal.position;
			
			// Vertical: both halves share x. One sits at y 7 unrotated, the other at y 433 turned
			// 180 degrees, with y negated as for other map positions.
			drawPortal(gl, x << 16, -7 << 16, 0, fixedScale);
			drawPortal(gl, x << 16, -433 << 16, 180 << 16, fixedScale);
		}
		else
		{
			int y = portal.position;
			
			// Horizontal: both halves share y. They sit at x 7 and 433, turned -270 and -90
			// degrees, which equal 90 and 270 counter-clockwise.
			drawPortal(gl, 7 << 16, -y << 16, -270 << 16, fixedScale);
			drawPortal(gl, 433 << 16, -y << 16, -90 << 16, fixedScale);
		}
	}

	/**
	 * Draws one half, scaled by scale (16.16) about its base.
	 */
	private void drawPortal(GL10 gl, int x, int y, int rotation, int scale)
	{
		gl.glPushMatrix();
		
		gl.glTranslatex(x, y, 0);
		gl.glRotatex(rotation, 0, 0, 1 << 16);
		// Because the scale is applied last, the model is scaled about its own origin before it is
		// turned and placed, so scaling does not move it.
		gl.glScalex(scale, scale, scale);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glFrontFace(GL10.GL_CCW);
		modelDataBuffer.draw(gl);
		
		gl.glPopMatrix();
	}

	@Override
	public void reInit(GL10 gl, int width, int height)
	{
		modelDataBuffer.reInit(gl);

		int[] tmp = new int[1];
		gl.glGenTextures(1, tmp, 0);
		textureId = tmp[0];
		
		loadTexture(gl, textureId, R.drawable.portal_tex, Config.RGB_565, true);
	}

	@Override
	public void release()
	{
		// The null check lets release run more than once.
		if (modelDataBuffer != null)
		{
			modelDataBuffer.release();
		}
		modelDataBuffer = null;
	}

}
