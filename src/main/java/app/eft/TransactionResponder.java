package app.eft;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The simulated card reader's logic: it gathers a request's frames and computes the answers to
 * it with the same MessageFactory and Checksum the session uses. Financial requests are approved
 * for the amount and currency requested, with receipts, so the session challenges the reader
 * before it reports the result.
 */
class TransactionResponder {

    private final ReaderConnection session;

    private final StringBuilder log = new StringBuilder();

    private Frame request;

    private int transactionCount;

    TransactionResponder(ReaderConnection session) {
        this.session = session;
    }

    void appendData(Frame frame) {
        if (request == null) {
            request = new Frame(frame.getCommand(), frame.getData(), frame.getResponseCode(), Frame.FrameType.SingleFrame, frame.getExpectedLength());
        } else {
            request.append(frame.getData());
        }
    }

    boolean isComplete() {
        return request != null && request.isComplete();
    }

    void clearRequest() {
        request = null;
    }

    List<Frame> buildResponses() {
        List<Frame> responses = new ArrayList<>();
        Frame.CommandType command = request.getCommand();
        log.append(command.name()).append('\n');
        byte[] data;

        switch (command) {
            case InitialisationRequest:
                data = initResponse();
                break;
            case SetLogLevelRequest:
                data = ByteUtils.EMPTY;
                break;
            case SaleRequest:
            case RefundRequest:
            case SaleReversalRequest:
            case RefundReversalRequest:
                data = financialResponse(command);
                break;
            case GetLogInfoRequest:
                data = MessageFactory.encodeElements(Arrays.asList(
                        new TypedValue(ParamField.LOGGING_INFO_LENGTH, null, true),
                        new TypedValue(ParamField.LOGGING_INFO, log.toString(), true)));
                log.setLength(0);
                break;
            case SharedSecretChallengeRequest:
                // The reader proves its secret by answering our random number.
                byte[] challenge = MessageFactory.parseRandomNumber(request);
                data = MessageFactory.buildSecretChallenge(session.getDevice().getSecret(), challenge);
                break;
            default:
                SdkLog.log(LogLevel.Debug, "Simulator: no answer to " + command.name());
                return responses;
        }

        // Each request here is followed in CommandType by its response.
        Frame.CommandType answer = Frame.CommandType.values()[command.ordinal() + 1];
        responses.add(new Frame(answer, data, Frame.ResponseCode.EFT_SUCCESS, Frame.FrameType.SingleFrame));
        return responses;
    }

    private byte[] initResponse() {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put(MessageField.SerialNumber.getValue(), serialNumber());
        details.put(MessageField.ApplicationName.getValue(), "Simulator");
        details.put(MessageField.StatusMessage.getValue(), "Initialised");
        details.put("TransactionResultPending", "false");

        return MessageFactory.encodeElements(Arrays.asList(
                new TypedValue(ParamField.COMM_BUFFER_SIZE, "2048", true),
                new TypedValue(ParamField.SERIAL_NUMBER, serialNumber(), true),
                new TypedValue(ParamField.PUBLIC_KEY_VER, "1", true),
                new TypedValue(ParamField.EMV_PARAM_VER, "1", true),
                new TypedValue(ParamField.GENERAL_PARAM_VER, "1", true),
                new TypedValue(ParamField.MANUFACTURER_CODE, "1", true),
                new TypedValue(ParamField.MODEL_CODE, "1", true),
                new TypedValue(ParamField.APPLICATION_NAME, "SIMULATR", true),
                new TypedValue(ParamField.APPLICATION_VERSION, "100", true),
                new TypedValue(ParamField.EFT_DETAIL_DATA_LENGTH, null, true),
                new TypedValue(ParamField.EFT_DETAIL_DATA, XmlUtil.buildXml("InitialisationResponse", details), true)));
    }

    /**
     * The twelve serial digits, taken from the digits of the device's address.
     */
    private String serialNumber() {
        String digits = String.valueOf(session.getDevice().getAddress()).replaceAll("[^0-9]", "") + "000000000000";
        return digits.substring(0, 12);
    }

    private byte[] financialResponse(Frame.CommandType command) {
        // The amount and currency lead the request; the fields after them are not needed here.
        Map<String, Object> fields = MessageFactory.parseFields(
                Arrays.asList(ParamField.CURRENCY_CODE, ParamField.TRANS_AMOUNT), request.getData());
        String amount = fields.get(ParamField.TRANS_AMOUNT.getName()).toString();
        int currencyCode = Integer.parseInt(fields.get(ParamField.CURRENCY_CODE.getName()).toString());
        Currency currency = Currency.fromCode(currencyCode);
        String type = command == Frame.CommandType.SaleRequest ? TransactionType.SALE.name()
                : command == Frame.CommandType.RefundRequest ? TransactionType.REFUND.name()
                : command == Frame.CommandType.SaleReversalRequest ? TransactionType.VOID_SALE.name()
                : TransactionType.VOID_REFUND.name();
        String transactionId = String.format("SIM%06d", ++transactionCount);
        String receipt = type + "\n" + currency + " " + amount + "\n" + AuthorisationResult.AUTHORISED.name() + "\n" + transactionId;

        Map<String, Object> details = new LinkedHashMap<>();
        details.put(MessageField.TransactionType.getValue(), type);
        details.put(MessageField.FinancialStatus.getValue(), AuthorisationResult.AUTHORISED.name());
        details.put(MessageField.StatusMessage.getValue(), "Approved");
        details.put(MessageField.RequestedAmount.getValue(), amount);
        details.put(MessageField.TotalAmount.getValue(), amount);
        details.put(MessageField.Currency.getValue(), currencyCode);
        details.put(MessageField.EFTTransactionID.getValue(), transactionId);
        details.put(MessageField.EFTTimestamp.getValue(), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

        return MessageFactory.encodeElements(Arrays.asList(
                new TypedValue(ParamField.FINANCIAL_STATUS, AuthorisationResult.AUTHORISED.getCode(), true),
                new TypedValue(ParamField.AUTHORISED_AMOUNT, amount, true),
                new TypedValue(ParamField.TRANSACTION_ID_LENGTH, null, true),
                new TypedValue(ParamField.TRANSACTION_ID, transactionId, true),
                new TypedValue(ParamField.MERCHANT_RECEIPT_LENGTH, null, true),
                new TypedValue(ParamField.MERCHANT_RECEIPT_DATA, "MERCHANT COPY\n" + receipt, true),
                new TypedValue(ParamField.CUSTOMER_RECEIPT_LENGTH, null, true),
                new TypedValue(ParamField.CUSTOMER_RECEIPT_DATA, "CUSTOMER COPY\n" + receipt, true),
                new TypedValue(ParamField.EFT_DETAIL_DATA_LENGTH, null, true),
                new TypedValue(ParamField.EFT_DETAIL_DATA, XmlUtil.buildXml("FinancialTransactionResponse", details), true)));
    }
}
