/*
 * Models one gas-sensing module on a node port. It holds that module's analog front-end settings,
 * turns them into ASCII commands sent through the CommunicationController, and decodes the binary
 * frames the module sends back. The constructor checks the subtype; loadDefaults then picks
 * settings and a response factor for that gas and, for every gas except CO2, asks the module for
 * its baseline. startSensor and stopSensor go through setStreamMode, which packs the enum ordinals
 * into bit fields for setStreamModeOxa. Incoming frames reach processData, which hands readings
 * and baselines to DefaultNotifier and status bytes to the registered C02CalibrationListener.
 */
package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;

import java.util.Date;
import java.util.EventListener;

/**
 * Settings have getters only, so once loadDefaults has run, the values sent to the module change
 * only when loadDefaults runs again. Response and baseline can also be set from within the
 * package.
 */
public class OxaSensor extends BaseSensor implements SensorAttributes.Streamable {

    // OXA STATE
    private final CommunicationController controller;
    /**
     * Records the mode last requested through setStreamModeOxa, not a confirmation from the
     * module.
     */
    private boolean isStreaming;

    // OXA CONSTANTS
    private float oxaResponse;
    /**
     * Every baseline frame handled by processOxaBaseline overwrites this; otherwise only the
     * package-private setter changes it.
     */
    private float oxaBaseline;

    // OXA USER SETTINGS
    private TiaGainSetting tiaGainSetting;
    /**
     * loadDefaults fills all eight settings from the subtype, except that CO2 leaves intZSetting
     * null.
     */
    private IntZSetting intZSetting;
    private REfSourceSetting refSourceSettings;
    private BiasSignSetting biasSignSetting;
    private BiasValueSetting biasValueSetting;
    private RLoadSetting rloadSetting;
    private OpModeSetting opModeSetting;
    private ShortingEftSetting shortingEftSetting;

    // OXA CO2 STATE
    private C02CalibrationListener oxaCalibrationListener;

    // OXA TYPES
    public static boolean containsOxaSubModule(NodeEnums.ModuleType modType, NodeEnums.ModuleSubType type) {
        // Only the OXA module type is checked against the subtype list; any other type returns
        // false whatever its subtype.
        return modType == NodeEnums.ModuleType.OXA ? containsOxaSubModule(type) : false;
    }

    private static boolean containsOxaSubModule(NodeEnums.ModuleSubType type) {
        // These seven gases are exactly the subtypes loadDefaults has a case for.
        return (type == NodeEnums.ModuleSubType.CO ||
                type == NodeEnums.ModuleSubType.CL2 ||
                type == NodeEnums.ModuleSubType.SO2 ||
                type == NodeEnums.ModuleSubType.NO2 ||
                type == NodeEnums.ModuleSubType.H2S ||
                type == NodeEnums.ModuleSubType.NO ||
                type == NodeEnums.ModuleSubType.CO2);
    }

    // Constructor
    OxaSensor(CommunicationController communication, NodeEnums.ModuleLocation port, NodeEnums.ModuleSubType type, String serial){
        // The base class is built before the subtype check, so a bad subtype throws only after
        // super has run. Nothing is sent first, because loadDefaults, which issues the baseline
        // query, comes after the check.
        super(port, serial, NodeEnums.ModuleType.OXA, type);
        this.controller = communication;

        if (OxaSensor.containsOxaSubModule(type) == false) {
            throw new IllegalArgumentException("Module Sub Type is not an OXA Sub Type.");
        }

        // For every subtype but CO2 this sends a baseline query during construction, so the
        // controller must already be able to send.
        this.loadDefaults();
    }

    /// Exposed getters/setters OXA-CONFIG
    public OxaSensor.TiaGainSetting getTiaGainSetting() {
        return tiaGainSetting;
    }

    public OxaSensor.IntZSetting getIntZSetting(){
        return intZSetting;
    }

    public OxaSensor.REfSourceSetting getRefSourceSetting() { return refSourceSettings; }

    public OxaSensor.BiasSignSetting getBiasSignSetting() { return biasSignSetting; }

    public OxaSensor.BiasValueSetting getBiasValueSetting(){
        return biasValueSetting;
    }


    public OxaSensor.RLoadSetting getRloadSetting(){
        return rloadSetting;
    }

    public OxaSensor.OpModeSetting getOpModeSetting(){
        return opModeSetting;
    }


    public OxaSensor.ShortingEftSetting getShortingEftSetting() { return shortingEftSetting; }

    /// Exposed getters/setters OXA-CONSTANTS
    public float getResponse(){
        return oxaResponse;
    }

    void setResponse(float oxaResponse){
        this.oxaResponse = oxaResponse;
    }

    public float getBaseline(){
        return oxaBaseline;
    }

    void setBaseline(float oxaBaseline) {
        this.oxaBaseline = oxaBaseline;
    }

    /// Sets sensor config for oxa
    public void setStreamMode(boolean oxaMode, int p, int life) {
        // The OpModeSetting ordinal is not sent; this switch maps the four modes, in declaration
        // order, to the module codes 1, 3, 6 and 7.
        short op_mode = 0;

        switch(this.getOpModeSetting())
        {
            case VTOxaOpModeSetting2LeadGalvanic:
                op_mode = 1;
                break;
            case VTOxaOpModeSetting3LeadAmperometric:
                op_mode = 3;
                break;
            case VTOxaOpModeSettingTempMeasureTiaOff:
                op_mode = 6;
                break;
            case VTOxaOpModeSettingTempMeasureTiaOn:
                op_mode = 7;
                break;
        }

        // Starting a stream first sends a fresh baseline query, so a new baseline frame is
        // requested each time streaming starts.
        if (oxaMode == true){
            this.requestBaseline();
        }

        // Each setting travels as its enum ordinal, so reordering or inserting constants in these
        // enums changes what the module receives; a null IntZ setting (CO2 leaves it unset) is
        // passed as -1, which packs as both IntZ bits set.
        setStreamModeOxa(oxaMode,
                (short)this.getTiaGainSetting().ordinal(),
                (short)this.getRloadSetting().ordinal(),
                (short)this.getRefSourceSetting().ordinal(),
                this.getIntZSetting() == null ? (short)-1 : (short)this.getIntZSetting().ordinal(),
                (short)this.getBiasSignSetting().ordinal(),
                (short)this.getBiasValueSetting().ordinal(),
                (short)this.getShortingEftSetting().ordinal(),
                op_mode, p, life);

    }

    public void setStreamModeOxa(boolean oxaMode,
                                 short tia_gain,
                                 short rload,
                                 short ref_source,
                                 short int_z,
                                 short bias_sign,
                                 short bias,
                                 short fet_short,
                                 short op_mode,
                                 int p, int life) {

        // The flag is set before clamping and sending, so it follows the request even if
        // sendString throws.
        this.isStreaming = oxaMode;

        // Period and life are clamped to 0..32767, the signed 16-bit range. For example, a period
        // of 40000 is sent as 32767 and -5 is sent as 0.
        if (p < 0) p = 0;
        else if (p > 32767) p = 32767;
        if (life < 0) life = 0;
        else if (life > 32767) life = 32767;

        if (oxaMode)
        {
            // The port field is the ModuleLocation ordinal plus one, so ordinal 0 goes out as
            // "1,".
            String port = (getConnectedPort().ordinal() + 1) + ",";
            String periodAndLife = p + "," + life + "$";

            // The frame is
            // $OXA,port,(tia<<2|rload),(ref<<7|intz<<5|sign<<4|bias),(fet<<7|opmode),period,life$.
            // With CO defaults on port ordinal 0 and p = life = 0: 5<<2|0 = 20, 1<<7|0|1<<4|0 =
            // 144 and 0<<7|3 = 3, giving "$OXA,1,20,144,3,0,0$". Only int_z is masked before
            // shifting.
            controller.sendString
                    ("$OXA," +
                            port +
                            ((tia_gain << 2) | rload) +
                            "," + ((ref_source << 7) | ((int_z & 3) << 5) | (bias_sign << 4) | bias) +
                            "," + ((fet_short << 7) | (op_mode)) +
                            "," + periodAndLife);
        }
        else
        {
            // Stopping sends a fixed command with no port, settings or period.
            controller.sendString("$OXA,0$");
        }
    }

    /// OXA METHODS
    public void setOxaCalibrationListener(C02CalibrationListener listener) {
        // Only one listener is held: a new call replaces the previous one, and null turns status
        // callbacks off.
        this.oxaCalibrationListener = listener;
    }

    /**
     * Nothing is read back here; any outcome can only arrive later as an OXA_STATUS frame decoded
     * by processStatus.
     */
    public void requestCO2BackgroundCalibration() {
        controller.sendString("$OXACO2BGCAL$");
    }

    public void requestC02NitroCalibration() {
        controller.sendString("$OXACO2NCAL$");
    }

    public void cancelC02Calibration() {
        controller.sendString("$OXACO2BGCALCANCEL$");
    }

    public void requestBaseline() {

        // No value is returned here; oxaBaseline changes only when a baseline frame later reaches
        // processData. This query carries the bare port ordinal.
        controller.sendString("$OXABP?," + getConnectedPort().ordinal() + "$");
    }

    /**
     * Across gases only TIA gain, IntZ and the response factor differ. Reference, bias sign, bias
     * value, load, op mode and FET shorting are the same in every case.
     */
    public void loadDefaults(){
        // A subtype without a case would leave every setting null; the constructor's subtype check
        // keeps new sensors out of that path.
        switch(this.getSubtype()){
            case CO:
                tiaGainSetting = OxaSensor.TiaGainSetting.VTOxaTiaGainSetting35;
                intZSetting = OxaSensor.IntZSetting.VTOxaIntZSetting20;
                refSourceSettings = OxaSensor.REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = OxaSensor.BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = OxaSensor.BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = OxaSensor.RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OxaSensor.OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = OxaSensor.ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                this.setResponse(39f);
                this.requestBaseline();
                break;
            case CL2:
                tiaGainSetting = OxaSensor.TiaGainSetting.VTOxaTiaGainSetting120;
                intZSetting = OxaSensor.IntZSetting.VTOxaIntZSetting67;
                refSourceSettings = OxaSensor.REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = OxaSensor.BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = OxaSensor.BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = OxaSensor.RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OxaSensor.OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = OxaSensor.ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                this.setResponse(-200f);
                this.requestBaseline();
                break;
            case SO2:
                tiaGainSetting = OxaSensor.TiaGainSetting.VTOxaTiaGainSetting350;
                intZSetting = OxaSensor.IntZSetting.VTOxaIntZSetting20;
                refSourceSettings = OxaSensor.REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = OxaSensor.BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = OxaSensor.BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = OxaSensor.RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OxaSensor.OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = OxaSensor.ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                this.setResponse(265f);
                this.requestBaseline();
                break;
            case NO2:
                tiaGainSetting = OxaSensor.TiaGainSetting.VTOxaTiaGainSetting120;
                intZSetting = OxaSensor.IntZSetting.VTOxaIntZSetting20;
                refSourceSettings = OxaSensor.REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = OxaSensor.BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = OxaSensor.BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = OxaSensor.RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OxaSensor.OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = OxaSensor.ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                this.setResponse(-350f);
                this.requestBaseline();
                break;
            // H2S sets no response, so the response keeps its previous value, which is 0 for a new
            // sensor.
            case H2S:
                tiaGainSetting = OxaSensor.TiaGainSetting.VTOxaTiaGainSetting350;
                intZSetting = OxaSensor.IntZSetting.VTOxaIntZSetting67;
                refSourceSettings = OxaSensor.REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = OxaSensor.BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = OxaSensor.BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = OxaSensor.RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OxaSensor.OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = OxaSensor.ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                this.requestBaseline();
                break;
            case NO:
                tiaGainSetting = OxaSensor.TiaGainSetting.VTOxaTiaGainSetting35;
                intZSetting = OxaSensor.IntZSetting.VTOxaIntZSetting20;
                refSourceSettings = OxaSensor.REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = OxaSensor.BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = OxaSensor.BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = OxaSensor.RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OxaSensor.OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = OxaSensor.ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                this.setResponse(625f);
                this.requestBaseline();
                break;
            // CO2 sends no baseline query and leaves intZSetting unset.
            case CO2:
                tiaGainSetting = OxaSensor.TiaGainSetting.VTOxaTiaGainSettingC02;
                refSourceSettings = OxaSensor.REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = OxaSensor.BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = OxaSensor.BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = OxaSensor.RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OxaSensor.OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = OxaSensor.ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                this.setResponse(2.6499894E9f);
                break;
        }
    }

    public void requestsetBaseline(float newBaseline) {
        // The value is sent as Java float text (12.5f becomes "12.5"). The query that follows
        // means the stored baseline updates only once the module reports it back.
        controller.sendString("$OXABP," + getConnectedPort().ordinal() + "," + newBaseline + "$");
        this.requestBaseline();
    }

    /// OXA ENUMS
    public enum TiaGainSetting{
        /**
         * The ordinal is sent shifted left by two, above the RLoad bits, so VTOxaTiaGainSettingC02
         * (ordinal 8) becomes 32.
         */
        VTOxaTiaGainSettingExt,
        VTOxaTiaGainSetting2p75,
        VTOxaTiaGainSetting3p5,
        VTOxaTiaGainSetting7,
        VTOxaTiaGainSetting14,
        VTOxaTiaGainSetting35,
        VTOxaTiaGainSetting120,
        VTOxaTiaGainSetting350,
        VTOxaTiaGainSettingC02;

        /**
         * Only the gains listed below map to a unit, the gain in ohms; the external and CO2
         * settings fall back to 1.
         */
        public float toConversionUnit(){
            float baseUnit = 1f;

            switch(this)
            {
                case VTOxaTiaGainSetting350:    baseUnit = 350000;     break;
                case VTOxaTiaGainSetting2p75:   baseUnit = 2750;       break;
                case VTOxaTiaGainSetting3p5:    baseUnit = 3500;       break;
                case VTOxaTiaGainSetting7:      baseUnit = 7000;       break;
                case VTOxaTiaGainSetting14:     baseUnit = 14000;      break;
                case VTOxaTiaGainSetting35:      baseUnit = 35000;     break;
                case VTOxaTiaGainSetting120:    baseUnit = 120000;     break;
            }

            return baseUnit;
        }
    }

    public enum IntZSetting{
        /**
         * The ordinal fills bits 5 and 6 of the second settings field; VTOxaIntZSettingBypass
         * (ordinal 3) sets both bits.
         */
        VTOxaIntZSetting20,
        VTOxaIntZSetting50,
        VTOxaIntZSetting67,
        VTOxaIntZSettingBypass
    }

    public enum REfSourceSetting
    {
        /**
         * The ordinal is bit 7 of the second settings field, so External adds 128.
         */
        VTOxaRefSourceSettingInternal,
        VTOxaRefSourceSettingExternal
    }

    public enum ShortingEftSetting
    {
        /**
         * The ordinal is bit 7 of the third settings field, above the op mode code.
         */
        VTOxaShortingEFTSettingDisabled,
        VTOxaShortingEFTSettingEnabled
    }

    public enum BiasSignSetting
    {
        /**
         * The ordinal is bit 4 of the second settings field, so Positive adds 16.
         */
        VTOxaBiasSignSettingNegative,
        VTOxaBiasSignSettingPositive
    }

    public enum BiasValueSetting
    {
        /**
         * The fourteen ordinals, 0 to 13, fill the low four bits of the second settings field. The
         * name suffix is not what gets sent: VTOxaBiasValueSetting4 goes out as 3.
         */
        VTOxaBiasValueSetting0,
        VTOxaBiasValueSetting1,
        VTOxaBiasValueSetting2,
        VTOxaBiasValueSetting4,
        VTOxaBiasValueSetting6,
        VTOxaBiasValueSetting8,
        VTOxaBiasValueSetting10,
        VTOxaBiasValueSetting12,
        VTOxaBiasValueSetting14,
        VTOxaBiasValueSetting16,
        VTOxaBiasValueSetting18,
        VTOxaBiasValueSetting20,
        VTOxaBiasValueSetting22,
        VTOxaBiasValueSetting24,
    }

    public enum RLoadSetting
    {
        /**
         * The ordinal fills the low two bits of the first settings field, under the TIA gain.
         */
        VTOxaRLoadSetting10,
        VTOxaRLoadSetting33,
        VTOxaRLoadSetting50,
        VTOxaRLoadSetting100
    }

    public enum OpModeSetting
    {
        /**
         * These ordinals are never sent; setStreamMode translates the four constants, in this
         * order, to codes 1, 3, 6 and 7.
         */
        VTOxaOpModeSetting2LeadGalvanic,
        VTOxaOpModeSetting3LeadAmperometric,
        VTOxaOpModeSettingTempMeasureTiaOff,
        VTOxaOpModeSettingTempMeasureTiaOn
    }

    /// LISTENERS
    public interface OxaListener extends EventListener{
        void onOxaUpdate(OxaSensor oxaSensor, SensorReading<Float> oxaData);
        void onOxaBaselineUpdate(OxaSensor oxaSensor, SensorReading<Float> oxaBaselineData);
    }

    public interface C02CalibrationListener extends EventListener {
        public static enum CO2CalibrationStatusCode {
            /**
             * processStatus indexes values() with the raw status byte, so this order fixes the
             * wire codes: 0 Unknown, 1 Success, 2 Fail, 3 InProgress.
             */
            Unknown,
            Success,
            Fail,
            InProgress
        }

        void onStatusUpdate(OxaSensor oxaSensor, CO2CalibrationStatusCode statusCode);
    }

    /// INTENTS
    @Override
    public boolean isStreaming() {
        // Reflects the last start or stop request made through this object.
        return this.isStreaming;
    }

    @Override
    public void startSensor() {
        // Starts with period 0 and life 0, the lower clamp bounds.
        this.setStreamMode(true, 0, 0);
    }

    @Override
    public void stopSensor() {
        // Stopping still runs the op-mode switch and reads every setting in setStreamMode before
        // the fixed stop command goes out.
        this.setStreamMode(false, 0, 0);
    }

    /// OXA PACKET HANDLERS
    @Override
    boolean processData(byte header, byte[] data, int offset, int length) {
        // Baseline and reading frames must be exactly four bytes, one little-endian float, or the
        // call returns false.
        boolean success = true;

        SWITCH:
        switch (header) {
            case PrefixByteCodes.OXA_BASELINE_LEGACY:
            case PrefixByteCodes.OXA_BASELINE_PORT_A:
            case PrefixByteCodes.OXA_BASELINE_PORT_B:
                if (length == 4) {
                    processOxaBaseline(data, offset);
                } else {
                    success = false;
                }
                break SWITCH;
            case PrefixByteCodes.OXA_READING_LEGACY:
            case PrefixByteCodes.OXA_READING_PORT_A:
            case PrefixByteCodes.OXA_READING_PORT_B:
                if (length == 4) {
                    processOxaReading(data, offset);
                } else {
                    success = false;
                }
                break SWITCH;
            // A status frame of any other length is ignored but still returns true, as does any
            // header not listed here.
            case PrefixByteCodes.OXA_STATUS:
                if (length == 1) {
                    processStatus(data, offset);
                }
                break SWITCH;
        }

        return success;
    }


    private void processStatus(byte[] data, int offset) {
        byte statusCode = data[offset];
        C02CalibrationListener.CO2CalibrationStatusCode code = C02CalibrationListener.CO2CalibrationStatusCode.values()[statusCode];

        // The status code is decoded before the null check, so the lookup runs even when no
        // listener is set.
        if (this.oxaCalibrationListener != null) {
            this.oxaCalibrationListener.onStatusUpdate(this, code);
        }
    }

    protected void processOxaBaseline(byte[] data, int offset) {

        // The value is stored before dispatch, so getBaseline already returns the new value when
        // dispatchOxaBaseline is called.
        this.oxaBaseline = ByteUtilities.byteArrayToFloatLE( data, offset );

        // Each reading is stamped with the time it was decoded, not a time from the module, and
        // gets 0 as its third argument.
        SensorReading<Float> baseline_reading = new SensorReading<>(this.oxaBaseline,
                new Date(), 0);

        DefaultNotifier.instance().dispatchOxaBaseline(this, baseline_reading);
    }

    protected void processOxaReading(byte[] data, int offset) {

        // The float is passed on as received; neither the response nor the baseline is applied
        // here.
        float reading = ByteUtilities.byteArrayToFloatLE( data, offset );

        SensorReading<Float> oxa_reading = new SensorReading<>(reading,
                new Date(), 0);

        DefaultNotifier.instance().dispatchOxaReadingDidUpdate(this, oxa_reading);
    }

}
