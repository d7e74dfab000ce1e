package kd.fi.bcm.computing.bizrule;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * Input of a business-rule run: the model and the dimension members (id and number) the rules run
 * on, plus extra member numbers that narrow a dimension.
 */
public class BizRuleExecParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelNumber;

    private final CommonParam commonParam = new CommonParam();

    public BizRuleExecParam(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public CommonParam getCommonParam() {
        return commonParam;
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
