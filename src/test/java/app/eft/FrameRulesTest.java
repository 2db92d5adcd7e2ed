/*
 * Tests the frame layer and the message helpers without a device, feeding bytes straight into a
 * FrameDecoder whose listener records each event and frame. They cover frames split into parts and
 * cut at arbitrary points in transit, control sequences and broken frames among good ones, fields
 * encoded and then parsed back, the shared-secret challenge check, and how TransactionResult
 * handles missing or malformed fields. JUnit makes a new instance for each test, so the events and
 * frames lists start empty every time.
 */
package app.eft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FrameRulesTest {

    /**
     * Hex text that ByteUtils.hexToBytes turns into the secret key bytes used when building and
     * checking challenge answers.
     */
    private static final String SECRET = "010C2D5DC61DC3C5EA262E38FB0BEE454A720AEFE1CC4D15CBD4654001234E64";

    private final List<FrameListener.FrameEvent> events = new ArrayList<>();
    private final List<Frame> frames = new ArrayList<>();
    /**
     * The listener records every event in arrival order but keeps a frame only when one is passed,
     * so the two lists can differ in length.
     */
    private final FrameDecoder decoder = new FrameDecoder((event, frame) -> {
        events.add(event);
        if (frame != null) frames.add(frame);
    }, SimulatorDevice.UTF8Charset);

    /**
     * Joins the parts' encoded bytes in order, giving the stream a sender would write.
     */
    private static byte[] wire(List<Frame> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Frame part : parts) out.writeBytes(part.toBytes());
        return out.toByteArray();
    }

    @Test
    public void multipartMessageWithDleBytesSurvivesSplitTransportAndReassembly() {
        byte[] data = new byte[700];
        // Every third byte (i = 0, 3, 6, …) is 0x10 and the others are the low byte of i, so for
        // example i = 301 gives 45, and the escape handling is exercised throughout the payload.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 3 == 0 ? 0x10 : i);
        // The assertion below only requires that a 128 limit splits 700 bytes into more than five
        // parts.
        List<Frame> parts = new Frame(Frame.CommandType.SaleResponse, data, Frame.ResponseCode.EFT_SUCCESS, Frame.FrameType.SingleFrame).splitFrames(128);
        assertTrue(parts.size() > 5);
        assertTrue(parts.get(0).isMultipart());
        // Every part except the last is flagged as multipart, and the last one ends the message.
        assertFalse(parts.get(parts.size() - 1).isMultipart());

        // The bytes arrive in pieces that cut through frames and escape sequences.
        byte[] bytes = wire(parts);
        // Seven-byte pieces split frames and escape sequences at arbitrary points, and the last
        // piece is shorter when the length is not a multiple of 7, so the decoder must carry
        // partial state from one call to the next.
        for (int at = 0; at < bytes.length; at += 7) {
            byte[] piece = Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 7));
            decoder.processRawData(piece, piece.length);
        }

        // Each part must come out as exactly one received frame.
        assertEquals(parts.size(), frames.size());
        // Only the first part is checked for command and response code, and it collects the data
        // of the others.
        Frame message = frames.get(0);
        assertEquals(Frame.CommandType.SaleResponse, message.getCommand());
        assertEquals(Frame.ResponseCode.EFT_SUCCESS, message.getResponseCode());
        // Appending the remaining parts in order must complete the message and give back the
        // original 700 bytes, 0x10 bytes included.
        for (Frame part : frames.subList(1, frames.size())) message.append(part.getData());
        assertTrue(message.isComplete());
        assertArrayEquals(data, message.getData());
    }

    @Test
    public void controlSequencesAndCorruptFramesAreReportedAsEvents() {
        byte[] good = new Frame(Frame.CommandType.GetLogInfoRequest, new byte[] {1, 2, 3}).toBytes();
        byte[] corrupt = good.clone();
        // The checksum occupies the last two bytes, so flipping bits in the final byte makes it
        // fail while the header and data stay the same.
        corrupt[corrupt.length - 1] ^= 0x5A;
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(Frame.ControlChar.ACK_SEQUENCE);
        in.writeBytes(new byte[] {0x41, 0x42});  // noise before a header is thrown away
        in.writeBytes(corrupt);
        in.writeBytes(Frame.ControlChar.NAK_SEQUENCE);
        in.writeBytes(good);
        in.writeBytes(Frame.ControlChar.EOT_SEQUENCE);
        decoder.processRawData(in.toByteArray(), in.size());

        // Five events for six inputs: the two noise bytes produce no event, and every other input
        // is reported in the order it arrived.
        assertEquals(Arrays.asList(FrameListener.FrameEvent.PositiveACKReceived, FrameListener.FrameEvent.FaultyFrameReceived,
                FrameListener.FrameEvent.NegativeACKReceived, FrameListener.FrameEvent.FrameReceived,
                FrameListener.FrameEvent.EndOfSessionReceived), events);
        // The first kept frame has the payload {1, 2, 3}.
        assertArrayEquals(new byte[] {1, 2, 3}, frames.get(0).getData());
    }

    @Test
    public void unreadableFramesAreReportedFaultyAndDecodingGoesOn() {
        byte[] good = new Frame(Frame.CommandType.SaleResponse, new byte[] {1, 2, 3}, Frame.ResponseCode.EFT_SUCCESS, Frame.FrameType.SingleFrame).toBytes();
        // A status code that is hex but not a known one, then a command code that is unknown.
        for (byte[] frame : new byte[][] {rewrite(good, 6, "7FFF"), rewrite(good, 2, "ZZZZ"), good}) {
            // Each frame arrives in its own call, so the decoder has to stay usable after
            // reporting a faulty frame for the good frame to come through.
            decoder.processRawData(frame, frame.length);
        }

        assertEquals(Arrays.asList(FrameListener.FrameEvent.FaultyFrameReceived, FrameListener.FrameEvent.FaultyFrameReceived,
                FrameListener.FrameEvent.FrameReceived), events);
        assertArrayEquals(new byte[] {1, 2, 3}, frames.get(0).getData());
    }

    /** The frame with text written over it at this offset, and a checksum that fits again. */
    private static byte[] rewrite(byte[] frame, int offset, String text) {
        // The input is cloned, so the caller's frame remains valid for later use.
        byte[] copy = frame.clone();
        // text.length() serves as the byte count, which holds for one-byte-per-character text such
        // as "7FFF" and "ZZZZ".
        System.arraycopy(text.getBytes(), 0, copy, offset, text.length());
        // The checksum is recomputed from offset 2 over the rewritten bytes and placed in the last
        // two bytes, so the frame is rejected for its field contents and not for its checksum.
        System.arraycopy(Checksum.toBytes(Checksum.compute(copy, 2, copy.length - 2)), 0, copy, copy.length - 2, 2);
        return copy;
    }

    @Test
    public void encodedFieldsParseBackToTheirValues() {
        // The length entry has no value of its own, yet the round trip still returns the detail
        // data intact, non-ASCII character included.
        List<TypedValue> values = Arrays.asList(
                new TypedValue(ParamField.COMM_BUFFER_SIZE, "2048", true),
                new TypedValue(ParamField.SERIAL_NUMBER, "1234567", true),
                new TypedValue(ParamField.APPLICATION_NAME, "SIM", true),
                new TypedValue(ParamField.EFT_DETAIL_DATA_LENGTH, null, true),
                new TypedValue(ParamField.EFT_DETAIL_DATA, "<a>é</a>", true));
        Map<String, Object> parsed = MessageFactory.parseFields(Arrays.asList(ParamField.COMM_BUFFER_SIZE, ParamField.SERIAL_NUMBER,
                ParamField.APPLICATION_NAME, ParamField.EFT_DETAIL_DATA_LENGTH, ParamField.EFT_DETAIL_DATA), MessageFactory.encodeElements(values));

        // Values come back at their encoded widths: "2048" stays as it is, while "1234567" is
        // zero-padded on the left to 12 characters.
        assertEquals("2048", parsed.get("COMM_BUFFER_SIZE"));
        assertEquals("000001234567", parsed.get("SERIAL_NUMBER"));
        // "SIM" is space-padded on the right to 8 characters: 3 letters and 5 spaces.
        assertEquals("SIM     ", parsed.get("APPLICATION_NAME"));
        assertEquals("<a>é</a>", parsed.get("EFT_DETAIL_DATA"));

        Map<Object, Object> sale = new HashMap<>();
        // The request map is keyed by field names, and parseFields returns the same names as keys,
        // so "Amount" and "Currency" are looked up below.
        sale.put(ParamField.TRANS_AMOUNT.getName(), "1250");
        sale.put(ParamField.CURRENCY_CODE.getName(), Currency.GBP.getCode());
        Map<String, Object> request = MessageFactory.parseFields(Arrays.asList(ParamField.CURRENCY_CODE, ParamField.TRANS_AMOUNT),
                MessageFactory.buildFinancialTransactionRequest(sale));
        // GBP's code is encoded as the four-character "0826".
        assertEquals("0826", request.get("Currency"));
        assertEquals("1250", request.get("Amount"));
    }

    @Test
    public void sharedSecretChallengeAnswerPassesOnlyWithTheSameSecretAndChallenge() throws Exception {
        byte[] challenge = Checksum.randomBytes(32);
        // Builds the reader's answer to the challenge, then parseCardInfo extracts the Mx and Zx
        // byte arrays that verify checks.
        Frame answer = new Frame(Frame.CommandType.SharedSecretChallengeResponse, MessageFactory.buildSecretChallenge(SECRET, challenge));
        Map<?, ?> info = MessageFactory.parseCardInfo(answer);
        byte[] mx = (byte[]) info.get(ParamField.Mx_INFO_DATA.getName());
        byte[] zx = (byte[]) info.get(ParamField.Zx_INFO_DATA.getName());

        assertTrue(Checksum.verify(challenge, mx, zx, ByteUtils.hexToBytes(SECRET)));
        // Replacing every '2' with '3' keeps the hex valid but changes the key, so the answer must
        // be rejected.
        assertFalse(Checksum.verify(challenge, mx, zx, ByteUtils.hexToBytes(SECRET.replace('2', '3'))));
        assertFalse(Checksum.verify(Checksum.randomBytes(32), mx, zx, ByteUtils.hexToBytes(SECRET)));
        // Empty Mx and Zx must fail and not throw.
        assertFalse(Checksum.verify(challenge, new byte[0], new byte[0], ByteUtils.hexToBytes(SECRET)));
    }

    @Test
    public void transactionResultFallsBackOnMissingOrBadFields() {
        Map<String, String> data = new HashMap<>();
        data.put("FinancialStatus", "DECLINED");
        data.put("TotalAmount", "12x");
        data.put("Currency", "840");
        data.put("MerchantReceipt", "receipt");
        data.put("DueAmount", "");
        TransactionResult result = new TransactionResult(data);

        // The unparseable "12x" gives zero as the total.
        assertEquals(java.math.BigInteger.ZERO, result.getTotalAmount());
        assertTrue(result.toString().contains("FinStatus=DECLINED"));
        assertTrue(result.toString().contains("Currency=840"));
        // The empty DueAmount is shown as 0, and Currency keeps the text it was given.
        assertTrue(result.toString().contains("DueAmount=0"));
        assertEquals("receipt", result.getMerchantReceiptData());
        // A receipt that is missing comes back as an empty string, not null.
        assertEquals("", result.getCustomerReceiptData());
        // The canned authentication-failure map yields a FAILED status.
        assertTrue(new TransactionResult(ByteUtils.authFailedResult()).toString().contains("FinStatus=FAILED"));
    }

    @Test
    public void balanceNeedsCurrencyAndSignOnceAnAmountIsGiven() {
        Map<String, String> data = new HashMap<>();
        // With no BalanceAmount there is no balance, and the result is null.
        assertNull(TransactionResult.parseBalance(data));

        data.put("BalanceAmount", "50");
        data.put("BalanceCurrency", "EUR");
        data.put("BalanceSign", "D");
        // Sign D makes the amount negative and C leaves it positive.
        assertEquals("EUR -50", TransactionResult.parseBalance(data).toString());
        data.put("BalanceSign", "C");
        assertEquals("EUR 50", TransactionResult.parseBalance(data).toString());

        data.put("BalanceSign", "X");
        // Once an amount is present, an unknown sign, the numeric currency "978" and a missing
        // currency must each throw IllegalArgumentException.
        assertThrows(data);
        data.put("BalanceSign", "C");
        data.put("BalanceCurrency", "978");
        assertThrows(data);
        data.remove("BalanceCurrency");
        assertThrows(data);
    }

    /**
     * Passes only when parseBalance throws IllegalArgumentException; any other exception
     * propagates, and a normal return raises an AssertionError that names the map.
     */
    private static void assertThrows(Map<String, String> data) {
        try {
            TransactionResult.parseBalance(data);
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("expected IllegalArgumentException for " + data);
    }
}
