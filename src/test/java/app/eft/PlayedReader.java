/*
 * Plays the reader end of a shadow RFCOMM socket: the constructor takes the socket's two shadow
 * streams, send encodes frames onto one, and expect drains the other into a FrameDecoder. Decoded
 * frames pass through a queue, and expect acknowledges each one before returning the first with
 * the wanted command and dropping the rest. initialise answers the app's init request and then its
 * log-level request, in that order.
 */
package app.eft;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * A test playing the card reader at the far end of Robolectric's RFCOMM socket, for the requests
 * the simulated reader has no reason to make. Frames go both ways through the library's Frame and
 * FrameDecoder; each frame from the app is acknowledged.
 */
final class PlayedReader {
    /**
     * What the app writes to its socket arrives here.
     */
    private final InputStream fromApp;
    /**
     * Bytes written here are what the app reads from its socket.
     */
    private final OutputStream toApp;
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    /**
     * Only received frames are queued; acknowledgements and faulty-frame events are ignored.
     */
    private final FrameDecoder decoder = new FrameDecoder((event, frame) -> {
        if (event == FrameListener.FrameEvent.FrameReceived) frames.add(frame);
    }, SimulatorDevice.UTF8Charset);

    PlayedReader(String address) throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    /** The next frame from the app of this command, or null when none comes within the time. */
    Frame expect(Frame.CommandType command, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        byte[] buffer = new byte[4096];
        while (System.currentTimeMillis() < deadline) {
            // Reads only what is available, so the loop never blocks past the deadline.
            int available = fromApp.available();
            if (available > 0) {
                int n = fromApp.read(buffer, 0, Math.min(available, buffer.length));
                decoder.processRawData(buffer, n);
            }
            Frame frame = frames.poll();
            if (frame == null) {
                Thread.sleep(10);
                continue;
            }
            // Each frame is acknowledged, including those skipped for having another command.
            toApp.write(Frame.ControlChar.ACK_SEQUENCE);
            if (frame.getCommand() == command) return frame;
        }
        // Null once the time runs out, having polled every 10 ms.
        return null;
    }

    void send(Frame.CommandType command, Frame.ResponseCode code, byte[] data) throws IOException {
        // Data over 1024 goes out as several frames, written one after another.
        for (Frame part : new Frame(command, data, code, Frame.FrameType.SingleFrame).splitFrames(1024)) {
            toApp.write(part.toBytes());
        }
    }

    /** Answers the init request, telling whether a transaction result is pending, and the log level. */
    void initialise(boolean transactionResultPending) throws Exception {
        // The result is ignored, so the response is sent even if no request arrived within 10 s.
        expect(Frame.CommandType.InitialisationRequest, 10000);
        send(Frame.CommandType.InitialisationResponse, Frame.ResponseCode.EFT_SUCCESS, MessageFactory.encodeElements(Arrays.asList(
                new TypedValue(ParamField.COMM_BUFFER_SIZE, "1024", true),
                new TypedValue(ParamField.SERIAL_NUMBER, "123", true),
                new TypedValue(ParamField.PUBLIC_KEY_VER, "1", true),
                new TypedValue(ParamField.EMV_PARAM_VER, "1", true),
                new TypedValue(ParamField.GENERAL_PARAM_VER, "1", true),
                new TypedValue(ParamField.MANUFACTURER_CODE, "1", true),
                new TypedValue(ParamField.MODEL_CODE, "1", true),
                new TypedValue(ParamField.APPLICATION_NAME, "PLAYED", true),
                new TypedValue(ParamField.APPLICATION_VERSION, "1", true),
                new TypedValue(ParamField.EFT_DETAIL_DATA_LENGTH, null, true),
                new TypedValue(ParamField.EFT_DETAIL_DATA, XmlUtil.buildXml("InitialisationResponse",
                        Map.of("TransactionResultPending", String.valueOf(transactionResultPending))), true))));
        expect(Frame.CommandType.SetLogLevelRequest, 10000);
        // The log-level answer carries no data.
        send(Frame.CommandType.SetLogLevelResponse, Frame.ResponseCode.EFT_SUCCESS, ByteUtils.EMPTY);
    }
}
