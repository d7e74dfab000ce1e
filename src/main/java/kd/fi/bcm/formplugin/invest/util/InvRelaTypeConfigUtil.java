package kd.fi.bcm.formplugin.invest.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Whether a kind of shareholding relation (InvRelaTypeEnum) is in use in a model: it is when the
 * model has an enabled relation type (bcm_invrelatype, relation category) of that number.
 */
public class InvRelaTypeConfigUtil {

    private final InvRelaTypeEnum type;

    private final boolean inUse;

    private InvRelaTypeConfigUtil(InvRelaTypeEnum type, boolean inUse) {
        this.type = type;
        this.inUse = inUse;
    }

    public InvRelaTypeEnum getType() {
        return type;
    }

    public boolean getInUse() {
        return inUse;
    }

    /** Each kind of relation by its type number, with whether the model uses it. */
    public static Map<String, InvRelaTypeConfigUtil> getInvRelaTypeConfig(long modelId) {
        Map<String, String> status = new LinkedHashMap<>(8);
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode()));
        for (DynamicObject row : QueryServiceHelper.query("bcm_invrelatype", InvRelationTypeConstant.getSelectFields(), new QFilter[]{filter})) {
            status.put(row.getString("number"), row.getString("status"));
        }
        Map<String, InvRelaTypeConfigUtil> config = new LinkedHashMap<>(8);
        for (InvRelaTypeEnum type : InvRelaTypeEnum.values()) {
            config.put(type.getType(), new InvRelaTypeConfigUtil(type,
                    InvRelationTypeConstant.StatusEnum.ENABLE.getCode().equals(status.get(type.getType()))));
        }
        return config;
    }
}
