/*
 * Checks that an adjustment sheet's members and amounts are filled in. It first verifies that
 * every common dimension member still exists; if any is missing, one sheet-level error is reported
 * and no rows are checked. Otherwise each row accepted by needCheck goes through three checks in
 * order: the olap org column, the spread dimension members, then the amount columns. A row stops
 * at its first failure, and each failure adds an error against that row.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.fel.common.StringUtils;

public class AdjustCheckDataNotNullSpreadValidator extends AbstractSpreadValidator {

    /**
     * No preparation is needed; all data comes from the sheet and the adjustment model.
     */
    @Override
    protected void beforeValidate() {

    }

    @Override
    protected void dealValidate() {
        Set<String> comEtyDimSet = new HashSet<>(16);
        for (Map.Entry<String, Long> com : getCommonMemMap().entrySet()) {
            // A common value keyed bcm_mergenode is looked up as an Entity member but reported
            // under its own merge-node label.
            String dimNum = "bcm_mergenode".equals(com.getKey()) ? "Entity" : com.getKey();
            IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), com.getValue());

            // Missing members are collected by dimension name so that a single message lists all
            // of them.
            if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                comEtyDimSet.add("bcm_mergenode".equals(com.getKey()) ? ResManager.loadKDString("合并节点", "AdjustCheckDataNotNullSpreadValidator_1",
                        "fi-bcm-formplugin", new Object[0]) : getSctx().getDimensionByNumber(dimNum).getName());
            }
        }

        if (!comEtyDimSet.isEmpty()) {
            addErrorMessage(-1, ResManager.loadKDString("通用维%s成员为空或者成员已被删除，请检查。",
                    "AdjustCheckDataNotNullSpreadValidator_0", "fi-bcm-formplugin", new Object[]{comEtyDimSet}));
            return;
        }

        // Row checks run only after all common members are found.
        iterator(row -> {
            if (needCheck(row)) {
                // 依次校验，前一项不通过则不再继续
                boolean checked = checkOlapOrgValNotNull(row) && checkDimensionMemNotNull(row) && checkBigDecimalValNotNull(row);
            }
        });
    }

    /**
     * The olap org cell is required only when the model ignores the organization structure and the
     * sheet has an olaporg column.
     */
    private boolean checkOlapOrgValNotNull(Integer row) {
        if (!getAdjustModel().isIgnoreOrgStruct()) // 未忽略组织架构时不需要检查
        {
            return true;
        }

        Integer olapOrgIndex = getIndexMap().get("olaporg");
        if (olapOrgIndex == null) {
            return true;
        }

        Object olapOrg = getCell(row, "olaporg").getValue();
        // Both a null value and one whose string form is empty count as missing.
        if (olapOrg == null || StringUtils.isEmpty(olapOrg.toString())) {
            addErrorMessage(row, ResManager.loadKDString("“入库组织”不允许为空。", "AdjustCheckDataNotNullSpreadValidator_4",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * Each spread dimension except the merge node must hold a resolvable member id in its cell's
     * membid user object; names of all unresolved dimensions are reported together.
     */
    private boolean checkDimensionMemNotNull(Integer row) {

        Set<String> sprEtyDimSet = new HashSet<>(16);
        for (SpreadDimensionEntry sprDim : getAdjustModel().getSpreadDimensionEntries()) {
            if ("bcm_mergenode".equals(sprDim.getNumber())) { // 合并节点不参与
                continue;
            }

            IDNumberTreeNode memNode = BcmThreadCache.findNodeById(getModelNum(), sprDim.getDimension().getNumber(),
                    IDUtils.toLong2(getCell(row, sprDim.getDimension().getNumber()).getUserObject("membid")));
            if (IDNumberTreeNode.NotFoundTreeNode == memNode) {
                sprEtyDimSet.add(getSctx().getDimensionByNumber(sprDim.getDimension().getNumber()).getName());
            }
        }

        if (!sprEtyDimSet.isEmpty()) {
            addErrorMessage(row, ResManager.loadKDString("以下维度%s成员为空或者成员已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_2",
                    "fi-bcm-formplugin", new Object[]{sprEtyDimSet}));
            return false;
        }

        return true;
    }

    /**
     * Rows whose entryrowtype is 2 skip the amount check.
     */
    private boolean checkBigDecimalValNotNull(Integer row) {
        // The value is concatenated with an empty string, so a null cell becomes "null" and is not
        // skipped.
        if ("2".equals(getCell(row, "entryrowtype").getValue() + "")) {
            return true;
        }

        // A value counts as empty when isZero holds for its BigDecimal conversion.
        boolean isDValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "debit").getValue()));
        boolean isCValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "credit").getValue()));
        boolean isSumValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "summoney").getValue()));

        // 借贷只有一项有值且金额有值
        boolean isNotEmpty = (isDValueEmpty ^ isCValueEmpty) && !isSumValueEmpty;
        // 借,贷,金额都为空
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        // Valid base amounts are either all empty, or exactly one of debit and credit plus a sum.
        // For example, debit 100, empty credit and sum 100 pass, but debit 100 with credit 50
        // fails the XOR.
        boolean isUse = isNotEmpty || isAllEmpty;

        // In a multi-currency save, the pre-conversion amounts and each currency's converted
        // amounts must also form a valid pair.
        if (isMultiCurrencySave()) {

            boolean isRateValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "rate").getValue()));
            boolean isCvtBefDValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "cvtbeforedebit").getValue()));
            boolean isCvtBefCValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "cvtbeforecredit").getValue()));
            boolean isCvtBefSumEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "cvtbeforesummoney").getValue()));
            boolean isCvtBefAllEmpty = isCvtBefDValueEmpty && isCvtBefCValueEmpty && isCvtBefSumEmpty;
            boolean isCvtBefNotEmpty = (isCvtBefDValueEmpty ^ isCvtBefCValueEmpty) && !isCvtBefSumEmpty;

            // Allowed combinations are all empty before and after conversion, or a filled
            // pre-conversion amount with base amounts that are empty or filled with a nonzero
            // rate; any other combination fails.
            if (isCvtBefAllEmpty && isAllEmpty || isCvtBefNotEmpty && (isAllEmpty || isNotEmpty && !isRateValueEmpty)) {
                List<String> multipleCurrency = getMultipleCurrency(false);
                // Each currency from getMultipleCurrency(false) is checked through its suffixed
                // columns, and the first failing currency ends the loop.
                for (String dimMember : multipleCurrency) {
                    boolean isCvtDValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "debit_" + dimMember).getValue()));
                    boolean isCvtCValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "credit_" + dimMember).getValue()));
                    boolean isCvtSumValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "summoney_" + dimMember).getValue()));
                    boolean isRateEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "rate_" + dimMember).getValue()));
                    boolean isCvtAfterAllEmpty = isCvtDValueEmpty && isCvtCValueEmpty && isCvtSumValueEmpty;
                    boolean isCvtAfterNotEmpty = (isCvtDValueEmpty ^ isCvtCValueEmpty) && !isCvtSumValueEmpty;
                    // 折算前后都为空，或折算前有值且折算后为空或有值并带汇率
                    if (isCvtBefAllEmpty && isCvtAfterAllEmpty || isCvtBefNotEmpty && (isCvtAfterAllEmpty || isCvtAfterNotEmpty && !isRateEmpty)) {
                        continue;
                    }
                    isUse = Boolean.FALSE;
                    break;
                }
            } else {
                isUse = Boolean.FALSE;
            }
        }

        // A single amount-incomplete message is added per failing row.
        if (!isUse) {
            addErrorMessage(row, ResManager.loadKDString("金额数据不完整，请检查。", "AdjustCheckDataNotNullSpreadValidator_3",
                    "fi-bcm-formplugin", new Object[0]));
        }

        return isUse;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataNotNullSpreadValidator";
    }
}
