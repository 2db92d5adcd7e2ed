/*
 * Holds a Bluetooth RFCOMM link to a payment device on top of ThreadedSession. open connects a
 * socket to the device address and keeps its two streams, read and write go through those streams,
 * and close or a Bluetooth stop ends the session. The state moves to Connecting, then to
 * Initializing once the socket connects, then to Connected on the first received bytes, and
 * finally to Disconnected.
 */
package app.eft;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Represents a connection over the Bluetooth protocol.
 * @hide
 */
final class BluetoothConnection extends ThreadedSession {

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter adapter;
    private BluetoothSocket  socket;
    private InputStream      inputStream;
    private OutputStream     outputStream;

    public BluetoothConnection(Device device, ReconnectMode reconnectMode, BluetoothAdapter btAdapter) {
        super(device, reconnectMode, new SessionFactory() {
            @Override
            public DeviceSessionBase create(Device device) {
                return new TcpConnection(device);
            }
        });

        this.adapter = btAdapter;
    }

    /**
     * Stops the reader before the state drops to Disconnected; unlike close, it leaves the socket
     * and streams untouched.
     */
    @Override
    public void onBluetoothStop() {
        stopReader();
        canDisconnect(true);
        setState(ConnectionState.Disconnected);
    }

    /**
     * Closes the output stream, input stream and socket only while the session is ready; an
     * exception skips the remaining closes and is logged. The references are cleared and the state
     * set to Disconnected either way, and the result is always true.
     */
    @Override
    public synchronized boolean close() {

        if(isReady()) {
            try {

                setState(ConnectionState.Disconnecting);

                outputStream.close();
                inputStream.close();
                socket.close();

            } catch (Exception e) {
                SdkLog.log(LogLevel.Full, "Connection already closed.");
            }
        }

        outputStream = null;
        inputStream = null;
        socket = null;

        setState(ConnectionState.Disconnected);

        return true;
    }

    @Override
    protected synchronized boolean isOpen() {
        return (inputStream != null && outputStream != null && socket != null);
    }

    /**
     * Returns false at once when there is no adapter. Discovery is cancelled first because an
     * active scan slows a new connection. A ready session returns true without reconnecting; a
     * failed connect closes the socket if one was created, clears all three fields and returns
     * false.
     */
    @Override
    public synchronized boolean open() {

        if(adapter == null) return false;

        if(adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        if(isReady()) {
            SdkLog.log(LogLevel.Info, "Already connected.");
            return true;
        }

        setState(ConnectionState.Connecting);

        try {

            BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.getAddress());

            socket = bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            setState(ConnectionState.Initializing);

            return true;

        } catch (IOException e) {

            // The socket may not exist if creating it failed
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }

            socket = null;
            inputStream = null;
            outputStream = null;

            setState(ConnectionState.Disconnected);

            SdkLog.log(LogLevel.Debug, "Unable to open a connection to " + getDevice().getName() + ". Reason: " + e.getMessage());

            return false;
        }
    }

    /**
     * Polls without blocking: when available() reports nothing it returns -1, so -1 means no data
     * yet. The first read that finds bytes promotes Initializing to Connected, and each read fills
     * at most buffer.length bytes.
     */
    @Override
    public synchronized int read(byte[] buffer) throws IOException {

        if(!isReady()) {
            throw new IOException("Connection has been broken");
        }

        int msgSize = inputStream.available();

        if(msgSize <= 0) {
            return -1;
        }

        if(state == ConnectionState.Initializing) {
            setState(ConnectionState.Connected);
        }

        int bytesRead = inputStream.read(buffer);

        return bytesRead;
    }

    @Override
    public synchronized boolean write(byte[] buff) throws IOException {

        if(!isReady()) {
            throw new IOException("Connection has been broken");
        }

        outputStream.write(buff);
        return true;
    }

    @Override
    public void onBluetoothStart() {

    }
}
