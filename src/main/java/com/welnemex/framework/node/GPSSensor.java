/*
 * Sends "$GPS...$" text commands that choose which position streams the device emits, and decodes
 * the binary GPS frames it returns into coordinates, fix quality or a no-fix notice for
 * DefaultNotifier. Stream, sleep and power-down requests all update the three flags before the
 * command is sent. processData checks each frame's length and bounds, wraps that slice in a
 * little-endian ByteBuffer, and hands it to the matching parser, whose reads are relative to the
 * frame start.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EventListener;

/**
 * Parses GPS frames from the device; the streaming flags hold the streams last requested.
 */
public class GPSSensor extends BaseSensor implements SensorAttributes.Streamable
{
  private boolean streamingLocation;
  private boolean streamingAlitudeAndPrecision;
  private boolean streamingSattelites;
  private CommunicationController controller;

  GPSSensor(CommunicationController controller, NodeEnums.ModuleLocation location, String serial, byte version)
  {
    super(location, serial, NodeEnums.ModuleType.GPS, NodeEnums.ModuleSubType.NONE, version);
    this.controller = controller;
  }

  public boolean isStreamingLocation()
  {
    return streamingLocation;
  }

  public boolean isStreamingAlitudeAndPrecision()
  {
    return streamingAlitudeAndPrecision;
  }

  public boolean isStreamingSattelites()
  {
    return streamingSattelites;
  }

  @Override
  public boolean isStreaming()
  {
    return streamingLocation | streamingAlitudeAndPrecision | streamingSattelites;
  }

  public void requestGpsStreamingWithLocation(boolean streamLocation, boolean streamAltAndPrecision, boolean streamSattelites, byte updateRate)
  {
    isStreaming();
    streamingLocation = streamLocation;
    streamingAlitudeAndPrecision = streamAltAndPrecision;
    streamingSattelites = streamSattelites;
    StringBuilder cmd = new StringBuilder("$GPS,");
    cmd.append(streamLocation ? "1," : "0,");
    cmd.append(streamAltAndPrecision ? "1," : "0,");
    cmd.append(streamSattelites ? "1," : "0,");
    // The update rate is appended as a signed decimal, so startSensor sends "$GPS,1,1,1,5$".
    cmd.append(updateRate);
    cmd.append("$");

    controller.sendString(cmd.toString());
  }

  public void requestGpsPowerDown()
  {
    // Power-down and sleep both clear every flag. Sleep sends the stream command with all fields
    // 0, while power-down has its own command.
    streamingLocation = streamingAlitudeAndPrecision = streamingSattelites = false;
    controller.sendString("$GPS_PD$");
  }

  public void requestGpsSleep()
  {
    streamingLocation = streamingAlitudeAndPrecision = streamingSattelites = false;
    controller.sendString("$GPS,0,0,0,0$");
  }

  @Override
  public void startSensor()
  {
    requestGpsStreamingWithLocation(true, true, true, (byte)5);
  }

  @Override
  public void stopSensor()
  {
    requestGpsSleep();
  }

  @Override
  boolean processData(byte cmd, byte[] data, int offset, int length)
  {
    switch(cmd)
    {
      case PrefixByteCodes.PFX_GPRMC:
      // These checks keep the 29-byte window inside the array so wrap cannot throw. slice makes
      // absolute indexes in the parser count from the frame start. Unknown commands return true.
      if(length != 29 || offset < 0 || data.length - offset < length)
      {
        return false;
      }

      processGpsGprmc(ByteBuffer.wrap(data, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN));
      break;

      case PrefixByteCodes.PFX_GPGGA:
      if(length != 14 || offset < 0 || data.length - offset < length)
      {
        return false;
      }
      processGPSGpgga(ByteBuffer.wrap(data, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN));
      break;

      case PrefixByteCodes.PFX_GPS_NOFIX:
      if(length != 1)
      {
        return false;
      }
      processGpsNoFix();
      break;
    }
    return true;
  }

  /**
   * Layout: bytes 0-3 hold speed and 4-7 heading as floats. Bytes 8-16 hold latitude as nine ASCII
   * characters, two degree digits then seven of minutes, and byte 17 is its hemisphere. Bytes
   * 18-27 hold longitude as three degree digits then seven of minutes, and byte 28 is its
   * hemisphere.
   */
  protected void processGpsGprmc(ByteBuffer data)
  {
    float speed = data.getFloat();
    float heading = data.getFloat();
    char[] latarray = new char[9];
    char[] lonarray = new char[10];
    StringBuffer temp = new StringBuffer(3);
    for (int i = 0; i < 9; i++) {
      latarray[i] = (char) (data.get(8 + i) & 0xff);
    }
    temp = temp.insert(0, latarray, 0, 2);
    // Non-numeric characters make parseDouble or the BigDecimal constructor throw
    // NumberFormatException, which propagates out of processData.
    double latitudedegrees = Double.parseDouble(temp.toString());
    for (int i = 0; i < 10; i++) {
      lonarray[i] = (char) (data.get(18 + i) & 0xff);
    }
    temp.setLength(0);
    temp = temp.insert(0, lonarray, 0, 3);
    double longitudedegrees = Double.parseDouble(temp.toString());
    String latMinutesString = new String(latarray, 2, 7);
    String longMinutesString = new String(lonarray, 3, 7);
    BigDecimal latitudeMinutes = new BigDecimal(latMinutesString);
    // Minutes are divided with 16-digit DECIMAL64 precision. For example, "4807.0380" gives 48 +
    // 7.038/60 = 48.1173, and an 'S' at byte 17 makes it -48.1173.
    latitudedegrees += latitudeMinutes.divide(new BigDecimal("60.0"), MathContext.DECIMAL64).doubleValue();
    if ((char) (data.get(17) & 0xff) == 'S') latitudedegrees = -latitudedegrees;
    BigDecimal longitudeMinutes = new BigDecimal(longMinutesString);
    longitudedegrees += longitudeMinutes.divide(new BigDecimal("60.0"), MathContext.DECIMAL64).doubleValue();

    // Only 'W' negates longitude, just as only 'S' negates latitude, so any other byte leaves the
    // value positive.
    if ((char) (data.get(28) & 0xff) == 'W') longitudedegrees = -longitudedegrees;

    System.out.println(String.format("Process GPS GPRMC - Lat:%f, Lon:%f, Speed:%f, Heading:%f" ,latitudedegrees, longitudedegrees,speed,heading));

    DefaultNotifier.instance().dispatchGPSDidUpdate(this, latitudedegrees, longitudedegrees, speed, heading);
  }

  protected void processGPSGpgga(ByteBuffer data)
  {
    // GPGGA layout: hdop, altitude and WGS84 separation as three little-endian floats, then one
    // byte of satellite count and one of fix type, 14 bytes in total.
    float hdop = data.getFloat();
    float altitude = data.getFloat();
    float wgs84_minus_altitude = data.getFloat();
    byte numberSatellites = data.get();
    byte fixType = data.get();

    DefaultNotifier.instance().dispatchGpsDidUpdate(this, numberSatellites, hdop, altitude, wgs84_minus_altitude, fixType);
  }

  protected void processGpsNoFix()
  {
    DefaultNotifier.instance().dispatchGpsNoFix(this);
  }

  public interface GPSListener extends EventListener
  {
    /**
     * The two onCoordinatesUpdate overloads differ by parameters. One carries fix quality from
     * GPGGA frames and the other position, speed and heading from GPRMC frames.
     */
    public void onCoordinatesUpdate(GPSSensor sensor, byte numberSatellites, float hdop, float altitude, float wgs84MinusAltitude, byte fixType);
    public void onCoordinatesUpdate(GPSSensor sensor, double latitude, double longitude, float speed, float heading);
    public void onNoFix(GPSSensor sensor);
  }
}
