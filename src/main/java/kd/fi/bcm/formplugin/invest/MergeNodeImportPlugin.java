package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * The import of the merge node settings (bcm_mergesetentity: where a merge node's data comes from) started from
 * the relation search page (nodeimport). A row whose merge data source is none of the sources the consolidation
 * reads (MergeDataSourceEnum) is refused; the others are saved.
 */
public class MergeNodeImportPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<ImportBillData> valid = new ArrayList<>(rowdatas.size());
        for (ImportBillData bill : rowdatas) {
            JSONObject data = bill.getData();
            String source = data.getString("mergedatasource");
            boolean known = false;
            for (MergeDataSourceEnum value : MergeDataSourceEnum.values()) {
                known |= value.getIndex().equals(source);
            }
            if (!known) {
                logger.log(bill.getStartIndex(), String.format(ResManager.loadKDString("合并数据来源“%s”不存在。",
                        "MergeNodeImportPlugin_0", "fi-bcm-formplugin"), source == null ? "" : source)).fail();
                continue;
            }
            valid.add(bill);
        }
        return super.save(valid, logger);
    }
}
