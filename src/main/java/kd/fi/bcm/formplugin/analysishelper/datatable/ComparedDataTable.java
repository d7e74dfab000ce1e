package kd.fi.bcm.formplugin.analysishelper.datatable;

import java.math.BigDecimal;

/**
 * A row of the comparison table: an analysis member under a change member, its amount, the
 * balance against the previous change member and that balance as a percentage of it.
 */
public class ComparedDataTable {

    private String member;
    private String series;
    private BigDecimal money;
    private BigDecimal balance;
    private BigDecimal variableProportion;

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public BigDecimal getMoney() {
        return money;
    }

    public void setMoney(BigDecimal money) {
        this.money = money;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getVariableProportion() {
        return variableProportion;
    }

    public void setVariableProportion(BigDecimal variableProportion) {
        this.variableProportion = variableProportion;
    }
}
