package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;

import java.util.Date;
import java.util.EventListener;

/**************************************************************************
 * The thermocouple sensor class definition.
 */
@SuppressWarnings("unused")
public class ThermocoupleSensor extends BaseSensor implements SensorAttributes.Streamable {

    /**********************************************************************
     * Interface definition for listening to thermocouple probe readings.
     */
    public interface ThermaCoupleListener extends EventListener {
        /**
         * Event fired when a new reading is received.
         * @param sensor Thermocouple sensor reporting the event.
         * @param reading The new reading from the sensor.
         */
        void onThermoCoupleReading(ThermocoupleSensor sensor, SensorReading<Float> reading);
    }

    // member variables
    private final CommunicationController controller;
    /**
     * Mirrors the last stream command sent, not any confirmation from the device.
     */
    private boolean isStreaming;

    /********************************************************************
     * Class constructor.
     * @param controller The controller interface.
     * @param location The module location.
     * @param serial The module serial string.
     * @param version The module version number.
     */
    ThermocoupleSensor(CommunicationController controller,
                       NodeEnums.ModuleLocation location,
                       String serial,
                       byte version) {
        // The module type is always THERMOCOUPLE and the subtype always NONE.
        super(location, serial, NodeEnums.ModuleType.THERMOCOUPLE, NodeEnums.ModuleSubType.NONE, version);
        this.controller = controller;
        this.isStreaming = false;
    }

    /********************************************************************
     * Starts data streaming.
     */
    public void startSensor() {
        // Period 0 and life 0 are sent; what the device does with zeros is decided by the device.
        setStreamModeThermocouple(true);
    }

    /********************************************************************
     * Stops data streaming.
     */
    public void stopSensor() {
        setStreamModeThermocouple(false);
    }

    /********************************************************************
     * Sets the stream mode.
     * @param enableStream True to enable data streaming, false to disable.
     */
    public void setStreamModeThermocouple(boolean enableStream) {
        // Zeros are sent for both period and life.
        setStreamModeThermocouple(enableStream, 0, 0);
    }

    /********************************************************************
     * Configures the stream mode.
     * @param enableStream True to enable data streaming, false to disable.
     * @param streamPeriod The stream period, clamped to 0..32767.
     * @param streamLife The stream life, clamped to 0..32767.
     */
    public void setStreamModeThermocouple(boolean enableStream, int streamPeriod, int streamLife) {
        this.isStreaming = enableStream;
        // Clamped so the value fits a signed 16-bit field, for example 40000 becomes 32767 and -5
        // becomes 0.
        if (streamPeriod > Short.MAX_VALUE) {
            streamPeriod = Short.MAX_VALUE;
        } else if (streamPeriod < 0) {
            streamPeriod = 0;
        }
        if (streamLife > Short.MAX_VALUE) {
            streamLife = Short.MAX_VALUE;
        } else if (streamLife < 0) {
            streamLife = 0;
        }

        // Frame format: $TCPL,stream,period,life$, for example "$TCPL,1,100,0$".
        StringBuilder sb = new StringBuilder("$TCPL,");
        sb.append(enableStream ? "1," : "0,");
        sb.append(streamPeriod);
        sb.append(",");
        sb.append(streamLife);
        sb.append("$");

        this.controller.sendString(sb.toString());
    }

    /********************************************************************
     * Checks to see if the sensor is actively streaming data.
     * @return True if sensor is streaming data, otherwise false.
     */
    public boolean isStreaming() {
        return this.isStreaming;
    }

    /********************************************************************
     * Processes thermocouple data.
     * @param header The data type header parsed.
     * @param data The data returned from the node.
     * @param offset The offset of the sensor data for the node.
     * @param length The length of the sensor data for the node.
     * @return True if data was consumed by this device, otherwise false.
     */
    boolean processData(byte header, byte[] data, int offset, int length) {
        // Every header is accepted; only the length is checked.
        boolean processed = true;

        // The payload must be exactly one 4-byte little-endian float.
        if (length == 4) {
            processThermocoupleData(data, offset);
        } else
            processed = false;

        return processed;
    }

    /********************************************************************
     * Converts and dispatches thermocouple readings to all interested
     * listeners for the event.
     * @param data The data returned from the node.
     * @param offset The offset of the sensor data for the node.
     */
    protected void processThermocoupleData(byte[] data, int offset) {
        float temp = ByteUtilities.byteArrayToFloatLE(data, offset);
        // Readings are stamped with local receive time.
        SensorReading<Float> reading = new SensorReading<>(temp, new Date(), 0);
        DefaultNotifier.instance().dispatchThermaCoupleReading(this, reading);
    }
}
