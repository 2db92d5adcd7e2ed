/*
 * Base for transports owned by a ConnectionManager: attach stores the owner, and the two
 * synchronized notify methods pass Bluetooth start and stop events to the owner's current
 * ReaderConnection. Subclasses supply open and close. attach must run before either notify method,
 * because both read the owner without a null check.
 */
package app.eft;

abstract class AbstractConnection {

    private ConnectionManager owner;

    public AbstractConnection() {

    }

    protected synchronized void notifyBluetoothStart(ConnectionType type, String address) {
        ReaderConnection conn = this.owner.connection;
        if (conn == null) {
            return;
        }
        Device device = conn.device;
        // Events of another connection type, and devices with no address, are ignored.
        if (type != ConnectionType.BLUETOOTH || device.getAddress() == null) {
            return;
        }
        // The match is a substring test, not equality, so an event address contained in the device
        // address is enough.
        if (device.getAddress().contains(address)) {
            conn.onBluetoothStart();
        }
    }

    protected synchronized void notifyBluetoothStop(ConnectionType type, String address) {
        ReaderConnection conn = this.owner.connection;
        if (conn == null) {
            return;
        }
        Device device = conn.device;
        if (type != ConnectionType.BLUETOOTH || device.getAddress() == null) {
            return;
        }
        if (device.getAddress().contains(address)) {
            conn.onBluetoothStop();
        }
    }

    public abstract void open();

    public abstract void close();

    void attach(ConnectionManager connManager) {
        this.owner = connManager;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // close also runs when the collector finalizes the object.
        close();
    }

}
