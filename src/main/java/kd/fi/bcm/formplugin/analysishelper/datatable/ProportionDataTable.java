package kd.fi.bcm.formplugin.analysishelper.datatable;

import java.math.BigDecimal;

/**
 * A row of the proportion table: an analysis member under a change member, its amount and its
 * share (percent) of the change member's total.
 */
public class ProportionDataTable {

    private String member;
    private String series;
    private BigDecimal money;
    private BigDecimal proportion;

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

    public BigDecimal getProportion() {
        return proportion;
    }

    public void setProportion(BigDecimal proportion) {
        this.proportion = proportion;
    }
}
