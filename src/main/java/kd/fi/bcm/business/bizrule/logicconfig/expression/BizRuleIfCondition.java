package kd.fi.bcm.business.bizrule.logicconfig.expression;

import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;

/**
 * One condition of a configured rule logic: how it joins the conditions before it, the dimension it tests, the kind
 * of condition, the method (=, <>, in, not in), the member number (or the comma list of numbers for in / not in) and
 * its priority, in the model given.
 */
public class BizRuleIfCondition {

    private LinkSymbolEnum linkSymbol;
    private SysDimensionEnum dimension;
    private String conditionNumber;
    private String conditionContentNumber;
    private String multiConditionContentNumber;
    private CheckMethodEnum method;
    private int priority;
    private long modelId;

    public LinkSymbolEnum getLinkSymbol() {
        return linkSymbol;
    }

    public void setLinkSymbol(LinkSymbolEnum linkSymbol) {
        this.linkSymbol = linkSymbol;
    }

    public SysDimensionEnum getDimension() {
        return dimension;
    }

    public void setDimension(SysDimensionEnum dimension) {
        this.dimension = dimension;
    }

    public String getConditionNumber() {
        return conditionNumber;
    }

    public void setConditionNumber(String conditionNumber) {
        this.conditionNumber = conditionNumber;
    }

    public String getConditionContentNumber() {
        return conditionContentNumber;
    }

    public void setConditionContentNumber(String conditionContentNumber) {
        this.conditionContentNumber = conditionContentNumber;
    }

    public String getMultiConditionContentNumber() {
        return multiConditionContentNumber;
    }

    public void setMultiConditionContentNumber(String multiConditionContentNumber) {
        this.multiConditionContentNumber = multiConditionContentNumber;
    }

    public CheckMethodEnum getMethod() {
        return method;
    }

    public void setMethod(CheckMethodEnum method) {
        this.method = method;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /** The member number(s) the condition compares with: the list for in / not in, else the single number. */
    public String getContent() {
        return method == CheckMethodEnum.INCLUDE || method == CheckMethodEnum.NOT_INCLUDE
                ? multiConditionContentNumber : conditionContentNumber;
    }
}
