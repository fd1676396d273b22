package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalretra.lightracer3dbasic.CameraMan;
import com.zalretra.lightracer3dbasic.R;
import com.zalretra.xyzutils.FPMath;
import com.zalretra.xyzutils.ModelData3D;
import com.zalretra.xyzutils.ModelDataBuffer;
import com.zalretra.xyzutils.S3DImporter;
import com.beartronics.FP;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Point3f;

/**
 * Handles drawing the skysphere, which is centered around and follows the CameraMan to always be 
 * a set distance from the CameraMan at all times.
 */
public class SkysphereRenderer extends BaseRenderer {
	
	private ModelDataBuffer modelDataBuffer;
	
	private int textureId;
	
	// Current angle of rotation
	private int zRotation;
	private int zRotCarryOver;
	
	// The rate at which the skysphere rotates, in degrees per second (in fixed point degrees format) 
	public static final int ROTATE_RATE = 5*65536;

	public SkysphereRenderer(Context ctx, GL10 gl) {
		super(ctx);
		
		HashMap<String, ModelData3D> modelMap = S3DImporter.importS3D(ctx.getResources().openRawResource(R.raw.skysphere));
		ModelData3D sphereModel = modelMap.get("Skysphere");
		
		modelDataBuffer = new ModelDataBuffer(sphereModel, gl);
		
		reInit(gl, 0, 0);
	}

	public void draw(GL10 gl, CameraMan cameraMan) {
		Point3f cameraPos = cameraMan.pos;
		
		gl.glPushMatrix();
		{
			// Disable depth test
			gl.glDisable(GL10.GL_DEPTH_TEST);
			
			// Centered on the camera so the sphere stays at a fixed distance however far the
			// camera moves.
			gl.glTranslatex(FPMath.toFP(cameraPos.x), FPMath.toFP(cameraPos.y), FPMath.toFP(cameraPos.z));
			gl.glRotatex(zRotation, 0, 0, 65536);
			gl.glFrontFace(GL10.GL_CW);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			
			modelDataBuffer.draw(gl);
			
			// Restore GL proper
			gl.glEnable(GL10.GL_DEPTH_TEST);
		}
		gl.glPopMatrix();
	}
	
	public void update(long rfDelta) {	
		/*
		 * Prevent slowdown at low framerates, use delta to determine how far to advance
		 */
		
		// Rotation for this frame: msec times degrees per second, scaled down by 1000
		int target = FP.Mul((int)rfDelta, ROTATE_RATE);
		
		zRotation += FP.Div(target, 1000);
		
		// Keeps the angle below one full turn of 360 degrees in fixed point, so the int does not
		// keep growing.
		zRotation %= 360*65536;
	}

	@Override
	public void reInit(GL10 gl, int viewWidth, int viewHeight) {
		modelDataBuffer.reInit(gl);
		// Called on every reInit, so a new texture id is generated each time.
		int[] tmp = new int[1];
		gl.glGenTextures(1, tmp, 0);
		textureId = tmp[0];
		
		loadTexture(gl, textureId, R.drawable.neb_tex, Bitmap.Config.RGB_565, true, false);
	}

	@Override
	public void release() {
		if(modelDataBuffer != null) {
			modelDataBuffer.release();
		}
		
		modelDataBuffer = null;
	}
}
