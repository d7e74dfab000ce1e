package kd.fi.bcm.business.adjust.inputReader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The amounts of an adjustment line after conversion, with the amounts before conversion
 * (getCvtBeforMoneyNode) they are converted from at the node's rate.
 */
public class ConvertMoneyNode extends CurrencyMoneyNode {

    private final CurrencyMoneyNode cvtBeforMoneyNode = new CurrencyMoneyNode();

    private boolean autoGainNewRate;

    /** The amounts in the other currencies of the line (currency number to amounts, each at its own rate). */
    private final Map<String, CurrencyMoneyNode> otherMoneyNodeMap = new LinkedHashMap<>(4);

    /** The members of the line (dimension number to member id) the amounts are converted for. */
    private final Map<String, Long> dimComb = new HashMap<>(16);

    private String errorMsg;

    public CurrencyMoneyNode getOtherMoneyNode(String currencyNumber) {
        return otherMoneyNodeMap.computeIfAbsent(currencyNumber, k -> {
            CurrencyMoneyNode other = new CurrencyMoneyNode();
            other.setCurrencyNumber(k);
            return other;
        });
    }

    public Map<String, CurrencyMoneyNode> getOtherMoneyNodeMap() {
        return otherMoneyNodeMap;
    }

    public Map<String, Long> getDimComb() {
        return dimComb;
    }

    /** Why the amounts could not be converted, null when they were. */
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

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
        otherMoneyNodeMap.clear();
        dimComb.clear();
        errorMsg = null;
    }
}
