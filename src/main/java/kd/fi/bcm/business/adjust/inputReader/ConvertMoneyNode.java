package kd.fi.bcm.business.adjust.inputReader;

/**
 * The amounts of an adjustment line after conversion, with the amounts before conversion
 * (getCvtBeforMoneyNode) they are converted from at the node's rate.
 */
public class ConvertMoneyNode extends CurrencyMoneyNode {

    private final CurrencyMoneyNode cvtBeforMoneyNode = new CurrencyMoneyNode();

    private boolean autoGainNewRate;

    public CurrencyMoneyNode getCvtBeforMoneyNode() {
        return cvtBeforMoneyNode;
    }

    /**
     * Whether a node without a rate takes the rate its converted and before amounts give.
     */
    public boolean isAutoGainNewRate() {
        return autoGainNewRate;
    }

    public void setAutoGainNewRate(boolean autoGainNewRate) {
        this.autoGainNewRate = autoGainNewRate;
    }

    @Override
    public void clear() {
        super.clear();
        cvtBeforMoneyNode.clear();
    }
}
