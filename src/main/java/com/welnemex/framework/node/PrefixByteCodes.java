/*
 * Holds the byte values used to recognise incoming node frames: top-level prefix codes, per-module
 * sub-headers, field lengths and flag masks. Values repeat across groups (0x01 alone names KORE,
 * ACC, YPR, PFX_GPRMC, PFX_IO_UART and STATUS_MOD_SUBTYPES is 0x08 like TS), so a constant
 * identifies a frame only once the caller knows which group the byte belongs to.
 * OxaSensor.processData compares its header against the OXA reading, baseline and status codes.
 */
package com.welnemex.framework.node;

class PrefixByteCodes {

    static final byte CLIMA_TP = 0x00;
    static final byte CLIMA_H = 0x01;
    static final byte CLIMA_LUX = 0x03;
    static final byte CLIMA_PFX_TS_MASK = (byte) 0x10;

    static final byte IRTHRM = 0x03;
    static final byte IRTHRM_PFX_TS_MASK = (byte) 0x10;

    static final byte CHROMA = 0x06;
    static final byte CHROMA_RGBC = 0x00;
    static final byte CHROMA_CAL = 0x01;
    static final byte CHROMA_TEMP = 0x02;
    static final byte CHROMA_8_SENSE = 0x03;

    static final byte PFX_GPRMC = 0x01;
    static final byte PFX_GPGGA = 0x02;
    static final byte PFX_GPGSA = 0x03;
    static final byte PFX_GPS_NOFIX = 0x04;

    static final byte PFX_IO_UART  = 0x01;
    static final byte PFX_IO_PINS  = 0x02;
    static final byte PFX_IO_A2D   = 0x03;
    static final byte PFX_IO_IRQ   = 0x04;
    static final byte PFX_IO_UART_PINS  = 0x05;

    /**
     * Reading headers for the legacy, A and B ports are 0x00 to 0x02 and baseline headers are 0x11
     * to 0x13; processData treats the three codes in each group alike.
     */
    static final byte OXA_READING_LEGACY = 0x00;
    static final byte OXA_READING_PORT_A = 0x01;
    static final byte OXA_READING_PORT_B = 0x02;

    static final byte OXA_BASELINE_LEGACY = 0x11;
    static final byte OXA_BASELINE_PORT_A = 0x12;
    static final byte OXA_BASELINE_PORT_B = 0x13;

    static final byte STATUS = 0x05;

    static final byte STATUS_B = 0x00;
    static final byte STATUS_BUTTON_PUSH = 0x05;
    static final byte STATUS_BUTTON_RLS = 0x06;
    static final byte STATUS_MODULES	= 0x07;
    static final byte STATUS_MOD_SUBTYPES = 0x08;
    static final byte STATUS_SERIAL	= 0x09;
    static final byte STATUS_MOD_VER = 0x0A;
    static final byte STATUS_ALL_MODULES = 0x0B;
    static final byte STATUS_QUIETMODE = 0x11;
    static final byte STATUS_VERSION = 0x12;
    static final byte STATUS_KORE_CONF = 0x14;
    static final byte STATUS_CRYPTO_DATA = 0x10;
    static final byte STATUS_MODEL = 0x20;

    static final byte ACC = 0x01;
    static final byte YPR = 0x01;
    static final byte GYRO = 0x02;
    static final byte ORI = 0x02;
    static final byte QUAT = 0x02;

    static final byte CLIMA = 0x04;
    static final byte TS = 0x08;
    /**
     * Byte counts: a timestamp takes 2 bytes and a motion sensor reading takes 6.
     */
    static final byte LENGTH_OF_TIMESTAMP = 0x02;
    static final byte LENGTH_OF_MOTION_SENSOR_READING = 0x06;

    static final byte KORE = 0x01;
    static final byte MAG = 0x04;

    static final byte MOTION_EVENT = 0x10;

    static final byte PFX_BARCODE = 0x0C;
    static final byte PFX_IO = 0x0D;

    static final byte VIBRA_FREQ = 0x09;
    static final byte VIBRA_FFT = 0x0A;
    static final byte VIBRA_INPUT = 0x0B;

    static final byte PFX_THERMOCOUPLE = 0x09;

    static final byte GPS = 0x0A;

    static final byte OXA = 0x07;
    static final byte OXA_STATUS = 0x20;

    static final byte HSA = 0x15;
    static final byte HSA_TRANSMISSION            = 0x01;
    static final byte HSA_EVENT                   = 0x02;

    static final byte DATA_LOG = 0x20;

    /**
     * Declared as int, so (byte)0x88 sign-extends to -120; it equals a signed byte holding 0x88
     * but not the int 136.
     */
    static final int DATA_LOG_DATA = (byte) 0x88;
    static final byte DATA_LOG_MODE = 0x01;
    static final byte DATA_LOG_PERIOD = 0x02;
    static final byte DATA_LOG_DLOGA = 0x03;
    static final byte DATA_LOG_DLOGFREE = 0x04;
    static final byte DATA_LOG_OPCOMPLETE = 0x05;
    static final byte DATA_LOG_ENTRY_COUNT = 0x06;


    /**
     * Accepts exactly thirteen distinct values. Names that share a value pass too, such as ACC
     * with KORE or OXA_STATUS with STATUS_MODEL, while 0x00, 0x08 and 0x0B are rejected.
     */
    static final boolean isValidPrefixCode( byte prefixCode ) {
        return prefixCode == HSA || prefixCode == KORE || prefixCode == ORI ||
                prefixCode == IRTHRM || prefixCode == MAG ||
                prefixCode == STATUS || prefixCode == CHROMA ||
                prefixCode == OXA || prefixCode == GPS ||
                prefixCode == STATUS_MODEL ||
                prefixCode == VIBRA_FREQ ||
                prefixCode == PFX_BARCODE ||
                prefixCode == PFX_IO;
    }
}
