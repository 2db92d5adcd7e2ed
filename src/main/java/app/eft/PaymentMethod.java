package app.eft;

/**
 * How the card was read, as the card reader reports it.
 */
public enum PaymentMethod {
    UNDEFINED,
    MSR,
    ICC,
    CNP,
    CONTACTLESS
}
