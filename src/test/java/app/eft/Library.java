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
}
