package app.eft;

/**
 * Listens for changes in connection state.
 */
public interface ConnectionListener
{
    /**
     * Receives status information about a device.
     *
     * @param statusInfo device state
     */
    void onStatus(StatusInfo statusInfo, Device device);

    /**
     * Receives subscriptions to a device state change.
     * @param state the new state
     */
    void onStateChanged(ConnectionState state, Device device);
}
