/*
 * Looks up the execution record for a log batch id and parses the scheme configuration string
 * stored on it into an upload configuration bean.
 */
package kd.fi.bcm.formplugin.twotiererp.upload;

import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.service.ErpMcRptSchemeExecRecordService;
import kd.fi.bcm.business.erp.upload.ErpUploadSchemeConfigHelper;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;

/**
 * 描述: 上传执行日志列表插件。
 */
public class BcmErpUploadLogListPlugin extends AbstractBcmErpLogListPlugin {

    @Override
    protected ErpUploadSchemeConfigBean getConfig(Long batchId){
        McRptSchemeExecuteRecordBean executeRecordBean = ErpMcRptSchemeExecRecordService.getInstance().get(batchId);
        // A batch id with no execution record yields null instead of a parsed configuration.
        if (executeRecordBean==null){
            return null;
        }
        String config = executeRecordBean.getConfig();
        return ErpUploadSchemeConfigHelper.getConfigBean(config);
    }
}
