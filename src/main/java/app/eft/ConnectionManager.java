package app.eft;

import java.util.Map;

/**
 * Holds at most one ReaderConnection. getConnection creates it lazily and a successful disconnect
 * clears it.
 */
abstract class ConnectionManager
{
    /**
     * The maximum attempts to resend a message
     */
    private static final int maxAttempts = SdkConfig.Options.retries;

    /**
     * The connection to the Device.
     */
    ReaderConnection connection;

    /** The session opened by startSession */
    private AbstractConnection session;

    /**
     * The access code for https endpoint
     */
    private String accessCode = "";

    /**
     * Opens a connection to the specified Device.
     *
     * @param device the Device to connect to.
     * @return the outcome whether the connection succeeded or not
     */
    public final boolean connect(Device device)
    {
        // First check hardware connection
        if(!isConnectionTypeAvailable(device.getConnectionMethod()))
        {
            SdkLog.log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
            return false;
        }

        Device connectedDevice = getConnectedDevice();
        if (connectedDevice != null)
        {
            // An existing connection is reused only for the same describe() text while the option
            // is enabled. Otherwise it is disconnected first.
            if (connectedDevice.describe().equals(device.describe()) && SdkConfig.Options.enabled)
            {
                return true;
            }
            // While the old connection can't be closed it is not handed to another device.
            if (!disconnect(connectedDevice))
            {
                return false;
            }
        }

        ReaderConnection connection = getConnection(device);

        if (connection == null)
        {
            SdkLog.log(LogLevel.Info, "Unable to start a connection to device. Unsupported connection method.");
            return false;
        }

        try
        {
            // open() blocks until connected or failed. Exceptions are reported as false.
            if (connection.open())
            {
                return true;
            }
            else
            {
                SdkLog.log(LogLevel.Info, "Unable to open a connection to " + device.getName());
                return false;
            }
        }
        catch (Exception e)
        {
            SdkLog.log(LogLevel.Info, "Unable to open a connection to " + device.getName() + ". Reason " + e.getMessage());
            return false;
        }
    }

    /**
     * Closes the connection to the Device.
     *
     * @param device the Device to disconnect from.
     */
    public boolean disconnect(Device device)
    {
        // First check hardware connection
        if(!isConnectionTypeAvailable(device.getConnectionMethod()))
        {
            SdkLog.log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
            return false;
        }

        if (connection == null)
        {  //already disconnected
            return true;
        }

        // force is false, so a subclass can refuse while a transaction is running.
        if (!connection.canDisconnect(false))
        {
            SdkLog.log(LogLevel.Info, "Unable to disconnect from " + device.getName() + ". A transaction is in progress");
            return false;
        }

        try
        {
            SdkLog.log(LogLevel.Info, "Disconnecting from " + device.getName() + ".");
            // Clearing the flag first stops the reconnect loop from reopening the connection right
            // after this close.
            connection.reconnectRequested = false;
            connection.close();
            connection.reconnectThread.interrupt();
        }
        catch (Exception e)
        {
            SdkLog.log(LogLevel.Info, "Unable to close a connection. Reason: " + e.getMessage());
            return false;
        }

        // The field is cleared only when close() did not throw. On an exception the connection is
        // kept and false is returned.
        this.connection = null;
        return true;
    }

    /**
     * Parses the specified connection method and returns the correct ReaderConnection
     *
     * @param device the Device that we want to connect to.
     * @return Connection - The Connection that the Device is using, or null if none exists.
     */
    protected final ReaderConnection getConnection(Device device)
    {
        // The stored access code fills in the secret only when the device has none and the code is
        // non-empty. This modifies the device object.
        if (ByteUtils.isEmpty(device.getSecret()) && !this.getAccessCode().equals(""))
        {
            device.setSecret(this.getAccessCode());
        }

        // An existing connection is returned as is, whatever connection method the given device
        // has.
        ReaderConnection connection = this.connection;
        if (connection == null)
        {

            // Create the connection
            switch (device.getConnectionMethod())
            {
                case BLUETOOTH:
                    connection = createBluetoothConnection(device, this.getConnectionMode());
                    break;
                case SIMULATOR:
                    connection = createSimulatorConnection(device, this.getConnectionMode());
                    break;
                case HTTPS:
                    connection = createHttpsConnection(device, this.getConnectionMode());
                    break;
                // An unhandled method yields null, which is also stored. Callers treat null as
                // unsupported.
                default:
                    connection = null;
                    break;
            }

            this.connection = connection;
        }

        return connection;
    }

    /**
     * Get the currently connected Device.
     *
     * @return the currently connected Device or NULL if one doesn't exist.
     */
    protected Device getConnectedDevice()
    {
        if (connection != null)
        {
            return connection.getDevice();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the access code used for https endpoints
     *
     * @return the access code
     */
    protected String getAccessCode()
    {
        return this.accessCode;
    }

    protected abstract ReaderConnection createBluetoothConnection(Device device, ReaderConnection.ReconnectMode reconnectMode);

    protected abstract ReaderConnection createHttpsConnection(Device device, ReaderConnection.ReconnectMode reconnectMode);

    protected ReaderConnection createSimulatorConnection(Device device, ReaderConnection.ReconnectMode reconnectMode)
    {
        return new SimulatorDevice(device, reconnectMode);
    }

    protected abstract AbstractConnection createSession();

    /**
     * Resets the given connection type.
     *
     * @param type the connection type to reset
     */
    public abstract void reset(ConnectionType type);

    /**
     * Determines whether or not to allow auto-reconnect in case of a drop or any handleable error.
     *
     * @return whether to reconnect on same Device
     */
    protected ReaderConnection.ReconnectMode getConnectionMode()
    {
        if (SdkConfig.Options.enabled)
        {
            return ReaderConnection.ReconnectMode.Automatic;
        }
        else
        {
            return ReaderConnection.ReconnectMode.Manual;
        }
    }


    /**
     * This method should check if the connection type is available.
     * For example, if the connection type is Bluetooth then the bluetooth must be turned on in order to be used.
     *
     * @param connectionType which we will check for
     * @return true if its available
     */
    protected abstract boolean isConnectionTypeAvailable(ConnectionType connectionType);

    /**
     * Sends a message to the Device, retrying on failure.
     *
     * @param device The device in which we want to send a message.
     * @param cmd    The message command.
     * @param args   The parameters for the message.
     * @return the outcome whether it 'succeeded' or not
     */
    public final boolean sendMessage(Device device, Frame.CommandType cmd, Map args)
    {
        // First check hardware connection
        if(!isConnectionTypeAvailable(device.getConnectionMethod()))
        {
            SdkLog.log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
            return false;
        }

        ReaderConnection connection = getConnection(device);

        if (connection == null)
        {
            SdkLog.log(LogLevel.Info, "Unable to send to device. Unsupported connection method.");
            return false;
        }

        // Only a Connected connection to this device skips connect(). An Initializing connection
        // for the same device with the option enabled makes connect() return true without
        // reopening; another device's connection is replaced by one to this device.
        if (connection.state != ConnectionState.Connected || !connection.getDevice().describe().equals(device.describe()))
        {
            if (!connect(device))
            {
                return false;
            }
            connection = this.connection;
        }

        boolean success = false;

        int attempts = 0;
        //retry if it fails
        while (!success && (maxAttempts > attempts++))
        {
            success = connection.send(cmd, args);

            if (!success)
            {
                SdkLog.debug("Unable to send message to card reader. Will attempt again.");

                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                    // The interrupt status is restored and retrying stops.
                    SdkLog.debug("Exception while sleeping in send " + e.getMessage());
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        if (!success)
        {
            SdkLog.debug("Unable to send message to card reader.");
        }

        return success;

    }


    /**
     * Set the secret based on which connection method we apply it to
     *
     * @param device The device in which we want to change the secret
     * @param secret The new secret
     */
    public void applySecret(Device device, String secret)
    {
        // Only the device is changed. The accessCode field that getConnection falls back to stays
        // untouched.
        device.setSecret(secret);
    }


    /**
     * Start-up
     */
    public void startSession()
    {
        // The session is created once. If createSession returns null, a later call tries again.
        // open() runs on every call.
        if (this.session == null)
        {
            session = this.createSession();
        }
        if (session != null)
        {
            session.open();
        }
    }

}
