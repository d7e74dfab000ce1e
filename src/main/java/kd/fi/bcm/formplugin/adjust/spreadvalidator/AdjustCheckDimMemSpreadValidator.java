/*
 * Checks the members of every entry line: the account must hold amounts (not text, date or
 * enumeration) and must not be calculated, and MyCompany must not be a system variable. For each
 * line, the adjustment's common members (scenario, year, period, and the merge node when it has no
 * spread column) are overlaid by the line's own members, and the three checks then run in turn,
 * each able to add an error on the row.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

/**
 * Checks the members of each entry line (common members plus the line's own): the account must take
 * amounts and not be calculated, and MyCompany may hold no system variable.
 */
public class AdjustCheckDimMemSpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        Map<String, Long> commonMemMap = getCommonMemMap();
        iterator(row -> {
            // A fresh copy is made per row so that one line's members never carry over to the
            // next; a line member replaces a common member with the same key.
            Map<String, Long> dimMemMap = new HashMap<>(commonMemMap);
            dimMemMap.putAll(getRowDimDataFromCache(row));
            // The checks are chained with &&, so the first failure stops the rest and a line gets
            // at most one error: a text account that is also calculated is reported only as text.
            boolean isSuccess = checkAccountType(row, dimMemMap.get("Account"))
                    && checkMycompanyVar(row, dimMemMap)
                    && checkAccountCalc(row, dimMemMap.get("Account"));
        });
    }

    /**
     * Text, date and enumeration accounts take no amounts.
     */
    protected boolean checkAccountType(Integer row, Long accountId) {
        IDNumberTreeNode account = findAccount(accountId);
        // An account that is absent from the line, not found in the tree, or without a datatype
        // passes this check.
        if (account == IDNumberTreeNode.NotFoundTreeNode || account.getProperty("datatype") == null) {
            return true;
        }
        String dataType = account.getProperty("datatype").toString();
        if (DataTypeEnum.TXT.index.equals(dataType) || DataTypeEnum.DATETP.index.equals(dataType)
                || DataTypeEnum.ENUMTP.index.equals(dataType)) {
            addErrorMessage(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
                    "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin"), account.getNumber(),
                    DataTypeEnum.getDataTypeEnumByIndex(dataType).getName()));
            return false;
        }
        return true;
    }

    /**
     * Calculated accounts take no amounts.
     */
    protected boolean checkAccountCalc(Integer row, Long accountId) {
        IDNumberTreeNode account = findAccount(accountId);
        // Only a property equal to Boolean.TRUE fails; null or any other value passes.
        if (account != IDNumberTreeNode.NotFoundTreeNode && Boolean.TRUE.equals(account.getProperty("iscaltype"))) {
            addErrorMessage(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
                    "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin"), account.getNumber(),
                    ResManager.loadKDString("计算类", "RptAdjustTemplateEditPlugin_46", "fi-bcm-formplugin")));
            return false;
        }
        return true;
    }

    /**
     * A system variable cannot stand as the MyCompany member of an entry line.
     */
    protected boolean checkMycompanyVar(Integer row, Map<String, Long> dimMemMap) {
        Long myCompanyId = dimMemMap.get(DimTypesEnum.MYCOMPANY.getNumber());
        // A line with no MyCompany member, in its own cells or among the common members, passes.
        if (myCompanyId == null) {
            return true;
        }
        IDNumberTreeNode node = MemberReader.findMemberById(getModelNum(), "bcm_mycompanymembertree", myCompanyId);
        // The member is refused when its number is one that SystemVarsEnum knows.
        if (node != IDNumberTreeNode.NotFoundTreeNode && SystemVarsEnum.getByNumber(node.getNumber()) != null) {
            addErrorMessage(row, ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_54", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    private IDNumberTreeNode findAccount(Long accountId) {
        // A null id yields NotFoundTreeNode without a lookup, which both account checks treat as
        // passing.
        return accountId == null ? IDNumberTreeNode.NotFoundTreeNode
                : MemberReader.findMemberById(getModelNum(), "bcm_accountmembertree", accountId);
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDimMemSpreadValidator";
    }
}
