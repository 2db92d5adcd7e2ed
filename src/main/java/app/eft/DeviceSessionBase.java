package app.eft;

import java.util.Map;

/**
 * Base class for the sessions created by a {@link SessionFactory}.
 */
abstract class DeviceSessionBase extends ReaderConnection {
    /**
     * Both overrides are final, so subclasses can restore neither state notifications nor sending
     * through send().
     */
    public DeviceSessionBase(Device device, ReconnectMode reconnectMode) {
        super(device, reconnectMode);
    }

    public abstract void setRetryDelay(int value);

    public abstract void setRetryCount(int value);

    /**
     * Does nothing for this class
     * @param state
     */
    @Override
    protected final void notifyStateChanged(ConnectionState state) {
    }

    /**
     * Not supported by this class; always returns false
     * @param commandType
     * @param parameters
     * @return false
     */
    @Override
    public final boolean send(Frame.CommandType commandType, Map parameters) {
        return false;
    }
}
