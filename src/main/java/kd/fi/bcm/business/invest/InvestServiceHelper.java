package kd.fi.bcm.business.invest;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;

/**
 * Investment settings of a model.
 */
public class InvestServiceHelper {

    private InvestServiceHelper() {
    }

    /**
     * The model's investment change types by number, in their sequence.
     */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(long modelId) {
        Map<String, ChangeTypeModel> result = new LinkedHashMap<>(16);
        for (DynamicObject dy : QueryServiceHelper.query("bcm_invchangetype", "id,name,number,isdefault,change,dseq",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            result.put(dy.getString("number"), new ChangeTypeModel(dy));
        }
        return result;
    }
}
