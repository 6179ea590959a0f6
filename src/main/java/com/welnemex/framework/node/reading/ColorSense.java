/*
 * Holds one raw colour-sensor sample, made of four channel values plus a label, carries it across
 * Android parcels, and hands it to VTRGBCReading for calibrated conversion. The values are kept as
 * the Number objects passed in, but after a parcel round trip they come back as Double. equals and
 * hashCode use only the four channels, never the name.
 */
package com.welnemex.framework.node.reading;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;

import java.util.Date;

public class ColorSense implements Parcelable {

    public final String name;
    private final Number senseRed, senseGreen, senseBlue, senseClear;

    /**
     * Arguments come clear first, then red, green and blue. The parcel order below differs, so
     * keep the two orders apart when editing.
     */
    public ColorSense(final Number clear, final Number red, final Number green, final Number blue,String name) {
        this.senseRed = red;
        this.senseGreen = green;
        this.senseBlue = blue;
        this.senseClear = clear;
        this.name = name;
    }

    /**
     * Reads the four values in the red, green, blue, clear order that toArray writes, then the
     * name. The array must match the written length of four.
     */
    private ColorSense(Parcel in) {
        double[] readings = new double[4];
        in.readDoubleArray(readings);
        senseRed = readings[0];
        senseGreen = readings[1];
        senseBlue = readings[2];
        senseClear = readings[3];
        name = in.readString();
    }

    public static final Creator<ColorSense> CREATOR = new Creator<ColorSense>() {
        @Override
        public ColorSense createFromParcel(Parcel in) {
            return new ColorSense(in);
        }

        @Override
        public ColorSense[] newArray(int size) {
            return new ColorSense[size];
        }
    };

    public final Number getSenseBlue() {
        return this.senseBlue;
    }

    public final Number getSenseGreen() {
        return this.senseGreen;
    }

    public final Number getSenseRed() {
        return this.senseRed;
    }

    public final Number getSenseClear() {
        return this.senseClear;
    }

    public boolean equals(Object o) {
        boolean results = false;
        if (o instanceof ColorSense) {
            final ColorSense sense = (ColorSense) o;
            results = sense.getSenseBlue().equals(senseBlue) &&
                    sense.getSenseGreen().equals(getSenseGreen()) &&
                    sense.getSenseRed().equals(getSenseRed()) &&
                    this.getSenseClear().equals(sense.getSenseClear());
        }
        return results;
    }

    /**
     * Sums 44 × each channel's hash, so every channel must be non-null. The sum ignores which
     * channel holds which value, but equal objects still hash alike.
     */
    public int hashCode() {
        int prime = 44;
        int result = 1;
        result = prime * senseBlue.hashCode();
        result += prime * senseGreen.hashCode();
        result += prime * senseRed.hashCode();
        result += prime * senseClear.hashCode();
        return result;
    }

    public String toString(){
        return name + "( " + this.senseClear + " , " + this.senseRed + " , " +  this.senseGreen + " , " + this.senseBlue + " ) ";
    }

    public double[] toRGBArray(){
        return new double[]{getSenseRed().doubleValue(),getSenseGreen().doubleValue(),getSenseBlue().doubleValue()};
    }

    public double[] toArray(){
        return new double[]{getSenseRed().doubleValue(),getSenseGreen().doubleValue(),getSenseBlue().doubleValue(),getSenseClear().doubleValue()};
    }

    /**
     * Builds a calibrated reading stamped with the current time and a timestamp source of 0. Any
     * exception is logged with the module's details and null is returned, so callers must check
     * for null.
     */
    public VTRGBCReading toRGBC(final ChromaModuleInfo module){
        VTRGBCReading reading = null;
        try{
            reading = VTRGBCReading.initWithClear(new Date(),0,this,module);
        } catch (Exception e) {
            Log.e("Node.Framework","Cannot Perform Chroma Math for chroma. Details: "+module.getSerialNumber() + ", "+ module.getModel() + " , " + module.getBatch() + ", " + module.getCalibrationData().length +" size ");

        }
        return reading;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the channels in toArray order (red, green, blue, clear), then the name. The
        // Parcel constructor reads them back in that same order.
        parcel.writeDoubleArray(this.toArray());
        parcel.writeString(name);
    }
}
