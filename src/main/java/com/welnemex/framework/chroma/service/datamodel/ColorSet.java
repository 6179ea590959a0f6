/*
 * Named color set with a web ID (JSON "uid"), a code, and an update time in seconds. It maps from
 * JSON through Gson annotations and passes between components as a Parcel. Equality and hashing
 * use only the name, so two sets with the same name but different web IDs are equal and collapse
 * into one entry in hash-based collections.
 */
package com.welnemex.framework.chroma.service.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ColorSet implements Parcelable {
    @Expose
    @SerializedName("uid")
    private final String webID;
    @Expose
    private final String code;
    @Expose
    private final String name;
    @Expose
    @SerializedName("updated_at_timestamp")
    private final long updateAtTimeStamp;

    /**
     * Reads webID, code, name and timestamp in the order writeToParcel writes them.
     */
    private ColorSet(Parcel in){
        webID = in.readString();
        code = in.readString();
        name = in.readString();
        updateAtTimeStamp = in.readLong();

    }
    public ColorSet(String webID, String code, String name, long updateAtTimeStamp){
        this.webID = webID;
        this.code = code;
        this.name = name;
        this.updateAtTimeStamp = updateAtTimeStamp;
    }

    public long getUpdateAtTimeStamp(){
        return updateAtTimeStamp;
    }

    /**
     * Scales the seconds timestamp to the milliseconds Date expects.
     */
    public Date gtUpdateAtTime(){
        return new Date(updateAtTimeStamp * 1000);
    }

    public String getName() {
        return name;
    }


    public String getCode() {
        return code;
    }


    public String getWebID() {
        return webID;
    }

    @Override
    public boolean equals(Object o){

        // Compares names only. A null name in the other set throws NullPointerException here, and
        // hashCode needs this set's name to be non-null.
        return o == this ? true : o instanceof  ColorSet ? ((ColorSet)o).name.equals(name) : false;
    }

    @Override
    public int hashCode(){
        return name.hashCode();
    }



    @Override
    public String toString(){
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(webID);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeLong(updateAtTimeStamp);
    }

    public static final Parcelable.Creator<ColorSet> CREATOR
            = new Parcelable.Creator<ColorSet>() {
        public ColorSet createFromParcel(Parcel in) {
            return new ColorSet(in);
        }

        public ColorSet[] newArray(int size) {
            return new ColorSet[size];
        }
    };
}
