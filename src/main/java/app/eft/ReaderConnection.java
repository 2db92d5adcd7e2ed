package app.eft;

import java.io.IOException;
import java.util.Map;

/**
 * Each instance starts its own reconnect thread in the constructor. That daemon thread loops until
 * it is interrupted, which its owner does when it drops the connection. Subclasses supply the
 * transport through open, close, isOpen, send, read and write.
 */
abstract class ReaderConnection implements StateListener
{
    /**
     * Defines how the connection will treat connection drops.
     */
    public enum ReconnectMode
    {
        /**
         * Indicates that the connection should not attempt to reconnect itself. The calling application will handle the reconnect logic.
         */
        Manual,
        /**
         * Indicates that the connection will attempt to automatically reconnect in case of a drop or any other recoverable error.
         */
        Automatic
    }

    /** The device to connect to and communicate with */
    protected Device device;

    /** How the client deals with dropped connections */
    private final ReconnectMode mode;

    /** Represents the current state of the connection */
    protected ConnectionState state = ConnectionState.Disconnected;

    /** Signals if a reconnection is requested */
    protected volatile boolean reconnectRequested;

    /** Counts reconnection attempts */
    private int reconnectAttempts;

    /** Thread running the reconnect loop */
    Thread reconnectThread;

    /**
     * Creates a Connection to the specified Device.
     *
     * @param device        the device that wants to be connected to
     * @param reconnectMode whether or not to attempt automatic reconnects
     */
    public ReaderConnection(Device device, ReconnectMode reconnectMode)
    {
        this.device = device;
        this.mode = reconnectMode;

        reconnectAttempts = 0;
        // The thread starts before the device check below and before any subclass constructor body
        // runs. It only touches close() and open() once reconnectRequested becomes true.
        reconnectThread = createReconnectThread();
        reconnectThread.setDaemon(true);
        reconnectThread.start();

        // A null device is only logged. Construction continues and the reconnect thread is already
        // running.
        if (this.device == null)
        {
            SdkLog.log(LogLevel.Debug, "Required parameter device is missing");
        }
    }

    /**
     * Creates a thread with its runnable to run reconnect logic.
     *
     * @return a thread associated with reconnect
     */
    private Thread createReconnectThread()
    {
        Runnable reconnectRunnable = new Runnable()
        {
            public void run()
            {

                // An interrupt during either sleep ends the loop.
                while (true)
                {
                    if (reconnectRequested)
                    {
                        //close the connection
                        try
                        {
                            // The old connection is closed before reopening so open() starts from
                            // a closed state. A failure here is logged and the reopen still goes
                            // ahead.
                            close();
                        }
                        catch (Exception e)
                        {
                            SdkLog.log(LogLevel.Full, "Unable to close connection in reconnect method. Reason: " + e.getMessage());
                        }

                        try
                        {
                            //this is an infinite retry solution that could be improved
                            int millisToWait = (2 << Math.max(1, ++reconnectAttempts % 6)) * 1000;
                            SdkLog.log(LogLevel.Full, "Attempting to reconnect. " + reconnectAttempts + " out of 2147483647 attempts.");
                            Thread.sleep(millisToWait);

                            // The flag is cleared only when open() returns true. A false result or
                            // an exception keeps the loop retrying with the next backoff step.
                            if (open())
                            {
                                reconnectRequested = false;
                            }
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                        catch (Exception e)
                        {
                            SdkLog.log(LogLevel.Full, "Unable to open connection in reconnect method. Reason: " + e.getMessage());
                        }
                    }
                    else
                    {
                        try
                        {
                            // When idle the loop checks every 10 s, so a new reconnect request can
                            // wait up to 10 s before the first backoff starts.
                            Thread.sleep(10000);
                        }
                        catch (Exception e)
                        {
                            SdkLog.log(LogLevel.Full, "Connection is up and running, we wait 10s");
                            return;
                        }
                    }

                }
            }
        };

        return new Thread(reconnectRunnable);
    }

    /**
     * Utility method to notify interested parties that the state of the connection has changed.
     *
     * @param newState the new state of the state of the connection
     */
    protected void notifyStateChanged(ConnectionState newState)
    {
        CallbackDispatcher.getInstance().onStateChanged(newState, device);

        //We connected successfully. Resetting auto-reconnection.
        if (newState == ConnectionState.Connected)
        {
            // Resetting here means the next drop starts backing off again at 4 s.
            reconnectAttempts = 0;
        }
    }

    /**
     * Returns the Device than this connection is connected to.
     *
     * @return the device Device
     */
    public final Device getDevice()
    {
        return this.device;
    }

    /**
     * Returns a bool indicating if the Connection is ready to be used.
     *
     * @return connection is ready to use
     */
    public boolean isReady()
    {
        // Both conditions must hold. Initializing counts as ready, but only while the subclass
        // also reports isOpen().
        return (this.state == ConnectionState.Connected || this.state == ConnectionState.Initializing) && isOpen();
    }

    /**
     * This method attempts to allow reconnection
     */
    public void reconnect()
    {
        // Repeated requests while a reconnect is pending are ignored and do not restart the
        // backoff.
        if (reconnectRequested)
        {
            SdkLog.log(LogLevel.Full, "We are already attempting to reconnect.");
            return;
        }

        // In Manual mode the flag is never set, so this call does nothing and the application must
        // reopen the connection itself.
        if (mode == ReconnectMode.Automatic)
        {
            reconnectRequested = true;
        }
    }

    /**
     * Sets the connection state and notifies interested parties.
     *
     * @param newState the new state of the connection
     */
    protected final void setState(ConnectionState newState)
    {
        // The state is assigned before listeners are notified, so listeners that call isReady see
        // the new state.
        this.state = newState;
        notifyStateChanged(newState);
    }

    /**
     * Indicates if the ConnectionManager allows disconnections.
     *
     * @param force ignore the reasons why the client can't safely disconnect
     * @return if the ConnectionManager allows disconnections
     */
    public boolean canDisconnect(boolean force)
    {
        // The base class never refuses and ignores force. Subclasses override this to block a
        // disconnect.
        return true;
    }

    /**
     * Initializes an EFT connection. Blocks until a connection has been established or an error has
     * occured.
     *
     * @return if the ConnectionManager was successfully opened
     */
    public abstract boolean open();

    /**
     * Terminates an EFT connection. To start communicating again with the Device, the
     * connection must be reinitialized by calling Open. Blocks until the owned connection has been
     * terminated or an error has occured.
     *
     * @return if the ConnectionManager was closed stopped
     */
    public abstract boolean close();

    /**
     * Indicates whether the ConnectionManager is currently initialized and ready to accept new
     * commands.
     *
     * @return if the ConnectionManager is open
     */
    protected abstract boolean isOpen();

    /**
     * Sends the specified cmd and parameters to the Device.
     *
     * @param cmd    Cmd to send to the Device.
     * @param params Parameters for the specified cmd.
     * @return if the command was sent
     */
    public abstract boolean send(Frame.CommandType cmd, Map params);

    /**
     * Reads data from the Device.
     *
     * @param endofStream the buffer the data is read into
     * @return the result of the read
     * @throws IOException on read failure
     */
    public abstract int read(byte[] endofStream) throws IOException;

    /**
     * Sends data to the Device.
     *
     * @param data any byte array
     * @return whether the data was written
     * @throws IOException on write failure
     */
    public abstract boolean write(byte[] data) throws IOException;


}
