package app.eft;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance of the PaymentTerminal object is used to manage connection to a payment device
 * and any subsequent transactions.
 */
public class PaymentTerminal {
    static {
        // Creating an SdkConfig forces that class to load, so its static defaults are in place
        // before the shared instance below is built.
        new SdkConfig();
    }

    /**
     * The instance is created eagerly and the constructor is private, so every caller shares this
     * one object.
     */
    private static PaymentTerminal instance = new PaymentTerminal();

    /**
     * This stays null until setConnection runs, and every method that calls getConnection() throws
     * NullPointerException before then.
     */
    protected ConnectionManager connection;

    private PaymentTerminal() {

    }

    /**
     * Returns the shared payment terminal instance.
     *
     * @return PaymentTerminal
     */
    public static PaymentTerminal getInstance() {
        return PaymentTerminal.instance;
    }

    /**
     * Registers a DeviceListener with the callback dispatcher.
     *
     * @param listener DeviceListener that will listen for callbacks from the Device
     * @return Boolean Returns the result of registering the listener
     */
    public boolean validateConfig(DeviceListener listener) {
        // This only registers the listener and returns whatever the dispatcher reports; nothing
        // here checks any configuration.
        CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();
        return dispatcher.addTransactionListener(listener);
    }

    /**
     * Use this method to initiate a session with the payment device.
     *
     * @param device Object containing the connection information of the payment device
     * @return Boolean Returns the result reported by the connection manager
     */
    public synchronized boolean connect(Device device) {
        // A null device is rejected here so that it never reaches the connection manager.
        if (device == null) {
            SdkLog.log(LogLevel.Info, "Unable to use a null device");
            return false;
        }
        ConnectionManager manager = getConnection();
        return manager.connect(device);
    }

    /**
     * This method will close the connection to the currently connected device.
     *
     * @return Boolean Returns the result reported by the connection manager
     */
    public final synchronized boolean disconnect() {
        // When no device is connected and this returns null, disconnectDevice logs and returns
        // false.
        ConnectionManager manager = getConnection();
        Device device = manager.getConnectedDevice();
        return disconnectDevice(device);
    }

    /**
     * This method will close the connection to the given device.
     *
     * @param device Object containing the connection information of the payment device
     * @return Boolean Returns false for a null device, otherwise the result reported by the connection manager
     */
    public final boolean disconnectDevice(Device device) {
        if (device == null) {
            SdkLog.log(LogLevel.Info, "Unable to disconnect from a null device.");
            return false;
        }

        ConnectionManager manager = getConnection();
        return manager.disconnect(device);
    }

    ConnectionManager getConnection() {
        return this.connection;
    }

    /**
     * Asks the connection manager to list devices over the specified connection type.
     *
     * @param connMethod Interface method with which to make a connection to the payment device.
     */
    public final void listDevices(ConnectionType connMethod) {
        // This method returns nothing; its only effect is resetting the manager for the given
        // connection type.
        if (connMethod == null) {
            SdkLog.log(LogLevel.Info, "Unable to list devices. Please provide a connectionMethod.");
            return;
        }
        ConnectionManager manager = getConnection();
        manager.reset(connMethod);
    }

    /**
     * Initiate a Sale transaction with no additional parameters.
     *
     * @param amount   Amount of the sale.
     * @param currency Currency of the sale.
     * @return Boolean   Returns the result of sending the sale request
     */
    public final boolean startSale(BigInteger amount, Currency currency) {
        // A null params map means no extra fields are added to the request.
        return startSaleWithParams(amount, currency, null);
    }

    /**
     * Initiate a Sale transaction on the connected device.
     *
     * @param amount   Amount of the sale.
     * @param currency Currency of the sale.
     * @param params   An optional map of any additional parameters
     * @return Boolean   Returns the result of sending the sale request
     */
    public final boolean startSaleWithParams(BigInteger amount, Currency currency, Map params) {
        ConnectionManager manager = getConnection();
        // If this is null, startSaleOnDevice logs and returns false instead of sending.
        Device device = manager.getConnectedDevice();
        return startSaleOnDevice(amount, currency, params, device);
    }

    /**
     * Initiate a Sale transaction on the given device.
     *
     * @param amount   Amount of the sale.
     * @param currency Currency of the sale.
     * @param params   An optional map of any additional parameters
     * @param device   The device to send the request to
     * @return Boolean   Returns false on invalid input, otherwise the result of sending the sale request
     */
    public final boolean startSaleOnDevice(BigInteger amount, Currency currency, Map params, Device device) {

        // The device is checked before amount and currency, so a null device is reported first, at
        // Info level rather than Debug.
        if (device == null) {
            SdkLog.log(LogLevel.Info, "Unable to start transaction to a null device.");
            return false;
        }
        if (currency == null || amount == null) {
            SdkLog.log(LogLevel.Debug, "Unable to start transaction. Please set a valid currency or amount.");
            return false;
        }

        // Amount and currency go in first, so caller params that use the same keys override them.
        // The amount is sent as a plain decimal string, so 1250 becomes "1250".
        Map<Object, Object> map = new HashMap<Object, Object>();
        map.put(ParamField.TRANS_AMOUNT.getName(), String.valueOf(amount));
        map.put(ParamField.CURRENCY_CODE.getName(), currency.getCode());

        // Params that are present are copied into a new map, so the caller's map is never changed.
        if (params != null) {
            map.putAll(params);
        }
        ConnectionManager manager = getConnection();
        return manager.sendMessage(device, Frame.CommandType.SaleRequest, map);
    }

    /**
     * Sets the shared secret on the connected device.
     *
     * @param sharedSecret The shared secret
     */
    public final void setSharedSecret(String sharedSecret) {
        ConnectionManager manager = getConnection();
        Device device = manager.getConnectedDevice();
        setSharedSecretOnDevice(sharedSecret, device);
    }

    /**
     * Sets the shared secret on the given device.
     *
     * @param sharedSecret The shared secret
     * @param device       the Device to set the shared secret on
     */
    public final void setSharedSecretOnDevice(String sharedSecret, Device device) {
        if (device == null) {
            SdkLog.log(LogLevel.Info, "Unable to set a shared secret on a null device.");
            return;
        }

        // This method returns nothing, so a rejected device or secret shows up only in the log.
        if (sharedSecret == null) {
            SdkLog.log(LogLevel.Info, "Unable to set parameters. Invalid sharedSecret");
            return;
        }
        ConnectionManager manager = getConnection();
        manager.applySecret(device, sharedSecret);

    }

    void setConnection(ConnectionManager connection) {
        // The field is set before startSession, so methods on this terminal already see the new
        // manager while the session starts. A null argument throws at startSession after both
        // fields have been assigned.
        this.connection = connection;
        SdkConfig.connection = connection;
        this.connection.startSession();
    }

    /**
     * Send a signature acknowledgement to the connected Payment Device.
     *
     * @param accepted Whether the signature was accepted.
     * @return Boolean Returns the result of sending the response
     */
    public final boolean sendSignatureResult(boolean accepted) {
        ConnectionManager manager = getConnection();
        Device device = manager.getConnectedDevice();
        return sendSignatureResultOnDevice(accepted, device);
    }

    /**
     * Send a signature acknowledgement to the given Payment Device.
     *
     * @param accepted Whether the signature was accepted.
     * @param device   The device to send the command to
     * @return Boolean Returns false for a null device, otherwise the result of sending the response
     */
    public final boolean sendSignatureResultOnDevice(boolean accepted, Device device) {
        if (device == null) {
            SdkLog.log(LogLevel.Info, "Unable to send signature result to a null device.");
            return false;
        }
        ConnectionManager manager = getConnection();
        return manager.sendMessage(device, Frame.CommandType.SignatureRequiredResponse, ByteUtils.toMap(accepted));
    }

}
