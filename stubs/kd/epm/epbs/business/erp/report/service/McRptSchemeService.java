// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.report.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;

/** Report upload schemes (entity epbs_mcrptscheme: id, model, config). */
public class McRptSchemeService {
    private static final McRptSchemeService INSTANCE = new McRptSchemeService();

    public static McRptSchemeService getInstance() {
        return INSTANCE;
    }

    public McRptSchemeBean query(Long id) {
        DynamicObject row = standin.Entities.load("epbs_mcrptscheme", id);
        return row == null ? null : new McRptSchemeBean(row);
    }
}
