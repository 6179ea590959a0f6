/*
 * Drives a barcode module through a CommunicationController. Starting and stopping the sensor
 * turns streaming on or off by sending a command string and recording the flag. A single scan can
 * also be requested on demand. Incoming packets reach processData, which hands the decoded text to
 * DefaultNotifier.dispatchBarCodeScanned as a SensorReading.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;

import java.util.Date;
import java.util.EventListener;

public class BarCodeScanner extends BaseSensor implements SensorAttributes.Streamable {

    /**
     * Set only by setStreamModeBarCode, so it reflects the last mode requested, not a reply from
     * the module.
     */
    private boolean isStreaming;
    private final CommunicationController controller;

    BarCodeScanner(CommunicationController controller, NodeEnums.ModuleLocation location, String serial, byte version){
        super(location, serial, NodeEnums.ModuleType.BARCODE, NodeEnums.ModuleSubType.NONE, version);
        this.controller = controller;
    }

    /**
     * Leaves isStreaming untouched, so a one-off scan can be requested in either mode.
     */
    public void requestBarCodeScan() {
        controller.sendString("$BARC,1$");
    }

    public void setStreamModeBarCode(boolean on) {
        this.isStreaming = on;
        // Only the rate field differs between on and off, and the flag is updated before the
        // command is sent.
        String rate = on ? "2$" : "0$";
        controller.sendString("$BARC," + rate);
    }


    @Override
    public void startSensor() {
        setStreamModeBarCode(true);
    }

    @Override
    public void stopSensor() {
        setStreamModeBarCode(false);
    }

    @Override
    public boolean processData(byte header, byte[] data, int offset, int length) {
        boolean isBarDataStatus = false;
        // The status byte is the one at length-3 from the packet's start.
        int status = data[offset + length-3];
        // A nonzero status drops the packet and returns false. Example: length 10 puts the status
        // at offset+7, the text is the seven bytes before it, and the last two bytes are ignored.
        if(status == 0) {
            // Decodes with the platform default charset and keeps the text before the status byte.
            String str = new String(data, offset, length-3);
            DefaultNotifier.instance().dispatchBarCodeScanned(this, new SensorReading<String>(str, new Date(), 0));
            isBarDataStatus = true;
        }
        return isBarDataStatus;
    }

    @Override
    public boolean isStreaming() {
        return isStreaming;
    }

    public interface BarCodeScannerListener extends EventListener {

        void onBarCodeTransmitted(BarCodeScanner scanner, SensorReading<String> reading);
    }

}
