/*
 * Lists authorisation outcomes, each carrying an integer code.
 */
package app.eft;

public enum AuthorisationResult
{
    UNDEFINED (0),
    AUTHORISED(1),
    DECLINED(2),
    PROCESSED(3),
    FAILED(4),
    CANCELLED(5),
    PARTIALLY_APPROVED(6),
    /**
     * Reuses code 6, so both names give the same getCode value.
     */
    PARTIAL_APPROVAL(PARTIALLY_APPROVED.code);

    private int code;

    AuthorisationResult(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
