/*
 * Turns the flat string map of a transaction reply into typed fields, each read under its own key.
 * Parsing is lenient: most missing or malformed values fall back to an empty string, an UNDEFINED
 * or Unknown constant, zero, false or the current time instead of throwing. Receipt texts are read
 * under parameter names rather than message field names, and the device status and balance are
 * parsed from the same map. Only a few fields have getters, while toString prints all of them.
 */
package app.eft;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class TransactionResult {

    private String              cardSchemeName;
    private PaymentMethod       cardEntryType;
    private String              cardTypeId;
    private String              eftTransactionId;
    private String              originalEftTransactionId;
    private Date                eftTimestamp;
    private BigInteger          gratuityAmount;
    private double              gratuityPercentage;
    private String              errorMessage;
    private String              authorisationCode;
    private boolean             recovered;
    private VerificationMethod  cvm;
    private BigInteger          requestedAmount;
    private BigInteger          totalAmount;
    private String              customerReceiptData;
    private Currency            currency;
    private String              customerReference;
    private TransactionType     transactionType;
    private BigInteger          dueAmount;

    private String                  statusMessage;
    private AuthorisationResult     financialStatus;
    private String                  merchantReceiptData;
    private String                  transactionId;
    private String                  chipTransactionReport;
    private String                  cardToken;
    private DeviceStatus            deviceStatus;

    TransactionResult(Map<String, String> data) {

        // A key that is present but mapped to null keeps null here; only absent keys become empty
        // strings, and the same holds for every containsKey lookup below.
        statusMessage = data.containsKey(MessageField.StatusMessage.getValue()) ? data.get(MessageField.StatusMessage.getValue()) : "";

        // valueOf needs the exact constant name; a missing key passes null, which throws, and each
        // catch in this constructor turns such failures into the default value.
        try {
            this.transactionType = TransactionType.valueOf(data.get(MessageField.TransactionType.getValue()));
        } catch (Exception e) {
            this.transactionType = TransactionType.UNDEFINED;
        }

        try {
            this.financialStatus = AuthorisationResult.valueOf(data.get(MessageField.FinancialStatus.getValue()));
        } catch (Exception e) {
            this.financialStatus = AuthorisationResult.UNDEFINED;
        }

        try {
            // Amounts must be whole numbers in decimal text; text such as 12.50 fails to parse and
            // gives zero.
            this.requestedAmount = new BigInteger(data.get(MessageField.RequestedAmount.getValue()));
        } catch (Exception e) {
            this.requestedAmount = BigInteger.ZERO;
        }

        try {
            this.gratuityAmount = new BigInteger(data.get(MessageField.GratuityAmount.getValue()));
        } catch (Exception e) {
            this.gratuityAmount = BigInteger.ZERO;
        }

        try {
            // The integer is divided by 100.0, so 1250 gives 12.5; non-integer text gives 0.0.
            this.gratuityPercentage = (Integer.parseInt(data.get(MessageField.GratuityPercentage.getValue())) / 100.0);
        } catch (Exception e) {
            this.gratuityPercentage = 0.0;
        }

        try {
            this.totalAmount = new BigInteger(data.get(MessageField.TotalAmount.getValue()));
        } catch (Exception e) {
            this.totalAmount = BigInteger.ZERO;
        }

        try {
            // The currency text is parsed as an integer code; non-numeric text or a missing key
            // gives Currency.Unknown.
            this.currency = Currency.fromCode(Integer.parseInt(data.get(MessageField.Currency.getValue())));
        } catch (Exception e) {
            this.currency = Currency.Unknown;
        }

        transactionId = (data.containsKey(MessageField.TransactionID.getValue())
                ? data.get(MessageField.TransactionID.getValue()) : "");

        eftTransactionId = (data.containsKey(MessageField.EFTTransactionID.getValue())
                ? data.get(MessageField.EFTTransactionID.getValue()) : "");

        originalEftTransactionId = (data.containsKey(MessageField.OriginalEFTTransactionID.getValue())
                ? data.get(MessageField.OriginalEFTTransactionID.getValue()) : "");


        try {
            // Expects fourteen digits running from year to second, read in the default time zone;
            // a missing or unparsable value yields the construction time, which looks like a real
            // timestamp.
            this.eftTimestamp = (new SimpleDateFormat("yyyyMMddHHmmss")).parse(data.get(MessageField.EFTTimestamp.getValue()));
        } catch (Exception e) {
            this.eftTimestamp = new Date();
        }

        authorisationCode = data.containsKey(MessageField.AuthorisationCode.getValue()) ? data.get(MessageField.AuthorisationCode.getValue()) : "";

        try {
            this.cvm = VerificationMethod.valueOf(data.get(MessageField.CVM.getValue()));
        } catch (Exception e) {
            this.cvm = VerificationMethod.UNDEFINED;
        }

        try {
            this.cardEntryType = PaymentMethod.valueOf(data.get(MessageField.CardEntryType.getValue()));
        } catch (Exception e) {
            this.cardEntryType = PaymentMethod.UNDEFINED;
        }

        cardSchemeName = data.containsKey(MessageField.CardSchemeName.getValue()) ? data.get(MessageField.CardSchemeName.getValue()) : "";
        errorMessage = data.containsKey(MessageField.ErrorMessage.getValue()) ? data.get(MessageField.ErrorMessage.getValue()) : "";
        customerReference = data.containsKey(MessageField.CustomerReference.getValue()) ? data.get(MessageField.CustomerReference.getValue()) : "";

        try {
            // parseBoolean does not throw: only text equal to true, ignoring case, gives true, and
            // a missing key gives false.
            this.recovered = Boolean.parseBoolean(data.get(MessageField.RecoveredTransaction.getValue()));
        } catch (Exception e) {
            this.recovered = false;
        }

        cardTypeId = data.containsKey(MessageField.CardTypeId.getValue()) ? data.get(MessageField.CardTypeId.getValue()) : "";
        // The receipt texts use ParamField names as keys, not MessageField values.
        merchantReceiptData = data.containsKey(ParamField.MERCHANT_RECEIPT_DATA.getName()) ? data.get(ParamField.MERCHANT_RECEIPT_DATA.getName()) : "";
        customerReceiptData = data.containsKey(ParamField.CUSTOMER_RECEIPT_DATA.getName()) ? data.get(ParamField.CUSTOMER_RECEIPT_DATA.getName()) : "";

        // DeviceStatus reads its own fields from the same map.
        deviceStatus = new DeviceStatus(data);

        chipTransactionReport = data.containsKey(MessageField.ChipTransactionReport.getValue()) ? data.get(MessageField.ChipTransactionReport.getValue()) : "";

        try {
            dueAmount = new BigInteger(data.get(MessageField.DueAmount.getValue()));
        } catch (Exception e) {
            this.dueAmount = BigInteger.ZERO;
        }
        
        // NumberFormatException is itself an IllegalArgumentException, so errors in the balance
        // amount, currency and sign are all logged here rather than thrown.
        try {
            parseBalance(data);
        } catch (IllegalArgumentException e){
            SdkLog.log(LogLevel.Info, "Error reading balance,exception: " + e.toString());
        }

        cardToken = data.containsKey(MessageField.CardToken.getValue()) ? data.get(MessageField.CardToken.getValue()) : "";
    }

    /**
     * Returns null when the map has no balance amount. Once an amount is present, the currency and
     * sign become required, and a missing or invalid one throws IllegalArgumentException. Checks
     * run in the order amount, currency, sign, so the first bad field decides the message.
     */
    public static Balance parseBalance(Map<String, String> data){

        BigInteger amount;
        Currency currency;
        char sign;

        if(data.containsKey(MessageField.BalanceAmount.getValue())){
            try {
                // Any non-integer amount text is rethrown with a message that names the balance.
                amount = new BigInteger(data.get(MessageField.BalanceAmount.getValue()));
            } catch (NumberFormatException e){
                throw new NumberFormatException("Balance, invalid value for amount.");
            }
        } else {
            return null;
        }


        String currencyVal;
        if(data.containsKey(MessageField.BalanceCurrency.getValue())) {
            currencyVal = data.get(MessageField.BalanceCurrency.getValue());
            try {
                // Here the text must match a Currency constant name given to valueOf, not a
                // numeric code as in the constructor.
                currency = Currency.valueOf(currencyVal);
            } catch (Exception e){
                throw new IllegalArgumentException("Balance, invalid value for currency: "+currencyVal);
            }
        } else {
            throw new IllegalArgumentException("Currency field required for balance but missing.");
        }

        if(data.containsKey(MessageField.BalanceSign.getValue()) && !data.get(MessageField.BalanceSign.getValue()).isEmpty()){
            // Only the first character of the non-empty field is kept; the rest of the text is
            // ignored.
            sign = data.get(MessageField.BalanceSign.getValue()).charAt(0);
        } else {
            throw new IllegalArgumentException("Sign field required for balance but missing.");
        }

        return new Balance(amount, currency, sign);
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public String getCustomerReceiptData() {

        return customerReceiptData;
    }

    public String getMerchantReceiptData() {

        return merchantReceiptData;
    }

    public String getStatusMessage() {

        return statusMessage;
    }

    public BigInteger getTotalAmount() {

        return totalAmount;
    }

    public boolean isRecovered() {

        return recovered;
    }

    /**
     * Lists every field on its own line, each value followed by a single quote; the currency is
     * printed through getCode.
     */
    @Override
    public String toString() {

        return ("TransactionResult{" +
                "StatusMessage='" + statusMessage + '\'' + ",\n" +
                "Type=" + transactionType + '\'' + ",\n" +
                "FinStatus=" + financialStatus + '\'' + ",\n" +
                "RequestedAmount=" + requestedAmount + '\'' +  ",\n" +
                "GratuityAmount=" + gratuityAmount + '\'' +   ",\n" +
                "GratuityPercentage=" + gratuityPercentage + '\'' +   ",\n" +
                "TotalAmount=" + totalAmount + '\'' +  ",\n" +
                "Currency=" + currency.getCode() + '\'' +   ",\n" +
                "TransactionID=" + transactionId + '\'' +  ",\n" +
                "EFTTransactionID=" + eftTransactionId + '\'' +  ",\n" +
                "OriginalEFTTransactionID=" + originalEftTransactionId + '\'' +  ",\n" +
                "EFTTimestamp=" + eftTimestamp + '\'' +  ",\n" +
                "AuthCode=" + authorisationCode + '\'' +  ",\n" +
                "CVM=" + cvm + '\'' +   ",\n" +
                "CardEntryType=" + cardEntryType + '\'' + ",\n" +
                "CardTypeID=" + cardTypeId + '\'' +   ",\n" +
                "CardSchemeName=" + cardSchemeName + '\'' +  ",\n" +
                "ErrorMessage=" + errorMessage + '\'' +  ",\n" +
                "CustomerReference=" + customerReference + '\'' +  ",\n" +
                "IsRecovered=" + isRecovered() + '\'' +  ",\n" +
                "DeviceStatus=" + deviceStatus + '\'' +  ",\n" +
                "ChipTransationReport=" + chipTransactionReport + '\'' +  ",\n" +
                "DueAmount=" + dueAmount + '\'' + "\n" +
                "CardToken=" + cardToken + '\'' + "\n" +
                '}');
    }

}
