/*
 * Drives a light module by sending dollar-delimited text commands through the controller it is
 * given: start and stop both go through setLumaMode, with mode 0xFF and 0 respectively, and that
 * method also records whether the light is on.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;

public class LumaSensor extends BaseSensor implements SensorAttributes.Streamable {
    ////////
    // Members
    ///////
    private boolean isOn;
    private final CommunicationController controller;
    /**
     * The module type is fixed to LUMA with subtype NONE and version byte 0xFF, so callers supply
     * only the link, location and serial.
     */
    LumaSensor(CommunicationController controller, NodeEnums.ModuleLocation location, String serial) {
        /////
        // Constructor
        ///
        super(location, serial, NodeEnums.ModuleType.LUMA, NodeEnums.ModuleSubType.NONE, (byte) 0xFF);
        this.controller = controller;
    }

    ////////
    // Luma Command Methods
    ////////

    public void setLumaMode(short mode) {
    /////
    // Sends the LUMA,<d> command. Mode 0 is off.
    ///
        isOn = mode == 0 ? false : true;
        // Any nonzero mode counts as on; for example, 255 sends "$LUMA,255$".
        controller.sendString("$LUMA," + mode + "$");
    }
    /**
     * The float is written in Java's default text form, so 0.5f sends "$LUMASTROBE,0.5$".
     */
    public void setLumaStrobe(float secondsPeriod) {
    ////
    // Sends the LUMASTROBE command with the given rate.
    ///
        controller.sendString("$LUMASTROBE," + secondsPeriod + "$");
    }

    @Override
    public void startSensor() {
        setLumaMode((short)0xFF);
    }
    @Override
    public void stopSensor() {
        setLumaMode((short)0x00);
    }

    ////////
    // Public Accessors
    ///////
    @Override
    public boolean isStreaming() { return false; }
}
