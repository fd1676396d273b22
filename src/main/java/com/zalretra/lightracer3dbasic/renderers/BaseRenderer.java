package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.opengl.GLUtils;
import android.util.Log;

import com.zalretra.bitmaputils.UnscaledBitmapLoader;
import com.zalretra.bitmaputils.UnscaledBitmapLoaderFactory;
import com.zalretra.lightracer3dbasic.CameraMan;
import com.zalretra.xyzutils.BufferUtil;
import com.zalretra.xyzutils.GLHelper;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * An abstract class that all renderers will extend.
 */
public abstract class BaseRenderer {

	private static final String TAG = "BaseRenderer";

	protected Context context;
	private Vector3f upAux;
	private Vector3f lookAt;
	private Vector3f objToCamProj;
	private Vector3f objToCam;
	private float angleCosine;

	/**
	 * Common constructor for renderers
	 * @param context the context to use
	 */
	public BaseRenderer(Context context) {
		this.context=context;
	}

	
	/**
	 * Delegates to BufferUtil; the returned buffer's byte order and position are whatever
	 * BufferUtil sets.
	 */
	protected IntBuffer createDirectIntBuffer(int[] coords) {
		return BufferUtil.createDirectIntBuffer(coords);
	}
	
	/**
	 * Utility function to create a direct short buffer
	 * @param coords
	 * @return the new buffer
	 */
	protected ShortBuffer createDirectShortBuffer(short[] coords) {
		return BufferUtil.createDirectShortBuffer(coords);
	}

	/**
	 * Utility function to create a direct byte buffer
	 * @param coords
	 * @return the new buffer
	 */
	protected ByteBuffer createDirectByteBuffer(byte[] coords) {
		return BufferUtil.createDirectByteBuffer(coords);
	}
	
	protected IntBuffer createDirectIntBuffer(int size) {
		return BufferUtil.createDirectIntBuffer(size);
	}

	/**
	 * Utility function to create a direct short buffer
	 * @param size
	 * @return the new buffer
	 */
	protected ShortBuffer createDirectShortBuffer(int size) {
		return BufferUtil.createDirectShortBuffer(size);
	}

	/**
	 * Utility function to create a direct byte buffer
	 * @param size
	 * @return the new buffer
	 */
	protected ByteBuffer createDirectByteBuffer(int size) {
		return BufferUtil.createDirectByteBuffer(size);
	}
	/**
	 * Utility function to create a direct byte buffer
	 * @param coords
	 * @return the new buffer
	 */
	protected ByteBuffer createDirectIntByteBuffer(int[] coords) {
		return BufferUtil.createDirectIntByteBuffer(coords);
	}

	/**
	 * Utility function to create a direct byte buffer
	 * @param coords
	 * @return the new buffer
	 */
	protected ByteBuffer createDirectShortByteBuffer(short[] coords) {
		return BufferUtil.createDirectShortByteBuffer(coords);
	}



	/**
	 * Returns a buffer holding source repeated times times in a row, as done by BufferUtil.
	 */
	protected IntBuffer multiplyDirectIntBuffer(int times, int[] source) {
		return BufferUtil.multiplyDirectIntBuffer(times, source);
	}

	/**
	 * Writes source into dest times times, starting at dest's current position.
	 */
	protected void repeatToBuf(int times, int[] source, IntBuffer dest) {
		BufferUtil.repeatToBuf(times, source, dest);
	}

	/**
	 * Utility function to initialize a texture.
	 * @param gl The OpenGL ES handle
	 * @param textureId The texture id to initialize
	 * @param resourceId The resource id of the texture
	 * @param config The bitmap config to use
	 * @param generateMipmap True if a mipmap should be generated
	 */

	public void loadTexture(GL10 gl, int textureId, int resourceId, Config config, boolean generateMipmap, boolean linear) {
		loadTexture(gl, context, textureId, resourceId, config, generateMipmap, linear);
	}

	/**
	 * Utility function to initialize a texture.
	 * @param gl The OpenGL ES handle
	 * @param textureId The texture id to initialize
	 * @param resourceId The resource id of the texture
	 * @param config The bitmap config to use
	 * @param generateMipmap True if a mipmap should be generated
	 */

	public void loadTexture(GL10 gl, int textureId, int resourceId, Config config, boolean generateMipmap) {
		loadTexture(gl, context, textureId, resourceId, config, generateMipmap, false);
	}

	/**
	 * Utility function to initialize a texture.
	 * @param gl The OpenGL ES handle
	 * @param context The context to use for loading the bitmap
	 * @param textureId The texture id to initialize
	 * @param resourceId The resource id of the texture
	 * @param config The bitmap config to use
	 * @param generateMipmap True if a mipmap should be generated
	 */
	public static void loadTexture(GL10 gl, Context context, int textureId, int resourceId, Config config, boolean generateMipmap, boolean linear) {
		// Binds first so every parameter and image call below applies to textureId.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// GL_REPLACE makes texels replace the fragment colour, so vertex colour and lighting don't
		// tint this texture.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// Loaded after the parameters are set; it always comes back as a fresh copy in config and
		// is recycled at the end of this method.
		Bitmap bitmap = loadBitmap(context, resourceId, config);
		if (generateMipmap) {
			if (linear) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
			}
			else {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
			}
			// Hardware mipmap generation needs both a GL11 context and the generate_mipmap
			// extension; otherwise the levels are built on the CPU.
			if (gl instanceof GL11 && GLHelper.checkExtension(gl, "generate_mipmap")) {
				//GL11
				Log.d(TAG, "Using GL11 mipmap generation");
				// GL_GENERATE_MIPMAP must be on before level 0 is uploaded, or the lower levels
				// are not derived from it.
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				checkErrors(gl);
			}
			else {
				//GL10 - build mipmaps manually
				buildMipmaps(gl, bitmap, textureId);
			}
		}
		else {
			// Turns generation off explicitly, since the flag belongs to the texture object and
			// may still be on from an earlier load with this id.
			if (gl instanceof GL11 && GLHelper.checkExtension(gl, "generate_mipmap")) {
				//GL11
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_FALSE);
			}
			if (linear) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			}
			else {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			}
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			checkErrors(gl);
		}
		// Safe only because texImage2D copied the pixels into GL. In the manual path buildMipmaps
		// may already have recycled this bitmap.
		bitmap.recycle();
	}

	/**
	 * Utility function to initialize a repeating texture.
	 * @param gl The OpenGL ES handle
	 * @param textureId The texture id to initialize
	 * @param resourceId The resource id of the texture
	 * @param generateMipmap True if a mipmap should be generated
	 */
	
	public void loadRepeatingTexture(GL10 gl, int textureId, int resourceId, Config config, boolean generateMipmap) {
		loadRepeatingTexture(gl, context, textureId, resourceId, config, generateMipmap);
	}

	/**
	 * Utility function to initialize a repeating texture.
	 * @param gl The OpenGL ES handle
	 * @param context The context to use for decoding the bitmap
	 * @param textureId The texture id to initialize
	 * @param resourceId The resource id of the texture
	 * @param generateMipmap True if a mipmap should be generated
	 */
	public static void loadRepeatingTexture(GL10 gl, Context context, int textureId, int resourceId, Config config, boolean generateMipmap) {
		// Same sequence as loadTexture, but with GL_REPEAT wrapping so the texture can tile when
		// coordinates go outside 0..1.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		Bitmap bitmap = loadBitmap(context, resourceId, config);
		if (generateMipmap) {
			// With mipmaps the repeating version always uses trilinear minification; there is no
			// linear flag here.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
			if (gl instanceof GL11 && GLHelper.checkExtension(gl, "generate_mipmap")) {
				//GL11
				Log.d(TAG, "Using GL11 mipmap generation");
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				checkErrors(gl);
			}
			else {
				//GL10 - build mipmaps manually
				buildMipmaps(gl, bitmap, textureId);
			}
		}
		else {
			if (gl instanceof GL11 && GLHelper.checkExtension(gl, "generate_mipmap")) {
				//GL11
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_FALSE);
			}
			// Without mipmaps the minification filter is always nearest.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			checkErrors(gl);
		}
		bitmap.recycle();
	}

	/**
	 * Load a bitmap from a resource, check it, and return it.
	 * @param context
	 * @param resourceId
	 * @return The loaded bitmap
	 */
	
	public static Bitmap loadBitmap(Context context, int resourceId, Config config) {
		// Throws RuntimeException if decoding fails, so the caller never receives null.
		Bitmap bitmap=null;
		boolean recode=false;
		UnscaledBitmapLoader bmLoader=UnscaledBitmapLoaderFactory.getUnscaledBitmapLoader();
		bitmap=bmLoader.loadBitmap(context, resourceId, config);
		if (bitmap==null) {
			Log.e(TAG, "Bitmap could not be decoded!");
			throw new RuntimeException("Bitmap could not be decoded!");
		}
		// A null config means the decoded format is unknown, so the bitmap has to be recoded into
		// a known format.
		if (bitmap.getConfig()==null) {
			//Recode it
			recode=true;
			Log.w(TAG, "Bitmap config is null - recoding");
		}
		else {
			//Recode it anyway
			recode=true;
			// A mismatch is only logged, because the copy below converts to config anyway.
			if (config.compareTo(bitmap.getConfig())!=0) {
				//Just log it
				Log.w(TAG, "Bitmap configs do not match - config="+config.name()+", decoded="+bitmap.getConfig().name());
			}
		}
		//Recode it, if necessary
		if (recode) {
			// copy produces an immutable bitmap in config; the decoded original is recycled at
			// once to release its pixel memory.
			Bitmap newBitmap=bitmap.copy(config, false);
			bitmap.recycle();
			bitmap=newBitmap;
		}
		return bitmap;
	}


	/**
	 * Re-initialize the receiver.
	 * @param gl The OpenGL handle to use
	 * @param width The width of the model to create
	 * @param height The height of the model to create 
	 */
	abstract public void reInit(GL10 gl, int width, int height);

	/**
	 * Release the receiver's resources.
	 */
	abstract public void release();



	/**
	 * Assuming the base orientation is facing in the positive z axis, apply 
	 * a rotation to make the item face the camera.
	 * @param gl The OpenGL ES handle to use
	 * @param camPos The camera position
	 * @param objPos The object position
	 * @param up The up vector
	 */
	protected void billboard(GL10 gl, Tuple3f camPos, Tuple3f objPos, Vector3f up) {

		// Work vectors are created on first use and then reused, so per-frame billboarding
		// allocates nothing. This makes the method non-reentrant across threads.
		if (lookAt==null) lookAt=new Vector3f();
		if (objToCam==null) objToCam = new Vector3f();
		if (objToCamProj==null) objToCamProj=new Vector3f();
		if (upAux==null) upAux = new Vector3f();

		// objToCamProj is the vector in world coordinates from the local origin to the camera projected in the XZ plane
		objToCamProj.sub(camPos, objPos);
		// Zeroing y limits the first rotation to yaw about the vertical axis; the tilt is applied
		// separately below.
		objToCamProj.y=0;

		// this is the original lookAt vector for the object in world coordinates
		lookAt.set(0,0,1);  		

		// normalize both vectors to get the cosine directly afterwards
		objToCamProj.normalize(); 

		// easy fix to determine wether the angle is negative or positive
		// for positive angles upAux will be a vector pointing in the 
		// positive y direction, otherwise upAux will point downwards
		// effectively reversing the rotation.

		upAux.cross(lookAt, objToCamProj);

		// compute the angle
		angleCosine = lookAt.dot(objToCamProj);

		// perform the rotation. The if statement is used for stability reasons
		// if the lookAt and objToCamProj vectors are too close together then 
		// |angleCosine| could be bigger than 1 due to lack of precision
		if ((angleCosine < 0.9999F) && (angleCosine > -0.9999F))
			gl.glRotatef((float) (Math.acos(angleCosine)*180.0/3.14),  upAux.x, upAux.y, upAux.z);

		// Full 3D direction to the camera; its angle to the XZ projection gives the pitch.
		objToCam.sub(camPos, objPos);
		objToCam.normalize();

		// objToCamProj was normalized above. If the camera is directly above the object, the
		// projection is zero and normalizing it yields NaN, which fails both range checks, so no
		// rotation is applied.
		angleCosine = objToCamProj.dot(objToCam);

		if ((angleCosine < 0.9999F) && (angleCosine > -0.9999F)) {
			// acos only returns a magnitude, so the sign of y picks the rotation direction about
			// the x axis.
			if (objToCam.y<0) {
				gl.glRotatef((float) (Math.acos(angleCosine)*180.0/3.14),  1, 0, 0);
			}
			else {
				gl.glRotatef((float) (Math.acos(angleCosine)*180.0/3.14),  -1, 0, 0);
			}
		}

	}

	/**
	 * Build mipmaps manually
	 * @param gl
	 * @param bitmap
	 */
	private static void buildMipmaps(GL10 gl, Bitmap bitmap, int textureId) {
		Log.d(TAG, "Building mipmaps manually");
		// Each pass uploads one level and then halves both sides. Example: 64x16 gives levels
		// 64x16, 32x8, 16x4, 8x2, 4x1, and the loop stops once a side reaches 1.
		int level = 0;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		while (height >= 1 || width >= 1) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
			checkErrors(gl);
			// Stops once either side reaches 1, so a non-square texture never gets levels where
			// only the longer side keeps shrinking.
			if (height == 1 || width == 1) {
				// The last level's pixels are in GL now.
				bitmap.recycle();
				break;
			}

			level++;
			height /= 2;
			width /= 2;
			Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);
			// Each intermediate bitmap is recycled after scaling, and this includes the bitmap
			// passed in by the caller.
			bitmap.recycle();
			bitmap = bitmap2;
		}
	}

	/**
	 * Look for errors
	 * @param gl
	 */
	public static void checkErrors(GL10 gl) {
		// Only one error flag is read per call, and problems are logged, not thrown, so rendering
		// continues.
		int err = gl.glGetError();
		if (err!=GL10.GL_NO_ERROR) {
			if (err==GL10.GL_OUT_OF_MEMORY) {
				Log.e(TAG, "********** OpenGL Out Of Memory *********");
			}
			else {
				Log.e(TAG, "********** OpenGL Error Code "+err+" **********");
			}
		}
	}

	/**
	 * Performs no culling: it always returns true whatever the arguments.
	 */
	protected boolean isInView(CameraMan cameraMan, int x, int y, int z, int width, int depth, int height) {
		return true;
	}
}
