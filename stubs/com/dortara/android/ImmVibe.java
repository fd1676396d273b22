// Stand-in for the haptics SDK's native player (com.dortara.android.ImmVibe): there is no haptics
// driver here, so it holds no effects and destroying one does nothing.
package com.dortara.android;

public class ImmVibe {
	private static ImmVibe instance;

	private ImmVibe() {
	}

	public static synchronized ImmVibe getInstance() {
		if (instance == null)
			instance = new ImmVibe();
		return instance;
	}

	/** No streaming effects exist without a driver: nothing to destroy. */
	public void destroyStreamingEffect(int hDeviceHandle, int hEffectHandle) {
	}
}
