/*
 * Vendor record with a code, name and notes, a server update timestamp in seconds, and a locally
 * kept validation time in milliseconds. The fields map to JSON through Gson annotations and are
 * passed between components as a Parcel. lastValidatedAtTimeStamp has no @Expose, so a Gson
 * instance that honors @Expose skips it; it is set through the constructor or setLastValidatedAt.
 */
package com.welnemex.framework.chroma.service.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ChromaMatchVendor implements Parcelable {
    @Expose
    @SerializedName("update_at_timestamp")
    private final long updateAtTimeStamp;
    /**
     * Not final because setLastValidatedAt replaces it. It holds milliseconds, unlike
     * updateAtTimeStamp.
     */
    private long lastValidatedAtTimeStamp;
    @Expose
    private final String code;
    @Expose
    private final String name;

    @Expose
    private final String notes;

    /**
     * Reads the five fields in the same order writeToParcel writes them.
     */
    private ChromaMatchVendor(Parcel in){
        updateAtTimeStamp = in.readLong();
        lastValidatedAtTimeStamp = in.readLong();
        code = in.readString();
        name = in.readString();
        notes = in.readString();
    }

    public static final Parcelable.Creator<ChromaMatchVendor> CREATOR
            = new Parcelable.Creator<ChromaMatchVendor>() {
        public ChromaMatchVendor createFromParcel(Parcel in) {
            return new ChromaMatchVendor(in);
        }

        public ChromaMatchVendor[] newArray(int size) {
            return new ChromaMatchVendor[size];
        }
    };

    public ChromaMatchVendor(long lastUpdatedAt, long lastValidatedAt, String code, String name, String notes){
        this.updateAtTimeStamp = lastUpdatedAt;
        this.lastValidatedAtTimeStamp = lastValidatedAt;
        this.code = code;
        this.name = name;
        this.notes = notes;
    }

    public long getLastValidatedAtTimeStamp(){
        return lastValidatedAtTimeStamp;
    }
    public Date getLastValidatedTimeStamp(){
        return new Date(lastValidatedAtTimeStamp);
    }

    public long getUpdateAtTimeStamp(){
        return updateAtTimeStamp;
    }

    /**
     * updateAtTimeStamp is in seconds, so it is scaled to milliseconds for Date. The validation
     * getter above needs no scaling.
     */
    public Date getUpdateTimeStamp(){
        return new Date(updateAtTimeStamp * 1000);
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(updateAtTimeStamp);
        dest.writeLong(lastValidatedAtTimeStamp);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(notes);
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Stores Date.getTime milliseconds; a null date throws NullPointerException.
     */
    public void setLastValidatedAt(Date validatedAtDate){
        lastValidatedAtTimeStamp = validatedAtDate.getTime();
    }
}
