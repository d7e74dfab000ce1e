// Stand-in for the formula engine's V-data fetch formula model (see VDataRowVo): a first-level column, a dimension of
// a model (with the members chosen for it) or a field of an extension model.
package kd.fi.bcm.business.vo;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;

public class VDataDimNodeVo extends VDataRowVo {

    private static final long serialVersionUID = 1L;

    private final MultiF7Results multiF7Results = new MultiF7Results();

    public VDataDimNodeVo(String type, String dimNum, String number) {
        super(type, dimNum, number);
    }

    /** The members chosen for a dimension, each with its scope; empty for a condition given as text. */
    public MultiF7Results getMultiF7Results() {
        return multiF7Results;
    }

    /** The chosen members as "number:scope" joined by ";", or the condition when no member is chosen. */
    @Override
    protected String conditionText() {
        if (multiF7Results.getList().isEmpty()) {
            return super.conditionText();
        }
        List<String> members = new ArrayList<>(multiF7Results.getList().size());
        for (MultiF7Result result : multiF7Results.getList()) {
            members.add(result.getNumber() + ":" + result.getScope());
        }
        return String.join(";", members);
    }
}
