/*
 * Controls a device's data log through text commands and caches the status values the device
 * reports back. Each request method sends one "$DLOG...$" command through the controller, and some
 * follow it with a query. Replies arrive in processData as binary frames keyed by command byte.
 * Each is length-checked, cached into a field where one exists, and forwarded to DefaultNotifier
 * together with the parent device. The getters return 0 or false until the matching reply has been
 * processed. The nested enums map data types and completed operations to and from the integers
 * used in commands and replies.
 */
package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.util.Date;
import java.util.EventListener;

public class DataLogSetting
{
  protected final CommunicationController communicationController;
  private int period = 0;
  private int freeSpace = 0;
  private boolean allowedState = false;
  private boolean dataLoggingOn = false;

  DataLogSetting(CommunicationController controller)
  {
    communicationController  = controller;
  }

  public boolean isAllowedState()
  {
    return allowedState;
  }

  public int getFreeSpace()
  {
    return freeSpace;
  }

  public int getPeriod()
  {
    return period;
  }

  public boolean isDataLoggingOn()
  {
    return dataLoggingOn;
  }

  public void requestPeriod(byte minute)
  {
    // The byte is widened to int and printed in decimal. A negative byte prints with a minus sign,
    // so (byte)200 is sent as -56.
    communicationController.sendString("$DLOGP,"+(int)minute+"$");
  }

  public void clearMemory(byte startBlock, byte endBlock)
  {
    if(endBlock > 0xff)
      throw new IllegalArgumentException("End Block must be less than 255");

    // Block numbers must satisfy 0 <= startBlock <= endBlock, and because bytes are signed the
    // usable range is 0..127. Violations throw before anything is sent.
    if(endBlock < startBlock)
      throw new IllegalArgumentException("EndBlock must be greater than StartBlock");

    if(startBlock < 0)
      throw new IllegalArgumentException("StartBlock must be greater than or equal to 0");

    communicationController.sendString("$DLOGCBB,"+(int)startBlock+","+(int)endBlock+"$");
  }

  public void requestStart(Date date)
  {
    // Milliseconds are truncated to whole Unix seconds, so 12345678 ms becomes 12345.
    long epoch = date.getTime()/1000;

    communicationController.sendString("$DLOG,"+epoch+"$");
    // The start command is followed by a status query, whose reply refreshes dataLoggingOn when
    // processed.
    requestState();
  }

  public void requestStop()
  {
    // Stop reuses the start command with 0 in place of a start time, then queries the status in
    // the same way.
    communicationController.sendString("$DLOG,0$");
    requestState();
  }

  public void requestAllowedState()
  {
    communicationController.sendString("$DLOGA$");
  }

  /**
   * Sets the allowed state, then queries it so the cached value can be refreshed from the reply.
   */
  public void requestAllowedState(boolean allow)
  {
    communicationController.sendString("$DLOGA,"+((allow)?"1":"0")+"$");
    requestAllowedState();
  }

  public void requestState()
  {
    communicationController.sendString("$DLOG?$");
  }

  public void requestPeriod()
  {
    communicationController.sendString("$DLOGP?$");
  }

  public void requestAllReadings()
  {
    communicationController.sendString("$DLOGFETCH$");
  }

  public void requestEntryCountByType(DataType type, boolean include_tx_entries)
  {
    // Example: DataTypeClima with tx entries included sends "$DLOGFETCH,4,1,$".
    communicationController.sendString("$DLOGFETCH,"+type.toInteger()+","+((include_tx_entries) ? "1," : "0,")+"$");
  }

  public void requestReadingsbyType(DataType type, short entries)
  {
    // Example: DataTypeTherma and 50 entries sends "$DLOGFETCH,3,50$". The short is widened and
    // printed signed.
    communicationController.sendString("$DLOGFETCH,"+type.toInteger()+","+(int)entries+"$");
  }

  public void requestFreeMemorySpace()
  {
    communicationController.sendString("$DLOGFREE$");
  }

  public void requestReadingsbyType(DataType type, Date startDate, Date endDate)
  {
    // Dates are sent as Unix seconds, as in requestStart.
    communicationController.sendString("$DLOGFETCHRNG,"+type.toInteger()+","+ startDate.getTime()/1000+","+ endDate.getTime()/1000+"$");
  }

  public void clearMemory()
  {
    communicationController.sendString("$DLOGCLEAR$");
  }

  public void cancelFetchOperation()
  {
    communicationController.sendString("$DLOGC$");
  }

  /**
   * Each reply must have its expected size: 1 byte for mode, period, allowed state and operation,
   * and 4 for free space and entry count. Otherwise false is returned with no cache update or
   * dispatch. Command bytes not listed fall through and return true.
   */
  boolean processData(NodeDevice parent, byte cmd, byte []data, int offset, int length)
  {
    switch(cmd)
    {
      case PrefixByteCodes.DATA_LOG_MODE:
      {
        if(length != 1)
          return false;

        this.processDlogStatus(parent, data, offset);
      }
      break;

      case PrefixByteCodes.DATA_LOG_PERIOD:
      {
        if(length != 1)
          return false;

        this.processDlogPeriod(parent, data, offset);
      }
      break;

      case PrefixByteCodes.DATA_LOG_DLOGA:
      {
        if(length != 1)
          return false;

        this.processDlogAllowedStatus(parent, data, offset);
      }
      break;

      case PrefixByteCodes.DATA_LOG_DLOGFREE:
      {
        if(length != 4)
          return false;

        this.processDlogFreeSpace(parent, data, offset);
      }
      break;

      case PrefixByteCodes.DATA_LOG_OPCOMPLETE:
      {
        if(length != 1)
          return false;

        this.processDlogOpComplete(parent, data, offset);
      }
      break;

      case PrefixByteCodes.DATA_LOG_ENTRY_COUNT:
      {
        if(length != 4)
          return false;

        this.processDlogEntryCount(parent, data, offset);
      }
      break;
    }
    return true;
  }

  protected void processDlogEntryCount(NodeDevice parent, byte[] data, int offset)
  {
    // The count is a signed little-endian 32-bit int and is only dispatched, not cached.
    int count = ByteUtilities.byteArrayToIntLE(data, offset);
    DefaultNotifier.instance().dispatchDataLogEntryCount(parent, count);
  }

  protected void processDlogOpComplete(NodeDevice parent, byte[] data, int offset)
  {
    // fromInteger returns null for any byte other than 0 or 1, and that null is dispatched as the
    // operation.
    Operation op = Operation.fromInteger(data[offset]);
    DefaultNotifier.instance().dispatchDataLogCompleted(parent, op);
  }

  protected void processDlogFreeSpace(NodeDevice parent, byte[] data, int offset)
  {
    // Free space is read as a signed little-endian 32-bit int, then cached before dispatch, so
    // listeners see the new value through getFreeSpace.
    int freeSpace = ByteUtilities.byteArrayToIntLE(data, offset);
    this.freeSpace = freeSpace;
    DefaultNotifier.instance().dispatchDataLogDidTransmitFreeSpace(parent, freeSpace);
  }

  protected void processDlogPeriod(NodeDevice parent, byte[] data, int offset)
  {
    // The signed byte is widened to int, so a reported 200 is cached and dispatched as -56.
    byte period = data[offset];
    this.period = period;
    DefaultNotifier.instance().dispatchDataLogPeriod(parent, period);
  }

  protected void processDlogAllowedStatus(NodeDevice parent, byte[] data, int offset)
  {
    // Only exactly 1 counts as allowed, and any other value is false. The dispatch carries only
    // the device, so listeners read the value through isAllowedState.
    boolean allowedState = data[offset] == 1;
    this.allowedState = allowedState;
    DefaultNotifier.instance().dispatchDataLogAllowedStatus(parent);
  }

  protected void processDlogStatus(NodeDevice parent, byte[] data, int offset)
  {
    // As with the allowed state, only 1 means logging is on, and listeners read it through
    // isDataLoggingOn.
    boolean dataLoggingOn = data[offset] == 1;
    this.dataLoggingOn = dataLoggingOn;
    DefaultNotifier.instance().dispatchDataLogStatus(parent);
  }

  public enum DataType
  {
    DataTypeClima,DataTypeOxa,DataTypeTherma;

    public int toInteger()
    {
      // The codes are Therma 3, Clima 4 and Oxa 7. Every constant has a case, so -1 is never
      // returned.
      int stateInteger = -1;
      switch (this) {
        case DataTypeOxa:
          stateInteger = 7;
          break;
        case DataTypeTherma:
          stateInteger = 3;
          break;
        case DataTypeClima:
          stateInteger = 4;
          break;
      }
      return stateInteger;
    }

    public static DataType fromInteger(Integer stateInt)
    {
      DataType state = null;
      // Unknown codes return null. A null argument throws NullPointerException when the switch
      // unboxes it.
      switch (stateInt){
        case 7:
          state = DataTypeOxa;
          break;
        case 3:
          state = DataTypeTherma;
          break;
        case 4:
          state = DataTypeClima;
          break;
      }
      return state;
    }
  }

  public enum Operation
  {
    DataFetchComplete, MemEraseComplete;

    public int toInteger()
    {
      int stateInteger = -1;
      switch (this) {
        case DataFetchComplete:
          stateInteger = 0;
          break;
        case MemEraseComplete:
          stateInteger = 1;
          break;
      }
      return stateInteger;
    }

    public static Operation fromInteger(int stateInt)
    {
      Operation state = null;
      switch (stateInt){
        case 0:
          state = DataFetchComplete;
          break;
        case 1:
          state = MemEraseComplete;
          break;
      }
      return state;
    }
  }

  public interface DataLoggingListener extends EventListener
  {
    public void onStatusUpdated(NodeDevice device);
    public void onPeriodUpdated(NodeDevice device);
    public void onAllowedStateUpdated(NodeDevice device);
    public void onFreeSpaceTransmitted(NodeDevice device);
    public void onOperationCompleted(NodeDevice device, Operation op);
    public void onTotalEntryCountTransmitted(NodeDevice device, int count);
  }
}
