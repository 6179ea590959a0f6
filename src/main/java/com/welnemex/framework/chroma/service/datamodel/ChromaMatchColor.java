/*
 * Holds one lookup-table match result: a packed color int, its name, and its deltaE distance from
 * a reading. It crosses process boundaries as a Parcel. The Parcel constructor reads the fields in
 * the same order that writeToParcel writes them (int, string, double), so the two must change
 * together.
 */
package com.welnemex.framework.chroma.service.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class ChromaMatchColor implements Parcelable {
    private final double deltaE;
    private final String name;
    private final int color;

    public ChromaMatchColor(int color, String name, double deltaE){
        this.color = color;
        this.name = name;
        this.deltaE = deltaE;
    }

    /**
     * Reads color, name and deltaE in exactly the order writeToParcel writes them. Reordering
     * either side misreads every field after the change.
     */
    public ChromaMatchColor(Parcel parcel){
        this.color = parcel.readInt();
        this.name = parcel.readString();
        this.deltaE = parcel.readDouble();

    }


    public int getColor() {
        return color;
    }

    public String getName(){
        return this.name;
    }

    public double getDeltaE(){
        return deltaE;
    }


    public static final Parcelable.Creator<ChromaMatchColor> CREATOR
            = new Parcelable.Creator<ChromaMatchColor>() {
        public ChromaMatchColor createFromParcel(Parcel in) {
            return new ChromaMatchColor(in);
        }

        public ChromaMatchColor[] newArray(int size) {
            return new ChromaMatchColor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(color);
        dest.writeString(name);
        dest.writeDouble(deltaE);
    }


    /**
     * Only the name is returned, so views that render this object with toString show the color
     * name and not its deltaE.
     */
    @Override
    public String toString(){
        return this.name;
    }

}
