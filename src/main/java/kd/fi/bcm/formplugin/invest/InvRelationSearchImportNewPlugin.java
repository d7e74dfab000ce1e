package kd.fi.bcm.formplugin.invest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * The import of static shareholding relations (bcm_invrelation) started from the relation search page.
 * A row whose equity or confirmed ratio is not between 0 and 100 is refused; the others are saved as live
 * relations, the minority ratio taken as 100 less the confirmed one when the row gives none.
 */
public class InvRelationSearchImportNewPlugin extends BatchImportPlugin {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<ImportBillData> valid = new ArrayList<>(rowdatas.size());
        for (ImportBillData bill : rowdatas) {
            JSONObject data = bill.getData();
            String wrong = wrongRatio(data, "equvscale", ResManager.loadKDString("权益比例", "InvRelationSearchImportNewPlugin_0",
                    "fi-bcm-formplugin"));
            if (wrong == null) {
                wrong = wrongRatio(data, "confirmscale", ResManager.loadKDString("确认比例", "InvRelationSearchImportNewPlugin_1",
                        "fi-bcm-formplugin"));
            }
            if (wrong != null) {
                logger.log(bill.getStartIndex(), wrong).fail();
                continue;
            }
            BigDecimal confirm = data.getBigDecimal("confirmscale");
            if (confirm != null && data.get("minconfirmscale") == null) {
                data.put("minconfirmscale", HUNDRED.subtract(confirm));
            }
            data.put("isdelete", Boolean.FALSE);
            valid.add(bill);
        }
        return super.save(valid, logger);
    }

    private static String wrongRatio(JSONObject data, String field, String name) {
        BigDecimal ratio = data.getBigDecimal(field);
        return ratio != null && (ratio.signum() < 0 || ratio.compareTo(HUNDRED) > 0) ? String.format(ResManager.loadKDString(
                "%s必须在0到100之间。", "InvRelationSearchImportNewPlugin_2", "fi-bcm-formplugin"), name) : null;
    }
}
