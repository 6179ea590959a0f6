/*
 * MotionSensor drives a motion module over a text command channel and decodes the binary packets
 * it sends back. Command methods build strings such as $KORE, $HSAC and $AHRS, send them through
 * the CommunicationController and set local stream flags. processData splits each packet by type
 * code into accelerometer, gyroscope, magnetometer, orientation, event or configuration decoders,
 * which scale raw values and dispatch readings through the DefaultNotifier singleton. The scale
 * fields are shared state: the constructor or a later configuration reply sets them, high speed
 * mode changes them, and every decoder reads them. sensorTimes[0] holds a base timestamp that is
 * set when a timestamped stream starts and advanced by each triggered packet; while it is zero,
 * readings get the current clock time instead.
 */
package com.welnemex.framework.node;

import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.android.bluetooth.BluetoothService;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.interfaces.PercentProgressListener;
import com.welnemex.framework.node.reading.KoreConfigurationInfo;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.PreciseMotionReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import java.util.Date;
import java.util.EventListener;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stream flags and scale factors are the state that command methods write and packet decoders
 * read, so a decoded value depends on which commands and replies came before it.
 */
public class MotionSensor extends BaseSensor implements SensorAttributes.Streamable {
	private final CommunicationController controller;

	/**
	 * Accelerometer and gyroscope values are raw/Short.MAX_VALUE*scale, giving g and deg/s; the
	 * two magnetometer fields are divisors applied directly to the raw counts.
	 */
	private int accScale, gyroScale, magXYScale, magZScale;
	private boolean isAccelStreaming, isGyroStreaming, isMagStreaming;
	private KoreConfigurationInfo configuration;
	/**
	 * Compared with 20 and 20.9: above 20 the scales are fixed locally, and above 20.9 the
	 * accelerometer range is 16 rather than 8.
	 */
	private final float model;
	/**
	 * When true, starting or fetching a high speed collection forces accScale to 2 until stop or
	 * transmission complete restores it.
	 */
	private boolean hasCustomAccelerometerModule = false;
	private boolean isHighSpeedOn;
	/**
	 * The high speed collection fields are filled by setHighSpeedAccelerometerCollectionConfig and
	 * processHSAEvent, and processHSATXComplete resets them to -1 or 0.
	 */
	private int hsaReadingLength;
	private float hsaSamplingFrequency;
	private long hsaStartMillis;
	private int wave;
	int waveCount;
	/**
	 * While set, processAccelReading builds timestamps from the high speed collection parameters
	 * instead of the clock or base time.
	 */
	AtomicBoolean isFetchingAccelStream = new AtomicBoolean(false);
	/**
	 * Only index 0 is read or written here; zero means no base timestamp.
	 */
	private long[] sensorTimes = new long[3];
	/**
	 * Counts the accelerometer samples decoded during a fetch; it is reset to 0 each time a new
	 * collection config arrives.
	 */
	private long currentReadingIndex = 0;

	public int getAccScale() { return accScale; }
	public int getGyroScale() { return gyroScale; }
	public int getMagXYScale() { return magXYScale; }
	public int getMagZScale() { return magZScale; }
	
	PercentProgressListener hsaProgressListener;
	
	public boolean isAccelStreaming() { return isAccelStreaming; }

	public boolean isFetchingAccelStreaming() { return isFetchingAccelStream.get(); }

	public boolean isGyroStreaming() { return isGyroStreaming; }

	public boolean isMagStreaming() { return isMagStreaming; }

	public boolean isHighSpeedAccelerometerOn() { return isHighSpeedOn; }

	@Override
	public boolean isStreaming() { return isMagStreaming || isAccelStreaming || isGyroStreaming; }

	/**
	 * A model of 21.0 gets accScale 16, and 20.5 gets 8. A model of 20 or below sends $KORECONF$
	 * from inside the constructor, and its scales keep their default of zero until
	 * processStatusKoreConf handles the reply. So the controller must already accept sends.
	 */
	MotionSensor(String serialNumber, CommunicationController controller, float model) {
		super(NodeEnums.ModuleLocation.Motion, serialNumber, NodeEnums.ModuleType.MOTION, NodeEnums.ModuleSubType.NONE, (byte) -1);
		
		this.controller = controller;
		this.model = model;

		if (this.model > 20) {
			if (this.model > 20.9F) {
				accScale = 16;
			} else {
				accScale = 8;
			}
			gyroScale = 2000;
			magXYScale = 1100;
			magZScale = 980;
		} else {
			requestKoreConfiguration();
		}
	}
	
	/**
	 * Same scale setup as the other constructor, but the version goes both to the base constructor
	 * and to setVersion.
	 */
	MotionSensor(String serialNumber, CommunicationController controller, byte version, float model) {
        super(NodeEnums.ModuleLocation.Motion, serialNumber, NodeEnums.ModuleType.MOTION, NodeEnums.ModuleSubType.NONE, version);

        setVersion(version);

		this.controller = controller;
		this.model = model;

		if (this.model > 20) {
			if (this.model > 20.9F) {
				accScale = 16;
			} else {
				accScale = 8;
			}
			gyroScale = 2000;
			magXYScale = 1100;
			magZScale = 980;
		} else {
			requestKoreConfiguration();
		}
	}

	void setKoreConfigurationInfo(KoreConfigurationInfo config) { this.configuration = config; }

	public KoreConfigurationInfo getKoreConfigurationInfo() { return this.configuration; }

	/*
	 * streaming methods
	 */

	public void setStreamMode(boolean aMode, boolean gMode, boolean mMode) {
		// Goes through the five-argument overload, which sends trigger 0, linger 0 and timestamps
		// on.
		setStreamMode(aMode, gMode, mMode, 0, 0);
	}
	
	void setHasCustomAccelerometer(boolean isOnNode) {
		hasCustomAccelerometerModule = isOnNode;
	}
	
	/**
	 * Frequency must pass both checks: 175 fails the multiple-of-50 test, 100 and 1050 fail the
	 * range, and 150, 200 … 1000 are accepted. With frequency 200, start true and stop false, the
	 * command is "$HSAC,1,200,1,0$".
	 */
	public void startHighSpeedAccelerometer(int frequency, boolean movementBasedStart, boolean movementBasedStop) {
		if (frequency % 50 != 0) throw new IllegalArgumentException("Frequency must be a multiple of 50");
		if (frequency < 150 || frequency > 1000) throw new IllegalArgumentException("Frequency must be between 150 - 1000");
		
		//fix scale issues
		if (hasCustomAccelerometerModule) {
			accScale = 2;
		}
		
		// Set before sending because processHSATXComplete only resets collection state once this
		// flag is false.
		isHighSpeedOn = true;
		StringBuilder highSpeedAccelerometerString = new StringBuilder("$HSAC,"); //start of the command
		highSpeedAccelerometerString.append("1,"); //1 to say start
		highSpeedAccelerometerString.append(frequency).append(",");
		highSpeedAccelerometerString.append((movementBasedStart)?"1,":"0,");
		highSpeedAccelerometerString.append((movementBasedStop)?"1$":"0$");
		controller.sendString(highSpeedAccelerometerString.toString());
		BluetoothService.enableStreamingFixCommand(true);
	}
	
	/**
	 * Restores accScale from the model alone, so it overwrites any value taken from a
	 * configuration reply for models 20 and below.
	 */
	public void stopHighSpeedAccelerometer() {
		isHighSpeedOn = false;
		controller.sendString("$HSAC,0,0,0,0$");
		if (model > 20.9F) {
			accScale = 16;
		} else {
			accScale = 8;
		}
	}
	
	/**
	 * Stores the listener in the field, then sends the same fetch command as the no-argument
	 * overload.
	 */
	public void fetchHighSpeedAccelerometerCollection(PercentProgressListener hsaProgressListener) {
		this.hsaProgressListener = hsaProgressListener;
		fetchHighSpeedAccelerometerCollection();
	}
	
	/**
	 * Sends $HSACF$. Samples are timestamped only after setHighSpeedAccelerometerCollectionConfig
	 * turns on isFetchingAccelStream.
	 */
	public void fetchHighSpeedAccelerometerCollection() {
		//fix scale issues
		if (hasCustomAccelerometerModule) {
			accScale = 2;
		}
		
		BluetoothService.enableStreamingFixCommand(true);
		controller.sendString("$HSACF$");
	}
 
	/**
	 * The flags are assigned before isStreaming() is checked, so the base time reflects the new
	 * mode. Trigger and linger go out as 0, so (true,false,true,true) sends "$KORE,1,0,1,0,0,1$".
	 */
	public void setStreamMode(boolean aMode, boolean gMode, boolean mMode, boolean timestamps) {
		isAccelStreaming = aMode;
		isMagStreaming = mMode;
		isGyroStreaming = gMode;
		// The base time is the current clock only when some stream is on and timestamps are
		// wanted. Otherwise it is zeroed, so decoders fall back to clock time.
		if (isStreaming()) {
            if (timestamps) {
                sensorTimes[0] = System.currentTimeMillis();
            } else {
                sensorTimes[0] = 0;
            }
        } else {
            sensorTimes[0] = 0;
        }
        StringBuilder sortedSensorStringBuilder = new StringBuilder("$KORE,"); //start of the command
        sortedSensorStringBuilder.append((aMode) ? "1," : "0,"); //Accelerometer Sub-Command
        sortedSensorStringBuilder.append((gMode) ? "1," : "0,"); //Gyroscope Sub-Command
        sortedSensorStringBuilder.append((mMode) ? "1," : "0,"); //Magnetometer Sub-Command
        sortedSensorStringBuilder.append((timestamps) ? "0,0,1$" : "0,0,0$");
        controller.sendString(sortedSensorStringBuilder.toString());
        // The fix command stays enabled exactly while at least one of the three streams is on.
        BluetoothService.enableStreamingFixCommand(isStreaming());
    }
 
    /**
     * Unlike the four-argument overload, the command goes out before the base timestamp is set.
     * Either way the base is in place before this method returns.
     */
    public void setStreamMode(boolean aMode, boolean gMode, boolean mMode, int triggerReadings, int lingerMs, boolean timestamps) {
        isAccelStreaming = aMode;
        isMagStreaming = mMode;
        isGyroStreaming = gMode;

        // Both values are capped at 32767, the largest signed 16-bit value; 40000 becomes 32767,
        // and negative values pass through unchanged.
        triggerReadings = (triggerReadings > 32767) ? 32767 : triggerReadings;
        lingerMs = (lingerMs > 32767) ? 32767 : lingerMs;
        StringBuilder sortedSensorStringBuilder = new StringBuilder("$KORE,"); //start of the command
        sortedSensorStringBuilder.append((aMode) ? "1," : "0,"); //Accelerometer Sub-Command
        sortedSensorStringBuilder.append((gMode) ? "1," : "0,"); //Gyroscope Sub-Command
        sortedSensorStringBuilder.append((mMode) ? "1," : "0,"); //Magnetometer Sub-Command
        // For (true,true,false,10,500,true) the full command is "$KORE,1,1,0,10,500,1$".
        sortedSensorStringBuilder.append(triggerReadings + "," + lingerMs);
        sortedSensorStringBuilder.append((timestamps) ? ",1$" : ",0$");
        controller.sendString(sortedSensorStringBuilder.toString());

        if (isStreaming()) {
            if (timestamps) {
                sensorTimes[0] = System.currentTimeMillis();
            } else {
                sensorTimes[0] = 0;
            }
        } else {
            sensorTimes[0] = 0;
        }

        BluetoothService.enableStreamingFixCommand(isStreaming());
    }

    public void setStreamMode(boolean aMode, boolean gMode, boolean mMode, int triggerReadings, int lingerMs){
        setStreamMode(aMode, gMode, mMode, triggerReadings,  lingerMs, true);
    }
 
	/**
	 * Applies one flag to all three sensors through the four-argument overload.
	 */
	public void setStreamMode(boolean mode, boolean timestamps){
		setStreamMode(mode, mode, mode, timestamps);
	}

	/**
	 * The reply is decoded by processStatusKoreConf when a type 0x19 packet arrives.
	 */
	public void requestKoreConfiguration() { controller.sendString("$KORECONF$"); }

	/**
	 * Sub-code 3 is sent for the magnetometer and 2 for the gyroscope.
	 */
	public void requestMagnetometerCalibration() { controller.sendString("$KORECAL,3$"); }

	public void requestGyroscopeCalibration() { controller.sendString("$KORECAL,2$"); }


    /**
     * The first digit is 3 for both outputs, 2 for quaternion only and 1 for yaw/pitch/roll only,
     * so YPR alone sends "$AHRS,1,1,0$" and neither sends "$AHRS,0,0,0$". The accel/gyro/mag flags
     * are untouched, so isStreaming ignores orientation output.
     */
    public void setOrientationStreamMode(boolean YPR, boolean quat){
        StringBuilder command = new StringBuilder("$AHRS,");
        if(YPR || quat){
            BluetoothService.enableStreamingFixCommand(true);
            if(YPR && quat){
                command.append("3,1,0$");
                controller.sendString(command.toString());
            } else if(quat){
                command.append("2,1,0$");
                controller.sendString(command.toString());
            } else  if(YPR){
                command.append("1,1,0$");
                controller.sendString(command.toString());
            }
        } else {
            BluetoothService.enableStreamingFixCommand(false);
            command.append("0,0,0$");
            controller.sendString(command.toString());
        }
    }

/*
 * these handle data received from the board
 * */

	@Override
	public void startSensor() {
		// Turns on all three streams with timestamps, so sensorTimes[0] starts at the current
		// clock time.
		this.setStreamMode(true, true, true, true);
	}

	/**
	 * Reads three big-endian 16-bit values at offset, offset+2 and offset+4. With gyroScale 2000,
	 * a raw 16384 becomes 16384/32767*2000 ≈ 1000.03 deg/s. The last argument is 0 for clock time
	 * and 2 for base time.
	 */
	protected void processGyroReading(byte[] dataBuffer, int offset) {
		short x, y, z;
		x = ByteUtilities.byteArrayToShortBE(dataBuffer, offset);
		y = ByteUtilities.byteArrayToShortBE(dataBuffer, offset + 2);
		z = ByteUtilities.byteArrayToShortBE(dataBuffer, offset + 4);

		// Range: +/- 250, 500 or 2000 deg/sec

		float rX = 1.0f * x / Short.MAX_VALUE * gyroScale;
		float rY = 1.0f * y / Short.MAX_VALUE * gyroScale;
		float rZ = 1.0f * z / Short.MAX_VALUE * gyroScale;

		MotionReading<Double> reading;
        if(sensorTimes[0] == 0){
            reading = new PreciseMotionReading(System.currentTimeMillis(), rX, rY, rZ, 0);
        } else {
            reading = new PreciseMotionReading(sensorTimes[0], rX, rY, rZ, 2);
        }

		DefaultNotifier.instance().dispatchGyroscopeReading(this, reading);
	}

	/**
	 * With accScale 8, a raw -32767 gives -8.0 g and 16384 gives about 4.0 g; the same 0/2
	 * timestamp codes apply outside a fetch.
	 */
	protected void processAccelReading(byte[] dataBuffer, int offset) {
		short x, y, z;
		x = ByteUtilities.byteArrayToShortBE(dataBuffer, offset);
		y = ByteUtilities.byteArrayToShortBE(dataBuffer, offset + 2);
		z = ByteUtilities.byteArrayToShortBE(dataBuffer, offset + 4);

		// +/- 2, 4, 8 or 16 gs
		float rX = 1.0f * x / Short.MAX_VALUE * accScale;
		float rY = 1.0f * y / Short.MAX_VALUE * accScale;
		float rZ = 1.0f * z / Short.MAX_VALUE * accScale;

		MotionReading<Double> reading;
		// The period is 1000/frequency ms. At 200 Hz it is 5 ms, so with wave 1 and waveCount 4
		// samples land 5, 25, 45 … ms after hsaStartMillis; the index is post-incremented.
		if (isFetchingAccelStream.get()) {
			double millis = (wave * (1 / hsaSamplingFrequency) * 1000)
					+ ((currentReadingIndex++) * waveCount * (1 / hsaSamplingFrequency) * 1000);

			reading = new PreciseMotionReading(hsaStartMillis + millis, rX, rY, rZ, 3);
		} else if (sensorTimes[0] == 0) {
			reading = new PreciseMotionReading(System.currentTimeMillis(), rX, rY, rZ, 0);
		} else {
			reading = new PreciseMotionReading(sensorTimes[0], rX, rY, rZ, 2);
		}

		DefaultNotifier.instance().dispatchAccelReading(this, reading);
	}

	/**
	 * Magnetometer counts are divided by the gain divisors without Short.MAX_VALUE normalisation:
	 * with magXYScale 1100, a raw 550 on X gives 0.5.
	 */
	protected void processMagReading(byte[] dataBuffer, int offset) {

		short x, y, z;
		x = ByteUtilities.byteArrayToShortBE(dataBuffer, offset);
		y = ByteUtilities.byteArrayToShortBE(dataBuffer, offset + 2);
		z = ByteUtilities.byteArrayToShortBE(dataBuffer, offset + 4);

		float rX = (float) x / (float) magXYScale;
		float rY = (float) y / (float) magXYScale;
		float rZ = (float) z / (float) magZScale;

        MotionReading<Double> reading;
        if(sensorTimes[0] == 0){
            reading = new PreciseMotionReading(System.currentTimeMillis(), rX, rY, rZ, 0);
        } else {
            reading = new PreciseMotionReading(sensorTimes[0], rX, rY, rZ, 2);
        }

		DefaultNotifier.instance().dispatchMagnetometerReading(this, reading);
	}

    /**
     * Reads three little-endian floats (12 bytes). processData requires a 14-byte packet, and the
     * last two bytes are not read here. The timestamp is always the current clock time.
     */
    protected void processYPRReading(byte[] dataBuffer, int offset) {
        // AHRS Data
        float y, p, r;

        y = ByteUtilities.byteArrayToFloatLE(dataBuffer, offset);
        p = ByteUtilities.byteArrayToFloatLE(dataBuffer, offset + 4);
        r = ByteUtilities.byteArrayToFloatLE(dataBuffer, offset + 8);

        VTYPRReading read = new VTYPRReading(new Date(System.currentTimeMillis()),
                y, p, r, 0);
        DefaultNotifier.instance().dispatchYPRreading(this, read);
    }

    /**
     * The buffer order is w, x, y, z over 16 bytes, while the reading takes them as x, y, z, w.
     * processData requires an 18-byte packet.
     */
    protected void processQuatReading(byte[] dataBuffer, int offset) {
        // AHRS Data
        float x, y, z, w;

        w = ByteUtilities.byteArrayToFloatLE(dataBuffer, offset);
        x = ByteUtilities.byteArrayToFloatLE(dataBuffer, offset + 4);
        y = ByteUtilities.byteArrayToFloatLE(dataBuffer, offset + 8);
        z = ByteUtilities.byteArrayToFloatLE(dataBuffer, offset + 12);

        VTQuatReading read = new VTQuatReading(new Date(System.currentTimeMillis()),
                x, y, z, w, 0);
        DefaultNotifier.instance().dispatchORIDidUpdate(this, read);
    }

	/**
	 * Consumes 10 bytes in order: four for the accelerometer, four for the gyroscope, two for the
	 * magnetometer. Java evaluates arguments left to right, so each offset++ reads the next byte.
	 */
	protected void processStatusKoreConf(byte[] dataBuffer, int offset) {
		KoreConfigurationInfo.Accelerometer accConf = new KoreConfigurationInfo.Accelerometer(dataBuffer[offset++], dataBuffer[offset++], dataBuffer[offset++], dataBuffer[offset++]);
		KoreConfigurationInfo.Gyroscope gyrConf = new KoreConfigurationInfo.Gyroscope(dataBuffer[offset++], dataBuffer[offset++], dataBuffer[offset++], dataBuffer[offset++]);
		KoreConfigurationInfo.Magnetometer magConf = new KoreConfigurationInfo.Magnetometer(dataBuffer[offset++], dataBuffer[offset++]);

		// Scales are taken from the board only when model is 20 or below, the models that request
		// it. Higher models keep the fixed scales set in the constructor, but the configuration is
		// still stored below.
		if(model<=20){
			
			// Codes 0 and 1 give 2 g and 4 g, and every other code gives 8 g; no code here yields
			// 16.
			switch (accConf.Scale) {
			case 0x00: accScale = 2; break;
			case 0x01: accScale = 4; break;
			default: accScale = 8; break;
			}
			
			// Codes 2 and 3 both give 2000; any code above 3 leaves the previous gyroScale in
			// place.
			switch (gyrConf.Scale) {
			case 0x00: gyroScale = 250; break;
			case 0x01: gyroScale = 500; break;
			case 0x02: gyroScale = 2000; break;
			case 0x03: gyroScale = 2000; break;
			}
		
			// Gain 0 and codes above 7 leave both divisors unchanged. Higher gain codes give
			// smaller divisors, so the same raw count reads larger.
			switch (magConf.Gain) {
			case 0x00:
				break;
			case 0x01:
				magXYScale = 1100;
				magZScale = 980;
				break;
			case 0x02:
				magXYScale = 855;
				magZScale = 760;
				break;
			case 0x03:
				magXYScale = 670;
				magZScale = 600;
				break;
			case 0x04:
				magXYScale = 450;
				magZScale = 400;
				break;
			case 0x05:
				magXYScale = 400;
				magZScale = 355;
				break;
			case 0x06:
				magXYScale = 330;
				magZScale = 295;
				break;
			case 0x07:
				magXYScale = 230;
				magZScale = 205;
				break;
			}
		}
		// Stored for every model, even when the scales above were not applied.
		setKoreConfigurationInfo(new KoreConfigurationInfo(accConf, gyrConf, magConf));
	}

	@Override
	public boolean processData(byte type, byte[] dataBuffer, int offset, int length) {

		// A packet whose length does not match its type returns false before any decoding. Unknown
		// type codes fall through and still return true.
		switch (type) {
		// Codes 0x01 to 0x07 act as a bitmask: 1 accelerometer, 2 gyroscope, 4 magnetometer, each
		// 6 bytes, laid out in that order. 0x05 is accelerometer then magnetometer in 12 bytes.
		case 0x01:
			if (length != 6) return false;
			processAccelReading(dataBuffer, offset); 
			break;
		case 0x02:
			if (length != 6) return false;
			processGyroReading(dataBuffer, offset); 
			break;
		case 0x03:
			if (length != 12) return false;
			processAccelReading(dataBuffer, offset);
			processGyroReading(dataBuffer, offset + 6);
			break;
		case 0x04:
			if (length != 6) return false;
			processMagReading(dataBuffer, offset); 
			break;
		case 0x05:
			if (length != 12) return false;
			processAccelReading(dataBuffer, offset);
			processMagReading(dataBuffer, offset + 6); 
			break;
		case 0x06:
			if (length != 12) return false;
			processGyroReading(dataBuffer, offset);
			processMagReading(dataBuffer, offset + 6); 
			break;
		case 0x07:
			if (length != 18) return false;
			processAccelReading(dataBuffer, offset);
			processGyroReading(dataBuffer, offset + 6);
			processMagReading(dataBuffer, offset + 12);
			break;
		case 0x1e:
			if (length != 14) return false;
			this.processYPRReading(dataBuffer, offset);
			break;
		case 0x2d:
			if (length != 18) return false;
			this.processQuatReading(dataBuffer, offset);
			break;
		case 0x10:
			if (length != 2) return false;
			processKoreEvent(dataBuffer, offset);
			break;
		case 0x19:
			if (length != 10) return false;
			processStatusKoreConf(dataBuffer, offset);
			break;
		// Codes 0x09 to 0x0f are 0x01 to 0x07 plus 8 and carry two extra trailing bytes. The time
		// delta is applied before decoding, so readings in the same packet share the advanced base
		// time.
		case 0x09:  // these are the triggered readings with timestamp
			if (length != 8) return false;
			incrementTimeStamp(dataBuffer, offset + length - 2);
			processAccelReading(dataBuffer, offset);
			break;
		case 0x0a:
			if (length != 8) return false;
			incrementTimeStamp(dataBuffer, offset + length - 2);
			processGyroReading(dataBuffer, offset);
			break;
		case 0x0b:
			if (length != 14) return false;
			incrementTimeStamp(dataBuffer, offset + length - 2);
			processAccelReading(dataBuffer, offset);
			processGyroReading(dataBuffer, offset + 6);
			break;
		case 0x0c:
			if (length != 8) return false;
			incrementTimeStamp(dataBuffer, offset + length - 2);
			processMagReading(dataBuffer, offset);
			break;
		case 0x0d:
			if (length != 14) return false;
			incrementTimeStamp(dataBuffer, offset + length - 2);
			processAccelReading(dataBuffer, offset);
			processMagReading(dataBuffer, offset + 6);
			break;
		case 0x0e:
			if (length != 14) return false;
			incrementTimeStamp(dataBuffer, offset + length - 2);
			processGyroReading(dataBuffer, offset);
			processMagReading(dataBuffer, offset + 6);
			break;
		case 0x0f:
			if (length != 20) return false;
			incrementTimeStamp(dataBuffer, offset + length - 2);
			processAccelReading(dataBuffer, offset);
			processGyroReading(dataBuffer, offset + 6);
			processMagReading(dataBuffer, offset + 12);
			break;
		}
		return true;
	}

	/**
	 * Reads a 2-byte big-endian code; 0 to 3 map to events and anything else is only logged. Code
	 * 1 records hsaStartMillis, the origin for fetched sample timestamps.
	 */
	void processHSAEvent(byte[] dataBuffer, int offset) {
		int eventCode = ByteUtilities.byteArrayToCharBE(dataBuffer, offset);

        EventCode finalEventCode = null;

		if (eventCode == 0x00) { //HIGH_SPEED_COLLECTION_END
            finalEventCode = EventCode.HIGH_SPEED_COLLECTION_END;
        } else if (eventCode == 0x01) { //HIGH_SPEED_COLLECTION_START
            hsaStartMillis = System.currentTimeMillis();
            Log.d("Node.Android.Framework", "HSA StartMillis=" + hsaStartMillis);
            finalEventCode = EventCode.HIGH_SPEED_COLLECTION_START;
        } else if (eventCode == 0x02) { //HIGH_SPEED_COLLECTION_READY
			finalEventCode = EventCode.HIGH_SPEED_COLLECTION_READY;
		} else if (eventCode == 0x03) { // HSA_TX_FAILURE
            finalEventCode = EventCode.HSA_FAILURE;
        }

        if(finalEventCode == null){
			Log.e("Node.Android.Framework", "Invalid HSA Event Code");
		} else {
			DefaultNotifier.instance().dispatchMotionEventUpdate(this, finalEventCode);
		}
	}

	/**
	 * Does nothing while high speed mode is still on, not even the completion event. Once it is
	 * off, fetch timestamping stops, the collection fields are reset, and accScale goes back to
	 * the model default, undoing any forced value of 2.
	 */
	void processHSATXComplete() {
		if (!isHighSpeedAccelerometerOn()) {
			BluetoothService.enableStreamingFixCommand(false);
			isFetchingAccelStream.set(false);
			waveCount = -1;
			wave = -1;
			hsaSamplingFrequency = -1;
			hsaStartMillis = -1;
			hsaReadingLength = 0;
            DefaultNotifier.instance().dispatchMotionEventUpdate(this, EventCode.HIGH_SPEED_TRANSMISSION_COMPLETE);
			if (model > 20.9F) {
				accScale = 16;
			} else {
				accScale = 8;
			}
		}
	}

	/**
	 * Code 0 maps to NO_MOTION_DETECTED and 1 to MOTION_DETECTED; any other code is only logged.
	 */
	private void processKoreEvent(byte[] dataBuffer, int offset) {
        int code = ByteUtilities.byteArrayToCharBE(dataBuffer, offset);
        EventCode eventCode =null;

        if (code == 0x00) { //MOTION_CEASED
            eventCode = EventCode.NO_MOTION_DETECTED;
        } else if (code == 0x01) { //MOTION_DETECTED
            eventCode = EventCode.MOTION_DETECTED;
        }
        if(eventCode == null){
			Log.d("Node.Android.Framework", "Invalid Kore Motion Event Code");
		} else {
			DefaultNotifier.instance().dispatchMotionEventUpdate(this, eventCode);
		}
	}
 
	/**
	 * Adds the little-endian 16-bit delta to the base time only when a stream is on and the base
	 * is non-zero: a base of 1000 with delta 20 becomes 1020. A zero base stays zero.
	 */
	void incrementTimeStamp(byte[] buf, int offset) {
		int millis = ByteUtilities.byteArrayToShortLE(buf, offset);
		if(!(isStreaming() && sensorTimes[0] != 0)) {
			return;
		}
        sensorTimes[0] += millis;
	}

	@Override
	public void stopSensor() {
		// Sends "$KORE,0,0,0,0,0,0$", clears all three flags and the base time, and disables the
		// fix command.
		this.setStreamMode(false, false);
	}

	/**
	 * The index is reset and the fetch flag set before the start event goes out, so every
	 * accelerometer sample decoded from here on gets a computed timestamp.
	 */
	void setHighSpeedAccelerometerCollectionConfig(int length, float frequency, int wave, int waveCount) {
		Log.d("Node.Android.Framework", "Setting HSA Config");
		this.wave = wave;
		this.waveCount = waveCount;

		currentReadingIndex = 0;
		isFetchingAccelStream.set(true);

		hsaReadingLength = length;
		hsaSamplingFrequency = frequency;

		DefaultNotifier.instance().dispatchMotionEventUpdate(this, EventCode.HIGH_SPEED_TRANSMISSION_START);
	}

    /*ANDROID EVENT LISTENERS*/

    /**
     * Receives accelerometer readings.
     */
	public interface AccelerometerListener extends EventListener {
        void onAccelerometerUpdate(MotionSensor sensor, MotionReading reading);
    }

    /**
     * Receives magnetometer readings.
     */
	public interface MagnetometerListener extends EventListener {
        void onMagnetometerUpdate(MotionSensor sensor, MotionReading reading);
    }

    /**
     * Receives gyroscope readings.
     */
	public interface GyroscopeListener extends EventListener {
        void onGyroscopeUpdate(MotionSensor sensor, MotionReading reading);
    }

    /**
     * Receives motion and high speed accelerometer events.
     */
	public interface MotionEventListener extends EventListener {
		public void onMotionEventUpdate(MotionSensor motionSensor, EventCode eventCode);
	}

	/**
	 * Unlike MotionEventListener, this reports the event code as an int.
	 */
	public interface HighSpeedAccelerometerListener extends EventListener, AccelerometerListener {
		public void onEventCodeUpdated(MotionSensor motionSensor, int eventCode);
	}

    /**
     * Receives yaw/pitch/roll and quaternion readings.
     */
	public interface OrientationListener extends EventListener {
        void onYPRReading(MotionSensor sensor, VTYPRReading reading);

        void onAHRSReading(MotionSensor sensor, VTQuatReading reading);
    }

	/**
	 * Dispatched by processKoreEvent, processHSAEvent, processHSATXComplete and
	 * setHighSpeedAccelerometerCollectionConfig.
	 */
	public enum EventCode {
		NO_MOTION_DETECTED,
		MOTION_DETECTED,
		HIGH_SPEED_COLLECTION_START,
		HIGH_SPEED_COLLECTION_END,
		HIGH_SPEED_TRANSMISSION_COMPLETE,
		HIGH_SPEED_COLLECTION_READY,
		HSA_FAILURE,
		HIGH_SPEED_TRANSMISSION_START
	}
}
