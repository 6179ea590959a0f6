/*
 * Builds "$CLIMA,...$" text commands that are sent through the communication controller, and turns
 * incoming binary frames into temperature, pressure, humidity and light readings that are passed
 * to the DefaultNotifier singleton. setStreamMode stores the three stream flags and, when any
 * stream is on, sets sensorTimes slot 0 to the current time or to null. processData sends each
 * command byte to a parser, and the timestamped variants first advance a stored time by a 16-bit
 * millisecond increment. Slot 2 holds a datalog time set by setDatalogDate. Each parser uses that
 * time once and clears it, then falls back to slot 0, then to the current time.
 */
package com.welnemex.framework.node;

import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;

import java.util.Date;
import java.util.EventListener;

@SuppressWarnings("SpellCheckingInspection")
public class ClimaSensor extends BaseSensor implements SensorAttributes.Loggable
{
  private CommunicationController controller;
  /**
   * Time bases by position: index 0 is the streaming time and index 2 the datalog time. Both start
   * null.
   */
  private Date[] sensorTimes = new Date[3];
  private boolean isHumidityStreaming = false;
  private boolean isTPStreaming = false;
  private boolean isLightStreaming = false;

  ClimaSensor(CommunicationController controller, NodeEnums.ModuleLocation location, String serial, NodeEnums.ModuleSubType subType, byte version)
  {
    super(location, serial, NodeEnums.ModuleType.CLIMA, subType, version);
    this.controller = controller;
  }

  @Override
  public boolean isStreaming()
  {
    // Non-short-circuit OR of the three flags. It is true when at least one stream was last
    // requested on.
    return isHumidityStreaming | isTPStreaming | isLightStreaming;
  }

  public boolean isTPStreaming()
  {
    return isTPStreaming;
  }

  public boolean isHumidityStreaming()
  {
    return isHumidityStreaming;
  }

  public boolean isLightStreaming()
  {
    return isLightStreaming;
  }

  /**
   * Passes period and timeout 0 and, through the five-argument overload, enables timestamps.
   */
  public void setStreamMode(boolean tempPressureMode, boolean humidityMode, boolean lpMode)
  {
    setStreamMode(tempPressureMode, humidityMode, lpMode, 0, 0);
  }

  /**
   * The flags are updated locally before the command is sent, not on any reply from the device.
   */
  public void setStreamMode(boolean tempPressureMode, boolean humidityMode, boolean lpMode, int updatePeriod, int timeout, boolean enableTimeStamp)
  {
    isHumidityStreaming = humidityMode;
    isTPStreaming = tempPressureMode;
    isLightStreaming = lpMode;

    // Period and timeout are clamped into 0..32767, the range of a signed 16-bit value. For
    // example, 40000 is sent as 32767 and -5 as 0.
    if(updatePeriod > 32767)updatePeriod = 32767;
    if(timeout > 32767) timeout = 32767;

    if(updatePeriod < 0) updatePeriod = 0;
    if(timeout < 0) timeout = 0;

    // Example: TP and humidity on, light off, period 1000, timeout 0, timestamps on gives
    // "$CLIMA,1,1,0,1000,0,1$".
    StringBuilder builder = new StringBuilder("$CLIMA,");

    builder.append(tempPressureMode?"1,":"0,");
    builder.append(humidityMode?"1,":"0,");
    builder.append(lpMode ? "1,":"0,");
    builder.append(updatePeriod+","+timeout);
    builder.append(enableTimeStamp ? ",1$" : ",0$");

    controller.sendString(builder.toString());

    // The time base is reset only when some stream is on, so turning everything off leaves slot 0
    // as it was. With timestamps, the base is the send time, which each timestamped frame then
    // moves forward.
    if(isStreaming())
    {
      if(enableTimeStamp)
        sensorTimes[0] = new Date();
      else
        sensorTimes[0] = null;

    }
  }

  public void setStreamMode(boolean tempPressureMode, boolean humidityMode, boolean lpMode, int updatePeriod, int timeout)
  {
    setStreamMode(tempPressureMode, humidityMode, lpMode, updatePeriod, timeout, true);
  }

  @Override
  public void startSensor()
  {
    setStreamMode(true, true, true);
  }

  @Override
  public void stopSensor()
  {
    // Sends all three flags off; timestamps are still flagged on in the command.
    setStreamMode(false, false, false);
  }

  @Override
  public boolean processData(byte cmd, byte[] data, int offset, int length)
  {
    // The low nibble selects the quantity (0 temperature plus pressure, 1 humidity, 3 light). The
    // 0x10 bit marks the variant with a trailing 2-byte increment, so each timestamped length is
    // the plain length plus 2. A length mismatch returns false with nothing dispatched, and
    // unknown commands return true and are ignored.
    switch(cmd)
    {
      // Temperature occupies payload bytes 0-3 and pressure bytes 4-7.
      case 0x0:
        if(length == 8)
        {
          processTemperatureReading(data, offset);
          processPressureReading(data, offset+4);
          break;
        }

        return false;

      // If a datalog time is set, the temperature reading consumes it. The pressure reading in the
      // same frame then falls back to slot 0 or the current time.
      case 0x10:
        if(length == 10)
        {
          // If streaming was enabled without timestamps, slot 0 is null and stays so.
          incrementTimeStamp(data, offset+8);
          processTemperatureReading(data, offset);
          processPressureReading(data, offset+4);
          break;
        }

        return false;

      case 0x1:
      if(length == 2)
      {
        processHumidityReading(data, offset);
        break;
      }

      return false;

      case 0x11:
        if(length == 4)
        {
          incrementTimeStamp(data, offset+2);
          processHumidityReading(data, offset);
          break;
        }

        return false;

      case 0x3:
      if(length == 4)
      {
        processLightReading(data, offset);
        break;
      }

      return false;

      case 0x13:
        if(length == 6)
        {
          incrementTimeStamp(data, offset+4);
          processLightReading(data, offset);
          break;
        }
        return false;

      default:
        return true;
    }

    return true;
  }

  /**
   * Pressure is a raw little-endian 32-bit int with no scaling. The third constructor argument is
   * 1 when the datalog time is used, 2 for the streaming time and 0 for the current time.
   */
  protected void processPressureReading(byte[] data, int offset)
  {
    SensorReading<Integer> reading;
    int pressureInt = ByteUtilities.byteArrayToIntLE(data, offset);

    if(sensorTimes[2] != null)
    {
      reading = new SensorReading<>(pressureInt, sensorTimes[2], 1);
      // Clearing the slot means later readings fall back until setDatalogDate is called again.
      // incrementTimeStamp never recreates a null slot 2.
      sensorTimes[2] = null;
    }
    else
    {
      if (sensorTimes[0] == null) {
        reading = new SensorReading<>(pressureInt, new Date(), 0);
      } else {
        reading = new SensorReading<>(pressureInt, sensorTimes[0], 2);
      }
    }

    DefaultNotifier.instance().dispatchClimaPressureReading(this, reading);
  }

  protected void processLightReading(byte[] data, int offset)
  {
    // Light is a little-endian float used exactly as sent.
    float lightFloat = ByteUtilities.byteArrayToFloatLE(data, offset);
    SensorReading<Float> reading;

    if(sensorTimes[2] != null)
    {
      reading = new SensorReading<>(lightFloat, sensorTimes[2], 1);
      sensorTimes[2] = null;
    }
    else
    {
      if (sensorTimes[0] == null) {
        reading = new SensorReading<>(lightFloat, new Date(), 0);
      } else {
        reading = new SensorReading<>(lightFloat, sensorTimes[0], 2);
      }
    }

    DefaultNotifier.instance().dispatchClimaLightReading(this, reading);
  }

  protected void processHumidityReading(byte[] data, int offset)
  {
    short rawHumidity = ByteUtilities.byteArrayToShortLE(data, offset);
    // Humidity arrives in hundredths, so raw 4567 gives 45.67. Because the raw value is a signed
    // short, raw values above 32767 come out negative.
    float humidityFloat = ((float)rawHumidity)/100.0f;
    SensorReading<Float> reading;

    if(sensorTimes[2] != null)
    {
      reading = new SensorReading<>(humidityFloat, sensorTimes[2], 1);
      sensorTimes[2] = null;
    }
    else
    {
      if (sensorTimes[0] == null) {
        reading = new SensorReading<>(humidityFloat, new Date(), 0);
      } else {
        reading = new SensorReading<>(humidityFloat, sensorTimes[0], 2);
      }
    }

    DefaultNotifier.instance().dispatchClimaHumidityReading(this, reading);
  }

  protected void processTemperatureReading(byte[] data, int offset)
  {
    int temperatureDecimal = ByteUtilities.byteArrayToIntLE(data, offset);
    // Temperature arrives in tenths of a degree: raw 235 gives 23.5 and raw -50 gives -5.0.
    float temperatureFloat = ((float)temperatureDecimal)/10.0f;
    SensorReading<Float> reading;

    if(sensorTimes[2] != null)
    {
      reading = new SensorReading<>(temperatureFloat, sensorTimes[2], 1);
      sensorTimes[2] = null;
    }
    else
    {
      if (sensorTimes[0] == null) {
        reading = new SensorReading<>(temperatureFloat, new Date(), 0);
      } else {
        reading = new SensorReading<>(temperatureFloat, sensorTimes[0], 2);
      }
    }

    DefaultNotifier.instance().dispatchClimaTemperatureReading(this, reading);
  }

  /**
   * The increment is a signed short added as milliseconds, so values from 32768 up arrive
   * negative. Streaming takes priority over the datalog slot; without a streaming base time the
   * increment is dropped.
   */
  private void incrementTimeStamp(byte[] data, int offset)
  {
    // Increments accumulate. For example, a base time of 10:00:00.000 and bytes E8 03 (1000) give
    // 10:00:01.000, and a second such frame gives 10:00:02.000.
    short timeIncrementShort = ByteUtilities.byteArrayToShortLE(data, offset);

    if(isStreaming())
    {
      if(sensorTimes[0] == null)
        return;
      long longTime = sensorTimes[0].getTime() + timeIncrementShort;
      sensorTimes[0] = new Date(longTime);
    }
    else if(sensorTimes[2] != null)
    {
      long longTime = sensorTimes[2].getTime() + timeIncrementShort;
      sensorTimes[2] = new Date(longTime);
      Log.d("Node.Android.Framework", "millis="+timeIncrementShort+" time="+ sensorTimes[2].getTime());
    }
  }

  @Override
  public void setDatalogDate(Date date)
  {
    // Stores the caller's Date reference as the datalog time. Timestamped frames that arrive while
    // no stream is on advance it, and the next parsed reading uses it.
    this.sensorTimes[2] = date;
  }

  /**
   * Listener interfaces for the four reading kinds. Pressure carries an Integer reading and the
   * others carry Float readings.
   */
  public interface ClimaPressureListener extends EventListener
  {
    public void onClimaPressureUpdate(ClimaSensor clima, SensorReading<Integer> reading);
  }

  public interface ClimaTemperatureListener extends EventListener
  {
    public void onClimaTemperatureUpdate(ClimaSensor clima, SensorReading<Float> reading);
  }

  public interface ClimaHumidityListener extends EventListener
  {
    public void onClimaHumidityUpdate(ClimaSensor clima, SensorReading<Float> reading);
  }

  public interface ClimaLightListener extends EventListener
  {
    public void onClimaLightUpdate(ClimaSensor clima, SensorReading<Float> reading);
  }

}
