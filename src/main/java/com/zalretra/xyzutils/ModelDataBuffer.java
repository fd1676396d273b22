package com.zalretra.xyzutils;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds a model's arrays in direct buffers and draws them as indexed triangles. It binds no
 * texture and changes no enables: the caller sets the texture and the front face.
 */
public class ModelDataBuffer {

	private IntBuffer vertexBuffer;
	private IntBuffer normalBuffer;
	private IntBuffer texBuffer;
	private ShortBuffer indexBuffer;
	/**
	 * The number of indices drawn, not of vertices.
	 */
	private int count;

	public ModelDataBuffer(ModelData3D data, GL10 gl) {
		vertexBuffer = BufferUtil.createDirectIntBuffer(data.vertices);
		normalBuffer = BufferUtil.createDirectIntBuffer(data.normals);
		texBuffer = BufferUtil.createDirectIntBuffer(data.tex);
		indexBuffer = BufferUtil.createDirectShortBuffer(data.indices);
		count = data.vertexCount;
	}

	/**
	 * The buffers live in client memory, so a new GL context needs nothing rebuilt.
	 */
	public void reInit(GL10 gl) {
	}

	public void draw(GL10 gl) {
		// Sizes 3 and 2 and stride 0 match ModelData3D's tightly packed x,y,z and u,v arrays.
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
		gl.glNormalPointer(GL10.GL_FIXED, 0, normalBuffer);
		// The indices are read as unsigned, so shorts that are negative in Java still address
		// vertices up to 65535.
		gl.glDrawElements(GL10.GL_TRIANGLES, count, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}

	public void release() {
		// After this, draw must not be called.
		vertexBuffer = null;
		normalBuffer = null;
		texBuffer = null;
		indexBuffer = null;
	}
}
