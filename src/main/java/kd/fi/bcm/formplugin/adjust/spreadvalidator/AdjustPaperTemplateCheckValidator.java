/*
 * Validates the rows of an adjustment entry sheet. dealValidate first runs checkData, which checks
 * that the common dimension members exist. checkData then checks each row's own members and its
 * debit and credit amounts. Next, for each row, dealValidate merges the common members with the
 * row's cached members and runs the label, account, company, leaf and calculation checks in a
 * short-circuit chain. Failures are recorded through addErrorMessage, keyed by row index, or -1
 * for sheet-wide problems.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 调整分录通用校验
 *
 */
public class AdjustPaperTemplateCheckValidator extends AdjustCheckDimMemSpreadValidator {

    @Override
    protected void dealValidate() {
        checkData();
        Map<String, Long> commonMemMap = getCommonMemMap();// 通用维度的数据
        // 年、情景、期间不参与下面的逐行校验
        commonMemMap.remove("Year");
        commonMemMap.remove("Scenario");
        commonMemMap.remove("Period");
        iterator(row -> {
            // The float scope lists dimensions whose member is a range rather than one member.
            // These dimensions are skipped by the label and leaf checks. An absent user object
            // yields an empty map, so nothing is skipped.
            Map<String, Long> floatScope = (Map<String, Long>) getCell(row, "floatscope")
                    .getUserObject("floatscope", new HashMap<>());
            // Each row gets a fresh copy of the common members, so row values never leak between
            // rows. putAll lets a row value replace a common value with the same key.
            Map<String, Long> dimMemMap = new HashMap<>(commonMemMap);
            dimMemMap.putAll(getRowDimDataFromCache(row));
            // Because of &&, only the first failing check runs to its error. Each row gets at most
            // one message from this chain.
            boolean isSuccess =
                    checkDimLabel(row,dimMemMap, floatScope)
                            && checkAccountType(row, dimMemMap.get("Account"))
                            && checkMycompanyVar(row, dimMemMap)
                            && checkDimMemIsLeaf(row,dimMemMap, floatScope)
                            && checkAccountCalc(row, dimMemMap.get("Account"));
        });
    }

    /**
     * 判断录入的维度成员是否是明细维度成员
     */
    protected boolean checkDimMemIsLeaf(Integer row, Map<String, Long> dimMemMap, Map<String, Long> floatScope) {
        // The process number decides whether a leaf Entity member is allowed.
        String processNum = getAdjustModel().getProcess();
        for (Map.Entry<String, Long> enrty : dimMemMap.entrySet()) {// 录入的维度成员
            String dimNum = enrty.getKey();
            if (floatScope.containsKey(dimNum) || "bcm_mergenode".equals(dimNum)) {
                continue;
            }
            IDNumberTreeNode dimTree = MemberReader.findMemberById(getModelNum(),
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), enrty.getValue());
            // A member that cannot be found is skipped here rather than reported.
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                continue;
            }
            // Worked cases: a leaf Entity under process DADJ or DEJE fails; a non-leaf Entity
            // passes under any process; a non-leaf member of any other dimension fails.
            if (dimTree.isLeaf()) {
                // DADJ和DEJE业务下不能选择明细组织
                if ("Entity".equals(dimNum) && ("DADJ".equals(processNum)
                        || "DEJE".equals(processNum))) {
                    this.addErrorMessage(row, ResManager
                            .loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。", "AdjustCheckDimMemSpreadValidator_3", "fi-bcm-formplugin"));
                    return false;
                }
            } else {
                if (!"Entity".equals(dimNum)) {
                    this.addErrorMessage(row, String.format(
                            ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s", "AdjustCheckDimMemSpreadValidator_4", "fi-bcm-formplugin"),
                            dimNum, dimTree.getName()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks every dimension of the model, not only the keys in the map. It stops at the first
     * dimension whose member has LABEL storage, so only that dimension is named in the error.
     */
    protected boolean checkDimLabel(Integer row, Map<String, Long> dimMemMap, Map<String, Long> floatScope) {
        for (Dimension dim : getSctx().getDimensions()) {
            if(floatScope.containsKey(dim.getNumber())){
                continue;
            }
            Long membId = dimMemMap.get(dim.getNumber());
            IDNumberTreeNode dimTree = MemberReader.findMemberById(getModelNum(), dim.getMembermodel(), membId);
            // The sentinel must be ruled out first, so getStorageType is only read from a real
            // node.
            if (IDNumberTreeNode.NotFoundTreeNode != dimTree && StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                this.addErrorMessage(row, String.format(AdjustCheckDimMemValidator.labelTextMessage(), dim.getName()));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验通用维度的数据
     */
    public boolean checkData() {
        // Names of common dimensions whose member lookup fails are gathered here and reported
        // together in one message at row -1. Year, Scenario, Period and the merge node are not
        // looked up.
        Set<String> comEtyDimSet = new HashSet<>(16);
        for (Map.Entry<String, Long> com : getCommonMemMap().entrySet()) {
            if (!DimTypesEnum.SCENARIO.getNumber().equals(com.getKey())
                    && !DimTypesEnum.YEAR.getNumber().equals(com.getKey())
                    && !DimTypesEnum.PERIOD.getNumber().equals(com.getKey())
                    && !"bcm_mergenode".equals(com.getKey())) {
                IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(com.getKey()), com.getValue());
                if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                    comEtyDimSet.add("bcm_mergenode".equals(com.getKey()) ? ResManager.loadKDString("合并节点", "AdjustCheckDataNotNullSpreadValidator_1", "fi-bcm-formplugin")
                            : getSctx().getDimensionByNumber(com.getKey()).getName());
                }
            }
        }
        // With a missing common member the per-row checks below are not reached.
        if (!comEtyDimSet.isEmpty()) {
            addErrorMessage(-1, ResManager.loadKDString("通用维度%s成员为空或者成员已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_0", "fi-bcm-formplugin", comEtyDimSet));
            return false;
        }

        // The amount check runs only for rows whose dimensions passed, so a row gets at most one
        // message from this pass.
        iterator(row -> {
            if (checkDimensionMemNotNull(row)) {
                checkBigDecimalValNotNull(row);
            }
        });
        return true;
    }

    /**
     * 判断录入的维度成员是否都存在于维度成员里
     */
    private boolean checkDimensionMemNotNull(Integer row) {
        // A float dimension passes if its cell's user object has a "dimscope" entry. Any other
        // dimension, except the merge node and Entity, must resolve to an existing member.
        Map<String, Long> floatScope = (Map<String, Long>) getCell(row, "floatscope")
                .getUserObject("floatscope", Maps.newHashMap());
        Set<String> sprEtyDimSet = new HashSet<>(16);
        for (Map.Entry<String, Long> com : getRowDimDataFromCache(row).entrySet()) {
            if (floatScope.containsKey(com.getKey())) {
                Cell dimCell = getCell(row, com.getKey());
                if (!dimCell.getUserObject().containsKey("dimscope")) {
                    sprEtyDimSet.add(getSctx().getDimensionByNumber(com.getKey()).getName());
                }
            } else if (!"bcm_mergenode".equals(com.getKey()) && !"Entity".equals(com.getKey())) {
                IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(com.getKey()), com.getValue());
                if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                    sprEtyDimSet.add(getSctx().getDimensionByNumber(com.getKey()).getName());
                }
            }
        }
        if (!sprEtyDimSet.isEmpty()) {
            addErrorMessage(row, ResManager.loadKDString("以下维度%s成员为空或者成员已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_2", "fi-bcm-formplugin", sprEtyDimSet));
            return false;
        }
        return true;
    }


    private boolean hasFormulaOrValue(Cell cell) {
        // A cell counts as filled if it has a formula or a value that is nonzero once converted.
        // So a debit of 0 with a credit of 100 passes.
        return cell.hasFormula() || !isZero(InvestUtils.convertToBigDecimal(cell.getValue()));
    }

    /**
     * 判断借方和贷方金额是否都存在值
     */
    private boolean checkBigDecimalValNotNull(Integer row) {
        Cell debit = getCell(row, "debit");
        Cell credit = getCell(row, "credit");
        // Example: debit 50 and credit 50 fails; debit 50 with an empty credit passes.
        if (hasFormulaOrValue(debit) && hasFormulaOrValue(credit)) {
            addErrorMessage(row, ResManager.loadKDString("借方和贷方不允许同时存在值。", "AdjustPaperTemplateCheckValidator_0", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }


    @Override
    protected boolean isEmpty4Value(int rowIndex) {
        Cell debitCell = getCell(rowIndex, "debit");
        Cell creditCell = getCell(rowIndex, "credit");
        // A row is empty only when both cells have no value and no formula. Here a stored 0 makes
        // the row non-empty, unlike in hasFormulaOrValue.
        if ((debitCell.getValue() == null && !debitCell.hasFormula())
                && (creditCell.getValue() == null && !creditCell.hasFormula())) {
            return true;
        }
        return false;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustPaperTemplateCheckValidator";
    }

}
