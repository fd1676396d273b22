package com.dortara.android;

/**
 * Class representing a handle referencing a haptic feedback effect.
 */
public class EffectHandle extends com.dortara.EffectHandle
{
    /**
     * The constructor is protected, so outside code gets handles through Device.newEffectHandle
     * instead of building them directly.
     */
    protected EffectHandle( int deviceHandle, int effectHandle )
    {
        super( deviceHandle, effectHandle );
    }

    /**
     * Safety net so forgetting to destroy streaming effect doesn't cause a leak.
     */
    @Override
    protected void finalize()
    {
        // -1 marks an invalid device handle; 0x30000000 in the type bits marks a streaming effect
        if ( -1 != hDeviceHandle &&
             0x30000000 == (hEffectHandle & 0x30000000 ) )
        {
            // Only streaming effects on a valid device are destroyed here. Other effect types are
            // left alone during collection.
            ImmVibe.getInstance().destroyStreamingEffect( hDeviceHandle, hEffectHandle );
        }
    }

}
