/*
 * Checks ByteUtilities on one array. From offset 1, bytes 01 02 03 84 read as 0x84030201
 * little-endian and as 0x01020384 big-endian. Bytes FF FE at offset 5 give -2 as a signed
 * big-endian short and 0xFFFE as a char.
 */
package com.welnemex;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ByteUtilitiesTest {

    @Test
    public void readsBothByteOrdersWithSignsAndOffsets() {
        byte[] data = {0x7F, 0x01, 0x02, 0x03, (byte) 0x84, (byte) 0xFF, (byte) 0xFE};
        assertEquals(0x84030201, ByteUtilities.byteArrayToIntLE(data, 1));
        assertEquals(0x01020384, ByteUtilities.byteArrayToIntBE(data, 1));
        assertEquals(0x0302017F, ByteUtilities.byteArrayToIntLE(data));
        assertEquals((short) 0xFEFF, ByteUtilities.byteArrayToShortLE(data, 5));
        assertEquals(-2, ByteUtilities.byteArrayToShortBE(data, 5));
        assertEquals(0xFFFE, ByteUtilities.byteArrayToCharBE(data, 5));
        assertEquals(-1.5f, ByteUtilities.byteArrayToFloatLE(new byte[]{9, 0, 0, (byte) 0xC0, (byte) 0xBF}, 1), 0f);
    }
}
