package kd.fi.bcm.formplugin.impexport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin.AdjustBillResult;
import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin.AdjustDataImpModel;
import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin.AdjustImpModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/**
 * Checks the adjustments of an import one at a time (start ... end): the header, the base data of
 * the header and of each line (resolved, and not among the members found unusable while they were
 * loaded, addErrorMsg) and the lines as a whole. A fault of the header fails the adjustment:
 * removeFailAdjust takes it out of the import and getFailBillResults reports it. A fault of a line
 * is written on the line as its "error" field, which fails the adjustment when it is converted.
 */
public class AdjustImportValidator {

    private static final String ERROR = "error";

    /** The business types of the model (BusinessTypeEnum names). */
    private final Set<String> bussinessTypes = new HashSet<>(16);

    /** Messages of the unusable members, by member entity and id. */
    private final Map<String, String> memberErrors = new HashMap<>(16);

    private final List<AdjustBillResult> failBillResults = new ArrayList<>(16);

    private final Set<String> failNumbers = new HashSet<>(16);

    private AdjustImpModel adjust;

    private final StringBuilder headErrors = new StringBuilder();

    private boolean merge;

    public AdjustImportValidator(SchemeContext sctx) {
        AdjustModelUtil.getBussinessType(sctx.getModel(), false).forEach(type -> bussinessTypes.add(type.p2));
    }

    /**
     * Marks a member of the member entity as unusable, with the message to report where it is used.
     */
    public void addErrorMsg(String entity, long memberId, String msg) {
        memberErrors.put(entity + "|" + memberId, msg);
    }

    public void start(AdjustImpModel adjust) {
        this.adjust = adjust;
        headErrors.setLength(0);
        merge = false;
    }

    /**
     * The header's number must be given and its business type must be one of the model's.
     */
    public void validatorSingleHead() {
        if (StringUtils.isBlank(adjust.getNumber())) {
            headErrors.append(ResManager.loadKDString("分录编码为空。", "AdjustImportValidator_0", "fi-bcm-formplugin", new Object[0]));
        }
        Object bussnesstype = adjust.getSingleFields().get("bussnesstype");
        BusinessTypeEnum type = bussnesstype == null || !bussinessTypes.contains(bussnesstype.toString()) ? null
                : BusinessTypeEnum.searchByName(bussnesstype.toString());
        if (type == null) {
            headErrors.append(String.format(ResManager.loadKDString("业务类型%s不存在。", "AdjustImportValidator_1", "fi-bcm-formplugin", new Object[0]),
                    bussnesstype == null ? "" : bussnesstype));
        } else {
            merge = OrgRelaProcessMembPool.isRelaProcess(type.getProcessNumber());
        }
    }

    /**
     * Whether the current adjustment posts to a process of an org relation, so that its lines name
     * the org their data is stored under (olaporg).
     */
    public boolean isMerge() {
        return merge;
    }

    public void validatorBaseDataToHead(String key, ImpBaseDataModel value) {
        String error = checkBaseData(value);
        if (error != null) {
            headErrors.append(error);
        }
    }

    public void validatorBaseDataToBody(AdjustDataImpModel line, String key, ImpBaseDataModel value) {
        String error = checkBaseData(value);
        if (error != null) {
            Object old = line.getSingleFields().get(ERROR);
            line.putSingeFields(ERROR, old == null ? error : old + error);
        }
    }

    /**
     * The message of a base data that is given but not found in the model, or is unusable; null
     * when it is fine.
     */
    private String checkBaseData(ImpBaseDataModel value) {
        if (StringUtils.isNotEmpty(value.getNumber()) && value.getId() == 0L) {
            return String.format(ResManager.loadKDString("%s不存在。", "AdjustImportValidator_2", "fi-bcm-formplugin", new Object[0]),
                    value.getDataEntityNumber() + ":" + value.getNumber());
        }
        return memberErrors.get(value.getDataEntityNumber() + "|" + value.getId());
    }

    /**
     * The adjustment must have lines.
     */
    public void validatorEntryDataBatch() {
        if (adjust.getAdjustDataImpModels().isEmpty()) {
            headErrors.append(ResManager.loadKDString("分录行为空。", "AdjustImportValidator_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Closes the current adjustment: with a fault of its header it is reported as failed.
     */
    public void end() {
        if (headErrors.length() == 0) {
            return;
        }
        AdjustBillResult result = new AdjustBillResult();
        result.setNumber(adjust.getNumber());
        result.setIndex(adjust.getDindex());
        result.setData(adjust.getData());
        result.setSucess(false);
        result.setMessage(headErrors.toString());
        failBillResults.add(result);
        failNumbers.add(adjust.getNumber());
    }

    /**
     * Takes the failed adjustments out of the import (by number).
     */
    public void removeFailAdjust(Map<String, AdjustImpModel> num2AdjustModels) {
        num2AdjustModels.keySet().removeAll(failNumbers);
    }

    public List<AdjustBillResult> getFailBillResults() {
        return failBillResults;
    }
}
