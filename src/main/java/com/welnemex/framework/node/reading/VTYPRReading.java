/*
 * Holds one immutable orientation sample as yaw, pitch and roll, plus its time and the int code
 * for where that time came from. The angles are stored as passed, with no unit conversion or range
 * check.
 */
package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * An orientation reading as yaw, pitch and roll.
 */
public class VTYPRReading implements TimeStampReading {
    /**
     * The Date is stored as passed, so the caller's Date and this reading's timestamp are the same
     * object.
     */
    private final Date timeStamp;
    private final float yaw;
    private final float pitch;
    private final float roll;
    private final int source;

    public VTYPRReading(Date timeStamp, float yaw, float pitch, float roll, int source) {
        this.timeStamp = timeStamp;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.source = source;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public int getTimeStampSource() {
        return source;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }
}
