// Stand-in for a Plane class the game imports from javax.vecmath; the vecmath 1.5.2 jar has none.
// CameraMan only creates instances (its frustum planes are never computed or read), so it is empty.
package javax.vecmath;

public class Plane {
	public Plane() {
	}
}
