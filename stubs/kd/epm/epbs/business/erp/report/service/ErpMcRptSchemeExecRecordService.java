// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.report.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;

/** Runs of report upload schemes (entity epbs_mcrptschemeexecrecord: id, model, config). */
public class ErpMcRptSchemeExecRecordService {
    private static final ErpMcRptSchemeExecRecordService INSTANCE = new ErpMcRptSchemeExecRecordService();

    public static ErpMcRptSchemeExecRecordService getInstance() {
        return INSTANCE;
    }

    public McRptSchemeExecuteRecordBean get(Long id) {
        DynamicObject row = standin.Entities.load("epbs_mcrptschemeexecrecord", id);
        return row == null ? null : new McRptSchemeExecuteRecordBean(row);
    }
}
