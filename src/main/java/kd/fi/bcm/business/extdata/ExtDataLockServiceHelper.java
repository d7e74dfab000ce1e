/*
 * Finds the ids of the lock stages of a model whose extends model number matches the one in the
 * extend info.
 */
package kd.fi.bcm.business.extdata;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * Data locks of extended data: the lock stages (bcm_datalockscene) that seal an extends model.
 */
public class ExtDataLockServiceHelper {

    private ExtDataLockServiceHelper() {
    }

    public static Set<Long> getDataLockStageIds(long modelId, ExtendInfo extendInfo) {
        // The ids are collected into a set, so duplicates collapse and no order is kept; when
        // nothing matches, the set is empty.
        return QueryServiceHelper.query("bcm_datalockscene", "id", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("extmodel.number", "=", extendInfo.getExtModelNumber())}).stream().map(d -> d.getLong("id"))
                .collect(Collectors.toSet());
    }
}
