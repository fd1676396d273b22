/*
 * Draws a laser sweep as three imported models: a fixed base, a cannon turned by the sweep's
 * angle, and a laser beam drawn with the same turn only while the sweep is zapping. The
 * constructor loads the Base, Cannon and Laser meshes from one raw resource. It then calls reInit,
 * which re-initialises each model buffer against the given GL and creates and loads the two
 * textures. The base and the cannon share one texture. release nulls the model buffers, so draw
 * must not be called after it.
 */
package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap.Config;

import com.zalretra.lightracer3dbasic.R;
import com.zalretra.lightracer3dbasic.maps.LaserSweep;
import com.zalretra.xyzutils.FPMath;
import com.zalretra.xyzutils.ModelData3D;
import com.zalretra.xyzutils.ModelDataBuffer;
import com.zalretra.xyzutils.S3DImporter;

import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class LaserSweepRenderer extends BaseRenderer
{
	private ModelDataBuffer baseDataBuffer;
	private ModelDataBuffer cannonDataBuffer;
	private ModelDataBuffer laserDataBuffer;
	
	private int cannonTextureId;
	private int laserTextureId;
	
	public LaserSweepRenderer(Context context, GL10 gl) throws Exception
	{
		super(context);
		
		InputStream inputStream = context.getResources().openRawResource(R.raw.laser_cannon);
		HashMap<String, ModelData3D> models = S3DImporter.importS3D(inputStream);
		
		// Each mesh is looked up by the name stored in the laser_cannon resource; a name that is
		// not there yields null from the map.
		ModelData3D model = models.get("Base");
		baseDataBuffer = new ModelDataBuffer(model, gl);

		model = models.get("Cannon");
		cannonDataBuffer = new ModelDataBuffer(model, gl);

		model = models.get("Laser");
		laserDataBuffer = new ModelDataBuffer(model, gl);

		// This override ignores width and height, so zeros are passed.
		reInit(gl, 0, 0);
	}

	public void draw(GL10 gl, LaserSweep laserSweep)
	{
		gl.glPushMatrix();
		
		// Map units are shifted into 16.16 fixed point, for example x = 10 becomes 655360 (10.0),
		// and y is negated to place map y on negative GL y.
		gl.glTranslatex(laserSweep.x << 16, -laserSweep.y << 16, 0);
		drawBase(gl);
		// The angle is negated to match the y flip above, and cannon and laser get the same
		// negated angle.
		drawCannon(gl, -laserSweep.angle);
		if (laserSweep.action == LaserSweep.ACTION_ZAPPING)
		{
			drawLaser(gl, -laserSweep.angle);
		}
		
		gl.glPopMatrix();
	}
	
	private void drawBase(GL10 gl)
	{
		// The base has no texture of its own and reuses the cannon texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, cannonTextureId);
		gl.glFrontFace(GL10.GL_CCW);
		baseDataBuffer.draw(gl);
	}
	
	private void drawCannon(GL10 gl, float angle)
	{
		// The push and pop keep this rotation local to the cannon, so the laser applies its own
		// identical rotation instead of stacking on this one.
		gl.glPushMatrix();
		gl.glRotatex(FPMath.toFP(angle), 0, 0, 1 << 16);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, cannonTextureId);
		gl.glFrontFace(GL10.GL_CCW);
		cannonDataBuffer.draw(gl);
		gl.glPopMatrix();
	}
	
	private void drawLaser(GL10 gl, float angle)
	{
		gl.glPushMatrix();
		gl.glRotatex(FPMath.toFP(angle), 0, 0, 1 << 16);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, laserTextureId);
		gl.glFrontFace(GL10.GL_CCW);
		laserDataBuffer.draw(gl);
		gl.glPopMatrix();
	}

	@Override
	public void reInit(GL10 gl, int width, int height)
	{
		baseDataBuffer.reInit(gl);
		cannonDataBuffer.reInit(gl);
		laserDataBuffer.reInit(gl);
		
		int[] tmp = new int[2];
		// One glGenTextures call supplies both names: index 0 for the cannon and base, index 1 for
		// the laser.
		gl.glGenTextures(2, tmp, 0);
		cannonTextureId = tmp[0];
		laserTextureId = tmp[1];
		
		loadTexture(gl, cannonTextureId, R.drawable.laser_cannon_tex, Config.RGB_565, true);
		loadTexture(gl, laserTextureId, R.drawable.laser_tex, Config.RGB_565, true);
	}

	@Override
	public void release()
	{
		// The null checks let release run more than once without failing.
		if (baseDataBuffer != null)
		{
			baseDataBuffer.release();
		}
		baseDataBuffer = null;
		if (cannonDataBuffer != null)
		{
			cannonDataBuffer.release();
		}
		cannonDataBuffer = null;
		if (laserDataBuffer != null)
		{
			laserDataBuffer.release();
		}
		laserDataBuffer = null;
	}

}
