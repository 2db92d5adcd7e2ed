/*
 * Maps each message field constant to the string key it stands for, which getValue returns. Every
 * key equals its constant's name except Timeout, so code that builds keys from the constant names
 * would miss it.
 */
package app.eft;

enum MessageField {
    TransactionType("TransactionType"),
    FinancialStatus("FinancialStatus"),
    RequestedAmount("RequestedAmount"),
    GratuityAmount("GratuityAmount"),
    GratuityPercentage("GratuityPercentage"),
    TotalAmount("TotalAmount"),
    Currency("Currency"),
    TransactionID("TransactionID"),
    EFTTransactionID("EFTTransactionID"),
    OriginalEFTTransactionID("OriginalEFTTransactionID"),
    EFTTimestamp("EFTTimestamp"),
    AuthorisationCode("AuthorisationCode"),
    CVM("CVM"),
    CardEntryType("CardEntryType"),
    CardSchemeName("CardSchemeName"),
    CancelAllowed("CancelAllowed"),
    StatusCode("StatusCode"),
    StatusMessage("StatusMessage"),
    SerialNumber("SerialNumber"),
    BatteryStatus("BatteryStatus"),
    BatterymV("BatterymV"),
    BatteryCharging("BatteryCharging"),
    ExternalPower("ExternalPower"),
    ApplicationName("ApplicationName"),
    ApplicationVersion("ApplicationVersion"),
    BluetoothName("BluetoothName"),
    ErrorMessage("ErrorMessage"),
    CustomerReference("CustomerReference"),
    BudgetNumber("BudgetNumber"),
    /**
     * The key is lowercase "timeout", unlike the constant name and every other key here.
     */
    Timeout("timeout"),
    RecoveredTransaction("RecoveredTransaction"),
    CardTypeId("CardTypeId"),
    ChipTransactionReport("ChipTransactionReport"),
    DueAmount("DueAmount"),
    BalanceAmount("BalanceAmount"),
    BalanceCurrency("BalanceCurrency"),
    BalanceSign("BalanceSign"),
    CardToken("CardToken");





    /**
     * Set once by the constructor from the literal in each constant's declaration.
     */
    private String value;

    MessageField(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }
}
