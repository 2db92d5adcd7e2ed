/*
 * Simulates a device in process so a session can run without hardware. Bytes sent to the device
 * arrive in write, which classifies them, verifies frames, feeds valid frames to a
 * TransactionResponder and queues ACKs, NAKs and built responses in a MessageQueue; read then
 * hands those bytes out. The volatile flags ackQueued, resendQueued and atFrameStart carry the
 * handshake between the two calls: queued responses are released only after an ACK, a NAK replays
 * the last response, and frame-start tracking decides how each frame is verified.
 */
package app.eft;

import java.nio.charset.Charset;

/**
 *  Simulates the communication with a device
 */

class SimulatorDevice extends ThreadedSession
{
    public static final Charset UTF8Charset = Charset.availableCharsets().get("UTF-8");

    private FrameParser parser;

    private TransactionResponder responder;

    private MessageQueue outputBuffer;

    /**
     * Set by an ACK or an end frame; read then releases one queued response and clears it.
     */
    private volatile boolean ackQueued;

    /**
     * Set by a NAK so read repeats the last response until write sees an ACK or a frame.
     */
    private volatile boolean resendQueued;

    /**
     * True when the next frame begins a new message; passed to verifyFrame and set again after
     * each end frame.
     */
    private volatile boolean atFrameStart;

    public SimulatorDevice(Device device, ReaderConnection.ReconnectMode reconnectMode)
    {
        super(device, reconnectMode, new NoOpDeviceFactory());

        parser = new FrameParser();
        responder = new TransactionResponder(this);

        atFrameStart = true;
        outputBuffer = new MessageQueue();
    }

    @Override
    public boolean close()
    {
        setState(ConnectionState.Disconnected);
        return true;
    }

    @Override
    public boolean open()
    {
        // The state moves on to Connected at the first write.
        setState(ConnectionState.Initializing);

        return true;
    }

    /**
     * Returns the number of bytes copied into buffer, or 0 when nothing is ready; buffer must be
     * at least as long as the chosen message or arraycopy throws.
     */
    @Override
    public int read(byte[] buffer)
    {
        int length = 0;
        byte[] outData = null;
        // One message per call, in priority order: a pending ACK, then a NAK, then a resend, then
        // a queued response.
        if (outputBuffer.ackPending)
        {
            outData = outputBuffer.takeAck();
            System.arraycopy(outData, 0, buffer, 0, outData.length);
            length = outData.length;
        }
        else if (outputBuffer.nakPending)
        {
            outData = outputBuffer.takeNak();
            System.arraycopy(outData, 0, buffer, 0, outData.length);
            length = outData.length;
        }
        else if (resendQueued)
        {
            // resendQueued is not cleared here, so every read repeats the last response until
            // write sees an ACK or a new frame.
            outData = outputBuffer.getLastResponse();
            System.arraycopy(outData, 0, buffer, 0, outData.length);

            length = outData.length;
        }
        else if (ackQueued && outputBuffer.hasOutbound())
        {
            outData = outputBuffer.pollNext();
            System.arraycopy(outData, 0, buffer, 0, outData.length);

            length = outData.length;
            ackQueued = false;
        }

        if (outData != null)
            SdkLog.log(LogLevel.Full, "Simulator write: "+ByteUtils.toHexString(outData));

        return length;
    }

    @Override
    public boolean write(byte[] data)
    {
        SdkLog.log(LogLevel.Full, "Simulator read: "+ByteUtils.toHexString(data));

        if (state == ConnectionState.Initializing)
            setState(ConnectionState.Connected);

        switch (parser.classify(data))
        {
            // A session end from the host is treated as a misuse of the simulator.
            case SessionEnd:
                throw new IllegalArgumentException("End of session should never be sent in simulation - please contact support");
            case Ack:
                resendQueued = false;
                ackQueued = true;
                break;
            case Nack:
                resendQueued = true;
                ackQueued = false;
                break;
            // A middle frame: a valid one is added to the request and ACKed, an invalid one NAKed;
            // either way later frames no longer start a message.
            case PartialFrame:

                resendQueued = false;
                ackQueued = false;
                if (parser.verifyFrame(data, atFrameStart))
                {
                    responder.appendData(parser.getLastFrame());
                    outputBuffer.ackPending = true;
                }
                else
                {
                    outputBuffer.nakPending = true;
                }

                if (atFrameStart)
                    atFrameStart = false;

                break;

            case EndFrame:
                resendQueued = false;
                // Setting ackQueued lets read release a queued response once any pending ACK or
                // NAK has been taken.
                ackQueued = true;

                if (parser.verifyFrame(data, atFrameStart))
                {
                    responder.appendData(parser.getLastFrame());
                    // Only a complete request gets an ACK and its responses; an incomplete one
                    // gets neither, only a debug log.
                    if (responder.isComplete())
                    {
                        outputBuffer.ackPending = true;
                        outputBuffer.enqueue(responder.buildResponses());
                        responder.clearRequest();
                    }
                    else
                        SdkLog.log(LogLevel.Debug, "Simulator: unable to verify lenght");
                }
                else
                    outputBuffer.nakPending = true;

                // Reset whether or not the frame passed, so the next frame is verified as the
                // start of a new message.
                atFrameStart = true;
        }

        return true;
    }

    @Override
    protected boolean isOpen()
    {
        return true;
    }

    @Override
    public void onBluetoothStart()
    {
    }

    @Override
    public void onBluetoothStop()
    {
    }
}
