package app.eft;

/**
 * The transaction type a card reader reports in its result.
 */
public enum TransactionType {
    UNDEFINED,
    SALE,
    VOID_SALE,
    REFUND,
    VOID_REFUND,
    CANCEL_SALE,
    CANCEL_REFUND,
    TOKENIZE_CARD
}
