/*
 * Builds ints, shorts, floats and chars from consecutive packet bytes at a given offset, in either
 * byte order. The float and char readers build on the int and short readers. Nothing checks
 * bounds, so an offset too close to the end of the array throws ArrayIndexOutOfBoundsException.
 */
package com.welnemex;

/**
 * Reads numbers from the byte packets a node sends: little-endian (LE) and big-endian (BE).
 */
public class ByteUtilities {

    public static int byteArrayToIntLE(byte[] data) {
        return byteArrayToIntLE(data, 0);
    }

    public static int byteArrayToIntLE(byte[] data, int offset) {
        // Masking with 0xFF stops sign extension. For example, the bytes 0x01 0x02 0x00 0x80 give
        // 0x80000201, which is negative because the last byte sets bit 31.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    public static int byteArrayToIntBE(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public static float byteArrayToFloatLE(byte[] data, int offset) {
        return Float.intBitsToFloat(byteArrayToIntLE(data, offset));
    }

    public static short byteArrayToShortLE(byte[] data, int offset) {
        // The cast keeps only the low 16 bits, so the bytes 0xFF 0xFF read as -1.
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    public static short byteArrayToShortBE(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
    }

    public static char byteArrayToCharBE(byte[] data, int offset) {
        // Reads the signed short as an unsigned 16-bit char, so 0xFF 0xFE gives 65534 instead of
        // -2.
        return (char) byteArrayToShortBE(data, offset);
    }
}
