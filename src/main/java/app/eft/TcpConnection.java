package app.eft;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

/**
 * The card reader's link to its host: a TLS 1.2 socket to the device's address, on the port held
 * in its serial number. Connecting waits up to the device's timeout, and a read waits up to the
 * receive timeout.
 */
class TcpConnection extends DeviceSessionBase {

    private Socket socket;

    private int receiveTimeout;

    public TcpConnection(Device device) {
        super(device, ReconnectMode.Manual);
        receiveTimeout = device.getTimeout();
    }

    @Override
    public synchronized boolean open() {
        close();
        setState(ConnectionState.Connecting);
        try {
            int port = Integer.parseInt(device.getSerialNumber());
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(device.getAddress(), port), device.getTimeout());
            SSLSocket tls = (SSLSocket) new Tls12SocketFactory().createSocket(plain, device.getAddress(), port, true);
            tls.startHandshake();
            socket = tls;
            setState(ConnectionState.Connected);
            return true;
        } catch (Exception e) {
            SdkLog.log(LogLevel.Debug, "Unable to connect to " + device.getAddress() + ". Reason: " + e.getMessage());
            setState(ConnectionState.Disconnected);
            return false;
        }
    }

    @Override
    public synchronized boolean close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                SdkLog.log(LogLevel.Full, "Connection already closed.");
            }
            socket = null;
        }
        setState(ConnectionState.Disconnected);
        return true;
    }

    @Override
    protected synchronized boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    /**
     * Returns 0 when nothing arrives within the receive timeout, and -1 at the end of the stream.
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        if (!isOpen()) {
            throw new IOException("Connection is not open");
        }
        socket.setSoTimeout(receiveTimeout);
        try {
            return socket.getInputStream().read(buffer);
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }

    @Override
    public boolean write(byte[] data) throws IOException {
        if (!isOpen()) {
            throw new IOException("Connection is not open");
        }
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
        return true;
    }

    /**
     * The send timeout. Socket writes have no timeout of their own, so it is not applied.
     */
    @Override
    public void setRetryDelay(int value) {
    }

    /**
     * The receive timeout in milliseconds.
     */
    @Override
    public void setRetryCount(int value) {
        receiveTimeout = value;
    }

    @Override
    public void onBluetoothStart() {
    }

    @Override
    public void onBluetoothStop() {
    }
}
