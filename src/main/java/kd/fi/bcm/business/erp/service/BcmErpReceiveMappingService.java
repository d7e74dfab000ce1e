package kd.fi.bcm.business.erp.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
