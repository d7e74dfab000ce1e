package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The import of the merge structure (bcm_mergestructinfo: parent org number, org number, whether and how the org is
 * merged into the parent) started from the relation search page (structimport), for the model the page hands on
 * (modelid). A row whose org or parent org is not an organisation of the model is refused; the others are saved
 * (the page then drops the structure it read, see mergestructimportdataback).
 */
public class MergeStructImportNewPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String modelNumber = MemberReader.findModelSNumberById(LongUtil.toLong(ctx.getOption().get("modelid")));
        List<ImportBillData> valid = new ArrayList<>(rowdatas.size());
        for (ImportBillData bill : rowdatas) {
            JSONObject data = bill.getData();
            String wrong = null;
            for (String field : new String[] {"orgpnumber", "orgnumber"}) {
                String number = data.getString(field);
                if (wrong == null && (number == null || MemberReader.findEntityMemberByNum(modelNumber, number) == IDNumberTreeNode.NotFoundTreeNode)) {
                    wrong = String.format(ResManager.loadKDString("组织“%s”不是当前体系的组织。", "MergeStructImportNewPlugin_0",
                            "fi-bcm-formplugin"), number == null ? "" : number);
                }
            }
            if (wrong != null) {
                logger.log(bill.getStartIndex(), wrong).fail();
                continue;
            }
            valid.add(bill);
        }
        return super.save(valid, logger);
    }
}
