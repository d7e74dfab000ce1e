// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;

/** Distribution schemes (entity epbs_mcscheme: id, model, config). */
public class McSchemeService {
    private static final McSchemeService INSTANCE = new McSchemeService();

    public static McSchemeService getInstance() {
        return INSTANCE;
    }

    public McRptSchemeBean queryOne(Long id) {
        DynamicObject row = standin.Entities.load("epbs_mcscheme", id);
        return row == null ? null : new McRptSchemeBean(row);
    }
}
