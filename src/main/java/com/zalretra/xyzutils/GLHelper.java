package com.zalretra.xyzutils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Queries about the GL context in use.
 */
public class GLHelper {

	/**
	 * True if the context's extension string names the extension, or contains the given part of
	 * a name (e.g. "generate_mipmap" matches GL_SGIS_generate_mipmap).
	 */
	public static boolean checkExtension(GL10 gl, String extension) {
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		// A null string means no extension. This is a substring test, so a name also matches
		// longer names that contain it.
		return extensions != null && extensions.contains(extension);
	}
}
