package kd.fi.bcm.formplugin.workingpaper.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * One data column of a workpaper template: its number, header text, position, the members of the
 * column dimensions (process, entity, currency, audit trial) and the column options (expand to
 * child entities, show as debit/credit pair, fill the entity from the merge control).
 */
public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String headerName;

    private int colIndex;

    private boolean displayChild;

    private String formula;

    private boolean loanShow;

    private boolean useDefault;

    /**
     * "0" debit column, "1" credit column of a debit/credit pair.
     */
    private String debitCredit;

    private Pair<Dimension, Member> process;

    private Pair<Dimension, Member> org;

    private Pair<Dimension, Member> currency;

    private Pair<Dimension, Member> auditTrial;

    public Column() {
    }

    public Column(String number, String headerName, int colIndex, boolean displayChild, String formula, boolean loanShow) {
        this.number = number;
        this.headerName = headerName;
        this.colIndex = colIndex;
        this.displayChild = displayChild;
        this.formula = formula;
        this.loanShow = loanShow;
    }

    public boolean hasFormula() {
        return formula != null && !formula.trim().isEmpty();
    }

    /**
     * The dimension/member pairs the column sets, those without a member left out.
     */
    public List<Pair<Dimension, Member>> getAllDimensionMemberPair() {
        List<Pair<Dimension, Member>> pairs = new ArrayList<>(4);
        for (Pair<Dimension, Member> pair : new Pair[]{process, org, currency, auditTrial}) {
            if (pair != null && pair.p1 != null && pair.p2 != null) {
                pairs.add(pair);
            }
        }
        return pairs;
    }

    /**
     * A deep copy, so members changed on the copy do not reach this column.
     */
    public Column copy() {
        return ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(this));
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public boolean getDisplayChild() {
        return displayChild;
    }

    public String getFormula() {
        return formula;
    }

    public boolean getLoanShow() {
        return loanShow;
    }

    public void setLoanShow(boolean loanShow) {
        this.loanShow = loanShow;
    }

    public boolean isUseDefault() {
        return useDefault;
    }

    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public Pair<Dimension, Member> getProcess() {
        return process;
    }

    public void setProcess(Pair<Dimension, Member> process) {
        this.process = process;
    }

    public Pair<Dimension, Member> getOrg() {
        return org;
    }

    public void setOrg(Pair<Dimension, Member> org) {
        this.org = org;
    }

    public Pair<Dimension, Member> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Dimension, Member> currency) {
        this.currency = currency;
    }

    public Pair<Dimension, Member> getAuditTrial() {
        return auditTrial;
    }

    public void setAuditTrial(Pair<Dimension, Member> auditTrial) {
        this.auditTrial = auditTrial;
    }
}
