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

    private final BlockingQueue<TransactionResult> results = new LinkedBlockingQueue<>();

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
        terminal.setSharedSecretOnDevice("0102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F20", device);

        assertTrue(terminal.connect(device));
        assertTrue(Library.awaitHandshake());
        assertTrue(terminal.startSale(new BigInteger("1250"), Currency.EUR));

        TransactionResult result = results.poll(20, TimeUnit.SECONDS);
        assertEquals(new BigInteger("1250"), result.getTotalAmount());
        assertTrue(result.toString().contains("Currency=978"));
        assertTrue(result.toString().contains("FinStatus=AUTHORISED"));
        assertTrue(result.getMerchantReceiptData().contains("EUR 1250"));

        assertFalse(terminal.startSaleOnDevice(null, Currency.EUR, null, device));
        assertFalse(terminal.startSaleOnDevice(BigInteger.ONE, null, null, device));
        assertFalse(terminal.startSaleOnDevice(BigInteger.ONE, Currency.EUR, null, null));
        assertFalse(terminal.connect(null));
        assertTrue(terminal.disconnect());
    }
}
