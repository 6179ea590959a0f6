/*
 * Declares the event hub between node devices and application code. Device code calls the dispatch
 * methods with the device or sensor and its decoded values. Application code registers listener
 * objects, nested in the sensor and device classes, through add and remove pairs. Each add method
 * here has a matching remove method, and most of them return a boolean; the motion event code pair
 * returns void. No shared state or call order is declared, so implementations decide how each
 * dispatch reaches its listeners.
 */
package com.welnemex.framework.dispatcher;

import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.node.BarCodeScanner;
import com.welnemex.framework.node.BaseSensor;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.ClimaSensor;
import com.welnemex.framework.node.DataLogSetting;
import com.welnemex.framework.node.GPSSensor;
import com.welnemex.framework.node.IOSensor;
import com.welnemex.framework.node.MotionSensor;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.OxaSensor;
import com.welnemex.framework.node.ThermaSensor;
import com.welnemex.framework.node.ThermocoupleSensor;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import java.nio.ByteBuffer;
import java.util.List;

public interface Notifier {
	
	/**
	 * Discovery and the connection events below pass the NodeDevice concerned;
	 * dispatchOnNodeSetupUpdate is the exception and passes only a status string.
	 */
	void dispatchOnDiscovery(NodeDevice node);
	
	void dispatchOnNodeSetupUpdate(String status);

	void dispatchOnConnecting(NodeDevice node);
	
	void dispatchOnConnected(NodeDevice node);
	
	/**
	 * Along with the node, the Exception that ended the connect attempt is passed on so listeners
	 * can report the cause.
	 */
	void dispatchOnConnectFailed(NodeDevice node, Exception e);

	void dispatchOnInitCommunicationCompleted(NodeDevice node);

	void dispatchModelReceived(NodeDevice node);

	void dispatchOnDisconnect(NodeDevice node);
	
	/**
	 * Listener registration pairs start here; each listener type is nested in the class whose
	 * events it takes, such as ChromaDevice, MotionSensor or ClimaSensor.
	 */
	boolean addChromaListener(ChromaDevice.ChromaListener listener);

	boolean removeChromaListener(ChromaDevice.ChromaListener listener);

	boolean addChromaMatchListener(ChromaDevice.ChromaMatchListener listener);

	boolean removeChromaMatchListener(ChromaDevice.ChromaMatchListener l);

	boolean addGyroscopeListener(MotionSensor.GyroscopeListener l);

	boolean removeGyroscopeListener(MotionSensor.GyroscopeListener l);

	boolean addAccelerometerListener(MotionSensor.AccelerometerListener l);

	boolean removeAccelerometerListener(MotionSensor.AccelerometerListener l);

	boolean addClimaLightListener(ClimaSensor.ClimaLightListener l);

	boolean removeClimaLightListener(ClimaSensor.ClimaLightListener l);

	boolean addClimaPressureListener(ClimaSensor.ClimaPressureListener l);

	boolean removeClimaPressureListener(ClimaSensor.ClimaPressureListener l);

	boolean addClimaTemperatureListener(ClimaSensor.ClimaTemperatureListener l);

	boolean removeClimaTemperatureListener(ClimaSensor.ClimaTemperatureListener l);

	boolean addMagnetometerListener(MotionSensor.MagnetometerListener l);

	boolean removeMagnetometerListener(MotionSensor.MagnetometerListener l);

	boolean addThermaListener(ThermaSensor.ThermaListener l);

	boolean removeThermaListener(ThermaSensor.ThermaListener l);

	boolean addThermaCoupleListener(ThermocoupleSensor.ThermaCoupleListener l);

	boolean removeThermaCoupleListener(ThermocoupleSensor.ThermaCoupleListener l);

	boolean addOxaListener(OxaSensor.OxaListener l);

	boolean removeOxaListener(OxaSensor.OxaListener l);

	/**
	 * Match results are identified by ChromaModuleInfo rather than by ChromaDevice, and carry the
	 * RGBC reading together with a list of ChromaMatchColor entries.
	 */
	void dispatchChromaMatchResults(ChromaModuleInfo moduleInfo, VTRGBCReading rgbcSensorReading, List<ChromaMatchColor> colors);

	/**
	 * A failed match passes the ColorSet involved instead of a color list.
	 */
	void dispatchChromaMatchFailure(ChromaModuleInfo moduleInfo, ColorSet colorSet);

	/**
	 * A vendor lookup reports the ChromaMatchVendor with its ColorSet list; a registration failure
	 * passes only the vendor name and an error message.
	 */
	void dispatchChromaMatchVendorInfomationFound(ChromaMatchVendor vendor, List<ColorSet> colorsets);

	void dispatchChromaMatchVendorRegistrationFailure(String vendorName, String errorMessage);

	/**
	 * The boolean tells listeners whether white point calibration on this chroma device succeeded.
	 */
	void dispatchChromaDidCompleteWithWhitePointCal(ChromaDevice chroma, boolean success);

	/**
	 * Accelerometer, gyroscope and magnetometer readings share the MotionReading type, so the
	 * dispatch method called is what tells them apart.
	 */
	void dispatchAccelReading(MotionSensor sensor, MotionReading accelReading);

	void dispatchGyroscopeReading(MotionSensor sensor, MotionReading gyroReading);

	void dispatchMagnetometerReading(MotionSensor sensor, MotionReading magReading);

	/**
	 * A color reading is identified by its ChromaModuleInfo, while the temperature dispatch below
	 * names the ChromaDevice itself.
	 */
	void dispatchDidChromaReadingReceived(ChromaModuleInfo moduleInfo, VTRGBCReading colorReading);

	void dispatchDidChromaTempReceived(ChromaDevice chroma, float temp);

	/**
	 * The boolean carries the button state, true meaning pressed.
	 */
	void dispatchButtonDidPressed(NodeDevice node, boolean pressed);

	void dispatchPairingFailure(NodeDevice node);

	void dispatchModulesUpdate(NodeDevice node);

	void dispatchSubModuleUpdate(NodeDevice node);

	boolean addSensorDetectorListener(NodeDevice.SensorDetector listener);

	boolean addCryptoListener(NodeDevice.CryptoDataListener listener);

	boolean removeCryptoListener(NodeDevice.CryptoDataListener listener);

	void dispatchCryptoDidTransmit(NodeDevice node, ByteBuffer data);

	/**
	 * The calibration block and half-block numbers arrive as single bytes, kept apart from the
	 * ByteBuffer used for transmitted crypto data.
	 */
	void dispatchCryptoDataReceived(NodeDevice node, byte calBlock, byte halfBlock);

	boolean addButtonListener(NodeDevice.ButtonListener listener);

	boolean removeButtonListener(NodeDevice.ButtonListener listener);

	/**
	 * Takes the same ButtonListener type as removeButtonListener above.
	 */
	boolean removeListener(NodeDevice.ButtonListener listener);

	boolean removeSensorDetectorListener(NodeDevice.SensorDetector listener);

	boolean addConnectionListener(NodeDevice.ConnectionListener listener);

	boolean removeConnectionListener(NodeDevice.ConnectionListener listener);

	/**
	 * A GPS fix update with satellite count, hdop, altitudes and fix type; dispatchGpsNoFix covers
	 * the case with no fix.
	 */
	void dispatchGpsDidUpdate(GPSSensor sensor, byte numberSatellites, float hdop, float altitude, float wgs84MinusAltitude, byte fixType);

	void dispatchGpsNoFix(GPSSensor sensor);

	/**
	 * GPS listeners register here; the fix dispatch above and the coordinate dispatch further down
	 * have names that differ only in the case of Gps and GPS, so check the spelling when calling
	 * or implementing them.
	 */
	boolean addGPSListener(GPSSensor.GPSListener listener);

	boolean removeGPSListener(GPSSensor.GPSListener listener);

	/**
	 * Battery, firmware, quiet mode and init failure dispatches carry nothing beyond the
	 * NodeDevice itself.
	 */
	void dispatchBatteryUpdate(NodeDevice node);

	boolean addStatusListener(NodeDevice.StatusListener listener);

	boolean removeStatusListener(NodeDevice.StatusListener listener);

	boolean addBarCodeScannerListener(BarCodeScanner.BarCodeScannerListener listener);

	boolean removeBarCodeScannerListener(BarCodeScanner.BarCodeScannerListener listener);

	void dispatchFirmwareVersion(NodeDevice node);

	void dispatchFirmwareVersionUpdate(NodeDevice node);

	void dispatchQuietMode(NodeDevice node);

	void dispatchNodeInitFailed(NodeDevice node);

	/**
	 * Pairs with addDataLoggingListener further down; the data log dispatches that follow pass
	 * entry counts and free space as int and the log period as a byte.
	 */
	boolean removeDataLoggingListener(DataLogSetting.DataLoggingListener listener);

	void dispatchDataLogEntryCount(NodeDevice node, int entries);

	void dispatchDataLogDidTransmitFreeSpace(NodeDevice node, int space);

	void dispatchDataLogStatus(NodeDevice node);

	/**
	 * Names which DataLogSetting.Operation has finished.
	 */
	void dispatchDataLogCompleted(NodeDevice node, DataLogSetting.Operation operation);

	boolean addDataLoggingListener(DataLogSetting.DataLoggingListener listener);

	/**
	 * Scanned bar code content arrives as a SensorReading of String.
	 */
	void dispatchBarCodeScanned(BarCodeScanner scanner, SensorReading<String> stringSensorReading);

	void dispatchModuleVersions(NodeDevice node);

	/**
	 * The ModuleLocation says which module location on the node the serial dispatch refers to.
	 */
	void dispatchSerial(NodeDevice node, NodeEnums.ModuleLocation locationEnum);

	/**
	 * The pin states arrive as the node's raw byte, pins d7 to d0.
	 */
	void dispatchPinStatus(IOSensor sensor, byte pinStates);

	boolean addIOListener(IOSensor.IOEventListener listener);

	boolean removeIOListener(IOSensor.IOEventListener listener);

	/**
	 * An IRQ event is passed as one raw byte from the IO sensor.
	 */
	void dispatchIRQTransmitted(IOSensor sensor, byte irq);

	/**
	 * Carries an averaged analog reading for the given analog input (a0 or a1).
	 */
	void dispatchA2DTransmitted(IOSensor sensor, byte a0OrA1, float avg);

	/**
	 * Threshold data is passed as a raw byte array, with no length or decoded fields in the
	 * signature.
	 */
	void dispatchByteThresholdReceived(IOSensor sensor, byte[] bytes);

	/**
	 * Sensor attach and detach events pass both the node and the BaseSensor involved.
	 */
	void dispatchSensorConnected(NodeDevice node, BaseSensor baseSensor);

	void dispatchSensorRemoved(NodeDevice node, BaseSensor baseSensor);

	void dispatchDataLogAllowedStatus(NodeDevice node);

	/**
	 * Therma, thermocouple and oxa readings all use SensorReading of Float; oxa also has a
	 * separate baseline dispatch with the same reading type.
	 */
	void dispatchThermaReading(ThermaSensor sensor, SensorReading<Float> temperatureReading);

	void dispatchThermaCoupleReading(ThermocoupleSensor sensor,	SensorReading<Float> temperatureReading);

	void dispatchOxaReadingDidUpdate(OxaSensor sensor, SensorReading<Float> oxaReading);

	void dispatchOxaBaseline(OxaSensor sensor, SensorReading<Float> oxaReading);

	void dispatchDataLogPeriod(NodeDevice node, byte period);

	void addMotionEventCodeListener(MotionSensor.MotionEventListener listener);

	void removeMotionEventCodeListener(MotionSensor.MotionEventListener listener);

	/**
	 * Motion events arrive as a MotionSensor.EventCode instead of a reading.
	 */
	void dispatchMotionEventUpdate(MotionSensor sensor,	MotionSensor.EventCode eventCode);

	boolean addClimaHumidityListener(ClimaSensor.ClimaHumidityListener l);

	boolean removeClimaHumidityListener(ClimaSensor.ClimaHumidityListener l);

	void dispatchClimaHumidityReading(ClimaSensor sensor, SensorReading<Float> humidityReading);

	/**
	 * AHRS registration takes an OrientationListener; orientation comes either as yaw, pitch and
	 * roll or as a quaternion through the two dispatches below.
	 */
	boolean addAHRSListener(MotionSensor.OrientationListener l);

	boolean removeAHRSListener(MotionSensor.OrientationListener l);

	void dispatchYPRreading(MotionSensor sensor, VTYPRReading reading);

	void dispatchORIDidUpdate(MotionSensor sensor, VTQuatReading reading);

	/**
	 * A second GPS update carrying double precision coordinates, speed and heading.
	 */
	void dispatchGPSDidUpdate(GPSSensor sensor, double latitude, double longitude, float speed, float heading);

	void dispatchClimaLightReading(ClimaSensor sensor, SensorReading<Float> lightReading);

	/**
	 * Pressure is the only clima reading typed as Integer; light, temperature and humidity use
	 * Float.
	 */
	void dispatchClimaPressureReading(ClimaSensor sensor, SensorReading<Integer> pressureReading);

	void dispatchClimaTemperatureReading(ClimaSensor sensor, SensorReading<Float> temperatureReading);

}
