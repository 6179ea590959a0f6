/*
 * Drives a Chroma color module. It sends reading and temperature commands through the node's
 * controller and parses the replies in processData. Each color reading is forwarded to the Chroma
 * service as an Android Message on the main thread, and replies come back through
 * InternalChromaResponseHandler. A two-step white point calibration shares state with the reading
 * path: a request flag makes the next RGBC reply count as the reference white, and once the ratios
 * are within bounds every later reading is scaled by them and offset by the stored black point.
 * Match color sets are consumed by the next reading sent, and the no-adjustment flag is cleared
 * after one reading except on model 1.0.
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
import com.welnemex.framework.chroma.service.InternalChromaResponseHandler;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.ColorSense;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.chroma.CalibrationItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChromaDevice extends BaseSensor {

    /**
     * Maps a subtype to the version byte that the constructor stores and BaseSensor.isOutdated
     * compares; any subtype not listed, NONE included, gives 0x0F.
     */
    static byte GetVersionFromSubType(NodeEnums.ModuleSubType subType) {
        int version = 0;
        switch (subType) {
            case Chroma10: {
                version = 0;
                break;
            }
            case Chroma11:  {
                version = 1;
                break;
            }
            case Chroma12: {
                version = 2;
                break;
            }
            case Chroma13: {
                version = 3;
                break;
            }
            case Chroma20: {
                version = 4;
                break;
            }
            case Chroma21: {
                version = 5;
                break;
            }
            case Chroma30: {
                version = 0x30;
                break;
            }
            default: {
                version = 0x0F;
                break;
            }
        }

        return (byte)version;
    }

    /**
     * Matches the model string exactly, and an unrecognized model falls back to Chroma10 so the
     * constructor always gets a subtype; equals is called on model, so it must not be null.
     */
    public static NodeEnums.ModuleSubType GetSubModuleTypeFromVersion(String model) {
        NodeEnums.ModuleSubType subType = NodeEnums.ModuleSubType.Chroma10;
        if (model.equals("1.0")) {
            subType = NodeEnums.ModuleSubType.Chroma10;
        } else if (model.equals("1.1")) {
            subType = NodeEnums.ModuleSubType.Chroma11;
        } else if (model.equals("1.2")) {
            subType = NodeEnums.ModuleSubType.Chroma12;
        } else if (model.equals("1.3")) {
            subType = NodeEnums.ModuleSubType.Chroma13;
        } else if (model.equals("2.0")) {
            subType = NodeEnums.ModuleSubType.Chroma20;
        } else if (model.equals("2.1")) {
            subType = NodeEnums.ModuleSubType.Chroma21;
        } else if (model.equals("3.0")) {
            subType = NodeEnums.ModuleSubType.Chroma30;
        }
        return subType;
    }

    /**
     * Color sets to match against on the next reading; sendToChromaService attaches them once and
     * then clears this field.
     */
    private ColorSet mChromaMatchColorSets;
    private int mMaxNumberOfChromaMatches;

    /**
     * True from the moment a calibration reading is requested until its RGBC reply arrives; while
     * it is set, processChromaReading feeds the counts to calibration instead of to the service.
     */
    protected final AtomicBoolean requestingWhitePointCalibration;
    /**
     * Per-channel ratio of calibrated white to measured white, applied to readings only while
     * useWhitePointRatio is true.
     */
    protected double[] whitePointRatio = new double[3];
    protected final AtomicBoolean useWhitePointRatio;
    private int[] refWhiteReadings = new int[3];
    /**
     * Set by requestReadingWithoutBatch; processChromaReading then sends a copy of the module info
     * built with 0 as its first argument instead of the stored one.
     */
    private boolean use_no_lut_adjustment;

    private final CommunicationController controller;
    private final ChromaModuleInfo mChromaModuleInfo;

    public ChromaDevice(NodeDevice node, ChromaModuleInfo chromaModuleInfo){
        // Takes the port from the Chroma sensor the node already found, so the node must hold one;
        // the version is the one its subtype maps to, as isOutdated expects.
        super(node.findSensor(NodeEnums.ModuleType.CHROMA).getConnectedPort(), chromaModuleInfo.getSerialNumber(), NodeEnums.ModuleType.CHROMA, GetSubModuleTypeFromVersion(chromaModuleInfo.getModel()), GetVersionFromSubType(GetSubModuleTypeFromVersion(chromaModuleInfo.getModel())));
        this.controller = node.getCommunicationController();
        this.mChromaModuleInfo = chromaModuleInfo;
        this.use_no_lut_adjustment = false;
        requestingWhitePointCalibration =  new AtomicBoolean(false);
        useWhitePointRatio = new AtomicBoolean(false);
    }

    public ChromaModuleInfo getChromaModuleInfo() {return mChromaModuleInfo;}

    private void requestWhitePointCal(int rw, int gw, int bw) {

        // A zero on any channel ends calibration as failed and disables the ratio.
        // clearWhitePointCal passes zeros to reach this path, so clearing also dispatches a failed
        // result.
        if (rw == 0 || gw == 0 || bw == 0) {
            requestingWhitePointCalibration.set(false);
            useWhitePointRatio.set(false);
            // calibration Failed
            DefaultNotifier.instance().dispatchChromaDidCompleteWithWhitePointCal(this, false);
        } else {
            // Second step: these counts are the measured reference white passed in from
            // processChromaReading.
            if (requestingWhitePointCalibration.get()) {
                //read white point
                refWhiteReadings[0] = rw;
                refWhiteReadings[1] = gw;
                refWhiteReadings[2] = bw;

                // calculate whitePointRatio
                double[] calWhitePoints = mChromaModuleInfo.getWhitePoint().toArray();

                for (int i=0; i<3; i++) {
                    // Example: a calibrated red of 1000 against a measured 800 gives 1.25, which
                    // is accepted; a measured 20000 gives 0.05, below 0.1, which fails the
                    // calibration. Ratios already written for earlier channels stay in the array
                    // but go unused because the flag is off.
                    whitePointRatio[i] = calWhitePoints[i] / (float)(refWhiteReadings[i]);

                    // ensure the cal white and ref white measurements match up
                    if (whitePointRatio[i] < 0.1 || whitePointRatio[i] > 2.0) {
                        Log.w("NODE.FRAMEWORK", "whitePointRatio calculation was outside of bounds - cal white and ref white measurements doesn't match up");
                        requestingWhitePointCalibration.set(false);
                        useWhitePointRatio.set(false);
                        // calibration Failed
                        DefaultNotifier.instance().dispatchChromaDidCompleteWithWhitePointCal(this, false);
                        return;
                    }
                }

                useWhitePointRatio.set(true);
                requestingWhitePointCalibration.set(false);
                // calibration complete
                DefaultNotifier.instance().dispatchChromaDidCompleteWithWhitePointCal(this, true);
            } else {
                // kick off the call (they are not in WhitePointCal mode)
                requestingWhitePointCalibration.set(true);
                // First step: here the stored white point values serve only the zero check, and
                // the flag set above routes the reply to this reading back into this method as
                // measured counts.
                requestChromaReading();
            }
        }
    }

    public void requestReadingWithoutBatch() {
        // The flag is read when the reply is processed, not when the command is sent.
        use_no_lut_adjustment = true;
        requestChromaReading();
    }

    public void requestChromaTemp(boolean forceNewMeasurement) {
        int forceNewMeasurementFlag = forceNewMeasurement ? 1 : 0;

        // The flag is 1 when forceNewMeasurement is true and 0 otherwise; the reply arrives as a
        // 4-byte CHROMA_TEMP packet.
        String cmd = "$VERAT,"+forceNewMeasurementFlag+"$";
        send(cmd);

    }

    private void send(String msg) {
        // Without a controller the command is dropped and nothing is reported.
        if(controller != null){
            controller.sendString(msg);
        }
    }

    /**
     * Calibration also uses this method, so the reference white is taken with the model's own
     * settings. A model not listed sends nothing, so no reply arrives; during calibration the
     * request flag then stays set and requestWhitePointCal refuses to start again.
     */
    public void requestChromaReading() {

        // Request a reading with the light settings of the module's model
        if (mChromaModuleInfo.getModel().equals("1.0")) {
            requestChromaReadingWithLightLevel(255, 1, 1, 2);
        } else if (mChromaModuleInfo.getModel().equals("1.1")) {
            requestChromaReadingWithLightLevel(255, 3, 0, 120);
        } else if (mChromaModuleInfo.getModel().equals("1.2")) {
            requestChromaReadingWithLightLevel(255,3,0,0);
        } else if (mChromaModuleInfo.getModel().equals("1.3") || mChromaModuleInfo.getModel().equals("2.0")) {
            int intensity = 150;
            requestChromaReadingWithLightLevel(255, 3, 0, intensity);
        } else if (mChromaModuleInfo.getModel().equals("2.1")) {
            requestChromaReadingWithLightLevel(255,3,0,205);
        } else if (mChromaModuleInfo.getModel().equals("3.0")) {
            // Model 3.0 uses the five-field TRI command instead of the light-level command.
            requestChromaReading(2, 8, 0, 1, 1);
        }
    }

    public void requestChromaReading(ColorSet matchColorSets, int maxNumberOfMatches) {
        mMaxNumberOfChromaMatches = maxNumberOfMatches;
        mChromaMatchColorSets = matchColorSets;
        requestReadingWithoutBatch();
    }

    public void requestChromaReading(ColorSet matchColorSets) {
        mChromaMatchColorSets = matchColorSets;
        // Defaults to 10 matches when no limit is given.
        mMaxNumberOfChromaMatches = 10;
        requestReadingWithoutBatch();
    }

    private void requestChromaReading(int adc_current_references, int integration_time, int enable_division, int division_factor, int led_power) {
        String cmd = "$$$TRI," + adc_current_references + "," + integration_time + "," + enable_division + "," + division_factor + "," + led_power + "$";
        send(cmd);
    }

    private void requestChromaReadingWithLightLevel(int _level, int gain, int prescaler, int integrationTime) {
        String cmd = "$VERA,"+_level+","+gain+","+prescaler+","+integrationTime+"$";
        send(cmd);
    }

    public void clearWhitePointCal() {
        requestWhitePointCal(0, 0, 0);
    }

    public void requestWhitePointCal() {
        // Blocks a second calibration while the first reading is still outstanding.
        if (requestingWhitePointCalibration.get()) {
            Log.w("NODE.FRAMEWORK", "Cannot RequestWhitePointCal- already calibrating");
            return;
        }

        // A module that cannot calibrate has its ratio cleared and gets a failed result, not an
        // exception.
        if (!mChromaModuleInfo.canCalibrateWhitePoint()) {
            clearWhitePointCal();
            return;
        }

        CalibrationItem whitePoint = getWhitePoint();
        requestWhitePointCal(whitePoint);
    }

    private void requestWhitePointCal(CalibrationItem whitePoint) {
        // intValue truncates the calibrated white values to whole counts before the zero check in
        // the next step.
        if (!mChromaModuleInfo.canCalibrateWhitePoint()) {
            clearWhitePointCal();
        } else {
            this.requestWhitePointCal(
                    whitePoint.getRedSense().intValue(),
                    whitePoint.getGreenSense().intValue(),
                    whitePoint.getBlueSense().intValue());
        }
    }

    public CalibrationItem getWhitePoint() {
        return mChromaModuleInfo.getWhitePoint();
    }

    @Override
    boolean processData(byte header, byte[] data, int offset, int length) {

        boolean isChromaStatus = true;
        // Packets of the wrong length return false for RGBC, CAL and TEMP. Unlisted headers and
        // 8-sense packets of any length return true without any reading being dispatched.
        switch(header){
            case PrefixByteCodes.CHROMA_RGBC:{
                if(length == 8){
                    // wrap sets the position to offset, so reads start at the packet's first byte.
                    // The 8 bytes hold four unsigned 16-bit values: an error word, then red, green
                    // and blue counts.
                    ByteBuffer buffer = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN);
                    processChromaReading(buffer);
                } else {
                    isChromaStatus = false;
                }
                break;
            } case PrefixByteCodes.CHROMA_CAL:{
                if (length == 8) {
                    System.out.println("Chroma_CAL is outdated please update your firmware.");
                } else {
                    isChromaStatus = false;
                }
                break;
            } case PrefixByteCodes.CHROMA_TEMP:{
                if (length == 4){
                    processChromaTempReading(data, offset);
                } else {
                    isChromaStatus = false;
                }
                break;
            } case PrefixByteCodes.CHROMA_8_SENSE:{
                if (length == 18){
                    processChroma8SenseReading(data, offset);
                }
                break;
            } default:{
                break;
            }
        }
        return isChromaStatus;
    }

    protected void processChroma8SenseReading(byte[] data, int offset) {
        System.out.println("8 Sense is currently not supported....");
    }

    protected void processChromaTempReading(byte[] data, int offset) {
        // Reads the 4-byte little-endian float that starts at offset.
        float temperature = ByteUtilities.byteArrayToFloatLE(data, offset);
        DefaultNotifier.instance().dispatchDidChromaTempReceived(this, temperature);
    }

    protected void processChromaReading(ByteBuffer buffer) {
        if (requestingWhitePointCalibration.get()) {
            // white point calibration
            char error = buffer.getChar();

            // The error word read just above is only skipped; these three reads take the red,
            // green and blue counts.
            int red_counts = buffer.getChar();
            int grn_counts = buffer.getChar();
            int blu_counts = buffer.getChar();

            this.requestWhitePointCal(red_counts, grn_counts, blu_counts);
        } else {
            // not calibrating, so send the reading (white point adjusted if enabled)
            final ColorSense colorSense;
            if (useWhitePointRatio.get()) {
                int error = buffer.getChar();
                double red_counts = (double) buffer.getChar();
                double grn_counts = (double) buffer.getChar();
                double blu_counts = (double) buffer.getChar();

                // Example: raw red 800 with ratio 1.25 and a black point red of 20 gives 800 *
                // 1.25 - 20 = 980. Black point values are truncated to int first.
                red_counts = (red_counts * whitePointRatio[0]) - this.mChromaModuleInfo.getBlackPoint().getRedSense().intValue();
                grn_counts = (grn_counts * whitePointRatio[1]) - this.mChromaModuleInfo.getBlackPoint().getGreenSense().intValue();
                blu_counts = (blu_counts * whitePointRatio[2]) - this.mChromaModuleInfo.getBlackPoint().getBlueSense().intValue();

                colorSense = new ColorSense(error, red_counts, grn_counts, blu_counts, "Raw Sense with Whitepoint");
            } else {
                // Java evaluates arguments left to right, so the four reads take error, red, green
                // and blue in buffer order.
                colorSense = new ColorSense((int) buffer.getChar(), (int) buffer.getChar(), (int) buffer.getChar(), (int) buffer.getChar(), "Raw Sense");
            }

            ChromaModuleInfo chromaModuleInfo = mChromaModuleInfo;

            // Only the copy sent to the service changes; mChromaModuleInfo itself is kept.
            if (use_no_lut_adjustment) {
                chromaModuleInfo = new ChromaModuleInfo(0, getSerialNumber(), chromaModuleInfo.getModel(), chromaModuleInfo.getCalibrationList());
            }

            sendToChromaService(colorSense, chromaModuleInfo);

            // On model 1.0 the flag stays set, so every later reading from that module is also
            // sent with the copy.
            if(use_no_lut_adjustment && !mChromaModuleInfo.getModel().equals("1.0")){
                use_no_lut_adjustment = false;
            }
        }
    }

    private void sendToChromaService(final ColorSense colorSense, final ChromaModuleInfo chromaModuleInfo){
        // Builds and sends the Message only on the main thread. From any other thread it posts
        // itself through DefaultNotifier and runs again there, which relies on instance()
        // returning a DefaultNotifier.
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            // what is 1 for a plain reading and 2 when color sets are attached for matching.
            final Message message = Message.obtain(null, mChromaMatchColorSets == null ? 1 : 2);

            Bundle bundle = new Bundle();

            bundle.putParcelable(ColorSense.class.getName(), colorSense);
            bundle.putParcelable(ChromaModuleInfo.class.getName(), chromaModuleInfo);

            if (mChromaMatchColorSets != null) {
                // The batch comes from the stored module info even when a copy is sent as
                // chromaModuleInfo.
                bundle.putInt("RealChromaBatchNumber", mChromaModuleInfo.getBatch());
                bundle.putInt("MaxMatches", mMaxNumberOfChromaMatches);
                bundle.putParcelable(ColorSet.class.getName(), mChromaMatchColorSets);
                // Clearing the field here makes a match request apply to one reading only.
                mChromaMatchColorSets = null;
            }

            message.setData(bundle);

            // Each message gets a new InternalChromaResponseHandler to receive the service's
            // reply.
            message.replyTo = new Messenger(new InternalChromaResponseHandler());

            try {
                NodeApplication.getChromaServiceClient().getChromaServiceMessenger().send(message);
            } catch (RemoteException e) {
                // A failed send is only logged, and that reading is not retried.
                Log.e("Node.Android.Framework", "Unable to send raw values to Chroma service", e);
            }
        } else {
            ((DefaultNotifier) DefaultNotifier.instance()).post(new Runnable() {
                @Override
                public void run() {
                    sendToChromaService(colorSense, chromaModuleInfo);
                }
            });
        }
    }

    public interface ChromaCalibrationResult {
        void onWhitePointCalComplete(ChromaDevice chromaDevice, boolean success);
    }

    /**
     * Extends ChromaCalibrationResult, so a reading listener also receives white point calibration
     * results.
     */
    public interface ChromaListener extends EventListener, ChromaCalibrationResult {
        void onChromaReadingReceived(final ChromaModuleInfo chromaModuleInfo, final VTRGBCReading reading);
        void onChromaTemperatureReading(ChromaDevice chromaDevice, Float temperature);
    }

    public interface ChromaMatchListener {
        void onChromaMatchResults(ChromaModuleInfo chromaModuleInfo, VTRGBCReading vtrgbcReading, List<ChromaMatchColor> chromaMatches);
        void onIncompatibleColorSet(ChromaModuleInfo chromaModuleInfo, ColorSet colorSetWanted);
        void onVendorLookup(ChromaMatchVendor chromaMatchVendor, List<ColorSet> availableColorSets);
        void onVendorRegistrationFailed(String vendor, String error);
    }
}
