// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

public class McSchemeNoticeService {
    private static final McSchemeNoticeService INSTANCE = new McSchemeNoticeService();

    public static McSchemeNoticeService getInstance() {
        return INSTANCE;
    }

    public McSchemeNoticeBean get(Long id) {
        DynamicObject row = standin.Entities.load("epbs_mcschemenotice", id);
        return row == null ? null : new McSchemeNoticeBean(row);
    }
}
