/*
 * Holds how to reach a payment device: address, connection type, serial, timeout and name, plus a
 * secret that stays null until setSecret is called. The charset is UTF-8 for every instance.
 * describe, which toString also uses, joins the type, address and name with slashes.
 */
package app.eft;

import java.nio.charset.Charset;

/**
 * Identifies a payment device.
 */
public final class Device {

    private final Charset charset;
    private final String address;
    private final ConnectionType connectionMethod;
    private final String serialNumber;
    private final int timeout;

    private String name;
    private String secret;

    public Device(String name, String address, String serial, ConnectionType type) {
        // Callers that give no timeout get 15000.
        this(name, address, serial, type, 15000);
    }

    public Device(String name, String address, String serial, ConnectionType type, int timeout) {
        // UTF-8 is a charset every Java platform must support, so this lookup finds it.
        charset = Charset.availableCharsets().get("UTF-8");
        this.name = name;
        this.address = address;
        serialNumber = serial;
        connectionMethod = type;
        this.timeout = timeout;
        secret = null;
    }

    public String getAddress() {
        return this.address;
    }

    public ConnectionType getConnectionMethod() {
        return connectionMethod;
    }

    public Charset getCharset() {
        return charset;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Returns a string representation of the state of the Device object.
     *
     * @return A string representing the Device state.
     */
    public String describe() {
        // The connection type's toString comes first. A Bluetooth device with address A and name N
        // gives that text, then "/A/N", and a null address or name prints as "null".
        return getConnectionMethod().toString() + "/" + address + "/" + name;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    public String toString() {
        return describe();
    }
}
