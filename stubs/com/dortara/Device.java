// Stand-in for the haptics SDK's device base class (com.dortara.Device): no haptics device is
// opened here, so the handle stays -1 (invalid). Only what the given com.dortara.android.Device
// subclass uses is present.
package com.dortara;

public class Device {
	/** Native device handle; -1 marks an invalid (closed or never opened) device. */
	protected int hDeviceHandle = -1;

	public Device() {
	}

	/** Closes the device: the handle becomes invalid. */
	public void close() {
		hDeviceHandle = -1;
	}

	/** Makes the handle object for an effect on this device; subclasses return their own kind. */
	protected EffectHandle newEffectHandle(int hDeviceHandle, int hEffectHandle) {
		return new EffectHandle(hDeviceHandle, hEffectHandle);
	}
}
