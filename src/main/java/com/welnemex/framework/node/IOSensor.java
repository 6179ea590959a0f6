package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.util.EventListener;

public class IOSensor extends BaseSensor implements SensorAttributes.Streamable {
    ////////
    // Members/Constructors/Getters
    ///////
    private boolean isIOStreaming;
    private boolean isA2Streaming;
    private boolean isA1Streaming;
    /**
     * The module counts as streaming while any one of its three stream flags is set.
     */
    @Override public boolean isStreaming() { return isA1Streaming | isA2Streaming | isIOStreaming; }
    private final CommunicationController controller;
    IOSensor(CommunicationController controller, NodeEnums.ModuleLocation location, String serial, NodeEnums.ModuleType type, NodeEnums.ModuleSubType subType, byte version) {
    /////
    // Constructor
    ///
    super(location, serial, type, subType, version);
        this.controller = controller;
    }

    @Override public void stopSensor() {
    /////
    // Stops the module by sending the power-down command.
    ///
        requestPowerDown();
    }
    @Override public void startSensor() {
    ////
    // Starts sensor analog2digital channels streaming
    ///
        setStreamMode(true, true, 1, true, 1, 0,0);
    }

    ////////
    // Public Setters
    ///////

    public void requestUARTBuffer(int baudRate, boolean flowControl)  {
    /////
    // Sends the IO_INIT_UART,<baudrate>,<rtscts> command
    // NB: Greater than 9600 may be too fast for BT.
    ///
        if (baudRate> 9600) System.out.println("Warning: Baudrates over 9600 may be too fast for BT");
        String nodeRequest = "$IO_INIT_UART," + baudRate + "," + (flowControl?"1$":"0$");
        controller.sendString(nodeRequest);
    }

    public void setInitializationUARTPin(byte rwBits) {
     /////
     // Sends the IO_INIT_UART_PINS%d command.
     // The parameter is a bitpacked byte specifying pin-reading or writing.
    ///
        controller.sendString("$IO_INIT_UART_PINS" + rwBits + "$");
    }

    /**
     * The useA0 argument is not read; only the gain is checked.
     */
    private void requestAnalog2DigitalSetup(boolean useA0, int gain) {
    ////
    // Validates the analog2digital gain (1, 2, 4 or 8). No setup command is sent.
    ///
        if (gain != 1 && gain != 2 && gain != 4 && gain != 8)
            throw new IllegalArgumentException("Gain must be 1,2,4,8");
    }

    public void initializeUARTPin(byte mask, byte value) {
    /////
    // Sends the IO_PIN_UART command over serial to write pins when using UART mode.
    ///
        controller.sendString("$IO_PIN_UART" + mask + "," + value + "$");
    }

    public void setStreamMode(boolean streamPinValues, boolean streamAnalog2Digital0, int analog0Gain,
                               boolean streamAnalog2Digital1, int analog1Gain, int period, int life) {
    ///////
    // Sends the IO_STREAM command over serial. Specifies whether pin values and A2D values
    // should be streamed, together with the period and life.
    ///
        if (streamAnalog2Digital0) requestAnalog2DigitalSetup(streamAnalog2Digital0, analog0Gain);
        if (streamAnalog2Digital1) requestAnalog2DigitalSetup(streamAnalog2Digital1, analog1Gain);
        isIOStreaming = streamPinValues;
        isA1Streaming = streamAnalog2Digital0;
        isA2Streaming = streamAnalog2Digital1;
        StringBuilder sb = new StringBuilder("$IO_STREAM,");
        sb.append( streamPinValues ? "1," : "0," );
        sb.append(streamAnalog2Digital0 ? "1," : "0,");
        sb.append(streamAnalog2Digital1 ? "1," : "0,");
        sb.append(period  + ",");
        sb.append(life    + "$");
        controller.sendString(sb.toString());
    }

    public void sendUARTBuffer(byte[] buffer, int pos, int count) {
    ////
    // Sends artibrary buffers over serial to the Node. Breaks the buffer into 32-byte chunks.
    ///
        if (buffer.length < pos + count) return;
        int ix = 0;
        // Each full chunk is announced as a 32-byte IO_UART frame before its bytes go out; 70
        // bytes give two full chunks (bytes 0..63) and a remainder of 6.
        for  (int i=0; i < count / 32; ++i) {
            String cmd = String.format("IO_UART,%02d,", 32);
            controller.sendString(cmd);
            controller.sendBytes(buffer, pos + ix, 32);
            ix = (i+1) * 32;
        }
        // Only a partial tail remains here; ix is a multiple of 32, so count - ix is below 32 and
        // fits the 32-byte scratch buffer.
        if (ix <  count) {
            /////
            // Send Remainder
            ///
            byte[] remaining_buffer = new byte[32];
            System.arraycopy(buffer, pos + ix, remaining_buffer, 0, count - ix);
            String cmd = String.format("IO_UART,%02d", count % 32);
            controller.sendString(cmd);
            // The whole 32-byte buffer is always sent, so the bytes past the remainder go out as
            // zeros; only count % 32 is announced in the header.
            controller.sendBytes(remaining_buffer, 0, 32);
        }
    }

    public void sendUARTBuffer(byte[] buffer, int len) {
        sendUARTBuffer(buffer, 0, len);
    }
    /**
     * Sends the whole array starting at index 0.
     */
    public void sendUARTBuffer(byte[] buffer) { sendUARTBuffer(buffer, 0, buffer.length); }

    ////////
    // Node Send Commands
    ///////

    public void requestPowerDown() {
    ////
    // Powers down the module, which ends its streams.
    ///
        isIOStreaming = isA1Streaming = isA2Streaming = false;
        controller.sendString("$IO_PD$");
    }

    public enum PinConfigType { GP_IO, IRQ_IO, UNUSED }
    public void setIOPinConfig(PinConfigType[] pinConfig) throws Exception {
    ///
    // @pinConfig : Array of length 8 (IO0 ... IO7), with the value being the action associated with that pin.
    // IO0 is packed into the most significant bit.
    ///
        if (pinConfig.length < 8) throw new Exception("pinConfig must be exactly size of 8.");
            byte readWriteMask = 0x00, irqMask = 0x00;
            // Transform into BytePacked Typed pintypeFlags.
            for (int i = 0 ; i < 8; ++i) {
                // Pin i sets bit 7 - i, so IO0 goes in the most significant bit; GP_IO {true at
                // index 0 and 7} gives 0x81. UNUSED pins set no bit in either mask.
                if      (pinConfig[i] == PinConfigType.GP_IO)   readWriteMask = (byte)((1 << (7-i)) | readWriteMask);
                else if (pinConfig[i] == PinConfigType.IRQ_IO)   irqMask = (byte)((1 << (7-i)) | irqMask);
            }
        String request = String.format("$IO_INIT_PINS,%02X,%02X$", readWriteMask, irqMask);
        controller.sendString(request);
    }

    public void setIOPin(byte writeMask, byte byteToWrite) {
    ////
    // Sends the IO_PIN,<writemask>,<pinEnableByte> command to the Node. Parameters are bytepacked.
    ///

    String s  = String.format("$IO_PIN,%02X,%02X$", writeMask, byteToWrite);
        controller.sendString(s);
    }
    public void requestA0() { controller.sendString("$IO_A2D,0$"); }
    public void requestA1() { controller.sendString("$IO_A2D,1$"); }
    @Override boolean processData(byte cmd, byte[]  data, int offset, int len) {
    //////
    // Processes incoming data.
    ///
        switch (cmd) {
            ///
            // Handle incoming IOSensor commands
            ///
            case PrefixByteCodes.PFX_IO_UART : {
                // UART Transmission. Limit: 32 Bytes
                ///
                if (len != 33) return false;
                // The first byte carries the payload length, leaving up to 32 data bytes, so a
                // frame is 33 bytes.
                processUART(data,offset);
            } break;

            case PrefixByteCodes.PFX_IO_PINS : {
                // Pin States transmission.
                if (len != 1) return false;
                processPins(data, offset);
            } break;

            case PrefixByteCodes.PFX_IO_A2D : {
                // Analog2Digital value transmission
                if (len != 3) return false;
                // One byte selects the channel, and the next two hold the reading.
                processA2DS(data,offset);
            } break;

            case PrefixByteCodes.PFX_IO_IRQ : {
                // IRQ Received
                if (len != 1) return false;
                processIRQ(data,offset);
            } break;
        }
        // Command codes other than 1 to 4 fall through and still report success; only a length
        // mismatch on a known code returns false.
        return true;
    }

    /////////
    // Incoming Data Handlers
    ////////

    protected void processUART(byte[] data, int offset) {
    ////
    // UART buffer received from node.
    ///
        int length = data[offset++] & 0xFF;
        // A declared length that is larger than the bytes left in the array drops the frame, so
        // arraycopy never reads past the end.
        if (length > data.length - offset) return;
            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            DefaultNotifier.instance().dispatchByteThresholdReceived(this, copy);
    }

    protected void processPins(byte[] data, int offset) {
    ////
    // IO pin value received from node.
    ///
        byte pinStates = data[offset];
            DefaultNotifier.instance().dispatchPinStatus(this, pinStates);
    }

    protected void processA2DS(byte[] data, int offset) {
    ////
    // Service result of an analog2digital poll request.
    ///
        byte a0_or_a1 = data[offset++];
            // The cast to char keeps the low 16 bits unsigned, so the reading falls in 0..65535
            // before scaling.
            char a2d = (char) ByteUtilities.byteArrayToIntLE(data, offset);
            // Dividing by 2048 maps the reading to a fraction; for example 1024 gives 0.5.
            float val = (float)a2d / 2048.0f; // Assuming max value 2048.
            DefaultNotifier.instance().dispatchA2DTransmitted(this, a0_or_a1, val);
    }

    protected void processIRQ(byte[]  data, int offset) {
        byte irq = data[offset];
        DefaultNotifier.instance().dispatchIRQTransmitted(this, irq);
    }
    ////////
    // Callback Interface
    ///////
    public interface IOEventListener extends EventListener {
    ////
    // Interface specifcation of events that the IOSensor will support by notifying on.
    ///

        void transmittedIrq(IOSensor source, byte irq);
        void transmittedUartBuffer(IOSensor source, byte[] b);
        void transmittedA2DState(IOSensor source, byte a0OrA1, float value);
        void transmittedPinStatus(IOSensor source, byte pinStates);
    }
}
