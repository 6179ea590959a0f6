/*
 * Abstract base for a node device reached through a CommunicationController, which sends ASCII
 * commands framed by '$' through the subclass's sendBytes and decodes the reply stream one byte at
 * a time. parseByte keeps a small frame state machine: two prefix bytes pick a category and a
 * sub-code, and the payload bytes that follow go either to a sensor's processData, to the datalog
 * settings, or to a status handler that updates cached state and dispatches events through
 * DefaultNotifier. Sensors are held in a three-slot array: slot 0 is used for the motion sensor,
 * and the other two slots hold the sensors on port A and port B. Startup runs through initSensors,
 * which sends version, module and datalog requests. The all-modules status reply then builds the
 * port sensors and, once the firmware version is known, the motion sensor. The first complete
 * reply sets isInitialized and dispatches init completion, and reset(true) clears that flag so the
 * next such reply runs the init steps again.
 */
package com.welnemex.framework.node;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.application.NodeApplication;
import com.welnemex.framework.android.bluetooth.BluetoothService;
import com.welnemex.framework.chroma.service.InternalChromaResponseHandler;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.devices.VTDevice;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.web.NodeWeb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class NodeDevice implements VTDevice {
    /**
     * Each incoming frame starts with two prefix bytes, a category code and then a sub-code; the
     * payload byte at frame index n is stored at n minus this size.
     */
    private static final int PREFIX_SIZE = 2;
    /**
     * Default capacity of the payload buffer; the high-speed accelerometer transfer swaps in a
     * larger buffer, and its zero-length case swaps back to one of this size.
     */
    private static final int PAYLOAD_SIZE = 40;
    /**
     * Holds 16 calibration blocks of two 16-byte halves, matching the index formula in
     * processStatusCryptoDataReading; the last byte, block 15 half 1 byte 15, lands at 15*32+16+15
     * = 511.
     */
    public static final int CRYPTO_SIZE = 512;

    /**
     * Starts at -1000 so callers can tell that no strength has been set yet.
     */
    private final AtomicInteger mSignalStrength;
    /**
     * Set to BluetoothService.STATE_CONNECTED when the first all-modules reading completes
     * initialization.
     */
    private int mConnectionStatus;
    /**
     * Starts at -1; equals and hashCode depend on it together with the address.
     */
    private final AtomicInteger mConnectionHandle;
    private boolean mIsConnected;
    /**
     * Holds -1 until a battery status frame has been decoded.
     */
    private final AtomicReference<Float> mBatteryLevel;
    private NodeEnums.QuietModeSetting mQuietMode;
    private final AtomicReference<String> mModelName;
    /**
     * Receives every DATA_LOG frame except the timestamp sub-code, which parseByte handles itself.
     */
    private final DataLogSetting mDatalogSettings;
    private long startTime;

    /**
     * Filled in 16-byte pieces by crypto status frames; a frame for block 0 half 0 replaces it
     * with a fresh zeroed array.
     */
    private byte[] mCryptoData;

    /**
     * Cleared by reset(true) and set only by processStatusAllModulesReading, which uses it so the
     * init steps run once per hard reset.
     */
    protected final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private String mDeviceName;
    private String mAddress;

    public boolean isInitialized() {
        return isInitialized.get();
    }

    @Override
    public String getName() {
        return mDeviceName;
    }

    public void setName(String name) {
        this.mDeviceName = name;
    }

    @Override
    public int getConnectionStatus(){
        return mConnectionStatus;
    }

    public void setConnectionStatus(int connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Setter that shares its name with the getter and takes the new connected flag.
     */
    public void isConnected(boolean connected) {
        mIsConnected = connected;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    public String getModel() { return mModelName.get(); }

    public DataLogSetting getDatalogSettings() { return mDatalogSettings; }

    public Float getBatteryLevel() {
        return mBatteryLevel.get();
    }

    public Integer getConnectionHandle() {
        return mConnectionHandle.get();
    }

    /**
     * Changing the handle changes equals and hashCode, so a device kept in a hash-based collection
     * should be taken out before the handle changes.
     */
    public void setConnectionHandle(Integer handle) {
        mConnectionHandle.getAndSet(handle);
    }

    public Integer getSignalStrength() {
        return mSignalStrength.get();
    }

    public void setSignalStrength(Integer strength) {
        mSignalStrength.set(strength);
    }

    /**
     * Returns a little-endian view over a fresh copy, so callers cannot change the bytes still
     * being assembled from crypto frames.
     */
    public ByteBuffer getCryptoData() {
        byte[] data = new byte[mCryptoData.length];
        System.arraycopy(mCryptoData, 0, data, 0, mCryptoData.length);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Uses the location's ordinal as the slot index and returns null when that slot is empty or
     * holds a sensor that is not an OxaSensor.
     */
    public OxaSensor getOxaSensor(NodeEnums.ModuleLocation location) {
        BaseSensor sensor = sensorDevices[location.ordinal()];
        return sensor instanceof OxaSensor ? (OxaSensor)sensor : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseSensor> T findSensor(NodeEnums.ModuleType type) {
        BaseSensor temp = getSensorOnPortA();
        BaseSensor sensor = temp.getModuleType() == type ? temp : null;
        if(sensor == null) {
            temp = getSensorOnPortB();
            sensor = temp.getModuleType() == type ? temp : null;
        }
        return (T) sensor;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseSensor> List<T> findAllSensors(NodeEnums.ModuleType type) {
        List<T> list = new LinkedList<>();
        if(getSensorOnPortA().getModuleType() == type)
            list.add((T)getSensorOnPortA());
        if(getSensorOnPortB().getModuleType() == type)
            list.add((T) getSensorOnPortB());
        return list;
    }

    public BaseSensor getSensorOnPortA() {
        return sensorDevices[NodeEnums.ModuleLocation.PortA.ordinal()];
    }

    public BaseSensor getSensorOnPortB() {
        return sensorDevices[NodeEnums.ModuleLocation.PortB.ordinal()];
    }

    /**
     * Replaces the slot without dispatching any event; processStatusAllModulesReading sends the
     * connected and removed events itself around its calls.
     */
    public void setSensor(NodeEnums.ModuleLocation location, BaseSensor device) {
        sensorDevices[location.ordinal()] = device;
    }

    public NodeEnums.QuietModeSetting getQuietMode() {
        return mQuietMode;
    }

    synchronized void setQuietMode(NodeEnums.QuietModeSetting mode) {
        mQuietMode = mode;
    }

    protected final CommunicationController communicationController;
    private final BaseSensor[] sensorDevices;

    /**
     * The port slots start as empty BaseSensor placeholders so the port getters and findSensor
     * have an object to test before the first module reading. Slot 0 stays null until
     * processMotionSerial creates the motion sensor. mByteIndex has to exist before reset(true)
     * runs, since reset writes to it.
     */
    public NodeDevice(CommunicationController connectionManager, String mAddress) {
        this.communicationController = connectionManager;
        this.mAddress = mAddress;
        this.mSignalStrength = new AtomicInteger(-1000);
        this.mConnectionHandle = new AtomicInteger(-1);
        this.mBatteryLevel = new AtomicReference<>(-1f);
        mQuietMode = NodeEnums.QuietModeSetting.UNKNOWN;
        this.mModelName = new AtomicReference<>("Not Available");
        this.mCryptoData = new byte[CRYPTO_SIZE];
        this.mDatalogSettings = new DataLogSetting(connectionManager);
        sensorDevices = new BaseSensor[3];
        sensorDevices[1] = new BaseSensor(NodeEnums.ModuleLocation.PortA);
        sensorDevices[2] = new BaseSensor(NodeEnums.ModuleLocation.PortB);
        mPrefixBuffer = new byte[PREFIX_SIZE];
        mPayloadBuffer = new byte[PAYLOAD_SIZE];
        mByteIndex = new AtomicInteger(0);
        reset(true);
        // A major version of -1 marks the firmware version as unknown; processMotionSerial checks
        // for it before building the motion sensor.
        majorVersion = -1;
        minorVersion = 0;
    }

    @Override
    public CommunicationController getCommunicationController() {
        return this.communicationController;
    }

    public void requestVersion() {
        sendString("$VER$");
    }


    /**
     * Records the start time, then sends the version, all-modules status and four datalog requests
     * in that order, each as its own command string.
     */
    public void initSensors() {
        this.startTime = System.currentTimeMillis();
        this.requestVersion();
        this.requestSensorUpdate();
        this.getDatalogSettings().requestState();
        this.getDatalogSettings().requestPeriod();
        this.getDatalogSettings().requestFreeMemorySpace();
        this.getDatalogSettings().requestAllowedState();

        // Listener that stays registered until a modules update finds a motion sensor. Each update
        // without one sends another all-modules request, so the node keeps being asked until the
        // motion serial can be processed.
        DefaultNotifier.instance().addStatusListener(new StatusAdapter() {
            @Override
            public void onModulesUpdate(NodeDevice device) {
                // Tests the device passed to the callback, while the follow-up request is sent on
                // this node.
                if(device.getMotionSensor() == null) {
                    requestSensorUpdate();
                } else {
                    //remove ourselves from the statuslistener list
                    DefaultNotifier.instance().removeStatusListener(this);
                }
            }
        });
    }

    public void requestSensorUpdate() {
        sendString("$STATALLMODS$");
    }

    public void requestStatus() {
        sendString("$STAT$");
    }

    public void requestBatteryLevel() {
        sendString("$BATT$");
    }

    public void requestModuleSubtypes() { sendString("$STATMOD$"); }

    public void requestModuleVersions() { sendString("$STATMODVER$"); }

    public void requestSerial() {
        sendString("$SER$");
    }

    /**
     * The argument is 1 when port A holds a Chroma module and 2 when only port B does; port A wins
     * if both do, and 0 is sent when neither does, for example "$CRYPTORD,0$".
     */
    public void requestCryptoData() {
        short requestByte = 0;
        if (getSensorOnPortA().getModuleType() == NodeEnums.ModuleType.CHROMA) {
            requestByte = 1;
        } else if (getSensorOnPortB().getModuleType() == NodeEnums.ModuleType.CHROMA) {
            requestByte = 2;
        }
        sendString("$CRYPTORD," + requestByte + "$");
    }

    /**
     * Picks the port the same way as requestCryptoData, so 0 is passed on when no Chroma module is
     * attached.
     */
    public void writeChromaCryptoBlock(short block, byte[] calData) {
        int portNum = 0;
        if (getSensorOnPortA().getModuleType() == NodeEnums.ModuleType.CHROMA) {
            portNum = 1;
        } else if (getSensorOnPortB().getModuleType() == NodeEnums.ModuleType.CHROMA) {
            portNum = 2;
        }
        writeCryptoBlock(block, portNum, calData);
    }

    /**
     * Sends the frame in three writes: the ASCII header, for example "$CRYPTOWB,1,3," for port 1
     * block 3, then the raw calibration bytes unchanged, then the closing '$'. The return values
     * of the writes are not checked.
     */
    public void writeCryptoBlock(short block, int port, byte[] calData) {
        StringBuilder sb = new StringBuilder();
        sb.append("$CRYPTOWB,");
        sb.append(port);
        sb.append(",");
        sb.append(block);
        sb.append(",");
        sendString(sb.toString());
        sendBytes(calData, 0, calData.length);
        sendString("$");
    }

    /**
     * Stops the motion sensor whenever slot 0 is filled, and stops the port sensors only when they
     * implement SensorAttributes.Streamable; empty BaseSensor placeholders are skipped.
     */
    public void disableAllStreaming() {
        if(sensorDevices[0] != null) {
            getMotionSensor().stopSensor();
        }
        if(sensorDevices[1] != null && sensorDevices[1] instanceof SensorAttributes.Streamable ) {
            ((SensorAttributes.Streamable) this.getSensorOnPortA()).stopSensor();
        }
        if(sensorDevices[2] != null && sensorDevices[2] instanceof SensorAttributes.Streamable) {
            ((SensorAttributes.Streamable)this.getSensorOnPortB()).stopSensor();
        }
    }

    /**
     * When the motion slot is empty, this getter sends an all-modules status request as a side
     * effect and returns null. Each parser path that calls it while no motion sensor exists
     * therefore sends another request.
     */
    public MotionSensor getMotionSensor() {
        BaseSensor sensor = sensorDevices[NodeEnums.ModuleLocation.Motion.ordinal()];
        if (sensor == null) {
            requestSensorUpdate();
            sensor = null;
        } else {
            sensor = (MotionSensor) sensor;
        }
        return (MotionSensor)sensor;
    }

    void setMotionSensor(MotionSensor motionSensor) {
        sensorDevices[NodeEnums.ModuleLocation.Motion.ordinal()] = motionSensor;
    }

    public void requestQuietModeStatus() {
        sendString("$QM?$");
    }

    /**
     * Sends the set command and a quiet-mode query in one write, so the reply comes back as a
     * STATUS_QUIETMODE frame that updates mQuietMode.
     */
    public void requestQuietMode(NodeEnums.QuietModeSetting setting) {
        int numMode = setting.toInteger();
        String sendCmd = "$QM," + numMode + "$";
        sendString(sendCmd + "$QM?$");
    }

    /**
     * Sends the four LED values with the time and pulse fields fixed at zero.
     */
    public void requestLedABlue(short frontLED, short rearLED, short frontRed, short rearRed) {
        sendString("$SLED," + frontLED + "," + rearLED + "," +
                frontRed + "," + rearRed + ","  + 0  + "," + 0 + "$");
    }

    /**
     * Sends the four LED values and the duration, with the pulse count fixed at zero.
     */
    public void requestLedsOn(byte led1Blue, byte led2Blue, byte led1Red, byte led2Red, short timeMs) {
        sendString ("$SLED," +
                led1Blue + "," + led2Blue + "," +
                led1Red + "," + led2Red + "," +
                timeMs  + "," + 0 + "$");
    }

    /**
     * Bytes and shorts are printed as signed decimals, so (byte)200 is sent as -56; for example
     * 10,0,0,0 with 500 ms and 3 pulses gives "$SLED,10,0,0,0,500,3$".
     */
    public void ledsPulse(byte led1Blue, byte led2Blue, byte led1Red, byte led2Red, short timeMs, short pulses) {
        sendString("$SLED," + led1Blue + "," + led2Blue + "," +
                led1Red + "," + led2Red + "," + timeMs + "," + pulses + "$");
    }

    public void ledsOff() {
        sendString("$SLED,0,0,0,0,0,0$");
    }

    public void ledRestoreDefaultBehavior() {
        sendString("$CLED$");
    }

    /**
     * The local name changes before the command is sent, and it is kept even if sendString returns
     * false.
     */
    public void renameDevice(String newName) {
        mDeviceName = newName;
        sendString("$ATSN," + newName + "$");
    }


     public void reboot() {
         sendString("$RST$");
     }

    /**
     * true sends 0 and false sends 1 in the single argument.
     */
    public void requestSleepBehavior(boolean conn) {
        sendString("$SLDSB," + (conn ? "0$" : "1$"));
    }

    /**
     * Prints each command to standard output, then encodes it with the platform default charset,
     * which is UTF-8 on Android. It returns whatever the subclass's sendBytes returns.
     */
    public boolean sendString(String msg) {
        System.out.println("SEND: " + msg);
        byte[] ascii = msg.getBytes();
        return sendBytes(ascii, 0, ascii.length);
    }

    /**
     * Transport hook for subclasses; sendString and writeCryptoBlock pass all their output through
     * it.
     */
    public abstract boolean sendBytes(byte[] data, int offset, int length);

    @Override
    public void processByte(byte data) {
       parseByte(data);
    }

    @Override
    public void processBytes(byte[] dataBytes) {
        for(byte b : dataBytes) {
            this.parseByte(b);
        }
    }

    @Override
    public abstract void connect();

    @Override
    public abstract void disconnect();

    /**
     * Two devices are equal when their addresses and connection handles are equal, whatever their
     * subclass; a null address on the argument throws from equals.
     */
    @Override
    public boolean equals(Object obj) {
        boolean results = false;
        if(obj == this) {
            results = true;
        } else if(obj instanceof NodeDevice) {
            if( ((((NodeDevice) obj).getAddress().equals(this.getAddress())) &&
                    ((NodeDevice) obj).getConnectionHandle().equals(this.getConnectionHandle()))) {
                results = true;
            } else {
                results = false;
            }
        }
        return results;
    }

    @Override
    public int hashCode() {
        int result = 31;
        result = result * 5 + getAddress().hashCode();
        result = result * 5 + getConnectionHandle().hashCode();
        return result;
    }


    /**
     * Index of the next byte within the current frame: 0 and 1 are the prefix, and n from 2 upward
     * goes to payload index n-2. The HSA header path sets it back to 2 to restart the payload.
     */
    private final AtomicInteger mByteIndex;
    private final byte[] mPrefixBuffer;
    /**
     * Not final because the HSA transfer replaces it with a buffer sized to the announced sample
     * count.
     */
    private byte[] mPayloadBuffer;

    /**
     * A soft reset only rewinds the frame index, and the old payload bytes stay in the buffer. A
     * hard reset also clears isInitialized, so the next all-modules reading runs the init steps
     * again.
     */
    public void reset(boolean hardreset) {
        if(hardreset) {
            isInitialized.set(false);
        }
        mByteIndex.set(0);
    }

    /**
     * Timestamp taken from a DATA_LOG_DATA frame; it is handed to the CLIMA sensor on the
     * following CLIMA frame and cleared once that frame completes.
     */
    private Date dlog_time;

    /**
     * Each handler below runs on every payload byte. A handler either checks a fixed length or
     * lets the sensor's processData report true when the frame is complete, and only then does
     * reset(false) start the next frame.
     */
    private void parseByte(byte value) {
        int i = mByteIndex.getAndIncrement();
        if(i == 0) {
            // The decrement undoes getAndIncrement, so an invalid first byte is dropped and the
            // index stays at 0 until a valid prefix code arrives.
            if(PrefixByteCodes.isValidPrefixCode(value)) {
                mPrefixBuffer[i] = value;
            } else {
                Log.w("Node.Android.Framework", "Invalid Prefix (" + value + ")");
                //We have an invalid prefix byte. reset our index, so we can start looking for a prefix byte at index = 0
                mByteIndex.decrementAndGet();
            }
        } else if(i == 1) {
            // The sub-code byte is stored without a check; the category branches below decide what
            // to do with it.
            mPrefixBuffer[i] = value;
        } else {
            mPayloadBuffer[i-PREFIX_SIZE] = value;
            // After this increment i counts the bytes of the frame so far, prefix included. The
            // first payload byte gives i = 3, so i - 2 is the payload length received.
            i++;
            if( mPrefixBuffer[0] == PrefixByteCodes.HSA) {
                // sub-prefix 1 is HSA data, 2 is an HSA event
                if (mPrefixBuffer[1] == PrefixByteCodes.HSA_EVENT) { //---HSA event---//
                    // An HSA event is complete after two payload bytes.
                    if (i - 2 == 2) {
                        getMotionSensor().processHSAEvent(mPayloadBuffer, 0);
                        this.reset(false);
                    }
                } else if (mPrefixBuffer[1] == PrefixByteCodes.HSA_TRANSMISSION) { //---HSA data---//
                    // The 10-byte header holds a 4-byte big-endian sample count, a 4-byte
                    // little-endian float sampling frequency and two profile bytes. It is only
                    // parsed as a header while the motion sensor is not already fetching a stream.
                    if (i - 2 == 10 && !(getMotionSensor().isFetchingAccelStreaming())) {
                        int accelLength = ByteUtilities.byteArrayToIntBE(mPayloadBuffer, 0);
                        Log.d("Node.Android.Framework", "HSA Length=" + accelLength);
                        // A count of zero ends the transfer at once: the progress listener is
                        // dropped, the motion sensor is told the transfer is complete, and a
                        // default-size buffer is restored.
                        if(accelLength == 0) {
                            this.reset(false);
                            this.mPayloadBuffer = new byte[PAYLOAD_SIZE];
                            getMotionSensor().hsaProgressListener = null;
                            getMotionSensor().processHSATXComplete();
                        } else if(accelLength < 0 || accelLength > Integer.MAX_VALUE / 6) {
                            Log.w("Node.Android.Framework", "Invalid HSA Length (" + accelLength + ")");
                            this.reset(false);
                        } else {
                            float sampling_frequency = ByteUtilities.byteArrayToFloatLE(mPayloadBuffer, 4);
                            Log.d("Node.Android.Framework", "SamplingFreq=" + sampling_frequency);
                            int accelProfileTemp = mPayloadBuffer[8];
                            int accelProfilePeriod = mPayloadBuffer[9];
                            getMotionSensor().setHighSpeedAccelerometerCollectionConfig(accelLength, sampling_frequency, accelProfileTemp, accelProfilePeriod);
                            // Each sample takes 6 bytes, so 1000 samples give a 6000-byte buffer.
                            // Setting the index to 2 makes the next byte payload index 0, so the
                            // samples start at the front of the new buffer.
                            mPayloadBuffer = new byte[accelLength * 6];
                            mByteIndex.set(2);
                        }
                    } else if ((i - 2) % 6 == 0 && (i - 2) > 0) {
                        if(getMotionSensor().hsaProgressListener != null) {
                            // The percentage is received bytes over buffer length; 600 of 6000
                            // bytes gives 10.
                            final float percentComplete = ((float) (i - 2) / (float) mPayloadBuffer.length) * 100;
                            // Progress is posted only every 60 bytes, which is 10 samples, and
                            // goes to the notifier's handler instead of this thread.
                            if (getMotionSensor().hsaProgressListener != null && (i - 2) % 60 == 0) {
                                ((DefaultNotifier) DefaultNotifier.instance()).getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again inside the Runnable because the listener
                                        // can be cleared between posting and running.
                                        if (getMotionSensor().hsaProgressListener != null) {
                                            getMotionSensor().hsaProgressListener.onProgressUpdate(getMotionSensor(), percentComplete);
                                        }
                                    }
                                });
                            }
                        }
                        getMotionSensor().processAccelReading(mPayloadBuffer, (i - 2 - 6));
                        // When the buffer is full, the fetching flag is cleared and the frame
                        // index rewinds so the next byte is read as a prefix.
                        if((i - 2) == mPayloadBuffer.length) {
                            getMotionSensor().isFetchingAccelStream.set(false);
                            this.reset(false);
                        }
                    }
                }
            } else if( mPrefixBuffer[0] == PrefixByteCodes.KORE) {
                // KORE frames go to slot 0 with the sub-code and the payload length; slot 0
                // decides when the frame is complete.
                if(this.sensorDevices[0].processData(mPrefixBuffer[1], mPayloadBuffer, 0, i - 2)) {
                    this.reset(false);
                }
            } else if( mPrefixBuffer[0] == PrefixByteCodes.ORI) {
                // The sub-code is mapped to (sub-code + 1) * 15 and cast to a byte, so 0 becomes
                // 15 and 1 becomes 30. The length passed is i, which counts the two prefix bytes
                // as well.
                byte prefix_offset = (byte)((mPrefixBuffer[1] +1) * 15);
                if(this.sensorDevices[0].processData(prefix_offset, mPayloadBuffer, 0, i)) {
                    this.reset(false);
                }
            } else if(mPrefixBuffer[0] == PrefixByteCodes.IRTHRM) {
                // THERMA frames go to the first THERMA sensor found, port A before port B.
                if(this.findSensor(NodeEnums.ModuleType.THERMA).processData(mPrefixBuffer[1], mPayloadBuffer, 0, i - 2)) {
                    this.reset(false);
                }
            } else if( mPrefixBuffer[0] == PrefixByteCodes.CLIMA ) {
                // The sensor is cast to Loggable and given the current datalog timestamp on every
                // byte, so a timestamp frame that comes before the CLIMA frame is attached to it.
                BaseSensor sensor = findSensor(NodeEnums.ModuleType.CLIMA);
                ((SensorAttributes.Loggable) sensor).setDatalogDate(dlog_time);
                // dlog_time is cleared only when the sensor reports the frame complete, so each
                // timestamp covers one CLIMA frame.
                if(sensor.processData(mPrefixBuffer[1], mPayloadBuffer, 0, i - 2)) {
                    this.reset(false);
                    dlog_time = null;
                }
            } else if( mPrefixBuffer[0] == PrefixByteCodes.PFX_IO ) {
                BaseSensor sensor = findSensor(NodeEnums.ModuleType.IO);
                if(sensor.processData(mPrefixBuffer[1], mPayloadBuffer, 0, i - 2)) {
                    this.reset(false);
                }
            } else if( mPrefixBuffer[0] == PrefixByteCodes.STATUS) {
                // Status sub-codes with fixed sizes check i, which includes the prefix, so the
                // payload is i - 2 bytes: battery 4, modules 2, subtypes 2, serial 7, module
                // versions 2, all modules 24, crypto 18, quiet mode 1, version 2 and model 4.
                switch(mPrefixBuffer[1]) {
                    case PrefixByteCodes.STATUS_B: {
                        if(i == 6) {
                            // reset only rewinds the index, so the payload is still intact when
                            // the handler reads it right after.
                            this.reset(false);
                            processStatusBattReading(mPayloadBuffer, 0);
                        }
                        break;
                    }
                    // Button frames finish on their first payload byte, whose value is ignored;
                    // the flag tells listeners whether this is a press or a release.
                    case PrefixByteCodes.STATUS_BUTTON_PUSH: {
                        this.reset(false);
                        DefaultNotifier.instance().dispatchButtonDidPressed(this, true);
                        break;
                    }
                    case PrefixByteCodes.STATUS_BUTTON_RLS: {
                        this.reset(false);
                        DefaultNotifier.instance().dispatchButtonDidPressed(this, false);
                        break;
                    }
                    // The two payload bytes are not decoded; the handler only dispatches an update
                    // and asks for the full module status.
                    case PrefixByteCodes.STATUS_MODULES: {
                        if(i == 4) {
                            this.reset(false);
                            processStatusModuleReading(mPayloadBuffer, 0);
                        }
                        break;
                    }
                    case PrefixByteCodes.STATUS_MOD_SUBTYPES: {
                        if(i == 4) {
                            this.reset(false);
                            processStatusSubModuleReading(mPayloadBuffer, 0);
                        }
                        break;
                    }
                    case PrefixByteCodes.STATUS_SERIAL: {
                        if(i == 9) {
                            this.reset(false);
                            processStatusSerialReading(mPayloadBuffer, 0);
                        }
                        break;
                    }
                    case PrefixByteCodes.STATUS_MOD_VER: {
                        if(i == 4) {
                            this.processStatusModuleVersionReading(mPayloadBuffer, 0);
                            this.reset(false);
                        }
                        break;
                    }
                    case PrefixByteCodes.STATUS_ALL_MODULES: {
                        if(i == 26) {
                            this.processStatusAllModulesReading(mPayloadBuffer, 0);
                            this.reset(false);
                        }
                        break;
                    }
                    case PrefixByteCodes.STATUS_CRYPTO_DATA: {
                        if (i == 20) {
                            this.reset(false);
                            processStatusCryptoDataReading(mPayloadBuffer, 0);
                        }
                        break;
                    }
                    case PrefixByteCodes.STATUS_QUIETMODE: {
                        if(i == 3) {
                            this.reset(false);
                            processStatusQuietMode(mPayloadBuffer, 0);
                        }
                        break;
                    }
                    case PrefixByteCodes.STATUS_VERSION: {
                        if(i == 4) {
                            this.reset(false);
                            processStatusVersion(mPayloadBuffer, 0);
                        }
                        break;
                    }
                    // The motion slot is read directly here, so a missing motion sensor does not
                    // trigger the extra request that getMotionSensor would send.
                    case PrefixByteCodes.STATUS_KORE_CONF: {
                        MotionSensor motionSensor = (MotionSensor)this.sensorDevices[0];
                        // Without a motion sensor the 10 configuration bytes are dropped and a
                        // serial request is sent instead.
                        if(motionSensor == null) {
                            // the configuration's 10 bytes are skipped, with one request
                            if(i - 2 == 10) {
                                System.out.println("MotionSensor is null, requesting Serials to instantiate motion sensor.");
                                this.requestSerial();
                                this.reset(false);
                            }
                            break;
                        } else {
                            // The code passed is the byte sum of the two prefix bytes, which sets
                            // it apart from the sub-codes used on KORE frames.
                            if(motionSensor.processData((byte) (mPrefixBuffer[0] + mPrefixBuffer[1]), mPayloadBuffer, 0, i - 2)) {
                                this.reset(false);
                            }
                        }
                        break;
                    }
                    case PrefixByteCodes.STATUS_MODEL: {
                        if(i == 6) {
                            processStatusModel(mPayloadBuffer, 0);
                            this.reset(false);
                        }
                        break;
                    }
                    // An unknown status sub-code ends the frame on its first payload byte.
                    default: {
                        this.reset(false);
                        break;
                    }
                }
            } else if(mPrefixBuffer[0] == PrefixByteCodes.CHROMA) {
                // Chroma frames go to the first Chroma-type sensor found, which can still be the
                // placeholder BaseSensor before the Chroma10 init path replaces it.
                boolean reset = findSensor(NodeEnums.ModuleType.CHROMA).processData(
                        mPrefixBuffer[1], mPayloadBuffer, 0, i - 2);
                if (reset) {
                    reset(false);
                }
            } else if(mPrefixBuffer[0] == PrefixByteCodes.OXA) {
                // Baseline and reading sub-codes go straight to the port slots whatever their
                // type; the other sub-codes go to the first OXA-type sensor found.
                boolean bytesProcessed;
                if(mPrefixBuffer[1] == PrefixByteCodes.OXA_BASELINE_PORT_A) {
                    bytesProcessed = sensorDevices[1].processData(mPrefixBuffer[1], mPayloadBuffer, 0, i-2);
                } else if(mPrefixBuffer[1] == PrefixByteCodes.OXA_BASELINE_PORT_B) {
                    bytesProcessed = sensorDevices[2].processData(mPrefixBuffer[1], mPayloadBuffer, 0, i-2);
                } else if (mPrefixBuffer[1] == PrefixByteCodes.OXA_READING_PORT_A) {
                    // sub-prefix 0x01 goes to the sensor on port A
                    bytesProcessed = sensorDevices[1].processData(mPrefixBuffer[1], mPayloadBuffer, 0, i-2);
                } else if (mPrefixBuffer[1] == PrefixByteCodes.OXA_READING_PORT_B) {
                    // sub-prefix 0x02 goes to the sensor on port B
                    bytesProcessed = sensorDevices[2].processData(mPrefixBuffer[1], mPayloadBuffer, 0, i - 2);
                } else {
                    // any other sub-prefix is routed to the OXA sensor
                    bytesProcessed = findSensor(NodeEnums.ModuleType.OXA).processData(mPrefixBuffer[1], mPayloadBuffer, 0, i-2);

                }

                if(bytesProcessed) {
                    this.reset(false);
                }

            } else if(mPrefixBuffer[0] == PrefixByteCodes.GPS) {
                if(findSensor(NodeEnums.ModuleType.GPS).processData(mPrefixBuffer[1], this.mPayloadBuffer, 0, i - 2)) {
                    this.reset(false);
                }
            } else if(mPrefixBuffer[0] == PrefixByteCodes.DATA_LOG) {
                // A timestamp frame is 4 payload bytes of little-endian seconds, turned into
                // milliseconds for Date; 1000 seconds becomes new Date(1000000).
                if(mPrefixBuffer[1] == PrefixByteCodes.DATA_LOG_DATA) {
                    if(i == 6) {
                        long time = ByteUtilities.byteArrayToIntLE(mPayloadBuffer);
                        dlog_time = new Date(time * 1000);
                        reset(false);
                    }
                } else {
                    // Any other datalog sub-code is handed to the settings object, which gets this
                    // device so it can report back.
                    if (mDatalogSettings.processData(this, mPrefixBuffer[1], this.mPayloadBuffer, 0, i - 2)) {
                        this.reset(false);
                    }
                }
            } else if(mPrefixBuffer[0] == PrefixByteCodes.PFX_THERMOCOUPLE) {
                ThermocoupleSensor sensor = findSensor(NodeEnums.ModuleType.THERMOCOUPLE);
                if(sensor.processData(mPrefixBuffer[1], mPayloadBuffer, 0, i-2)) {
                    this.reset(false);
                }
            }
            else if( mPrefixBuffer[0] == PrefixByteCodes.PFX_BARCODE && mPrefixBuffer[1] == 0xc ) { //BAR SCANNER
                if(findSensor(NodeEnums.ModuleType.BARCODE).processData(mPrefixBuffer[1], this.mPayloadBuffer, 0, i)) {
                    this.reset(false);
                }
            } else {
                this.reset(false);
            }
        }
    }

    /**
     * The payload is not decoded; versions are announced through the notifier and a full module
     * status is requested.
     */
    protected void processStatusModuleVersionReading(byte[] data, int offset) {
        DefaultNotifier.instance().dispatchModuleVersions(this);
        requestSensorUpdate();
    }

    protected void processStatusSubModuleReading(byte[] buffer, int offset) {
        DefaultNotifier.instance().dispatchSubModuleUpdate(this);
        requestSensorUpdate();
    }

    private int majorVersion;
    private int minorVersion;
    /**
     * Reads "-1.0" until a version frame arrives, since the constructor sets major to -1 and minor
     * to 0.
     */
    public String getFirmwareVersion(){
        return majorVersion + "." + minorVersion;
    }

    /**
     * Both bytes are read as signed values, so a version byte of 0x80 or above is stored as a
     * negative number.
     */
    protected void processStatusVersion(byte[] buffer, int offset) {
        byte major = buffer[offset];
        byte minor = buffer[offset + 1];

        // The fields are set before the firmware update check is submitted, so
        // NodeWeb.needsFirmwareUpdate sees the new version; that check runs through the notifier's
        // submit, while dispatchFirmwareVersion fires at once.
        majorVersion = major;
        minorVersion = minor;
        ((DefaultNotifier) DefaultNotifier.instance()).submit(new Runnable() {
            @Override
            public void run() {
                if(NodeWeb.needsFirmwareUpdate(NodeDevice.this)) {
                    DefaultNotifier.instance().dispatchFirmwareVersionUpdate(NodeDevice.this);
                }
            }
        });
        DefaultNotifier.instance().dispatchFirmwareVersion(this);
    }


    /**
     * The 24-byte payload holds the types of ports A and B, their subtypes, their versions, then
     * three 6-byte serials for the motion sensor, port A and port B.
     */
    protected void processStatusAllModulesReading(byte[] buffer, int offset) {
        // Each module reading also asks for the battery level.
        requestBatteryLevel();

        NodeEnums.ModuleType typeA = NodeEnums.ModuleType.fromInteger(buffer[offset++]);
        NodeEnums.ModuleType typeB = NodeEnums.ModuleType.fromInteger(buffer[offset++]);

        NodeEnums.ModuleSubType subTypeA = NodeEnums.ModuleSubType.fromInteger(typeA, (int) buffer[offset++]);
        NodeEnums.ModuleSubType subTypeB = NodeEnums.ModuleSubType.fromInteger(typeB, (int) buffer[offset++]);

        byte versionA = buffer[offset++];
        byte versionB = buffer[offset++];

        // The motion serial is handled before the port sensors, so a motion sensor created here
        // already exists for the accelerometer flag further down.
        String motionSerial = translateSerialFromBytes(buffer, offset);
        offset += 6;

        processMotionSerial(motionSerial);

        String serial1 = translateSerialFromBytes(buffer, offset);
        offset += 6;
        String serial2 = translateSerialFromBytes(buffer, offset);
        offset += 6;

        // For Chroma modules the version comes from the subtype and not from the version byte. The
        // sensor is built every time, but it only goes into the slot when the slot is empty or the
        // current sensor reports itself outdated.
        BaseSensor s1 = instantiateSensorFromConnectionInfo(typeA, subTypeA, typeA == NodeEnums.ModuleType.CHROMA ? ChromaDevice.GetVersionFromSubType(subTypeA): versionA, serial1, NodeEnums.ModuleLocation.PortA);
        // An empty slot is filled with only a connected event. A replaced sensor first gets a
        // removed event, and empty NONE sensors never get events.
        if(getSensorOnPortA() == null) {
            this.setSensor(NodeEnums.ModuleLocation.PortA, s1);
            if(s1.getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorConnected(this, s1);
            }
        } else if(getSensorOnPortA().isOutdated(typeA, subTypeA, versionA, serial1)){
            // isOutdated receives the raw version byte, even for Chroma modules.
            if(getSensorOnPortA().getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorRemoved(this, getSensorOnPortA());
            }
            this.setSensor(NodeEnums.ModuleLocation.PortA, s1);
            if(s1.getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorConnected(this, s1);
            }
        }

        //Instantiate sensor based off what protocol we are connecting to..
        BaseSensor s2 = instantiateSensorFromConnectionInfo(typeB, subTypeB, typeB == NodeEnums.ModuleType.CHROMA ? ChromaDevice.GetVersionFromSubType(subTypeB) : versionB, serial2, NodeEnums.ModuleLocation.PortB);
        if(getSensorOnPortB() == null) {
            this.setSensor(NodeEnums.ModuleLocation.PortB, s2);
            if(s2.getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorConnected(this, s2);
            }
        } else if(getSensorOnPortB().isOutdated(typeB, subTypeB, versionB, serial2)) {
            if(getSensorOnPortB().getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorRemoved(this, getSensorOnPortB());
            }
            this.setSensor(NodeEnums.ModuleLocation.PortB, s2);
            if(s2.getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorConnected(this, s2);
            }
        }

        // The accelerometer flag is set only when slot 0 holds a motion sensor, and it is true
        // when either port reports an ACCELEROMETER module.
        if(sensorDevices[0] != null) {
            getMotionSensor().setHasCustomAccelerometer( s1.getModuleType() == NodeEnums.ModuleType.ACCELEROMETER || s2.getModuleType() == NodeEnums.ModuleType.ACCELEROMETER );
        }

        if(!isInitialized.get()) {
            // The flag is set before the Chroma request and the dispatch, so a second reading
            // arriving meanwhile does not repeat these steps.
            isInitialized.set(true);
            // a connected chroma sensor gets its init request first
           if(getSensorOnPortA().getModuleType() == NodeEnums.ModuleType.CHROMA) {
               sendChromaInitRequest(getSensorOnPortA());
           } else if(getSensorOnPortB().getModuleType() == NodeEnums.ModuleType.CHROMA) {
               sendChromaInitRequest(getSensorOnPortB());
           }
           // The connection counts as connected only after this first full module reading. For a
           // Chroma10 module, init completion is dispatched again once its crypto data has
           // arrived.
           mConnectionStatus = BluetoothService.STATE_CONNECTED;
           DefaultNotifier.instance().dispatchOnInitCommunicationCompleted(this);
        }
    }

    /**
     * A Chroma10 module is set up from crypto data read through the node. Any other Chroma module
     * is registered with the Chroma service by message, on the main thread.
     */
    private void sendChromaInitRequest(final BaseSensor sensor) {
        // Registers a listener that removes itself on the first completed transfer, then requests
        // the crypto data. The finished buffer builds a ChromaDevice that replaces the placeholder
        // on the same port.
        if (sensor.getSubtype() == NodeEnums.ModuleSubType.Chroma10) {
            DefaultNotifier.instance().addCryptoListener(new CryptoDataListener() {
                @Override
                public void nodeDeviceDidTransmitCryptoData(NodeDevice nodeDevice, ByteBuffer data) {
                    DefaultNotifier.instance().removeCryptoListener(this);
                    ChromaModuleInfo moduleInfo =
                            new ChromaModuleInfo(0, data.array(), sensor.getSerialNumber(), "1.0");

                    ChromaDevice chroma = new ChromaDevice(NodeDevice.this, moduleInfo);
                    setSensor(sensor.getConnectedPort(), chroma);
                    DefaultNotifier.instance().dispatchOnInitCommunicationCompleted(NodeDevice.this);
                }

                @Override
                public void nodeDeviceDidUpdateCryptoData(NodeDevice nodeDevice, int calBlock, int halfBlock) {
                    // Progress counts halves as half + 2 * block, out of 31 for the last half.
                    // Block 7 half 0 gives 14, so (int)(14/31*100) = 45, halved to 22; the final
                    // half gives 100/2 = 50.
                    int totalBlocks = (halfBlock + 2 * calBlock);
                    int percent = (int) ((totalBlocks / 31.0f) * 100) / 2;
                    DefaultNotifier.instance().dispatchOnNodeSetupUpdate(percent + "% complete");
                }
            });
            requestCryptoData();
        } else {
            // Messages to the Chroma service are built only on the main looper thread; from any
            // other thread the method posts itself through the notifier and returns.
            if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                ((DefaultNotifier) DefaultNotifier.instance()).post(new Runnable() {
                    @Override
                    public void run() {
                        sendChromaInitRequest(sensor);
                    }
                });
            } else {
                // Message code 0 carries the node address and the Chroma serial under the bundle
                // keys below.
                Message msg = Message.obtain(null, 0);
                Bundle bundle = new Bundle();
                bundle.putString("com.welnemex.node.bundle.nodeserial", getAddress());
                bundle.putString("com.welnemex.chroma.bundle.chromaserial", sensor.getSerialNumber());
                msg.setData(bundle);

                // Replies from the service come back through InternalChromaResponseHandler.
                msg.replyTo = new Messenger(new InternalChromaResponseHandler());

                try {
                    // A RemoteException is only printed, so registration is not retried.
                    NodeApplication.getChromaServiceClient().getChromaServiceMessenger().send(msg);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The payload is not decoded; modules are announced and a full module status is requested.
     */
    protected void processStatusModuleReading(byte[] buffer, int offset) {
        DefaultNotifier.instance().dispatchModulesUpdate(this);
        requestSensorUpdate();
    }

    /**
     * The single payload byte is read as signed and mapped through QuietModeSetting.fromInteger.
     */
    protected void processStatusQuietMode(byte[] data, int offset) {
        int mode = data[offset];
        NodeEnums.QuietModeSetting setting = NodeEnums.QuietModeSetting.fromInteger(mode);
        setQuietMode(setting);
        DefaultNotifier.instance().dispatchQuietMode(NodeDevice.this);
    }

    /**
     * The battery level is a 4-byte little-endian float stored before listeners are told.
     */
    protected void processStatusBattReading(byte[] data, int offset) {
        final float level = ByteUtilities.byteArrayToFloatLE(data, offset);
        mBatteryLevel.set(level);
        DefaultNotifier.instance().dispatchBatteryUpdate(this);
    }

    /**
     * Builds the motion sensor once, and only while the slot is empty.
     */
    private void processMotionSerial(String serial) {
        if(sensorDevices[0] == null) {
            // Without a firmware version the motion sensor is not built; a version request and
            // another all-modules request follow so this runs again with the version known.
            if(majorVersion == -1) {
                Log.w("Node.Framework", "Unable to SetMotionSensor- Requesting Version and Retrying");
                this.requestVersion();
                this.requestSensorUpdate();
            } else {
                // The model number is the version text parsed as a number, so 2 and 5 give 2.5,
                // and a minor of 10 gives 2.1 as well.
                double model = Float.parseFloat(majorVersion + "." + minorVersion);
                MotionSensor sensor = new MotionSensor(serial.toString(), this.getCommunicationController(), (float)model);
                this.setSensor(NodeEnums.ModuleLocation.Motion, sensor);
                DefaultNotifier.instance().dispatchSensorConnected(this, sensor);
            }
        }
    }


    /**
     * Turns six bytes into twelve uppercase hex digits. A Byte is formatted as unsigned, so
     * (byte)0xFF gives "FF" and the bytes 0A FF 00 01 02 03 give "0AFF00010203".
     */
    private String translateSerialFromBytes(byte[] data, int offset) {
        String hex1 = String.format("%02X", data[offset++]);
        String hex2 = String.format("%02X", data[offset++]);
        String hex3 = String.format("%02X", data[offset++]);
        String hex4 = String.format("%02X", data[offset++]);
        String hex5 = String.format("%02X", data[offset++]);
        String hex6 = String.format("%02X", data[offset++]);
        return hex1 + hex2 +   hex3 + hex4 + hex5 + hex6;
    }

    /**
     * Only the first of the seven payload bytes is used, as a ModuleLocation ordinal; a value
     * outside the enum range throws before anything is dispatched.
     */
    protected void processStatusSerialReading(byte[] data, int offset) {
        int serialType = data[offset++];
        NodeEnums.ModuleLocation location = NodeEnums.ModuleLocation.values()[serialType];
        DefaultNotifier.instance().dispatchSerial(this, location);
        requestSensorUpdate();
    }

    /**
     * Maps a reported module to a sensor class. The OXA check runs first because it tests the
     * subtype as well as the type.
     */
    private BaseSensor instantiateSensorFromConnectionInfo(NodeEnums.ModuleType type, NodeEnums.ModuleSubType subType, byte version, String serial, NodeEnums.ModuleLocation location) {
        BaseSensor sensor;
        // Other module types never reach the type checks below when the OXA check accepts them.
        if(OxaSensor.containsOxaSubModule(type, subType)) {
            sensor = new OxaSensor(this.getCommunicationController(), location, subType, serial);
        } else if(type == NodeEnums.ModuleType.THERMA) {
            sensor = new ThermaSensor(this.getCommunicationController(), location, serial, subType, version);
        } else if(type == NodeEnums.ModuleType.NONE) {
            sensor = new BaseSensor(location);
        } else if(type ==  NodeEnums.ModuleType.CLIMA) {
            sensor = new ClimaSensor(this.getCommunicationController(), location, serial, subType, version);
        } else if(type ==  NodeEnums.ModuleType.LUMA) {
            sensor = new LumaSensor(this.getCommunicationController(), location, serial);
        } else if(type ==  NodeEnums.ModuleType.CHROMA) {
            // Chroma modules first get a plain BaseSensor holding type, subtype and version; the
            // Chroma10 init path later replaces it with a ChromaDevice.
            sensor = new BaseSensor(location, serial, NodeEnums.ModuleType.CHROMA, subType, version);
        } else if(type ==  NodeEnums.ModuleType.GPS) {
            sensor = new GPSSensor(this.getCommunicationController(), location, serial, version);
        } else if(type ==  NodeEnums.ModuleType.THERMOCOUPLE) {
            sensor = new ThermocoupleSensor(this.getCommunicationController(), location, serial, version);
        } else if(type == NodeEnums.ModuleType.BARCODE) {
            sensor = new BarCodeScanner(this.getCommunicationController(), location, serial, version);
        } else if(type == NodeEnums.ModuleType.IO) {
            sensor = new IOSensor(this.getCommunicationController(), location, serial, type, subType, version);
        } else if(type == NodeEnums.ModuleType.ACCELEROMETER) {
            sensor = new BaseSensor(location, serial, NodeEnums.ModuleType.ACCELEROMETER);
        } else {
            sensor = new BaseSensor(location, serial, NodeEnums.ModuleType.UNKNOWN);
        }
        return sensor;
    }

    /**
     * A payload starts with a block ID and a half ID, followed by 16 data bytes. The data is read
     * from index 2 onward whatever the offset, which is 0 in every call here.
     */
    protected void processStatusCryptoDataReading(byte[] data, int offset) {
        int i  = offset;
        byte calibrationBlockID = data[i++];
        byte halfCalibrationBlockID = data[i++];

        // Block IDs above 15 or half IDs above 1 are ignored before any event is sent.
        if((calibrationBlockID > 0x0F) || (halfCalibrationBlockID > 0x01)) {
            return;
        }

        DefaultNotifier.instance().dispatchCryptoDataReceived(this, calibrationBlockID, halfCalibrationBlockID);

        // Block 0 half 0 starts a new transfer, so the buffer is replaced before its first half is
        // copied.
        if( (calibrationBlockID == 0) && (halfCalibrationBlockID == 0)) {
            mCryptoData = new byte[NodeDevice.CRYPTO_SIZE];
        }
        // Each half lands at block*32 + half*16; block 2 half 1 fills bytes 80 through 95.
        for(byte d = 0; d < 0x10; d++) {
            mCryptoData[(calibrationBlockID)*(16*2)+(halfCalibrationBlockID * 16) + (d)] = data[d + 2];
        }

        // Only block 15 half 1 dispatches the finished data, as a copy through getCryptoData.
        if((calibrationBlockID == 0x0F) && (halfCalibrationBlockID == 0x01) ) {
            DefaultNotifier.instance().dispatchCryptoDidTransmit(this, getCryptoData());
        }
    }

    /**
     * Reads four payload bytes as single-byte characters.
     */
    protected void processStatusModel(byte[] buffer, int offset) {
        char a1 = (char)buffer[offset++];
        char a2 = (char)buffer[offset++];
        char b1 = (char)buffer[offset++];
        char b2 = (char)buffer[offset++];
        // The first character is followed by "K-" and then the other three, so 'A','1','2','3'
        // gives "AK-123".
        mModelName.set(a1 + "K-"+ a2 + b1 + b2);
        DefaultNotifier.instance().dispatchModelReceived(this);
    }

    /**
     * Callback pair for sensors attached to or detached from a node.
     */
    public static interface SensorDetector extends EventListener {
        void onSensorConnected(NodeDevice node, BaseSensor sensor);
        void onSensorDisconnected(NodeDevice node, BaseSensor sensor);
    }



    /**
     * Callbacks for the connection lifecycle of a node, from discovery and pairing to init
     * completion and disconnect.
     */
    public interface ConnectionListener extends EventListener {
        void nodeDeviceFailedToInit(NodeDevice node);
        void onCommunicationInitCompleted(NodeDevice node);
        void onConnected(NodeDevice node);
        void onConnecting(NodeDevice node);
        void onConnectionFailed(NodeDevice node, Exception exception);
        void onDisconnect(NodeDevice node);
        void onInitializationUpdate(String message);
        void onNodeDiscovered(NodeDevice node);
        void onPairingFailure(NodeDevice node);
    }


    /**
     * Status callbacks; initSensors registers one through StatusAdapter and reacts only to
     * onModulesUpdate.
     */
    public interface StatusListener extends EventListener {
        void onModulesUpdate(NodeDevice node);
        void onSubModulesUpdate(NodeDevice node);
        void onModuleVersionsUpdated(NodeDevice node);
        void onBatteryLevelUpdate(NodeDevice node);
        void onQuietModeUpdated(NodeDevice node);
        void onSerialsReceived(NodeDevice node, NodeEnums.ModuleLocation location);
        void onModelReceived(NodeDevice node);
        void onFirmwareUpdateRequired(NodeDevice node);
        void onFirmwareVersionReceived(NodeDevice node);
    }

    /**
     * Crypto callbacks; sendChromaInitRequest uses the update callback for block and half progress
     * and the transmit callback for the finished 512-byte buffer.
     */
    public interface CryptoDataListener extends EventListener {
        void nodeDeviceDidTransmitCryptoData(NodeDevice nodeDevice, ByteBuffer data);
        void nodeDeviceDidUpdateCryptoData(NodeDevice nodeDevice, int calBlock, int halfBlock);
    }

    /**
     * Callbacks for the press and release of the node's button.
     */
    public interface ButtonListener extends EventListener {
        void onPushed(NodeDevice node);
        void onReleased(NodeDevice node);

    }

}
