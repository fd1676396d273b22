package com.zalretra.xyzutils;

/**
 * One named object of a model, in 16.16 fixed point, ready for the GL_FIXED pointer calls.
 */
public class ModelData3D {

	/** x, y, z per vertex */
	public int[] vertices;

	/** x, y, z per vertex */
	public int[] normals;

	/** u, v per vertex; v = 0 is the image's top row */
	public int[] tex;

	/** three vertex indices per triangle */
	public short[] indices;

	/** the number of indices to draw, indices.length */
	public int vertexCount;
}
