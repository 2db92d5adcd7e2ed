package app.eft;

/**
 * Test support: the library keeps its terminal, transport and connection in singletons that
 * outlive a test; this drops the connection a test left behind, whatever its state.
 */
public final class Library {
    private Library() {
    }

    public static void forgetConnection() {
        ConnectionManager manager = PaymentTerminal.getInstance().getConnection();
        if (manager != null && manager.connection != null) {
            manager.connection.canDisconnect(true);
            manager.connection.close();
            manager.connection = null;
        }
    }

    /**
     * Waits, polling for up to 20 s, until the connected reader's init handshake, or the exchange
     * under way, has ended: the session is Connected and its transport is not busy. False when
     * that state did not come.
     */
    public static boolean awaitHandshake() {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            ConnectionManager manager = PaymentTerminal.getInstance().getConnection();
            ReaderConnection connection = manager == null ? null : manager.connection;
            if (connection instanceof ThreadedSession && connection.state == ConnectionState.Connected
                    && !((ThreadedSession) connection).isBusy()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
