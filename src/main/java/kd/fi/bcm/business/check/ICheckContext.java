package kd.fi.bcm.business.check;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.Pair;

/**
 * What a reconciliation run works in: its parameters, the model, the templates that apply and
 * properties the steps keep under a key.
 */
public interface ICheckContext {

    CheckParam getCheckParam();

    Pair<Long, String> getModel();

    Map<String, List<CheckTmpl>> getCheckTmplMap();

    void putProperty(String key, Object value);

    Object getProperty(String key);

    /** Whether the run can go on: it has templates and detail organisations to check. */
    boolean isAvailable();

    /** Why the run can't go on (a failed result), or a success carrying the detail organisations. */
    CheckResult getCheckResult();

    /** The ids of the detail (leaf) organisations under the run's organisation. */
    Set<Long> getLeafEntitySet();

    /** The model's user-defined dimensions (bcm_dimension rows, in their order). */
    List<DynamicObject> getUserDefineDims();

    /** Whether the model has the my-company dimension. */
    boolean isSpptMyCompany();

    /** Whether the model has the data-sort dimension. */
    boolean isSpptDataSort();

    /** Whether the model has the multi-GAAP dimension. */
    boolean isSpptMultRule();
}
