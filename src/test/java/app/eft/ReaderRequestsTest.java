/*
 * Covers requests the reader starts itself, played through a PlayedReader over the shadow
 * Bluetooth link. One test has the reader ask for a signature while connected through the plugin
 * client and checks that the app answers it, after which no signature is pending. The other checks
 * that a result reported as pending at init is recovered only when
 * SdkConfig.Settings.autoRecoverTransactionResult is set. Setup and teardown clear the library
 * connection and the static flag, since both outlive a test.
 */
package app.eft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import handpoint.HandpointClient;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class ReaderRequestsTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        Library.forgetConnection();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void reset() {
        // The flag is static, so resetting it keeps later tests from seeing it set.
        SdkConfig.Settings.autoRecoverTransactionResult = false;
        Library.forgetConnection();
    }

    @Test
    public void signatureRequestIsAcceptedThroughHandpointClientOnlyWhilePending() throws Exception {
        PlayedReader reader = new PlayedReader(ADDRESS);
        // The client talks over a MethodChannel named "test" on a fresh DartExecutor's messenger.
        HandpointClient client = new HandpointClient(app, null, new MethodChannel(new DartExecutor().getBinaryMessenger(), "test"));
        assertTrue(client.connect("Reader", ADDRESS, null));
        reader.initialise(false);

        reader.send(Frame.CommandType.SignatureRequiredRequest, Frame.ResponseCode.Unknown, MessageFactory.encodeElements(Arrays.asList(
                new TypedValue(ParamField.MERCHANT_RECEIPT_LENGTH, null, true),
                new TypedValue(ParamField.MERCHANT_RECEIPT_DATA, "Sign here", true),
                new TypedValue(ParamField.EFT_DETAIL_DATA_LENGTH, null, true),
                new TypedValue(ParamField.EFT_DETAIL_DATA, XmlUtil.buildXml("SignatureRequiredRequest", new HashMap<>()), true))));

        // The app must answer the signature request with success within 10 s.
        Frame answer = reader.expect(Frame.CommandType.SignatureRequiredResponse, 10000);
        assertNotNull(answer);
        assertEquals(Frame.ResponseCode.EFT_SUCCESS, answer.getResponseCode());
        // Once the request has been answered, sending a signature result is refused.
        assertFalse(PaymentTerminal.getInstance().sendSignatureResult(true));
    }

    @Test
    public void pendingResultAtInitIsRecoveredOnlyWhenSetTo() throws Exception {
        Device device = new Device("Reader", ADDRESS, "", ConnectionType.BLUETOOTH);
        PaymentTerminal terminal = TerminalFactory.create(null, app);

        PlayedReader reader = new PlayedReader(ADDRESS);
        assertTrue(terminal.connect(device));
        reader.initialise(true);
        // With the flag off, no recovery request may come within 1.5 s, so expect returns null.
        assertNull(reader.expect(Frame.CommandType.RecoverLostTransactionRequest, 1500));

        Library.forgetConnection();
        SdkConfig.Settings.autoRecoverTransactionResult = true;
        // A new reader resets the shadow devices and opens a fresh socket for the second
        // connection of the same terminal.
        reader = new PlayedReader(ADDRESS);
        assertTrue(terminal.connect(device));
        reader.initialise(true);
        // With the flag on, the same init answer must now lead to a recovery request.
        assertNotNull(reader.expect(Frame.CommandType.RecoverLostTransactionRequest, 10000));
    }
}
