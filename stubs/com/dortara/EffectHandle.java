// Stand-in for the haptics SDK's effect handle base class (com.dortara.EffectHandle): holds the
// device and effect handles that the given com.dortara.android.EffectHandle subclass reads.
package com.dortara;

public class EffectHandle {
	protected int hDeviceHandle;
	protected int hEffectHandle;

	protected EffectHandle(int hDeviceHandle, int hEffectHandle) {
		this.hDeviceHandle = hDeviceHandle;
		this.hEffectHandle = hEffectHandle;
	}
}
