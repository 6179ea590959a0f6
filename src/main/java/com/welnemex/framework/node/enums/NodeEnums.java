package com.welnemex.framework.node.enums;

/**
 * Enumerations used by the Node framework.
 */
public class NodeEnums {

    /**************************************************************************************************
     * Quiet mode setting for the Node.
     */
    public enum QuietModeSetting {
        /**
         * UNKNOWN stands for any value other than 0 or 1.
         */
        UNKNOWN, QUIET, NORMAL;

        /**
         * Creates a quiet mode setting from an Int32.
         * @param value Value to convert to a QuietModeSetting.
         * @return A QuietModeSetting corresponding to the given Int.
         */
        public static QuietModeSetting fromInteger(int value) {
            switch (value) {

                // Note the wire order: 0 is NORMAL and 1 is QUIET, which is not the declaration
                // order.
                case 0:
                    return NORMAL;

                case 1:
                    return QUIET;

                default:
                    return UNKNOWN;
            }
        }

        /**
         * Converts the QuietModeSetting to an integer value.
         * @return Integer value corresponding to the QuietModeSetting.
         */
        public Integer toInteger() {
            switch (this) {
                case NORMAL:
                    return 0;
                case QUIET:
                    return 1;
                default:
                    // UNKNOWN maps to 255, which fromInteger reads back as UNKNOWN.
                    return 0xFF;
            }
        }
    }

    /**************************************************************************************************
     * Represents the various sensor module types that the Node will support.
     */
    public enum ModuleType {
        LUMA, CLIMA, THERMA, OXA, GPS, THERMOCOUPLE, CLIMAPRO, CHROMA, ARRTHERM, BARCODE, IO, NONE, MOTION, ACCELEROMETER, UNKNOWN;

        /**
         * Creates a sensor module type from an Int32.
         * @param value Value to convert to a sensor module type.
         * @return A sensor module type corresponding to the given Int.
         */
        public static ModuleType fromInteger(int value) {
            // Wire codes do not follow declaration order; for example CHROMA is 4 even though it
            // is declared eighth.
            switch (value) {
                case 0:
                    return LUMA;
                case 1:
                    return CLIMA;
                case 2:
                    return THERMA;
                case 3:
                    return OXA;
                case 4:
                    return CHROMA;
                case 5:
                    return ARRTHERM;
                case 6:
                    return GPS;
                case 7:
                    return THERMOCOUPLE;
                case 8:
                    return CLIMAPRO;
                case 9:
                    return BARCODE;
                case 10:
                    return IO;
                // Codes 11 and 12 are not mapped and come back as UNKNOWN.
                case 13:
                    return ACCELEROMETER;
                // 254 maps to MOTION; 255 is not mapped and falls to UNKNOWN.
                case 0xFF-1:
                    return MOTION;
                // -1 maps to NONE; if a raw byte 0xFF is first widened without sign extension it
                // arrives as 255, not -1.
                case -1:
                    return NONE;
                default:
                    return UNKNOWN;
            }
        }

        /**
         * Converts the sensor module type to an integer value.
         * @return Integer value corresponding to the sensor module type.
         */
        public int toInteger() {
            switch (this) {
                case LUMA:
                    return 0;
                case CLIMA:
                    return 1;
                case THERMA:
                    return 2;
                case OXA:
                    return 3;
                case CHROMA:
                    return 4;
                case ARRTHERM:
                    return 5;
                case GPS:
                    return 6;
                case THERMOCOUPLE:
                    return 7;
                case CLIMAPRO:
                    return 8;
                case BARCODE:
                    return 9;
                case IO:
                    return 10;
                case ACCELEROMETER:
                    return 13;
                case NONE:
                    return -1;
                // MOTION and UNKNOWN both encode as 254, so UNKNOWN reads back as MOTION.
                default:
                    return 0xFF - 1;
            }
        }
    }

    /**************************************************************************************************
     * Represents the various sub module types that the Node will support for a parent sensor module.
     */
    public enum ModuleSubType {
        NONE, Chroma10, Chroma12, Chroma11, Chroma13, Chroma20, Chroma21, Chroma30, CO, CL2, SO2, NO, NO2, H2S, CO2, THERMA_PRO;


        /**
         * Creates a sensor sub module type from an Int32.
         * @param module The parent sensor module type.
         * @param value Value to convert to a sensor sub module type.
         * @return A sensor module type corresponding to the given Int.
         */
        public static ModuleSubType fromInteger(ModuleType module, Integer value) {
            // value is an Integer, so a null value throws on unboxing when module is CHROMA, OXA
            // or THERMA.
            if (module == ModuleType.CHROMA && value == 1)
                return Chroma11;

            if (module == ModuleType.CHROMA && value == 0)
                return Chroma10;

            if (module == ModuleType.CHROMA && value == 2)
                return  Chroma12;

            if (module == ModuleType.CHROMA && value == 3)
                return Chroma13;

            if (module == ModuleType.CHROMA && value == 4) // 0x04
                return Chroma20;

            if (module == ModuleType.CHROMA && value == 5) // 0x05
                return Chroma21;

            // 48 is 0x30; Chroma codes are not contiguous.
            if (module == ModuleType.CHROMA && value == 48)
                return Chroma30;

            if (module == ModuleType.OXA && value == 0)
                return CO;

            if (module == ModuleType.OXA && value == 1)
                return CL2;

            if (module == ModuleType.OXA && value == 2)
                return SO2;

            if (module == ModuleType.OXA && value == 3)
                return NO;

            if (module == ModuleType.OXA && value == 4)
                return NO2;

            if (module == ModuleType.OXA && value == 5)
                return H2S;

            if (module == ModuleType.OXA && value == 6)
                return CO2;

            // Only code 2 is mapped for THERMA, and it maps to THERMA_PRO.
            if (module == ModuleType.THERMA && value == 2)
                return THERMA_PRO;

            // Any unmatched pair of module and value, including every other module type, gives
            // NONE.
            return NONE;
        }
    }

    /**
     * Represents the location of a module.
     */
    public enum ModuleLocation{
        /**
         * The enum's ordinal order is Motion, PortA, PortB; reordering it changes any
         * ordinal-based mapping.
         */
        Motion,
        PortA,
        PortB
    }
}
