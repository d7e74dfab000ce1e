package kd.fi.bcm.business.check;

import java.util.List;
import java.util.Map;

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
}
