/*
 * Describes a sensor module by batch, serial number, model string and a list of calibration items,
 * each holding three 16-bit sense values. Calibration data travels as bytes, 6 per item:
 * transformToCalibrationSet decodes it, getCalibrationData encodes it, and the Parcel path uses
 * both. Each constructor calls setBlackAndWhitePoints last, after the calibration list and model
 * are set, because it picks the white and black reference items from that list by model string.
 */
package com.welnemex.framework.chroma.service.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnemex.framework.web.chroma.CalibrationItem;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ChromaModuleInfo implements Parcelable {
	    private final int batch;
	    private final String serialNumber;
	    private final String model;

	    /**
	     * Set by setBlackAndWhitePoints; they stay null for any model string it does not list.
	     */
	    private CalibrationItem mWhitePoint;
	    private CalibrationItem mBlackPoint;




	private final List<CalibrationItem> calibrationItemList;

	public ChromaModuleInfo(int batch, String serialNumber, String model, List<CalibrationItem> calibrationItemList){
		this.batch = batch;
		this.serialNumber = serialNumber;
		this.model = model;
		this.calibrationItemList = calibrationItemList;
		setBlackAndWhitePoints();
	}

	//model version 2 tell us the black and white values.
	public ChromaModuleInfo(int batch, byte[] binaryData, String serialNumber, String model){
		this.batch = batch;
		this.calibrationItemList = transformToCalibrationSet(ByteBuffer.wrap(binaryData));
		this.serialNumber = serialNumber;
		// String.valueOf turns a null model into the text "null", so the equals calls in
		// setBlackAndWhitePoints do not throw for this constructor.
		this.model = String.valueOf(model);
		setBlackAndWhitePoints();
	}

	private ChromaModuleInfo(Parcel in) {
			this.model = in.readString();
			this.batch = in.readInt();
			this.serialNumber = in.readString();
		// The length prefix written by writeToParcel sizes the array before the bytes are read.
		// Model, batch, serial, length and data must stay in the same order on both sides.
		int size = in.readInt();
		byte[] data = new byte[size];
		in.readByteArray(data);
		this.calibrationItemList = transformToCalibrationSet(ByteBuffer.wrap(data));
		setBlackAndWhitePoints();
	}

	private void setBlackAndWhitePoints()
    {
        // For a 5-item list, models 1.1 to 1.3 take index 3 as the white point. Models 2.0, 2.1
        // and 3.0 also take index 4 as the black point. A list too short for these indexes throws
        // IndexOutOfBoundsException.
        if (getModel().equals("1.0")) {

            this.mWhitePoint = new CalibrationItem(0,0,0);
            this.mBlackPoint = new CalibrationItem(0,0,0);
        } else if ( getModel().equals("1.1") || getModel().equals("1.2") || getModel().equals("1.3") ) {

            this.mWhitePoint = getCalibrationList().get(getCalibrationList().size() - 2);
            this.mBlackPoint = new CalibrationItem(0,0,0);
        } else if ( getModel().equals("2.0") || getModel().equals("2.1") || getModel().equals("3.0") ) {

            this.mWhitePoint = getCalibrationList().get(getCalibrationList().size() - 2);
            this.mBlackPoint = getCalibrationList().get(getCalibrationList().size() - 1);
        }
    }

    public CalibrationItem getWhitePoint() { return  mWhitePoint; }

    public CalibrationItem getBlackPoint() { return  mBlackPoint; }

	public String getSerialNumber(){
		return serialNumber;
	}

    public List<CalibrationItem> getCalibrationList() {
        return calibrationItemList;
    }

    public byte[] getCalibrationData(){
		// Each item takes three chars of 2 bytes each, written big-endian by default. The char
		// cast keeps only the low 16 bits, so a sense of 70000 is stored as 4464.
		int byteCount = calibrationItemList.size() * 6;
		ByteBuffer result = ByteBuffer.allocate(byteCount);
		for(CalibrationItem item : calibrationItemList){
			result.putChar((char)item.getRedSense().intValue());
			result.putChar((char)item.getGreenSense().intValue());
			result.putChar((char)item.getBlueSense().intValue());
		}
		return result.array();
	}

	public int getBatch(){
		return batch;
	}

	public String getModel(){
        return model;
    }

	public static final Creator<ChromaModuleInfo> CREATOR
			= new Creator<ChromaModuleInfo>() {
		public ChromaModuleInfo createFromParcel(Parcel in) {
			return new ChromaModuleInfo(in);
		}

		public ChromaModuleInfo[] newArray(int size) {
			return new ChromaModuleInfo[size];
		}
	};




	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(model);
			dest.writeInt(batch);
			dest.writeString(serialNumber);
		final byte[] data = getCalibrationData();
		dest.writeInt(data.length);
		dest.writeByteArray(data);
	}



	private static ArrayList<CalibrationItem> transformToCalibrationSet(ByteBuffer calibrationBuffer){
		ArrayList<CalibrationItem> calibrationSet = new ArrayList<>();
		((Buffer) calibrationBuffer).position(0);
		// Reads only while at least 6 bytes remain, so a 20-byte array yields 3 items and its last
		// 2 bytes are ignored. getChar reads values as unsigned 0 to 65535.
		while(calibrationBuffer.position() <= calibrationBuffer.capacity() - 6){
			char senseRed = calibrationBuffer.getChar();
			char senseGreen = calibrationBuffer.getChar();
			char senseBlue = calibrationBuffer.getChar();
			CalibrationItem item = new CalibrationItem(senseRed, senseGreen, senseBlue);
			calibrationSet.add(item);
		}
		return  calibrationSet;
	}

	/**
	 * True for every model other than "1.0", including model strings that setBlackAndWhitePoints
	 * does not list.
	 */
	public boolean canCalibrateWhitePoint(){
		return !model.equals("1.0");
	}
}
