// Stand-in for the GL10/GL11 context that Android's GL thread hands a GLSurfaceView.Renderer:
// under Robolectric no GL thread runs, so runs and tests play its part with this proxy. It draws
// nothing: every call returns zero, false or null, except glGen* (unique non-zero ids) and
// glGetString (a plain string).
package glstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class StubGL {
	private StubGL() {
	}

	/**
	 * A context that shows every call to observer, if not null, once the call is done (so glGen*
	 * arrays hold their ids); the observer's return value is ignored.
	 */
	public static GL11 create(final InvocationHandler observer) {
		final int[] nextId = { 1 };
		InvocationHandler defaults = (proxy, method, args) -> {
			String name = method.getName();
			if (name.startsWith("glGen") && args.length >= 2) {
				int n = (Integer) args[0];
				if (args[1] instanceof int[]) {
					for (int i = 0; i < n; i++) {
						((int[]) args[1])[(Integer) args[2] + i] = nextId[0]++;
					}
				} else if (args[1] instanceof IntBuffer) {
					IntBuffer ids = (IntBuffer) args[1];
					for (int i = 0; i < n; i++) {
						ids.put(ids.position() + i, nextId[0]++);
					}
				}
				return null;
			}
			if (name.equals("glGetString")) {
				return (Integer) args[0] == GL10.GL_EXTENSIONS ? "" : "StubGL";
			}
			if (name.equals("toString")) {
				return "StubGL";
			}
			if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			if (name.equals("equals")) {
				return proxy == args[0];
			}
			Class<?> type = method.getReturnType();
			if (type == boolean.class) {
				return false;
			}
			if (type == int.class) {
				return 0;
			}
			if (type == long.class) {
				return 0L;
			}
			if (type == float.class) {
				return 0f;
			}
			return null;
		};
		InvocationHandler handler = observer == null ? defaults : (proxy, method, args) -> {
			Object result = defaults.invoke(proxy, method, args);
			observer.invoke(proxy, method, args);
			return result;
		};
		return (GL11) Proxy.newProxyInstance(StubGL.class.getClassLoader(),
				new Class<?>[] { GL11.class }, handler);
	}
}
