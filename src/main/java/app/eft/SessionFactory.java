package app.eft;

/**
 * Factory for sessions that send and receive messages to/from
 * the card reader
 */
public abstract class SessionFactory {
    /**
     * Creates a new session
     *
     * @param device the device to connect with
     */
    public abstract DeviceSessionBase create(Device device);
}
