/*
 * A parcelable, timestamped three-axis sample whose axes share one numeric type.
 */
package com.welnemex.framework.node.reading;

import android.os.Parcelable;

public interface MotionReading<T extends Number> extends TimeStampReading,Parcelable {
    T getX();
    T getY();
    T getZ();
    double getMillis();
}
