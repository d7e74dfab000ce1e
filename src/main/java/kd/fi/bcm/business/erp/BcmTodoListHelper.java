package kd.fi.bcm.business.erp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ListReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.business.erp.transform.model.TreeReceiveModel;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;

/**
 * The to-do rows of a received batch: what the group handed out, as it arrived at the subsidiary
 * (epbs_mctodolist: tenant, batchid, strategy, entitynumber, dataid, number, name, parentid,
 * shortnumber, cslscheme, modifytime).
 */
public final class BcmTodoListHelper {

    public static final String ENTITY = "epbs_mctodolist";
    private static final String FIELDS = "dataid,number,name,parentid,shortnumber,cslscheme,modifytime";

    private BcmTodoListHelper() {
    }

    /** The dimensions of the batch (the scheme's dimension snapshot). */
    public static List<DimReceiveModel> queryDimensionToDoList(String tenantId, Long batchId) {
        List<DimReceiveModel> list = new ArrayList<>(16);
        for (DynamicObject row : query(tenantId, batchId, BcmERPMappingViewEnum.DIMENSION.getStrategyNumber(), null)) {
            DimReceiveModel model = fill(new DimReceiveModel(), row);
            model.setShortNumber(row.getString("shortnumber"));
            list.add(model);
        }
        return list;
    }

    /** The flat rows of the batch handed out under the strategy. */
    public static List<ListReceiveModel> queryListToDoList(String tenantId, Long batchId, String strategyNumber) {
        List<ListReceiveModel> list = new ArrayList<>(16);
        for (DynamicObject row : query(tenantId, batchId, strategyNumber, null)) {
            list.add(fill(new ListReceiveModel(), row));
        }
        return list;
    }

    /** The members of the batch of the member entity (e.g. bcm_entitymembertree, bcm_userdefinedmembertree#UD1). */
    public static List<TreeReceiveModel> queryDimMemToDoList(String tenantId, Long batchId, String entityNumber) {
        return queryTree(tenantId, batchId, BcmERPMappingViewEnum.MEMBER.getStrategyNumber(), entityNumber);
    }

    /** The properties of the batch of one dimension (entity bcm_definedpropertyvalue#dimension number). */
    public static List<TreeReceiveModel> queryDimPropertyToDoList(String tenantId, Long batchId, String entityNumber) {
        return queryTree(tenantId, batchId, BcmERPMappingViewEnum.DIM_PROPERTY.getStrategyNumber(), entityNumber);
    }

    private static List<TreeReceiveModel> queryTree(String tenantId, Long batchId, String strategyNumber, String entityNumber) {
        List<TreeReceiveModel> list = new ArrayList<>(16);
        for (DynamicObject row : query(tenantId, batchId, strategyNumber, entityNumber)) {
            TreeReceiveModel model = fill(new TreeReceiveModel(), row);
            model.setParentId(row.getLong("parentid"));
            model.setCslSchemeId(row.getLong("cslscheme"));
            list.add(model);
        }
        return list;
    }

    private static <T extends ReceiveModel> T fill(T model, DynamicObject row) {
        model.setId(row.getLong("dataid"));
        model.setNumber(row.getString("number"));
        model.setName(row.getString("name"));
        model.setSourceModifyTime(row.getDate("modifytime"));
        return model;
    }

    private static List<DynamicObject> query(String tenantId, Long batchId, String strategyNumber, String entityNumber) {
        QFilter filter = new QFilter("batchid", "=", batchId);
        filter.and("tenant", "=", tenantId);
        filter.and("strategy", "=", strategyNumber);
        if (entityNumber != null) {
            filter.and("entitynumber", "=", entityNumber);
        }
        return QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), "number");
    }
}
