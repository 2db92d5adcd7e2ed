/*
 * Robolectric tests that drive the app's card-payment channel methods through Host, playing Dart's
 * side. Each test sets the host state first (paired or in-range Bluetooth devices, a
 * BluetoothCardReader at an address, Bluetooth on or off), then calls a method with Host.call.
 * Each test then checks the reply text and the calls the app made back to Dart, which are recorded
 * in host.dartCalls. Connecting also links Robolectric's RFCOMM socket to the reader, so a sale
 * runs the whole exchange with the reader's own responder.
 */
package com.dorvalin.dorvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    /**
     * Each entry in dartCalls has the form "method arguments", so this channel prefix plus a
     * method name plus a space picks out one method's calls.
     */
    private static final String P = "com.dorvalin.dorvalin#";
    /**
     * The secret given to the connect method; aReaderWithAnotherSecret... makes a mismatching one
     * from it by replacing each '0' character.
     */
    private static final String SECRET = "010C2D5DC61DC3C5EA262E38FB0BEE454A720AEFE1CC4D15CBD4654001234E64";
    private static final String READER = "00:11:22:33:44:55";

    private Host host;

    @Before
    public void start() {
        host = new Host();
        // These are granted before start(), so the activity is created with both Bluetooth
        // permissions already held.
        host.grant("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        host.start();
    }

    /** The calls to Dart with this method, past the search each new session starts. */
    private List<String> callsTo(String method) {
        // The trailing space in the prefix stops one method name from matching a longer name that
        // begins with it.
        return host.dartCalls.stream().filter(call -> call.startsWith(P + method + " ")).collect(Collectors.toList());
    }

    /**
     * The search passes a null address, since only the connect method reads deviceAddress
     * (Host.call links a reader by it).
     */
    private static Map<String, Object> connectArgs(String address, String secret) {
        Map<String, Object> args = new HashMap<>();
        args.put("sharedSecret", secret);
        args.put("deviceName", "Reader");
        args.put("deviceAddress", address);
        return args;
    }

    /**
     * The amount is text in cents, so "1250" comes back as total_amount=1250, and "12,50" is not a
     * number.
     */
    private static Map<String, Object> saleArgs(String amount) {
        Map<String, Object> args = new HashMap<>();
        args.put("amountInCents", amount);
        args.put("currency", "EUR");
        return args;
    }

    @Test
    public void searchReportsPairedAndFoundReaders() {
        host.paired("Paired-Reader", READER);
        host.inRange("Found-Reader", "66:77:88:99:AA:BB");
        // Host.replyTo writes "success " followed by the app's reply value, which is itself
        // "success".
        assertEquals("success success", host.call(P + "handpointSearchBluetooth", connectArgs(null, SECRET)));
        // One search gives exactly one devices-found call, with the found device listed ahead of
        // the paired one.
        assertEquals(1, host.dartCalls.size());
        String call = host.dartCalls.get(0);
        assertTrue(call, call.startsWith(P + "handpointDevicesFound [{name=Found-Reader, address=66:77:88:99:AA:BB}, {name=Paired-Reader, address=" + READER + "}]"));
    }

    @Test
    public void connectSaleAndDisconnectOverBluetooth() {
        host.reader(READER, SECRET);
        // Each search makes a new session; its events still reach Dart once.
        host.call(P + "handpointSearchBluetooth", connectArgs(null, SECRET));
        host.call(P + "handpointSearchBluetooth", connectArgs(null, SECRET));
        // Two searches give two calls, not three, so the first session's listener does not report
        // the second search again.
        assertEquals(2, callsTo("handpointDevicesFound").size());
        assertEquals("success success", host.call(P + "handpointConnectBluetooth", connectArgs(READER, SECRET)));
        assertEquals("success 1", host.call(P + "handpointStartSale", saleArgs("1250")));

        assertEquals(1, callsTo("handpointTransactionResult").size());
        String result = callsTo("handpointTransactionResult").get(0);
        assertTrue(result, result.startsWith(P + "handpointTransactionResult {status=Approved, total_amount=1250,"));
        // 978 is the ISO 4217 numeric code for EUR, the currency in saleArgs.
        assertTrue(result, result.contains("FinStatus=AUTHORISED") && result.contains("Currency=978"));

        // An amount that is not a number is refused before anything reaches the reader.
        assertEquals("success 1", host.call(P + "handpointStartSale", saleArgs("12,50")));
        // The count is still 1, so the refused amount produced no new transaction result.
        assertEquals(1, callsTo("handpointTransactionResult").size());
        assertEquals("success success", host.call(P + "handpointDisconnectBluetooth", null));
    }

    @Test
    public void aReaderWithAnotherSecretGivesTheAuthFailedResult() {
        // The reader holds a different secret, so its authentication fails and the sale reports a
        // total of 0.
        host.reader(READER, SECRET.replace('0', '9'));
        assertEquals("success success", host.call(P + "handpointConnectBluetooth", connectArgs(READER, SECRET)));
        host.call(P + "handpointStartSale", saleArgs("990"));

        assertEquals(1, callsTo("handpointTransactionResult").size());
        String result = callsTo("handpointTransactionResult").get(0);
        assertTrue(result, result.startsWith(P + "handpointTransactionResult {status=Card reader authentication failed, total_amount=0,"));
        assertTrue(result, result.contains("FinStatus=FAILED"));
    }

    @Test
    public void connectFailsWithNoReaderAtTheAddressOrBluetoothOff() {
        host.reader(READER, SECRET);
        // An address with no reader and Bluetooth switched off give the same error text.
        assertEquals("error failed: Could Not Connect To Device (None)", host.call(P + "handpointConnectBluetooth", connectArgs("66:77:88:99:AA:BB", SECRET)));
        host.bluetooth(false);
        assertEquals("error failed: Could Not Connect To Device (None)", host.call(P + "handpointConnectBluetooth", connectArgs(READER, SECRET)));
    }

    @Test
    public void disconnectWithoutASessionIsRefused() {
        // Host's constructor calls Library.forgetConnection, so no session carries over from
        // another test.
        assertEquals("error failed: Instance is Null (None)", host.call(P + "handpointDisconnectBluetooth", null));
    }
}
