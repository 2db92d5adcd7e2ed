/*
 * Cardholder verification outcomes, including combined PIN and signature.
 */
package app.eft;

/** Cardholder verification method. */
public enum VerificationMethod {

    UNDEFINED,
    SIGNATURE,
    PIN,
    PIN_SIGNATURE,
    FAILED,
    NOT_REQUIRED;
}
