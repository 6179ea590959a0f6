/*
 * Decodes a byte packet from a thermometer probe into public fields and carries those fields
 * between Android components as a Parcelable. The byte constructor picks one of two layouts. A
 * packet whose first byte is 0x10 fills only the emissivity text. A packet longer than 121 bytes
 * is read at fixed offsets through private converters for little-endian temperatures, battery
 * millivolts, ASCII text and a seconds-based calibration date. getEmptyReading builds a
 * placeholder report, and writeToParcel and the Parcel constructor must keep the same field order
 * because the parcel stream carries no field names.
 */
package torlalin.check.drivers.bluetherm;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class bluethermReport implements Parcelable {

    /**
     * True only when probeType is "BlueThermDuo"; set at the end of the long-packet path or read
     * back from a parcel.
     */
    public boolean isTwoInput;
    /**
     * Set to the construction time for byte packets, so it records when the app decoded the packet
     * rather than a device timestamp.
     */
    public Date receivedTime;
    public double Input1HighLimit;
    public double Input1LowLimit;
    public double Input1Reading;
    public double Input1Trim;
    public String Input1Name;
    public double Input2HighLimit;
    public double Input2LowLimit;
    public double Input2Reading;
    public double Input2Trim;
    public String Input2Name;
    public String serialNumber;
    /**
     * Kept between 0 and 100 by MapBatteryVoltage.
     */
    public double batteryPercentage;
    public String sensor1Type;
    public String sensor2Type;
    public String probeType;
    /**
     * Filled only by a 0x10-tagged packet or by getEmptyReading; a long packet leaves it null.
     */
    public String emissivityValue;
    public String fwVersion;
    public Date CalibratedAt;
    public boolean isInput2Enabled;
    /**
     * True when the low nibble of byte 120 is 1.
     */
    public boolean DisplayUnitsInC;

    private bluethermReport() {
        //Used by getEmptyReading.
    }

    /**
     * A null array throws NullPointerException. If neither layout matches (for example, 50 bytes
     * not starting with 0x10), only the two dates are set, numbers stay 0 and strings stay null.
     */
    public bluethermReport(byte[] value) {
        receivedTime = new Date();
        CalibratedAt = new Date();
        // Checked first, so even a long packet that starts with 0x10 is decoded as emissivity
        // only.
        if (value.length > 2 && value[0] == 0x10) {
            emissivityValue = getEmissivityValue(value, 2);
        } else if (value.length > 121) {
            // Each temperature takes four bytes, so offset 58 reads bytes 58 to 61.
            Input1HighLimit = ConvertTemperature(value, 58);
            Input1LowLimit = ConvertTemperature(value, 62);
            Input1Reading = ConvertTemperature(value, 54);
            Input1Trim = ConvertTemperatureNoScaling(value, 66);
            // Names are fixed 20-byte fields and the serial is 10 bytes; any padding bytes stay in
            // the string because ConvertText does not trim.
            Input1Name = ConvertText(value, 14, 20);

            Input2Trim = ConvertTemperatureNoScaling(value, 86);
            Input2HighLimit = ConvertTemperature(value, 78);
            Input2LowLimit = ConvertTemperature(value, 82);
            Input2Reading = ConvertTemperature(value, 74);
            Input2Name = ConvertText(value, 34, 20);
            serialNumber = ConvertText(value, 4, 10);
            // Bytes 116 to 119 are formatted as unsigned parts, 0 to 255.
            fwVersion = String.format("%d.%d.%d.%d", value[6 + 110] & 0xFF, value[7 + 110] & 0xFF, value[8 + 110] & 0xFF, value[9 + 110] & 0xFF);
            // Bytes 94 and 95 give the voltage, which is then turned into a percentage.
            batteryPercentage = MapBatteryVoltage(ConvertBatteryVoltage(value, 94));

            // The upper nibble of byte 120 picks sensor1Type. After masking with 0xf0 the value is
            // a multiple of 16, so each level is decided by 0x00, 0x10 and so on up to 0xF0.
            // Nibbles 0x6 to 0xD leave sensor1Type null.
            if ((value[120] & 0xf0) != 0 && (value[120] & 0xf0) != 1 && (value[120] & 0xf0) != 2) {
                if ((value[120] & 0xf0) != 0x10 && (value[120] & 0xf0) != 0x11 && (value[120] & 0xf0) != 0x12) {
                    if ((value[120] & 0xf0) != 0x20 && (value[120] & 0xf0) != 0x21 && (value[120] & 0xf0) != 0x22) {
                        if ((value[120] & 0xf0) != 0x30 && (value[120] & 0xf0) != 0x31 && (value[120] & 0xf0) != 0x32) {
                            if ((value[120] & 0xf0) != 0x40 && (value[120] & 0xf0) != 0x41 && (value[120] & 0xf0) != 0x42) {
                                if ((value[120] & 0xf0) != 0x50 && (value[120] & 0xf0) != 0x51 && (value[120] & 0xf0) != 0x52) {
                                    if ((value[120] & 0xf0) != 0xE0 && (value[120] & 0xf0) != 0xE1 && (value[120] & 0xf0) != 0xE2) {
                                        if ((value[120] & 0xf0) == 0xF0 || (value[120] & 0xf0) == 0xF1 || (value[120] & 0xf0) == 0xF2) {
                                            sensor1Type = "Switch on Input";
                                        }
                                    } else {
                                        sensor1Type = "Present but switched off";
                                    }
                                } else {
                                    sensor1Type = "Infrared";
                                }
                            } else {
                                sensor1Type = "Humidity";
                            }
                        } else {
                            sensor1Type = "PT100";
                        }
                    } else {
                        sensor1Type = "Thermistor";
                    }
                } else {
                    sensor1Type = "Thermocouple";
                }
            } else {
                sensor1Type = "Not present";
            }

            // The outcome of this chain depends only on the upper nibble of byte 121, because the
            // byte 120 terms can never equal their non-multiple-of-16 constants. A nibble of 0
            // gives "BlueThermProbe", a recognised nonzero nibble gives "BlueThermDuo", and 0x6 to
            // 0xD leave both strings null.
            if ((value[121] & 0xf0) != 0 && (value[120] & 0xf0) != 1 && (value[120] & 0xf0) != 2) {

                if ((value[121] & 0xf0) != 0x10 && (value[120] & 0xf0) != 0x11 && (value[120] & 0xf0) != 0x12) {

                    if ((value[121] & 0xf0) != 0x20 && (value[120] & 0xf0) != 0x21 && (value[120] & 0xf0) != 0x22) {

                        if ((value[121] & 0xf0) != 0x30 && (value[120] & 0xf0) != 0x31 && (value[120] & 0xf0) != 0x32) {

                            if ((value[121] & 0xf0) != 0x40 && (value[120] & 0xf0) != 0x41 && (value[120] & 0xf0) != 0x42) {

                                if ((value[121] & 0xf0) != 0x50 && (value[120] & 0xf0) != 0x51 && (value[120] & 0xf0) != 0x52) {

                                    if ((value[121] & 0xf0) != 0xE0 && (value[120] & 0xf0) != 0xE1 && (value[120] & 0xf0) != 0xE2) {

                                        if ((value[121] & 0xf0) == 0xF0 || (value[120] & 0xf0) == 0xF1 || (value[120] & 0xf0) == 0xF2) {
                                            probeType = "BlueThermDuo";
                                            sensor2Type = "Switch on Input";
                                        }

                                    } else {

                                        probeType = "BlueThermDuo";
                                        sensor2Type = "Present but switched off";

                                    }
                                } else {
                                    probeType = "BlueThermDuo";
                                    sensor2Type = "Infrared";
                                }
                            } else {
                                probeType = "BlueThermDuo";
                                sensor2Type = "Humidity";
                            }
                        } else {
                            probeType = "BlueThermDuo";
                            sensor2Type = "PT100";
                        }
                    } else {
                        probeType = "BlueThermDuo";
                        sensor2Type = "Thermistor";
                    }
                } else {
                    probeType = "BlueThermDuo";
                    sensor2Type = "Thermocouple";
                }
            } else {
                probeType = "BlueThermProbe";
                sensor2Type = "Not present";
            }
            // Bytes 112 to 115 hold the calibration time.
            CalibratedAt = ConvertDate(value, 112);
            // Input 2 counts as enabled unless byte 121's nibble is 0xE; a nibble of 0 ("Not
            // present") still gives true.
            isInput2Enabled = (value[121] & 0xf0) != 0xE0;
            // Calling equals on the literal means a null probeType yields false instead of
            // throwing.
            isTwoInput = "BlueThermDuo".equals(probeType);
            DisplayUnitsInC = (value[120] & 0x0f) == 1;
        }
    }

    /**
     * The byte is read unsigned, so 100 gives "1.00" and 95 gives ".95", because "#" drops a
     * leading zero. 255 is reserved for the error text, and Locale.ENGLISH keeps the decimal mark
     * a period.
     */
    private String getEmissivityValue(byte[] data, int offset) {
        int n1 = data[offset] & 0xFF;
        double d = n1;
        if (d == 255.0d) {
            return "communications error";
        }
        double emissivity = d / 100.0d;
        return new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.ENGLISH)).format(emissivity);
    }

    /**
     * Piecewise linear. From 1.0 V up to 1.2 V it rises 125 percent per volt, so 1.1 V gives 12.5.
     * From 1.2 V it starts at 25 and rises 750 per volt, reaching the cap of 100 at 1.3 V; 1.25 V
     * gives 62.5. Below 1.0 V it returns 0.
     */
    private double MapBatteryVoltage(double BatteryVoltage) {

        double battPercentage;

        if (BatteryVoltage >= 1.2) {
            battPercentage = 25 + ((BatteryVoltage - 1.2) * 750);
            if (battPercentage > 100) battPercentage = 100;
        } else if (BatteryVoltage >= 1.0) {
            battPercentage = (BatteryVoltage - 1) * 125;
            if (battPercentage > 25) battPercentage = 25;
        } else
            battPercentage = 0;

        return battPercentage;
    }

    // Little-endian count of seconds since 2005-01-01 00:00:00 local time.
    private Date ConvertDate(byte[] data, int offset) {
        int n1 = data[offset] & 0xFF;
        int n2 = data[offset + 1] & 0xFF;
        int n3 = data[offset + 2] & 0xFF;
        int n4 = data[offset + 3] & 0xFF;
        // The bytes are assembled little-endian; a top byte of 128 or more overflows into a
        // negative int, which moves the date before the 2005 base.
        int l = (n4 << 24) + (n3 << 16) + (n2 << 8) + n1;

        // Uses the default time zone, and month 0 is January.
        Calendar cal = Calendar.getInstance();
        cal.set(2005, 0, 1, 0, 0, 0);
        // set() with six fields does not reset milliseconds, which would otherwise keep the
        // current time's milliseconds.
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar.add carries the seconds into minutes, days and years.
        cal.add(Calendar.SECOND, l);
        return cal.getTime();

    }

    /**
     * Throws if offset plus length runs past the array. Bytes above 127 decode to the replacement
     * character. US-ASCII is a charset every Java platform must support, so the empty-string
     * fallback is not reached in practice.
     */
    private String ConvertText(byte[] data, int offset, int length) {
        byte[] ba = new byte[length];

        System.arraycopy(data, offset, ba, 0, length);

        String s = "";
        try {
            s = new String(ba, "US-ASCII");
        } catch (UnsupportedEncodingException ex) {
        }

        return s;
    }

    /**
     * The low 13 bits are millivolts: bytes 0xB0 0x04 give 0x04B0 = 1200, which is 1.2 V and maps
     * to 25%. A too-short array gives 0.0, which maps to 0%.
     */
    private double ConvertBatteryVoltage(byte[] data, int offset) {
        if (data.length < offset + 2) return 0.0;

        int n1 = data[offset] & 0xFF;
        int n2 = data[offset + 1] & 0xFF;
        int l = (n2 << 8) + n1;
        l = l & 0x1FFF;

        return (double) l / 1000;
    }

    /**
     * The raw value is in hundred-thousandths of a degree, offset by 300. A raw value of
     * 32,500,000 gives 325 - 300 = 25.0, and a raw value of 0 gives -300. A too-short array
     * returns 0.0.
     */
    private double ConvertTemperatureNoScaling(byte[] data, int offset) {
        if (data.length < offset + 4) return 0.0;

        int n1 = data[offset] & 0xFF;
        int n2 = data[offset + 1] & 0xFF;
        int n3 = data[offset + 2] & 0xFF;
        int n4 = data[offset + 3] & 0xFF;
        int l = (n4 << 24) + (n3 << 16) + (n2 << 8) + n1;

        return (double) l / 100000 - 300;

    }

    /**
     * Adds no scaling, so limits, readings and trims all decode the same way.
     */
    private double ConvertTemperature(byte[] data, int offset) {
        return ConvertTemperatureNoScaling(data, offset);
    }

    /**
     * Its -300 readings match what a raw value of zero decodes to. isInput2Enabled and
     * DisplayUnitsInC stay false, and fwVersion stays null.
     */
    public static bluethermReport getEmptyReading()    {

        bluethermReport btr = new bluethermReport();

        btr.isTwoInput = false;
        btr.receivedTime = new Date();
        btr.Input1HighLimit = -300.0;
        btr.Input1LowLimit = -300.0;
        btr.Input1Reading = -300.0;
        btr.Input1Trim = 0.0;
        btr.Input1Name = "";
        btr.Input2HighLimit = -300.0;
        btr.Input2LowLimit = -300.0;
        btr.Input2Reading = -300.0;
        btr.Input2Trim = 0.0;
        btr.Input2Name = "";
        btr.serialNumber = "";
        btr.batteryPercentage = 0.0;
        btr.sensor1Type = "None";
        btr.sensor2Type = "None";
        btr.probeType = "None";
        btr.emissivityValue = "communications error";
        btr.CalibratedAt = new Date();

        return btr;

    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Doubles, strings, flag bytes and millisecond longs go out in a fixed sequence. Both dates
     * must be non-null; every constructor path and getEmptyReading set them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Logs the parcel size before writing, plus some input 1 values, under the tag "Parcel".
        Log.i("Parcel", "size: " + Integer.toString(dest.dataSize()));
        Log.i("Parcel", "this.Input1HighLimit: " + Double.toString(Input1HighLimit));
        Log.i("Parcel", "this.Input1LowLimit: " + Double.toString(Input1LowLimit));
        Log.i("Parcel", "this.Input1HighLimit: " + Double.toString(Input1HighLimit));
        Log.i("Parcel", "this.Input1Reading: " + Double.toString(Input1Reading));
        Log.i("Parcel", "this.Input1Trim: " + Double.toString(Input1Trim));
        Log.i("Parcel", "this.Input1Name: " + Input1Name);
        Log.i("Parcel", "this.Input2HighLimitt: " + Double.toString(Input2HighLimit));


        // The field order written here must match the read order in the Parcel constructor
        // exactly.
        dest.writeDouble(Input1HighLimit);
        dest.writeDouble(Input1LowLimit);
        dest.writeDouble(Input1Reading);
        dest.writeDouble(Input1Trim);
        dest.writeString(Input1Name);

        dest.writeDouble(Input2HighLimit);
        dest.writeDouble(Input2LowLimit);
        dest.writeDouble(Input2Reading);
        dest.writeDouble(Input2Trim);
        dest.writeString(Input2Name);
        dest.writeString(serialNumber);
        dest.writeDouble(batteryPercentage);
        dest.writeString(sensor1Type);
        dest.writeString(sensor2Type);
        dest.writeString(probeType);
        // Each boolean goes out as one byte, 1 or 0.
        dest.writeByte((byte) (isTwoInput?1:0));
        // Dates are sent as epoch milliseconds.
        dest.writeLong(receivedTime.getTime());
        dest.writeLong(CalibratedAt.getTime());
        dest.writeString(emissivityValue);
        dest.writeByte((byte) (isInput2Enabled?1:0));
        dest.writeByte((byte) (DisplayUnitsInC?1:0));
        dest.writeString(fwVersion);
    }

    /**
     * Android uses this to rebuild reports; newArray returns an array whose slots are all null.
     */
    public static final Creator<bluethermReport> CREATOR = new Creator<bluethermReport>() {
        @Override
        public bluethermReport createFromParcel(Parcel in) {
            return new bluethermReport(in);
        }

        @Override
        public bluethermReport[] newArray(int size) {
            return new bluethermReport[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel writes them. Each boolean travels as a single
     * byte, where 1 means true.
     */
    public bluethermReport(Parcel in) {
        Input1HighLimit = in.readDouble();
        Input1LowLimit = in.readDouble();
        Input1Reading = in.readDouble();
        Input1Trim = in.readDouble();
        Input1Name = in.readString();
        Input2HighLimit = in.readDouble();
        Input2LowLimit = in.readDouble();
        Input2Reading = in.readDouble();
        Input2Trim = in.readDouble();
        Input2Name = in.readString();
        serialNumber = in.readString();
        batteryPercentage = in.readDouble();
        sensor1Type = in.readString();
        sensor2Type = in.readString();
        probeType = in.readString();
        isTwoInput = in.readByte() == 1;
        // Restores the sender's stored time rather than the time the parcel was read.
        receivedTime = new Date();
        receivedTime.setTime(in.readLong());
        CalibratedAt = new Date();
        CalibratedAt.setTime(in.readLong());
        emissivityValue = in.readString();
        isInput2Enabled = in.readByte() == 1;
        DisplayUnitsInC = in.readByte() == 1;
        // Read last to match the last write.
        fwVersion = in.readString();
    }

}
