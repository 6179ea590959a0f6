/*
 * Pairs a value of any type with the Date it was taken and an int naming the timestamp's source.
 * The Date is kept as the same object that was passed in.
 */
package com.welnemex.framework.node.reading;

import java.util.Date;

public class SensorReading<T> implements TimeStampReading {
    private int source;
    private T value;
    private Date timeStamp;

    public SensorReading(final T value, final Date timeStamp, final int timeStampSource) {
        this.source = timeStampSource;
        this.value = value;
        this.timeStamp = timeStamp;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public T getValue() {
        return this.value;
    }

    public int getTimeStampSource() {
        return this.source;
    }
}
