// Stand-in for the host platform's data rule result (kd.bos), written from its callers.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataRuleResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean needDimCtrl = true;
    private final List<DataRuleSingleResult> singleResultList = new ArrayList<>();

    public boolean isNeedDimCtrl() {
        return needDimCtrl;
    }

    public void setNeedDimCtrl(boolean needDimCtrl) {
        this.needDimCtrl = needDimCtrl;
    }

    public List<DataRuleSingleResult> getSingleResultList() {
        return singleResultList;
    }
}
