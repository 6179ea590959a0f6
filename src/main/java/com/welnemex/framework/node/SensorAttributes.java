/*
 * Groups the capability interfaces sensors implement: Streamable for start and stop control, and
 * Loggable, which adds a datalog start date.
 */
package com.welnemex.framework.node;

import java.util.Date;

public abstract class SensorAttributes {
    public interface Streamable
    {
        boolean isStreaming();
        void startSensor();
        void stopSensor();
    }

    interface Loggable extends Streamable
    {
        void setDatalogDate(Date startDate);
    }
}
