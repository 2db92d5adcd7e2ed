package app.eft;

/**
 * Switched on in ConnectionManager.getConnection. A new constant falls to the default branch there
 * and gets no connection.
 */
public enum  ConnectionType
{
    /**
     * Bluetooth devices
     */
    BLUETOOTH,
    /**
     * HTTPS endpoints
     */
    HTTPS,
    /**
     * The Simulator Device
     */
    SIMULATOR
}
