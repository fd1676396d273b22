package com.zalretra.xyzutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an S3D model: plain text, one entry per line, '#' to the end of a line is a comment.
 * <pre>
 * o Name                      starts the object Name
 * v x y z  nx ny nz  u v      a vertex of it: position, normal, texture coordinates
 * f a b c                     a triangle of it, by 0-based vertex number within the object
 * </pre>
 * Numbers are floats, converted to 16.16 fixed point. Texture v = 0 is the image's top row.
 */
public class S3DImporter {

	/**
	 * Reads every object of the stream, which it closes, into fresh arrays keyed by name.
	 * A malformed file throws IllegalArgumentException, a read failure RuntimeException.
	 */
	public static HashMap<String, ModelData3D> importS3D(InputStream in) {
		HashMap<String, ModelData3D> models = new HashMap<String, ModelData3D>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String name = null;
		ArrayList<float[]> verts = new ArrayList<float[]>();
		ArrayList<Short> inds = new ArrayList<Short>();
		int lineNumber = 0;
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				// The comment is cut before splitting, so values followed by '#' still parse.
				int hash = line.indexOf('#');
				if (hash >= 0) {
					line = line.substring(0, hash);
				}
				String[] parts = line.trim().split("\\s+");
				// Splitting an empty string gives [""], so blank and comment-only lines land here.
				if (parts[0].length() == 0) {
					continue;
				}
				if (parts[0].equals("o") && parts.length == 2) {
					if (name != null) {
						// An object is stored when the next one starts; a repeated name replaces
						// the earlier object.
						models.put(name, toModel(verts, inds));
					}
					name = parts[1];
					// toModel has already copied these into new arrays, so clearing does not touch
					// the stored model.
					verts.clear();
					inds.clear();
				}
				else if (parts[0].equals("v") && parts.length == 9 && name != null) {
					float[] v = new float[8];
					for (int i = 0; i < 8; i++) {
						v[i] = Float.parseFloat(parts[i + 1]);
					}
					verts.add(v);
				}
				else if (parts[0].equals("f") && parts.length == 4 && name != null) {
					for (int i = 1; i < 4; i++) {
						int index = Integer.parseInt(parts[i]);
						// Only vertices already read count, so a face must come after its
						// vertices.
						if (index < 0 || index >= verts.size()) {
							throw new IllegalArgumentException("S3D line " + lineNumber + ": no vertex " + index);
						}
						// Indices above 32767 become negative shorts, which GL reads as unsigned.
						inds.add((short) index);
					}
				}
				else {
					throw new IllegalArgumentException("S3D line " + lineNumber + ": " + line.trim());
				}
			}
			// The last object has no following "o" line, so it is stored here. A file with no "o"
			// line gives an empty map.
			if (name != null) {
				models.put(name, toModel(verts, inds));
			}
		}
		catch (NumberFormatException e) {
			// Bad numbers are reported with their line number.
			throw new IllegalArgumentException("S3D line " + lineNumber + ": " + e.getMessage(), e);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			try {
				// Closing the reader also closes the stream; a failure to close is ignored.
				reader.close();
			}
			catch (IOException e) {
			}
		}
		return models;
	}

	private static ModelData3D toModel(ArrayList<float[]> verts, ArrayList<Short> inds) {
		ModelData3D model = new ModelData3D();
		int n = verts.size();
		model.vertices = new int[n * 3];
		model.normals = new int[n * 3];
		model.tex = new int[n * 2];
		for (int i = 0; i < n; i++) {
			float[] v = verts.get(i);
			for (int j = 0; j < 3; j++) {
				model.vertices[i * 3 + j] = FPMath.toFP(v[j]);
				model.normals[i * 3 + j] = FPMath.toFP(v[3 + j]);
			}
			model.tex[i * 2] = FPMath.toFP(v[6]);
			model.tex[i * 2 + 1] = FPMath.toFP(v[7]);
		}
		model.indices = new short[inds.size()];
		for (int i = 0; i < model.indices.length; i++) {
			model.indices[i] = inds.get(i);
		}
		model.vertexCount = model.indices.length;
		return model;
	}
}
