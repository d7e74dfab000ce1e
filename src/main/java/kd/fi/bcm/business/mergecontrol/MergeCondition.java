/*
 * Carries the answers from the confirm dialogs to the consolidation code as a serialisable object:
 * int radio values, the parent currency number and a confirmed flag. It holds no logic; a value
 * stays as the dialogs set it, with ints at 0, the currency null and confirmed false until then.
 * MergeControlHelper.execMerge reads only the scope of all these.
 */
package kd.fi.bcm.business.mergecontrol;

import java.io.Serializable;

/**
 * The choices made before a consolidation run: what to do with results already there (merge,
 * check, calculation and conversion rules, the eliminations) as the confirm dialogs' radio
 * values, the scope of organisations, and the currency of the parent (PC).
 */
public class MergeCondition implements Serializable {

    /**
     * Kept fixed so serialised conditions can still be read back while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each int condition holds the dialog's radio value as given, with no range check, and stays 0
     * when never set.
     */
    private int mergeCondition;
    /**
     * In execMerge, 1 merges the fixed item's org with every org below it; any other value, 0
     * included, runs only that org's own merge-sum.
     */
    private int mergeScope;
    private int checkCondition;
    private int ecRuleCondition;
    private int pcRuleCondition;
    private int invElimCondition;
    private int intrElimCondition;
    private int commonPaperElimCondition;
    private int interCheckCondition;
    /**
     * Null until set; the class does not check it against any currency.
     */
    private String pcCurrencyNumber;
    /**
     * False until set, so a new condition counts as unanswered.
     */
    private boolean confirmed;

    public void setMergeCondition(int mergeCondition) {
        this.mergeCondition = mergeCondition;
    }

    public int getMergeCondition() {
        return mergeCondition;
    }

    public int getMergeScope() {
        return mergeScope;
    }

    public void setMergeScope(int mergeScope) {
        this.mergeScope = mergeScope;
    }

    public int getCheckCondition() {
        return checkCondition;
    }

    public void setCheckCondition(int checkCondition) {
        this.checkCondition = checkCondition;
    }

    public int getEcRuleCondition() {
        return ecRuleCondition;
    }

    public void setEcRuleCondition(int ecRuleCondition) {
        this.ecRuleCondition = ecRuleCondition;
    }

    public int getPcRuleCondition() {
        return pcRuleCondition;
    }

    public void setPcRuleCondition(int pcRuleCondition) {
        this.pcRuleCondition = pcRuleCondition;
    }

    public int getInvElimCondition() {
        return invElimCondition;
    }

    public void setInvElimCondition(int invElimCondition) {
        this.invElimCondition = invElimCondition;
    }

    public int getIntrElimCondition() {
        return intrElimCondition;
    }

    public void setIntrElimCondition(int intrElimCondition) {
        this.intrElimCondition = intrElimCondition;
    }

    public int getCommonPaperElimCondition() {
        return commonPaperElimCondition;
    }

    public void setCommonPaperElimCondition(int commonPaperElimCondition) {
        this.commonPaperElimCondition = commonPaperElimCondition;
    }

    public int getInterCheckCondition() {
        return interCheckCondition;
    }

    public void setInterCheckCondition(int interCheckCondition) {
        this.interCheckCondition = interCheckCondition;
    }

    public String getPcCurrencyNumber() {
        return pcCurrencyNumber;
    }

    public void setPcCurrencyNumber(String pcCurrencyNumber) {
        this.pcCurrencyNumber = pcCurrencyNumber;
    }

    /**
     * Whether the user has answered the merge confirmation.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
