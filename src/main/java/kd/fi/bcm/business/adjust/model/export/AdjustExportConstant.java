package kd.fi.bcm.business.adjust.model.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Pair;

/**
 * The columns an adjustment export can have: header (base) fields and amount fields, in display
 * order, each with its label and whether a new plan shows it.
 */
public class AdjustExportConstant {

    private static final String APP = "fi-bcm-business";

    private AdjustExportConstant() {
    }

    /**
     * Header field -> (label, shown); the default plan shows the main fields, otherwise only the
     * labels matter and nothing is pre-selected.
     */
    public static Map<String, Pair<String, Boolean>> getBaseFields(boolean isDefaultPlan) {
        Map<String, Pair<String, Boolean>> fields = new LinkedHashMap<>(16);
        fields.put("number", Pair.onePair(ResManager.loadKDString("分录编号", "AdjustExportConstant_0", APP), isDefaultPlan));
        fields.put("entity", Pair.onePair(ResManager.loadKDString("合并节点", "AdjustExportConstant_1", APP), isDefaultPlan));
        fields.put("bussnesstype", Pair.onePair(ResManager.loadKDString("业务类型", "AdjustExportConstant_2", APP), isDefaultPlan));
        fields.put("templatecatalog", Pair.onePair(ResManager.loadKDString("分录分类", "AdjustExportConstant_3", APP), isDefaultPlan));
        fields.put("status", Pair.onePair(ResManager.loadKDString("状态", "AdjustExportConstant_4", APP), isDefaultPlan));
        fields.put("description", Pair.onePair(ResManager.loadKDString("说明", "AdjustExportConstant_5", APP), false));
        fields.put("entrysource", Pair.onePair(ResManager.loadKDString("分录来源", "AdjustExportConstant_6", APP), false));
        fields.put("creator", Pair.onePair(ResManager.loadKDString("创建人", "AdjustExportConstant_7", APP), false));
        fields.put("createtime", Pair.onePair(ResManager.loadKDString("创建时间", "AdjustExportConstant_8", APP), false));
        fields.put("auditor", Pair.onePair(ResManager.loadKDString("审核人", "AdjustExportConstant_9", APP), false));
        fields.put("audittime", Pair.onePair(ResManager.loadKDString("审核时间", "AdjustExportConstant_10", APP), false));
        return fields;
    }

    /**
     * Amount field -> (label, shown by a new plan): debit and credit, the signed sum, the rate,
     * and the amounts before translation.
     */
    public static Map<String, Pair<String, Boolean>> getAmountFields() {
        Map<String, Pair<String, Boolean>> fields = new LinkedHashMap<>(8);
        fields.put("debit-credit", Pair.onePair(ResManager.loadKDString("借方/贷方", "AdjustExportConstant_11", APP), true));
        fields.put("summoney", Pair.onePair(ResManager.loadKDString("金额", "AdjustExportConstant_12", APP), false));
        fields.put("rate", Pair.onePair(ResManager.loadKDString("汇率", "AdjustExportConstant_13", APP), false));
        fields.put("cvtbefore", Pair.onePair(ResManager.loadKDString("折算前金额", "AdjustExportConstant_14", APP), false));
        return fields;
    }
}
