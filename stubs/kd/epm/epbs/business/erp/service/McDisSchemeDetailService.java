// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

/** What a distribution scheme hands out (entity epbs_mcdisschemedetail: scheme, strategy, dataid, entitynumber, config). */
public class McDisSchemeDetailService {
    private static final String ENTITY = "epbs_mcdisschemedetail";
    private static final McDisSchemeDetailService INSTANCE = new McDisSchemeDetailService();

    public static McDisSchemeDetailService getInstance() {
        return INSTANCE;
    }

    /** Replaces the scheme's rows of the strategy with the given ones. */
    public void saveNewList(Long schemeId, String strategy, List<McDisSchemeDetailSaveBean> details) {
        for (Object id : QueryServiceHelper.queryPrimaryKeys(ENTITY, new QFilter[] {
                new QFilter("scheme", "=", schemeId), new QFilter("strategy", "=", strategy)}, null, -1)) {
            standin.DataStore.get().remove(ENTITY, id);
        }
        for (McDisSchemeDetailSaveBean d : details) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", standin.DataStore.get().newId());
            row.put("scheme", schemeId);
            row.put("strategy", strategy);
            row.put("dataid", d.getDataId());
            row.put("entitynumber", d.getEntityNumber());
            row.put("config", d.getConfig());
            standin.DataStore.get().put(ENTITY, row);
        }
    }
}
