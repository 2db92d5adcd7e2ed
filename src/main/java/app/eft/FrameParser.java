package app.eft;

/**
 * The simulated card reader's view of what the session writes: a control sequence or one frame,
 * checked and decoded by the same FrameDecoder the session uses.
 */
class FrameParser implements FrameListener {

    enum FrameKind {
        Ack,
        Nack,
        SessionEnd,
        PartialFrame,
        EndFrame,
        Unknown
    }

    private final FrameDecoder decoder = new FrameDecoder(this, SimulatorDevice.UTF8Charset);

    private Frame lastFrame;

    FrameKind classify(byte[] data) {
        if (data.length < 2 || data[0] != Frame.ControlChar.DLE.getByte()) {
            return FrameKind.Unknown;
        }
        if (data.length == 2) {
            if (data[1] == Frame.ControlChar.ACK.getByte()) return FrameKind.Ack;
            if (data[1] == Frame.ControlChar.NAK.getByte()) return FrameKind.Nack;
            if (data[1] == Frame.ControlChar.EOT.getByte()) return FrameKind.SessionEnd;
            return FrameKind.Unknown;
        }
        // A frame ends with DLE, ETX or ETB, then the two checksum bytes.
        byte trailer = data[data.length - 3];
        return trailer == Frame.ControlChar.ETB.getByte() ? FrameKind.PartialFrame : FrameKind.EndFrame;
    }

    /**
     * Decodes one written frame. A frame at the start of a message resets the decoder, so a
     * continuation is read without a header only after its head.
     */
    boolean verifyFrame(byte[] data, boolean atFrameStart) {
        if (atFrameStart) {
            decoder.reset();
        }
        lastFrame = null;
        try {
            decoder.processRawData(data, data.length);
        } catch (IllegalArgumentException e) {
            SdkLog.log(LogLevel.Debug, "Simulator: unreadable frame. " + e.getMessage());
            decoder.reset();
        }
        return lastFrame != null;
    }

    Frame getLastFrame() {
        return lastFrame;
    }

    @Override
    public void onEvent(FrameEvent event, Frame frame) {
        if (event == FrameEvent.FrameReceived) {
            lastFrame = frame;
        }
    }
}
