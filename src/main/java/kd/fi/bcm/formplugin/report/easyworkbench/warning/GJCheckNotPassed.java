/*
 * Counts the enabled check results of the not-passed type for a scheme's model, scenario, year,
 * period and currency across a set of organizations. It also opens the check result list for
 * drill-down. getCount may first return zero when the current user must respect the flow status
 * and the fixed item's organization is not submitted. Otherwise it expands the organizations
 * through getOrgStoreId into stored member IDs and queries bcm_chkreport. For the DC and EC
 * currency members it keeps only reports in each organization's own currency; for any other
 * currency it counts every row returned. The fixed name, description and colours feed the panel
 * built by the interface's default methods.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.warning;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class GJCheckNotPassed implements IWarningCenter {
    @Override
    public String getName() {
        return ResManager.loadKDString("勾稽不通过", "GJCheckNotPassed_1", "fi-bcm-formplugin");
    }

    @Override
    public String getDescription() {
        return ResManager.loadKDString("勾稽校验未通过，存在未匹配差异项待处理", "GJCheckNotPassed_2", "fi-bcm-formplugin");
    }

    /**
     * Background of the whole panel; the name colour below also fills the dot label built in the
     * interface's getDotLabelAp.
     */
    @Override
    public String getBackColor() {
        return "#FFF1F0";
    }

    @Override
    public String getNameForeColor() {
        return "#F5222D";
    }

    @Override
    public int getCount(DynamicObject scheme, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, long stageId) {
        // A null scheme or an empty organization map yields zero, so the interface's
        // getFlexPanelAp builds no panel for this warning.
        if (scheme == null || orgChildIdsMap == null || orgChildIdsMap.isEmpty()) {
            return 0;
        }
        // The submit check runs only when this helper requires it for the current user, and on
        // that path fixedItem must be non-null.
        boolean checkMGStatus = BcmFunPermissionHelper.needCheckMGStatus(RequestContext.get().getCurrUserId(), scheme.getLong("model.id"));
        if (checkMGStatus) {
            // 这些组织未提交前，不提示数量
            McStatus mcStatus = McStatus.getMcStatus(scheme.getLong("model.id"), fixedItem.getEntityId(), scheme.getLong("scenario.id"), scheme.getLong("year.id"), scheme.getLong("period.id"));
            if (!mcStatus.getFlow().isSubmit()) {
                return 0;
            }
        }
        // Organization IDs become stored member IDs so that a shared node matches the rows saved
        // under its base node.
        Set<Long> orgStoreIds = getOrgStoreId(scheme.getLong("model.id"), orgChildIdsMap);
        QFBuilder qfBuilder = new QFBuilder("model", "=", scheme.getLong("model.id"));
        qfBuilder.add("scenario", "=", scheme.getLong("scenario.id"));
        qfBuilder.add("year", "=", scheme.getLong("year.id"));
        qfBuilder.add("period", "=", scheme.getLong("period.id"));
        qfBuilder.add("org", "in", orgStoreIds);
        // The result type is compared as the string form of the enum index, while the formula
        // status below is compared with the index itself.
        qfBuilder.add("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
        qfBuilder.add("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex());
        // A stage ID of zero or below leaves out the stage filter, so results from every stage are
        // counted.
        if (stageId > 0) {
            qfBuilder.add("chkformula.mulstage.fbasedataid.id", "=", stageId);
        }

        Map<Long, Long> orgCurrencyIdMap = new HashMap<>(orgStoreIds.size());
        String modelNumber = MemberReader.findModelNumberById(scheme.getLong("model.id"));
        kd.fi.bcm.common.cache.IDNumberTreeNode currency = MemberReader.findCurrencyMemberById(modelNumber, scheme.getLong("currency.id"));
        // DC and EC are matched by member number. For them the filter takes the set of all
        // organizations' own currencies, which can still pick up a report of one organization in
        // another organization's currency, so the rows are filtered again below.
        if ("DC".equals(currency.getNumber()) || "EC".equals(currency.getNumber())) {
            // 如果是DC或EC，只统计各组织自身币种的勾稽校验数量
            for (Long orgId : orgStoreIds) {
                // Each organization node's currency number is resolved to its currency member ID,
                // one entry per stored organization ID.
                kd.fi.bcm.common.cache.IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId);
                kd.fi.bcm.common.cache.IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(fixedItem.getModelNum(), orgNode.getCurrency());
                orgCurrencyIdMap.put(orgId, currencyNode.getId());
            }
            qfBuilder.add("currency", "in", orgCurrencyIdMap.values());
        } else {
            qfBuilder.add("currency", "=", scheme.getLong("currency.id"));
        }

        // Only id, org and currency are fetched, since these are all the matching below reads.
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "id,org,currency", qfBuilder.toArray());
        if (!"DC".equals(currency.getNumber()) && !"EC".equals(currency.getNumber())) {
            return chkReports.size();
        } else {
            Set<Long> ids = new HashSet<>(chkReports.size());
            for (DynamicObject chkReport : chkReports) {
                // A report counts only when its currency equals its own organization's currency.
                // For example, with A→10 and B→20, the rows (1,A,10), (2,A,20) and (3,B,20) leave
                // {1,3}, a count of 2.
                if (Objects.equals(orgCurrencyIdMap.get(chkReport.getLong("org")), chkReport.getLong("currency"))) {
                    ids.add(chkReport.getLong("id"));
                }
            }
            return ids.size();
        }
    }

    @Override
    public void gotoDetail(AbstractBaseFormPlugin plugin, DynamicObject scheme, DynamicObject org, String orgScope, long stageId) {
        // All filter values stay null unless the scheme exists and the user has permission on its
        // model. Without that permission even the model ID is reset, so only nulls are passed as
        // these parameters.
        Long modelId = null;
        Long cslSchemeId = null;
        Long scenarioId = null;
        Long yearId = null;
        Long periodId = null;
        Long currencyId = null;

        if (scheme != null) {
            modelId = scheme.getLong("model.id");
            boolean hasPerm = ModelPermHelper.hasModelPerm(modelId);
            if (hasPerm) {
                cslSchemeId = scheme.getLong("cslscheme.id");
                scenarioId = scheme.getLong("scenario.id");
                yearId = scheme.getLong("year.id");
                periodId = scheme.getLong("period.id");
                currencyId = scheme.getLong("currency.id");
            } else {
                modelId = null;
            }
        }

        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_chkspeechlist");
        XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), param);
        param.setShowFullScreen(true);
        param.setCustomParam("sourceFrom", "excel");
        param.setCustomParam("page", "reportlist");

        param.setCustomParam("model", modelId);
        param.setCustomParam("cslscheme", cslSchemeId);
        param.setCustomParam("scenario", scenarioId);
        param.setCustomParam("year", yearId);
        param.setCustomParam("period", periodId);
        param.setCustomParam("currency", currencyId);

        // A missing organization is passed as 0 rather than null.
        param.setCustomParam("org", org == null ? 0 : org.getLong("id"));
        // allleaf is passed on as alllevel; any other scope value, including null, goes through
        // unchanged.
        param.setCustomParam("orgScope", "allleaf".equals(orgScope) ? "alllevel" : orgScope);
        param.setCustomParam("stage", stageId);
        plugin.getView().showForm(param);
    }

    /**
     * 将组织及其下级的编号转成存储编号，共享节点取其基础节点
     */
    private static Set<Long> getOrgStoreId(long modelId, Map<Long, Set<Long>> orgChildIdsMap) {
        String modelCube = MemberReader.findModelNumberById(modelId);
        // Keys and their child sets are merged first, so an organization listed both as a key and
        // as a child is looked up once. For example, {1→{2,3}}, with 3 a shared node whose base is
        // 7, yields {1,2,7}.
        Set<Long> orgIds = new HashSet<>(orgChildIdsMap.size());
        for (Map.Entry<Long, Set<Long>> entry : orgChildIdsMap.entrySet()) {
            orgIds.add(entry.getKey());
            orgIds.addAll(entry.getValue());
        }
        Set<Long> storeIds = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = MemberReader.findEntityMemberById(modelCube, orgId);
            // IDs with no member node in the model are dropped from the result.
            if (node != null) {
                // A shared node without a base node keeps its own ID.
                if (node.isShare() && node.getBaseTreeNode() != null) {
                    storeIds.add(node.getBaseTreeNode().getId());
                } else {
                    storeIds.add(orgId);
                }
            }
        }
        return storeIds;
    }
}
