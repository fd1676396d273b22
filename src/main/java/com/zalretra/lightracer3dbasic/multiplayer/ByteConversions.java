package com.zalretra.lightracer3dbasic.multiplayer;

/**
 * Converts ints to and from 4 bytes, most significant byte first.
 */
public class ByteConversions
{
  public static byte[] toByta(int data)
  {
    // E.g. 258 gives {0, 0, 1, 2}; negative values keep their two's-complement bits.
    return new byte[] {
        (byte)((data >> 24) & 0xFF),
        (byte)((data >> 16) & 0xFF),
        (byte)((data >> 8) & 0xFF),
        (byte)((data >> 0) & 0xFF) };
  }

  /**
   * Reads the first 4 bytes of data.
   */
  public static int toInt(byte[] data)
  {
    // & 0xFF undoes sign extension of each byte. An array shorter than 4 throws.
    return ((data[0] & 0xFF) << 24) |
        ((data[1] & 0xFF) << 16) |
        ((data[2] & 0xFF) << 8) |
        ((data[3] & 0xFF) << 0);
  }
}
