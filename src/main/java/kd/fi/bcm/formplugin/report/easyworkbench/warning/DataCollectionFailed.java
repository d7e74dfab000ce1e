/*
 * Supplies the warning card for failed data collection runs. getCount expands the selected
 * organisations to include their children and resolves each one to the id under which its data is
 * stored. It then counts failed collection execution records for the scheme's model, scenario,
 * year, period and currency. gotoDetail opens the collection list with the scheme dimensions,
 * organisation id and scope. getOrgStoreId is the stateless helper that does the id resolution.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.warning;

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
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.EasyReportWorkBenchPlugin;

/**
 * 数据采集失败
 *
 */
public class DataCollectionFailed implements IWarningCenter {

    @Override
    public String getName() {
        return ResManager.loadKDString("数据采集失败", "DataCollectionFailed_1", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public String getDescription() {
        return ResManager.loadKDString("数据采集过程发生失败，请检查源数据配置", "DataCollectionFailed_2", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public String getBackColor() {
        return "#FFF0F6";
    }

    @Override
    public String getNameForeColor() {
        return "#EB2F96";
    }

    @Override
    public int getCount(DynamicObject scheme, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, long stageId) {
        if (scheme == null || orgChildIdsMap == null || orgChildIdsMap.isEmpty()) {
            return 0;
        }
        // An organisation listed both as a key and as a child is kept once.
        Set<Long> orgIds = new HashSet<>(orgChildIdsMap.size() * 2);
        for (Map.Entry<Long, Set<Long>> entry : orgChildIdsMap.entrySet()) {
            orgIds.add(entry.getKey());
            orgIds.addAll(entry.getValue());
        }
        Set<Long> orgStoreIds = getOrgStoreId(scheme.getLong("model.id"), orgIds);
        // When no id resolves, the count is zero and the query is skipped.
        if (orgStoreIds.isEmpty()) {
            return 0;
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", scheme.getLong("model.id"));
        qfBuilder.add("scenario", "=", scheme.getLong("scenario.id"));
        qfBuilder.add("fy", "=", scheme.getLong("year.id"));
        qfBuilder.add("period", "=", scheme.getLong("period.id"));
        // Unlike the other counts here, this filter also includes the scheme's currency.
        qfBuilder.add("currency", "=", scheme.getLong("currency.id"));
        qfBuilder.add("org", "in", orgStoreIds);
        // Collect status is compared as the string form of the FAIL enum value.
        qfBuilder.add("collectstatus", "=", String.valueOf(CollectStatusEnum.FAIL.getValue()));
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_isschemeexecuterec", "id", qfBuilder.toArray());
        return records.size();
    }

    @Override
    public void gotoDetail(AbstractBaseFormPlugin plugin, DynamicObject scheme, DynamicObject org, String orgScope, long stageId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_isschemecollectlist2");

        XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), param);
        param.setShowFullScreen(true);

        if (plugin instanceof EasyReportWorkBenchPlugin) {
            param.setAppId(plugin.getBizAppId());
            param.getOpenStyle().setShowType(ShowType.NewBrowserPage);
            changeUserselect(plugin, scheme, org);
        }
        param.setCustomParam("page", "HomePage");
        // A null scheme does not stop the list from opening; only the dimension parameters are
        // left out.
        if (scheme != null) {
            param.setCustomParam("modelId", scheme.getLong("model.id"));
            param.setCustomParam("cslschemeId", scheme.getLong("cslscheme.id"));
            param.setCustomParam("scenarioId", scheme.getLong("scenario.id"));
            param.setCustomParam("yearId", scheme.getLong("year.id"));
            param.setCustomParam("periodId", scheme.getLong("period.id"));
            param.setCustomParam("currencyId", scheme.getLong("currency.id"));
        }
        if (org != null) {
            param.setCustomParam("orgId", org.getLong("id"));
        }
        param.setCustomParam("orgScope", orgScope);
        plugin.getView().showForm(param);
    }

    /**
     * Shared members are replaced by the id of their base member, so a shared node 21 whose base
     * is 20 contributes 20. If 20 is also selected, the set keeps it once.
     */
    private static Set<Long> getOrgStoreId(long modelId, Set<Long> orgIds) {
        String modelCube = MemberReader.findModelNumberById(modelId);
        Set<Long> storeIds = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelCube, orgId);
            // Ids for which the reader returns null are skipped.
            if (node == null) {
                continue;
            }
            // A shared node with no base node keeps its own id.
            if (node.isShare() && node.getBaseTreeNode() != null) {
                storeIds.add(node.getBaseTreeNode().getId());
            } else {
                storeIds.add(orgId);
            }
        }
        return storeIds;
    }

}
