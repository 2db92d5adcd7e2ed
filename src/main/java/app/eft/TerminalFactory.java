/*
 * Builds the shared PaymentTerminal over the Bluetooth transport and registers the listener.
 */
package app.eft;

import android.content.Context;

public final class TerminalFactory {
    public static PaymentTerminal create(DeviceListener listener, Context context) {
        BluetoothTransport transport = BluetoothTransport.getInstance();
        transport.initialise(context);

        PaymentTerminal terminal = PaymentTerminal.getInstance();
        // setConnection starts the session, so the transport is initialised with the context
        // first.
        terminal.setConnection(transport);

        terminal.validateConfig(listener);

        return terminal;
    }
}
