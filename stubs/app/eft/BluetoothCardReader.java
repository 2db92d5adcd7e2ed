// Stand-in for a Bluetooth card reader (a device, not rebuilt). It sits at the far end of the
// RFCOMM link: it splits the app's byte stream into whole frames and control sequences and answers
// through the library's own simulated card reader (SimulatorDevice, with its FrameParser and
// TransactionResponder), holding its own shared secret. It prints each request it receives.
package app.eft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BluetoothCardReader {
    private static final byte DLE = Frame.ControlChar.DLE.getByte();

    private final SimulatorDevice reader;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean atMessageStart = true;
    /** The thread serving the newest link; an older link's thread stops when a new one comes. */
    private volatile Thread link;

    public BluetoothCardReader(String name, String address, String sharedSecret) {
        Device device = new Device(name, address, "", ConnectionType.SIMULATOR);
        device.setSecret(sharedSecret);
        reader = new SimulatorDevice(device, ReaderConnection.ReconnectMode.Manual);
    }

    /**
     * Serves one link, on its own thread, until the app's end of it is closed or another link
     * takes its place.
     */
    public void attach(InputStream fromApp, OutputStream toApp) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (link == Thread.currentThread()) {
                    int available = fromApp.available();
                    if (available > 0) {
                        int n = fromApp.read(buffer, 0, Math.min(available, buffer.length));
                        pending.write(buffer, 0, n);
                        for (byte[] chunk; (chunk = nextChunk()) != null; ) {
                            receive(chunk);
                        }
                    }
                    int length = reader.read(buffer);
                    if (length > 0) {
                        toApp.write(buffer, 0, length);
                        toApp.flush();
                    } else if (available <= 0) {
                        Thread.sleep(5);
                    }
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("[card reader " + reader.getDevice().getAddress() + "] link closed");
            }
        }, "card-reader");
        thread.setDaemon(true);
        link = thread;
        thread.start();
    }

    private void receive(byte[] chunk) {
        boolean frame = chunk.length > 2;
        if (frame && atMessageStart) {
            System.out.println("[card reader " + reader.getDevice().getAddress() + "] received "
                    + Frame.CommandType.fromCode(new String(chunk, 2, 4, SimulatorDevice.UTF8Charset)).name());
        }
        if (frame) {
            // After DLE ETB more parts of the same message follow.
            atMessageStart = chunk[chunk.length - 3] != Frame.ControlChar.ETB.getByte();
        }
        reader.write(chunk);
    }

    /**
     * The next control sequence (DLE and one byte) or frame (DLE STX up to DLE ETX or ETB and the
     * two checksum bytes, DLE doubled inside), or null while it is incomplete.
     */
    private byte[] nextChunk() {
        byte[] data = pending.toByteArray();
        int start = 0;
        while (start < data.length && data[start] != DLE) {
            start++;
        }
        int end = -1;
        if (start + 1 < data.length) {
            if (data[start + 1] != Frame.ControlChar.STX.getByte()) {
                end = start + 2;
            } else {
                for (int i = start + 2; i + 1 < data.length; i++) {
                    if (data[i] == DLE && data[i + 1] == DLE) {
                        i++;
                    } else if (data[i] == DLE && (data[i + 1] == Frame.ControlChar.ETX.getByte() || data[i + 1] == Frame.ControlChar.ETB.getByte())) {
                        end = i + 4 <= data.length ? i + 4 : -1;
                        break;
                    }
                }
            }
        }
        pending.reset();
        if (end < 0) {
            pending.write(data, start, data.length - start);
            return null;
        }
        pending.write(data, end, data.length - end);
        return Arrays.copyOfRange(data, start, end);
    }
}
