package com.dortara.android;

/**
 * Class representing a haptic feedback device on the system.
 */
public class Device extends com.dortara.Device
{
    /**
     * @return Creates an Android effect handle for the provided device and effect handles.
     */
    @Override
    protected com.dortara.EffectHandle newEffectHandle( int deviceHandle, int effectHandle )
    {
        // Overriding this makes handles made by this device the Android subclass, so each one gets
        // its own finalize safety net.
        return new EffectHandle( deviceHandle, effectHandle );
    }

    /**
     * Safe-guard for forgetting to close the device before reclaiming.
     */
    @Override
    protected void finalize()
    {
        // -1 marks an invalid device handle
        if ( -1 != hDeviceHandle )
        {
            // Close runs only when the handle is not -1, so a device that is already marked
            // invalid is not closed a second time during collection.
            close();
        }
    }
}
