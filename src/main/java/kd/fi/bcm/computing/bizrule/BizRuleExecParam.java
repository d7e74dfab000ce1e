package kd.fi.bcm.computing.bizrule;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * Input of a business-rule run: the model and the dimension members (id and number) the rules run
 * on, plus extra member numbers that narrow a dimension.
 */
public class BizRuleExecParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelNumber;

    private final CommonParam commonParam = new CommonParam();

    /** Which rules the run executes. */
    private BizRuleExecuteTypeEnum executeType;

    /** The paper template the rules run for; empty when they run outside a paper. */
    private String paperTemplateNumber;

    /** How the run computes: "2" for a run started by hand from the rule screens. */
    private String calcTypeWay;

    public BizRuleExecParam(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public CommonParam getCommonParam() {
        return commonParam;
    }

    public String getModelNum() {
        return modelNumber;
    }

    public BizRuleExecuteTypeEnum getExecuteType() {
        return executeType;
    }

    public void setExecuteType(BizRuleExecuteTypeEnum executeType) {
        this.executeType = executeType;
    }

    public String getPaperTemplateNumber() {
        return paperTemplateNumber;
    }

    public void setPaperTemplateNumber(String paperTemplateNumber) {
        this.paperTemplateNumber = paperTemplateNumber;
    }

    public String getCalcTypeWay() {
        return calcTypeWay;
    }

    public void setCalcTypeWay(String calcTypeWay) {
        this.calcTypeWay = calcTypeWay;
    }

    /** The number of the run's organisation (Entity member); null when none is given. */
    public String getEntityNumber() {
        Pair<Long, String> entity = commonParam.getDimMemberPair("Entity");
        return entity == null ? null : entity.p2;
    }

    /** The number of the run's currency (Currency member); null when none is given. */
    public String getCurrencyNumber() {
        Pair<Long, String> currency = commonParam.getDimMemberPair("Currency");
        return currency == null ? null : currency.p2;
    }

    /**
     * Dimension number to member (id, number) pairs shared by all rules of a run.
     */
    public static class CommonParam implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<String, Pair<Long, String>> params = new LinkedHashMap<>(8);

        private final Map<String, String[]> externalParams = new LinkedHashMap<>(4);

        public void addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
            params.put(dimNumber, Pair.onePair(memberId, memberNumber));
        }

        public Pair<Long, String> getDimMemberPair(String dimNumber) {
            return params.get(dimNumber);
        }

        public Map<String, Pair<Long, String>> getParams() {
            return params;
        }

        public void addExternalCommParams(String dimNumber, String[] memberNumbers) {
            externalParams.put(dimNumber, memberNumbers);
        }
    }
}
