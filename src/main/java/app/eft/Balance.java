/*
 * Holds a money amount with its currency, storing credit or debit as the sign of the amount
 * itself.
 */
package app.eft;

import java.math.BigInteger;

public class Balance
{
    private BigInteger amount;

    private Currency currency;

    public Balance(BigInteger amount, Currency currency, char sign)
    {
        this.amount = amount;
        this.currency = currency;

        setSign(sign);
    }

    /**
     * 'C' makes the amount non-negative and 'D' non-positive, so -5 with 'C' becomes 5 and zero
     * stays zero; any other character throws.
     */
    public void setSign(char sign)
    {
        if (sign == 'C')
        {
            if (amount.signum() == -1)
                amount = amount.negate();
        }
        else if (sign == 'D')
        {
            if (amount.signum() == 1)
                amount = amount.negate();
        }
        else
            throw new IllegalArgumentException("Balance sign must be either 'C' or 'D'");
    }

    @Override
    public String toString()
    {
        return currency + " " + amount;
    }
}
