/*
 * Provides the scheme config for the ERP receive log list. The batch id is used as the id of a
 * receive scheme record, and that record's stored config string is converted to a config bean.
 * When no record matches, null is returned, and only the first match is used.
 */
package kd.fi.bcm.formplugin.twotiererp.upload;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.service.McRecSchemeService;
import kd.fi.bcm.business.erp.upload.ErpUploadSchemeConfigHelper;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;

/**
 * 上游ERP接收记录
 */
public class BcmErpReceiveLogListPlugin extends AbstractBcmErpLogListPlugin {

    @Override
    protected ErpUploadSchemeConfigBean getConfig(Long batchId) {
        List<McRecSchemeBean> mcRecSchemeBeanList = McRecSchemeService.getInstance().query(new QFilter("id", "=", batchId));
        if (mcRecSchemeBeanList.isEmpty()) {
            return null;
        }
        String config = mcRecSchemeBeanList.get(0).getConfig();
        return ErpUploadSchemeConfigHelper.getConfigBean(config);
    }
}
