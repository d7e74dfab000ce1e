package kd.fi.bcm.business.erp.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.erp.model.BcmERPReceiveMappingBean;

/**
 * The mappings of members received from the upstream ERP to the members of a model
 * (entity bcm_erpreceivemapping: model, dimnumber, entitynumber, tarid, strategynumber, optype).
 */
public class BcmErpReceiveMappingService {

    public static final String ENTITY = "bcm_erpreceivemapping";

    /** The ids of the model's members of the dimension that an ERP member is mapped to. */
    public Set<Long> getBcmERPMappingMemberIds(Long modelId, String dimNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimnumber", "=", dimNumber);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "tarid", new QFilter[]{filter})) {
            long tarId = row.getLong("tarid");
            if (tarId != 0L) {
                ids.add(tarId);
            }
        }
        return ids;
    }

    /** The model's saved mappings that pass the filter. */
    public List<BcmERPReceiveMappingBean> getBcmERPMappingBeanListByQFilter(long modelId, QFilter qFilter) {
        QFilter filter = new QFilter("model", "=", modelId);
        List<BcmERPReceiveMappingBean> beans = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,srcid,entitynumber,tarid,optype", new QFilter[]{filter, qFilter})) {
            beans.add(new BcmERPReceiveMappingBean(row));
        }
        return beans;
    }

    /** Sets the operation type of the mappings onto the targets. */
    public void updateMappingOpTypeByTarIds(List<Long> tarIds, String opType) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,optype", new QFilter[]{new QFilter("tarid", "in", tarIds)});
        for (DynamicObject row : rows) {
            row.set("optype", opType);
        }
        SaveServiceHelper.save(rows);
    }
}
