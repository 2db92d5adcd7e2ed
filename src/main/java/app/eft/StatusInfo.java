/*
 * Builds a status report from a map of message fields, keeping the status message, whether
 * cancelling is allowed and a DeviceStatus made from the same map. Lookups use each MessageField's
 * string value as the key. StatusCode maps numeric device status codes to named constants through
 * a lookup table filled once when the enum loads, with unknown codes falling back to Undefined.
 */
package app.eft;

import java.util.HashMap;
import java.util.Map;

public class StatusInfo
{
    private String message;

    private boolean cancelAllowed;

    private DeviceStatus deviceStatus;

    StatusInfo(Map<String, String> fields)
    {
        try
        {
            StatusCode.fromCode(Integer.parseInt(fields.get(MessageField.StatusCode.getValue())));

        }
        catch (Exception ex)
        {
        }

        // A missing message field gives an empty string instead of null.
        message =
                fields.containsKey(MessageField.StatusMessage.getValue()) ? fields.get(MessageField.StatusMessage.getValue()) : "";

        try
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case; other text or a
            // missing field gives false.
            cancelAllowed = Boolean.parseBoolean(fields.get(MessageField.CancelAllowed.getValue()));
        } catch (Exception ignored)
        {
            cancelAllowed = false;
        }

        // DeviceStatus reads its values from the same field map.
        deviceStatus = new DeviceStatus(fields);
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isCancelAllowed()
    {
        return cancelAllowed;
    }

    @Override
    public String toString()
    {
        return "StatusInfo{" +
                "message='" + message + "'," +
                "\ndeviceStatus=" + deviceStatus + "'" +
                "\n}";
    }

    public enum StatusCode
    {
        Undefined(0),
        Success(1),
        InvalidData(2),
        ProcessingError(3),
        CommandNotAllowed(4),
        NotInitialised(5),
        ConnectTimeout(6),
        ConnectError(7),
        SendingError(8),
        ReceivingError(9),
        NoDataAvailable(10),
        TransactionNotAllowed(11),
        UnsupportedCurrency(12),
        NoHostAvailable(13),
        CardReaderError(14),
        CardReadingFailed(15),
        InvalidCard(16),
        InputTimeout(17),
        UserCancelled(18),
        InvalidSignature(19),
        WaitingForCard(20),
        CardInserted(21),
        ApplicationSelection(22),
        ApplicationConfirmation(23),
        AmountValidation(24),
        PinInput(25),
        ManualCardInput(26),
        WaitingForCardRemoval(27),
        TipInput(28),
        SharedSecretInvalid(29),
        SharedSecretAuth(30),
        WaitingSignature(31),
        WaitingHostConnect(32),
        WaitingHostSend(33),
        WaitingHostReceive(34),
        WaitingHostDisconnect(35),
        PinInputCompleted(36),
        PosCancelled(37),
        RequestInvalid(38),
        CardCancelled(39),
        CardBlocked(40),
        RequestAuthTimeout(41),
        RequestPaymentTimeout(42),
        ResponseAuthTimeout(43),
        ResponsePaymentTimeout(44),
        IccCardSwiped(45),
        RemoveCard(46),
        ScannerIsNotSupported(47),
        ScannerEvent(48),
        BatteryTooLow(49),
        AccountTypeSelection(50),
        BtIsNotSupported(51),
        PaymentCodeSelection(52),
        PartialApproval(53),
        AmountDueValidation(54),
        InvalidUrl(55),
        WaitingCustomerReceipt(56),
        PrintingMerchantReceipt(57),
        PrintingCustomerReceipt(58),
        InitialisationComplete(39321);

        /**
         * Filled in the static block, since the enum constructors run before this field is
         * initialised and could not add to it.
         */
        private static final Map<Integer, StatusCode> codeMap = new HashMap<Integer, StatusCode>();

        private final int code;

        StatusCode(int code)
        {
            this.code = code;
        }

        /**
         * Looks the code up in codeMap: 7 gives ConnectError, while a code with no constant, such
         * as 99, gives Undefined.
         */
        public static StatusCode fromCode(int code)
        {
            StatusCode ret = codeMap.get(code);
            return (ret == null) ? StatusCode.Undefined : ret;
        }

        /**
         * Prints the numeric code, so ConnectError shows as "7" rather than its name.
         */
        public String toString()
        {
            return String.valueOf(code);
        }

        static
        {
            for (StatusCode statusCode : StatusCode.values())
            {
                codeMap.put(statusCode.code, statusCode);
            }
        }
    }
}
