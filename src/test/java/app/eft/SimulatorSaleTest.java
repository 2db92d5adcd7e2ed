/*
 * Runs sales against the built-in simulated reader, receiving results through a DeviceListener
 * that puts each one on a queue. Each test sets the shared secret on its devices before
 * connecting, then waits through Library.awaitHandshake for the init handshake to end before
 * starting a sale or disconnecting. The first test checks the authorised result for amount and
 * currency and the refusal of null arguments. The second starts a sale on a second device and
 * checks that the connection moves there and the first connection's reconnect thread finishes.
 */
package app.eft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimulatorSaleTest {

    private static final String SECRET = "010C2D5DC61DC3C5EA262E38FB0BEE454A720AEFE1CC4D15CBD4654001234E64";

    /**
     * The listener fills this from another thread, and the test reads it with a timeout.
     */
    private final BlockingQueue<TransactionResult> results = new LinkedBlockingQueue<>();

    /**
     * Only onMessage matters here; each transaction result is queued.
     */
    private final DeviceListener listener = new DeviceListener() {
        @Override
        public void onDevicesFound(List<Device> devices) {
        }

        @Override
        public void onMessage(TransactionResult transactionResult, Device dev) {
            results.add(transactionResult);
        }

        @Override
        public void onRequest(ConfigParser cp, Device device) {
        }
    };

    @Test
    public void saleOnTheSimulatedReaderIsAuthorisedForTheAmountAndCurrency() throws Exception {
        PaymentTerminal terminal = TerminalFactory.create(listener, RuntimeEnvironment.getApplication());
        Device device = new Device("Simulator", "00:11:22:33:44:55", "", ConnectionType.SIMULATOR);
        // The secret is set before connecting.
        terminal.setSharedSecretOnDevice(SECRET, device);

        assertTrue(terminal.connect(device));
        assertTrue(Library.awaitHandshake());
        assertTrue(terminal.startSale(new BigInteger("1250"), Currency.EUR));

        // Waits up to 20 s; a null result makes the assertion below fail with an exception.
        TransactionResult result = results.poll(20, TimeUnit.SECONDS);
        assertEquals(new BigInteger("1250"), result.getTotalAmount());
        // EUR appears as 978 in the result.
        assertTrue(result.toString().contains("Currency=978"));
        assertTrue(result.toString().contains("FinStatus=AUTHORISED"));
        assertTrue(result.getMerchantReceiptData().contains("EUR 1250"));

        // A null amount, currency or device, or connecting to a null device, is refused with
        // false.
        assertFalse(terminal.startSaleOnDevice(null, Currency.EUR, null, device));
        assertFalse(terminal.startSaleOnDevice(BigInteger.ONE, null, null, device));
        assertFalse(terminal.startSaleOnDevice(BigInteger.ONE, Currency.EUR, null, null));
        assertFalse(terminal.connect(null));
        // Waits until no exchange is running before disconnecting.
        assertTrue(Library.awaitHandshake());
        assertTrue(terminal.disconnect());
    }

    @Test
    public void aSaleOnAnotherReaderMovesTheConnectionThereAndTheDroppedOnesThreadEnds() throws Exception {
        // Clears any connection an earlier test left in the singletons.
        Library.forgetConnection();
        PaymentTerminal terminal = TerminalFactory.create(listener, RuntimeEnvironment.getApplication());
        Device first = new Device("Simulator", "00:11:22:33:44:55", "", ConnectionType.SIMULATOR);
        Device second = new Device("Simulator 2", "66:77:88:99:AA:BB", "", ConnectionType.SIMULATOR);
        terminal.setSharedSecretOnDevice(SECRET, first);
        terminal.setSharedSecretOnDevice(SECRET, second);
        assertTrue(terminal.connect(first));
        assertTrue(Library.awaitHandshake());
        // A reference to the first connection is kept so its thread can be checked once it has
        // been replaced.
        ReaderConnection dropped = terminal.getConnection().connection;

        // The return value is not checked; the test only looks at where the connection ends up.
        terminal.startSaleOnDevice(new BigInteger("700"), Currency.EUR, null, second);
        assertEquals(second, terminal.getConnection().getConnectedDevice());
        // Waits up to 5 s, after which the dropped connection's thread must have finished.
        dropped.reconnectThread.join(5000);
        assertFalse(dropped.reconnectThread.isAlive());
        assertTrue(Library.awaitHandshake());
        assertTrue(terminal.disconnect());
    }
}
