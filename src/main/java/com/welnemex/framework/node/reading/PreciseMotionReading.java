/*
 * Stores one three-axis motion sample as doubles, together with a millisecond time that can keep a
 * fraction and an int code for the timestamp's source. It also moves the sample through Android
 * parcels. The constructors accept the time as a double, a long or a Date, and all of them fill
 * the same fields.
 */
package com.welnemex.framework.node.reading;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PreciseMotionReading implements MotionReading<Double> {

    public static final Creator<PreciseMotionReading> CREATOR = new Creator<PreciseMotionReading>() {
        @Override
        public PreciseMotionReading createFromParcel(Parcel in) {
            return new PreciseMotionReading(in);
        }

        @Override
        public PreciseMotionReading[] newArray(int size) {
            return new PreciseMotionReading[size];
        }
    };
    /**
     * millis is a double so that sub-millisecond time survives; x, y and z hold the axis values,
     * and source holds the timestamp source code.
     */
    protected double millis, x, y, z;
    protected int source;

    public double getMillis() {
        return millis;
    }

    /**
     * The cast to long drops any fraction, so 1500.7 ms becomes a Date at 1500 ms.
     */
    public Date getTimeStamp() {
        return new Date((long) millis);
    }

    public PreciseMotionReading(final double millis, final double x, final double y, final double z, final int source) {
        this.millis = millis;
        this.x = x;
        this.y = y;
        this.z = z;
        this.source = source;
    }

    public PreciseMotionReading(final Date timeStamp, final double x, final double y, final double z, final int source) {
        this.millis = timeStamp.getTime();
        this.x = x;
        this.y = y;
        this.z = z;
        this.source = source;
    }

    public PreciseMotionReading(final long millis, final double x, final double y, final double z, final int source) {
        this.millis = millis;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Unboxes the source's Double axes and resolves to the double-millis constructor, so the copy
     * keeps any fractional time.
     */
    public PreciseMotionReading(final PreciseMotionReading reading) {
        this(reading.getMillis(), reading.getX(), reading.getY(), reading.getZ(), reading.getTimeStampSource());
    }

    /**
     * Reads x, y, z, millis and source in exactly the order writeToParcel writes them. Changing
     * one order without the other mixes up the fields.
     */
    protected PreciseMotionReading(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
        z = in.readDouble();
        millis = in.readDouble();
        source = in.readInt();
    }

    @Override
    public Double getX() {
        return x;
    }

    @Override
    public Double getY() {
        return y;
    }

    @Override
    public Double getZ() {
        return z;
    }

    @Override
    public int getTimeStampSource() {
        return source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(getX());
        parcel.writeDouble(getY());
        parcel.writeDouble(getZ());
        parcel.writeDouble(millis);

        parcel.writeInt(getTimeStampSource());
    }
}
