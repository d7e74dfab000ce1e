package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The debit and credit totals of one group of an adjustment entry's lines (or of the whole entry),
 * with the lines (sheet rows) they come from.
 */
public class AdjustBalanceCheckModel {

    private final String groupNum;

    private BigDecimal debitSum = BigDecimal.ZERO;

    private BigDecimal creditSum = BigDecimal.ZERO;

    private final List<Integer> rows = new ArrayList<>(8);

    public AdjustBalanceCheckModel(String groupNum) {
        this.groupNum = groupNum;
    }

    /** Adds a line's amounts (null counts as zero). */
    public void add(int row, BigDecimal debit, BigDecimal credit) {
        rows.add(row);
        debitSum = debitSum.add(debit == null ? BigDecimal.ZERO : debit);
        creditSum = creditSum.add(credit == null ? BigDecimal.ZERO : credit);
    }

    public String getGroupNum() {
        return groupNum;
    }

    public BigDecimal getDebitSum() {
        return debitSum;
    }

    public BigDecimal getCreditSum() {
        return creditSum;
    }

    public List<Integer> getRows() {
        return rows;
    }

    public boolean isBalance() {
        return debitSum.compareTo(creditSum) == 0;
    }
}
