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
 * The import of dynamic shareholding ratios (bcm_dynamicstockratio) started from the relation search page
 * (dyshareholdingimport). The closing ratios are the opening ratio plus the change, as the ratio calculation
 * keeps them; a row whose closing or confirmed closing ratio is not between 0 and 100 is refused, the others
 * are saved as live rows.
 */
public class InvDynamicStockRadioImportPlugin extends BatchImportPlugin {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<ImportBillData> valid = new ArrayList<>(rowdatas.size());
        for (ImportBillData bill : rowdatas) {
            JSONObject data = bill.getData();
            BigDecimal share = sum(data, "openscale", "changescale");
            BigDecimal confirmShare = sum(data, "confirmopenscale", "confirmchangescale");
            String wrong = wrongRatio(share, ResManager.loadKDString("期末股比", "InvDynamicStockRadioImportPlugin_0", "fi-bcm-formplugin"));
            if (wrong == null) {
                wrong = wrongRatio(confirmShare, ResManager.loadKDString("期末确认股比", "InvDynamicStockRadioImportPlugin_1",
                        "fi-bcm-formplugin"));
            }
            if (wrong != null) {
                logger.log(bill.getStartIndex(), wrong).fail();
                continue;
            }
            data.put("sharescale", share);
            data.put("confirmsharescale", confirmShare);
            if (data.get("status") == null) {
                data.put("status", "0");
            }
            data.put("isdelete", Boolean.FALSE);
            valid.add(bill);
        }
        return super.save(valid, logger);
    }

    private static BigDecimal sum(JSONObject data, String opening, String change) {
        BigDecimal open = data.getBigDecimal(opening);
        BigDecimal delta = data.getBigDecimal(change);
        return (open == null ? BigDecimal.ZERO : open).add(delta == null ? BigDecimal.ZERO : delta);
    }

    private static String wrongRatio(BigDecimal ratio, String name) {
        return ratio.signum() < 0 || ratio.compareTo(HUNDRED) > 0 ? String.format(ResManager.loadKDString(
                "%s必须在0到100之间。", "InvDynamicStockRadioImportPlugin_2", "fi-bcm-formplugin"), name) : null;
    }
}
