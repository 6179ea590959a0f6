package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;

import java.util.Date;
import java.util.EventListener;

/**
 * Defines the Therma sensor class used in the Node
 * framework.
 */
@SuppressWarnings("unused")
public class ThermaSensor extends BaseSensor implements SensorAttributes.Streamable {

    /**
     * Event for listening to Therma/IrTherma temperature readings.
     */
    public interface ThermaListener extends EventListener {
        /**
         * Fired when the temperature reading is received.
         * @param sensor The sensor reporting the reading.
         * @param reading The new temperature reading.
         */
        void onTemperatureReading(ThermaSensor sensor, SensorReading<Float> reading);
    }

    // member variables
    private final CommunicationController controller;
    /**
     * Mirrors the last stream setting sent; it is set before the command goes out, so it does not
     * confirm that the device accepted it.
     */
    private boolean isStreaming;
    private boolean isLedOn;
    /**
     * Only slot 0 is referenced: it is advanced by incrementTimeStamp and read for timestamped
     * readings.
     */
    private final Date[] sensorTimes;

    /********************
     *  Constructors
     *****************/

    ThermaSensor(CommunicationController controller,
                 NodeEnums.ModuleLocation location,
                 String serial,
                 NodeEnums.ModuleSubType subType,
                 byte version) {
        // The module type is always THERMA here, whatever subType says.
        super(location, serial, NodeEnums.ModuleType.THERMA, subType, version);
        sensorTimes = new Date[3];
        this.controller = controller;
    }

    /**
     * Turns the Therma sensor stream on or off.
     * @param streamMode Stream state setting.
     */
    public void setStreamMode(boolean streamMode) {
        // Defaults to turning the LED on when the stream state changes.
        setStreamMode(streamMode, true);
    }

    /**
     * Turns the Therma sensor stream on or off with the LED on or off.
     * @param streamMode Stream state setting.
     * @param enableLed LED state setting.
     */
    public void setStreamMode(boolean streamMode, boolean enableLed) {
        // Sends the IRTHRM form with period 10 and life 0 and a timestamp, not the emissivity
        // form.
        setStreamModeIRTherma(streamMode, enableLed, 10, 0);
    }

    /**
     * Turns the Therma sensor LED on or off.
     * @param isLedOn LED state setting.
     */
    public void changeLEDMode(boolean isLedOn) {
        // Resends the current stream state so only the LED changes, but this also restarts the
        // timestamp base in slot 0 when streaming.
        setStreamMode(isStreaming(), isLedOn);
    }

    /**
     * Turns the Therma sensor stream on or off with the LED on or off
     * with a given emissivity setting.
     * @param enableStream Stream state setting.
     * @param enableLed LED state setting.
     * @param emissivity Sensor emissivity setting.
     * @param streamPeriod The stream period setting.
     * @param streamLife The stream life setting.
     * @param includeTime Whether or not to include a timestamp.
     */
    public void setStreamMode(boolean enableStream,
                              boolean enableLed,
                              float emissivity,
                              int streamPeriod,
                              int streamLife,
                              boolean includeTime) {
        // Local state is updated before sending, so a failed send leaves these flags out of step
        // with the device.
        this.isStreaming = enableStream;
        this.isLedOn = enableLed;

        // The time base is reset only when streaming is turned on; turning it off leaves slot 0 as
        // it was.
        if (isStreaming()) {
            if (includeTime) {
                sensorTimes[0] = new Date();
            } else {
                // A null base is left as it is by a later incrementTimeStamp call.
                sensorTimes[0] = null;
            }
        }

        // Frame format: $IRTHRME,stream,led,emissivity,period,life$ with 1 or 0 for the flags, for
        // example "$IRTHRME,1,1,0.95,10,0$".
        StringBuilder sb = new StringBuilder("$IRTHRME,");
        sb.append(enableStream ? "1," : "0,");
        sb.append(enableLed ? "1," : "0,");
        // The float is written with Java's default formatting, so 1 becomes "1.0".
        sb.append(emissivity + ",");
        sb.append(streamPeriod + ",");
        sb.append(streamLife + "$");

        controller.sendString(sb.toString());

    }

    /**
     * Turns the Therma sensor stream on or off with the LED on or off
     * with a given emissivity setting.
     * @param enableStream Stream state setting.
     * @param enableLed LED state setting.
     * @param emissivity Sensor emissivity setting.
     * @param streamPeriod The stream period setting.
     * @param streamLife The stream life setting.
     */
    public void setStreamMode(boolean enableStream,
                              boolean enableLed,
                              float emissivity,
                              int streamPeriod,
                              int streamLife) {
        // This overload always asks for a timestamp.
        setStreamMode(enableStream, enableLed, emissivity, streamPeriod, streamLife, true);
    }

    /**
     * Turns the IRTherma sensor stream on or off with the LED on or off
     * with a period and life.
     * @param enableStream Stream state setting.
     * @param enableLed LED state setting.
     * @param streamPeriod The stream period setting.
     * @param streamLife The stream life setting.
     */
    public void setStreamModeIRTherma(boolean enableStream,
                                      boolean enableLed,
                                      int streamPeriod,
                                      int streamLife) {
        // Passes includeTime as true, so the int overload always sends ",1$" from this path.
        setStreamMode(enableStream, enableLed, streamPeriod, streamLife, true);
    }

    /**
     * Turns the IRTherma sensor stream on or off with the LED on or off
     * with a period and life.
     * @param enableStream Stream state setting.
     * @param enableLed LED state setting.
     * @param streamPeriod The stream period setting.
     * @param streamLife The stream life setting.
     * @param includeTime Whether or not to include a timestamp.
     */
    public void setStreamMode(boolean enableStream,
                              boolean enableLed,
                              int streamPeriod,
                              int streamLife,
                              boolean includeTime) {
        this.isStreaming = enableStream;
        this.isLedOn = enableLed;

        if (isStreaming()) {
            if (includeTime) {
                sensorTimes[0] = new Date();
            } else {
                sensorTimes[0] = null;
            }
        }

        // Frame format: $IRTHRM,stream,led,period,life,time$, for example "$IRTHRM,1,0,10,0,1$";
        // unlike the emissivity form, period and life are not clamped.
        StringBuilder sb = new StringBuilder("$IRTHRM,");
        sb.append(enableStream ? "1," : "0,");
        sb.append(enableLed ? "1," : "0,");
        sb.append(streamPeriod + "," + streamLife);
        sb.append(includeTime ? ",1$" : ",0$");

        controller.sendString(sb.toString());
    }

    /**
     * Starts the sensor.
     */
    @Override
    public void startSensor() {
        // Starts with the LED on, period 10 and life 0.
        setStreamMode(true);
    }

    /**
     * Stops the sensor.
     */
    @Override
    public void stopSensor() {
        // Turning streaming off also switches the LED off.
        setStreamMode(false, false);
    }

    /********************
     *  Overrides
     ********************/

    /**
     * Used to process Therma data types.
     * @param header The data header.
     * @param data The data packet.
     * @param offset The offset within data to align with.
     * @param length The length of the data.
     * @return False if a known header had an unexpected length, otherwise true.
     */
    @Override
    boolean processData(byte header, byte[] data, int offset, int length) {
        // Unknown headers leave this true, so they count as handled.
        boolean processed = true;

        switch (header) {
            // Header 0x03 carries a 4-byte little-endian float with no timestamp.
            case 0x03:
                if (length == 4) {
                    processThermaData(data, offset);
                } else
                    processed = false;
                break;

            // Header 0x13 is the timestamped form; 6 bytes means a 4-byte float followed by a
            // 2-byte time delta.
            case 0x13:
                if (length == 6) {
                    // The delta follows the float; the time base advances before the reading is
                    // built.
                    incrementTimeStamp(data, offset + 4);
                    processThermaWithTimeStamp(data, offset);
                } else
                    processed = false;
                break;

            default:
                // unknown headers are reported as handled
                break;
        }

        return processed;
    }

    /**
     * For processing time stamped IRTherma readings.
     * @param data The data packet.
     * @param offset The offset within data to align with.
     */
    protected void processThermaWithTimeStamp(byte[] data, int offset) {
        // The reading uses slot 0, which incrementTimeStamp advances.
        float temp = ByteUtilities.byteArrayToFloatLE(data, offset);
        SensorReading<Float> reading = new SensorReading<>(temp, sensorTimes[0], 2);
        DefaultNotifier.instance().dispatchThermaReading(this, reading);
    }

    /**
     * For processing non time stamped Therma/IRTherma readings.
     * @param data The data packet.
     * @param offset The offset within data to align with.
     */
    protected void processThermaData(byte[] data, int offset) {
        float temp = ByteUtilities.byteArrayToFloatLE(data, offset);
        // Untimestamped readings are stamped with local receive time.
        SensorReading<Float> reading = new SensorReading<>(temp, new Date(), 0);
        DefaultNotifier.instance().dispatchThermaReading(this, reading);
    }

    /********************
     *  Properties
     ********************/

    /**
     * @return True if this sensor is streaming data.
     */
    public boolean isStreaming() {
        return this.isStreaming;
    }

    /**
     * @return True if this sensors LED is on, otherwise false.
     */
    public boolean isLEDOn() {
        return this.isLedOn;
    }

    /********************
     *  Package Methods
     ********************/

    void incrementTimeStamp(byte[] data, int offset) {
        // The delta is a signed little-endian short, so it ranges from -32768 to 32767 ms, and
        // values above 0x7FFF move time backward.
        short msDiff = ByteUtilities.byteArrayToShortLE(data, offset);
        // Streaming started without a timestamp leaves slot 0 null, and it stays so.
        if (isStreaming() && sensorTimes[0] != null) {
            long newTime = sensorTimes[0].getTime() + msDiff;
            sensorTimes[0] = new Date(newTime);
        }
    }
}
