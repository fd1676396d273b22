package com.dortara;

/**
 * Helper class holding the parameters of a waveform effect.
 */

public class WaveformEffectDefinition
{
    /**
     * Creates a WaveformEffectDefinition object using the given parameters.
     *
     * @param data Array containing PCM sample data to be played back.
     * @param size Size of valid data in the given array (might be smaller).
     * @param rate Sample rate of the data in Hz.
     * @param bitDepth Bit depth (bits per sample) of the sample data.
     * @param magnitude Magnitude of the effect (for scaling/mixing).
     * @param actuatorIndex Index of the actuator on the device to play data on.
     */
    public WaveformEffectDefinition( byte[] data, int size, int rate,
        int bitDepth, int magnitude, int actuatorIndex )
    {
        // Each setter only stores the value given, so the constructor keeps whatever it receives:
        // data may be null, size may be larger or smaller than the array, and rate, bit depth,
        // magnitude and actuator index are not range-checked here.
        setData( data );
        // The size counts the valid bytes at the start of data, so bytes past it are ignored. For
        // example, a 1000-byte buffer with size 800 uses only the first 800 bytes.
        setDataSize( size );
        setSampleRate( rate );
        // Bytes per sample follow from the bit depth: at 8 bits, 800 bytes hold 800 samples, and
        // at a rate of 8000 Hz that is 0.1 seconds.
        setBitDepth( bitDepth );
        setMagnitude( magnitude );
        // The array is stored by reference rather than copied, so later writes to the caller's
        // array change this definition.
        setActuatorIndex( actuatorIndex );
    }

    /**
     * Sets the array of PCM sample data.
     */
    public void setData( byte[] data ) { pData = data; }

    /**
     * Returns the array of PCM sample data.
     */
    public byte[] getData() { return pData; }

    /**
     * Sets the size of valid data in the data array.
     */
    public void setDataSize( int size ) { nDataSize = size; }

    /**
     * Returns the size of valid data in the data array.
     */
    public int getDataSize() { return nDataSize; }

    /**
     * Sets the sample rate of the data in Hz.
     */
    public void setSampleRate( int rate ) { nSampleRate = rate; }

    /**
     * Returns the sample rate of the data in Hz.
     */
    public int getSampleRate() { return nSampleRate; }

    /**
     * Sets the bit depth of the data.
     */
    public void setBitDepth( int depth ) { nBitDepth = depth; }

    /**
     * Returns the bit depth of the data.
     */
    public int getBitDepth() { return nBitDepth; }

    /**
     * Sets the magnitude (amplitude scaling factor) of the waveform.
     */
    public void setMagnitude( int magnitude ) { nMagnitude = magnitude; }

    /**
     * Returns the magnitude of the waveform.
     */
    public int getMagnitude() { return nMagnitude; }

    /**
     * Sets the index of the actuator that the waveform will be associated with.
     */
    public void setActuatorIndex( int index ) { nActuatorIndex = index; }

    /**
     * Returns the index of the actuator on a device that the waveform will be played on.
     */
    public int getActuatorIndex() { return nActuatorIndex; }

    /** Data member for PCM sample data array. */
    private byte[] pData;

    /** Data member for the size of valid data in the data array. */
    private int nDataSize;

    /** Data member for the sample rate of the data in Hz. */
    private int nSampleRate;

    /** Data member for the bit depth of the data. */
    private int nBitDepth;

    /** Data member for the magnitude (amplitude scaling factor) of the effect. */
    private int nMagnitude;

    /** Data member for the index of the actuator. */
    private int nActuatorIndex;
}
