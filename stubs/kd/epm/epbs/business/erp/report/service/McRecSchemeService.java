// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.report.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;

/** Report receive schemes (entity epbs_mcrecscheme: id, model, config). */
public class McRecSchemeService {
    private static final McRecSchemeService INSTANCE = new McRecSchemeService();

    public static McRecSchemeService getInstance() {
        return INSTANCE;
    }

    public List<McRecSchemeBean> query(QFilter filter) {
        List<McRecSchemeBean> beans = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("epbs_mcrecscheme", "id,model,config", new QFilter[] {filter})) {
            beans.add(new McRecSchemeBean(row));
        }
        return beans;
    }
}
