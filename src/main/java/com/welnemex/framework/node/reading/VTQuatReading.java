/*
 * Holds one immutable orientation sample as quaternion components x, y, z and w. It also keeps the
 * time it was taken and the int code for the timestamp's source. The components are stored as
 * given, and nothing here normalizes them.
 */
package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * An orientation reading as a quaternion x, y, z, w.
 */
public class VTQuatReading implements TimeStampReading {
    /**
     * The Date is kept as passed and not copied, so changing the caller's Date also changes this
     * reading's timestamp.
     */
    private final Date timeStamp;
    private final float x;
    private final float y;
    private final float z;
    private final float w;
    private final int source;

    public VTQuatReading(Date timeStamp, float x, float y, float z, float w, int source) {
        this.timeStamp = timeStamp;
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        this.source = source;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public int getTimeStampSource() {
        return source;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }
}
