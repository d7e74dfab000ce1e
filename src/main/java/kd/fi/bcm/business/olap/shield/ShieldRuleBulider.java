package kd.fi.bcm.business.olap.shield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Aggregation shield rules of a model: a stored member may shield its data from aggregation along
 * other dimensions. A member's rule (bcm_aggshieldruledis: member, rule) points to a
 * bcm_aggshieldrule whose rule text lists the shielded dimension numbers.
 */
public class ShieldRuleBulider {

    private final long modelId;

    public ShieldRuleBulider(Object modelId) {
        this.modelId = LongUtil.toLong(modelId);
    }

    /** The dimensions a member of the dimension may shield: every other dimension of the model, by number. */
    public List<ComboItem> getComboItem(String dimensionId) {
        long dimId = LongUtil.toLong(dimensionId);
        List<ComboItem> items = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            if (dim.getLong("id") != dimId) {
                items.add(new ComboItem(new LocaleString(dim.getString("name")), dim.getString("number")));
            }
        }
        return items;
    }

    /** The shield rule text of the member, null when it has none. Member ids are unique, so the dimension needs no filter. */
    public static String getRuleStrByMem(String dimensionId, Object memberId) {
        DynamicObject dis = QueryServiceHelper.queryOne("bcm_aggshieldruledis", "rule.rule",
                new QFilter[]{new QFilter("member", "=", LongUtil.toLong(memberId))});
        return dis == null ? null : dis.getString("rule.rule");
    }
}
