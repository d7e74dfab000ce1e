package kd.fi.bcm.business.adjust.inputReader;

import java.math.BigDecimal;

/**
 * The amounts of an adjustment line in one currency: debit, credit, their sum (summoney) and the
 * rate they were converted at, with the line's account.
 */
public class CurrencyMoneyNode {

    private String accNum;
    private String currencyNumber;
    private BigDecimal debit;
    private BigDecimal credit;
    private BigDecimal summoney;
    private BigDecimal rate;

    public String getAccNum() {
        return accNum;
    }

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public BigDecimal getSummoney() {
        return summoney;
    }

    public void setSummoney(BigDecimal summoney) {
        this.summoney = summoney;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    /**
     * Empties the node for the next line.
     */
    public void clear() {
        accNum = null;
        currencyNumber = null;
        debit = null;
        credit = null;
        summoney = null;
        rate = null;
        ischanged = false;
    }

    /** Whether an amount of the line was typed in this request. */
    private boolean ischanged;

    public boolean isIschanged() {
        return ischanged;
    }

    public void setIschanged(boolean ischanged) {
        this.ischanged = ischanged;
    }

    /** The debit as written back to the line. */
    public BigDecimal getRealDebit() {
        return debit;
    }

    /** The credit as written back to the line. */
    public BigDecimal getRealCredit() {
        return credit;
    }

    /** The amount as written back to the line. */
    public BigDecimal getRealSummoney() {
        return summoney;
    }
}
