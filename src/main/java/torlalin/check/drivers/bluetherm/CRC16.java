/*
 * Computes a 16-bit reflected CRC with polynomial 0xA001, starting from zero and inverting the
 * final value, and can split the result into two bytes, low byte first.
 */
package torlalin.check.drivers.bluetherm;

public class CRC16
{
    /**
     * Only the first numberOfBytesToCheckSum bytes are used, so the count must not exceed
     * bytes.length; with zero bytes the result is ~0 & 0xFFFF = 0xFFFF.
     */
    public static int ComputeChecksum(byte[] bytes, int numberOfBytesToCheckSum)
    {
        long crc = 0x0000;
        for (int i = 0; i < numberOfBytesToCheckSum; i++)
        {
            crc = CalculateCRC(bytes[i], (int) crc);
        }
        crc = (~crc) & 0xFFFF;
        return (int) crc;
    }

    /**
     * Feeds the byte's eight bits least significant first; the sign extension of a negative byte
     * never reaches those eight bits.
     */
    private static int CalculateCRC(byte value, int crc)
    {
        int crcPolynomial = 0xA001; //1010 0000 0000 0001
        long tempCRC = crc;
        long word = value;
        for (int i = 0; i < 8; i++)
        {
            long crcin = (tempCRC ^ word) & 1;
            crcin <<= 15;
            word = (word >> 1);
            tempCRC = (tempCRC >> 1);

            if (crcin != 0)
            {
                tempCRC = tempCRC ^ crcPolynomial;
            }
        }
        return (int) tempCRC & 0xFFFF;
    }

    public static byte[] ComputeChecksumBytes(byte[] bytes, int numberOfBytesToCheckSum)
    {

        int crc = ComputeChecksum(bytes, numberOfBytesToCheckSum);
        // For a CRC of 0x1234 this returns {0x34, 0x12}.
        return new byte[]{
                (byte)(crc & 0xFF),
                (byte)((crc >> 8) & 0xFF)
        };
    }
}
