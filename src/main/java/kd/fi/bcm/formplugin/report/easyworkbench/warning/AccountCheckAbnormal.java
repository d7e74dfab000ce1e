/*
 * Builds the reconciliation-exception warning card for the report workbench. Fixed Chinese
 * resource text and colours describe the card, getCount gives its badge number and gotoDetail
 * opens the check main page. getCount widens the selected organisations to include their children
 * and keeps only the non-leaf entities of the scheme's model. It then counts matching check
 * records for the scheme's scenario, year and period. gotoDetail passes the same scheme
 * dimensions, the chosen organisation and a translated scope code to the form it opens, and
 * mapOrgScopeToCheckScope is a stateless helper.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.warning;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.EasyReportWorkBenchPlugin;

/**
 * 对账异常
 *
 */
public class AccountCheckAbnormal implements IWarningCenter {

    @Override
    public String getName() {
        return ResManager.loadKDString("对账异常", "AccountCheckAbnormal_1", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public String getDescription() {
        return ResManager.loadKDString("对账过程出现异常数据，请及时排查并处理", "AccountCheckAbnormal_2", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public String getBackColor() {
        return "#FFF7E6";
    }

    @Override
    public String getNameForeColor() {
        return "#FA8C16";
    }

    @Override
    public int getCount(DynamicObject scheme, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, long stageId) {
        // A missing scheme or an empty organisation map yields zero before any member lookup or
        // query runs.
        if (scheme == null || orgChildIdsMap == null || orgChildIdsMap.isEmpty()) {
            return 0;
        }
        // Each key and all of its children go into one set, so an id that appears as both a parent
        // and a child is counted once; for {10:{11,12}, 11:{13}} the set is {10,11,12,13}.
        Set<Long> entityIds = new HashSet<>(orgChildIdsMap.size() * 2);
        for (Map.Entry<Long, Set<Long>> entry : orgChildIdsMap.entrySet()) {
            entityIds.add(entry.getKey());
            entityIds.addAll(entry.getValue());
        }
        long modelId = scheme.getLong("model.id");
        Set<Long> mergeEntityIds = new HashSet<>(entityIds.size());
        // Only entities whose member node exists in the model and has children are kept, so leaf
        // organisations never contribute records. Unknown ids are dropped whether the reader
        // returns null or the NotFoundTreeNode marker.
        for (Long orgId : entityIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf()) {
                mergeEntityIds.add(orgId);
            }
        }
        // Returning here keeps the query from running with an empty in-list.
        if (mergeEntityIds.isEmpty()) {
            return 0;
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scene", "=", scheme.getLong("scenario.id"));
        qfBuilder.add("year", "=", scheme.getLong("year.id"));
        qfBuilder.add("period", "=", scheme.getLong("period.id"));
        qfBuilder.and("createtype", "=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
        qfBuilder.add("entity.id", "in", mergeEntityIds);
        qfBuilder.add("status", "=", String.valueOf(1));
        // Only ids are fetched because the result is used solely for its size.
        DynamicObjectCollection checkRecords = QueryServiceHelper.query("bcm_checkrecord", "id", qfBuilder.toArray());
        return checkRecords.size();
    }

    @Override
    public void gotoDetail(AbstractBaseFormPlugin plugin, DynamicObject scheme, DynamicObject org, String orgScope, long stageId) {
        // Without a scheme no form is opened.
        if (scheme == null) {
            return;
        }
        Long modelId = scheme.getLong("model.id");
        Long cslschemeId = scheme.getLong("cslscheme.id");
        Long scenarioId = scheme.getLong("scenario.id");
        Long yearId = scheme.getLong("year.id");
        Long periodId = scheme.getLong("period.id");
        Long currencyId = scheme.getLong("currency.id");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_checkmainpage");
        XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), param);
        param.setShowFullScreen(true);
        // This branch runs after setMainNewTabPage, so for the workbench plugin its app id and
        // new-browser-page show type are the values left on param.
        if (plugin instanceof EasyReportWorkBenchPlugin) {
            param.setAppId(plugin.getBizAppId());
            param.getOpenStyle().setShowType(ShowType.NewBrowserPage);
            changeUserselect(plugin, scheme, org);
        }
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("cslscheme", cslschemeId);
        param.setCustomParam("scenarioId", scenarioId);
        param.setCustomParam("yearId", yearId);
        param.setCustomParam("periodId", periodId);
        if (org != null) {
            Long orgId = org.getLong("id");
            // The organisation is passed as a JSON object holding the id as a string, the member
            // number and the member name under the zh_CN key. It is omitted when the model has no
            // such member.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (orgNode != null && orgNode != IDNumberTreeNode.NotFoundTreeNode) {
                JSONObject myorg = new JSONObject();
                myorg.put("id", String.valueOf(orgId));
                myorg.put("number", orgNode.getNumber());
                JSONObject nameObj = new JSONObject();
                nameObj.put("zh_CN", orgNode.getName());
                myorg.put("name", nameObj);
                param.setCustomParam("myorg", myorg);
            }
        }
        String scope = mapOrgScopeToCheckScope(orgScope);
        param.setCustomParam("orgScope", scope);
        plugin.getView().showForm(param);
    }

    /**
     * Null and any unrecognised scope map to "10"; for example, "alllevel" becomes "50" and
     * "allleaf" becomes "90".
     */
    private String mapOrgScopeToCheckScope(String orgScope) {
        if (orgScope == null) {
            return "10";
        }
        switch (orgScope) {
            case "directlevel": return "30";
            case "alllevel":    return "50";
            case "allleaf":     return "90";
            default:            return "10";
        }
    }

}
