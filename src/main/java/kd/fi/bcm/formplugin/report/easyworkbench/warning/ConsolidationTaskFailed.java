/*
 * Drives the warning card for failed consolidation calculation tasks. getCount turns the selected
 * organisations and their children into member numbers of the scheme's model. It then counts merge
 * control status rows with calculate status "E" for the scheme's scenario, year and period.
 * gotoDetail saves a user selection built from the scheme, organisation and current user, and only
 * then opens the merge control list. Unlike the reconciliation card, every found entity counts
 * here, leaf or not.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.warning;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.EasyReportWorkBenchPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 合并任务执行失败
 *
 */
public class ConsolidationTaskFailed implements IWarningCenter {

    @Override
    public String getName() {
        return ResManager.loadKDString("合并计算任务执行失败", "ConsolidationTaskFailed_1", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public String getDescription() {
        return ResManager.loadKDString("合并计算任务执行失败，请检查配置后重试", "ConsolidationTaskFailed_2", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public String getBackColor() {
        return "#F9F0FF";
    }

    @Override
    public String getNameForeColor() {
        return "#722ED1";
    }

    @Override
    public int getCount(DynamicObject scheme, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, long stageId) {
        if (scheme == null || orgChildIdsMap == null || orgChildIdsMap.isEmpty()) {
            return 0;
        }
        // Parents and children are merged into one deduplicated set before lookup.
        Set<Long> orgIds = new HashSet<>(orgChildIdsMap.size() * 2);
        for (Map.Entry<Long, Set<Long>> entry : orgChildIdsMap.entrySet()) {
            orgIds.add(entry.getKey());
            orgIds.addAll(entry.getValue());
        }
        long modelId = scheme.getLong("model.id");
        // Lookups here go through the model number rather than the model id. The status table is
        // filtered by organisation number, so ids are converted to numbers, and ids with no member
        // in the model are dropped.
        String modelCube = MemberReader.findModelNumberById(modelId);
        Set<String> orgNumbers = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelCube, orgId);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                orgNumbers.add(node.getNumber());
            }
        }
        // With no resolvable numbers the count is zero and no query runs.
        if (orgNumbers.isEmpty()) {
            return 0;
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", scheme.getLong("scenario.id"));
        qfBuilder.add("year", "=", scheme.getLong("year.id"));
        qfBuilder.add("period", "=", scheme.getLong("period.id"));
        qfBuilder.add("orgnumber", "in", orgNumbers);
        qfBuilder.add("calculatestatus", "=", "E");
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_mergecontrolstatus", "id", qfBuilder.toArray());
        return records.size();
    }

    @Override
    public void gotoDetail(AbstractBaseFormPlugin plugin, DynamicObject scheme, DynamicObject org, String orgScope, long stageId) {
        if (scheme == null) {
            return;
        }
        // The application type is read from the current view and used both for the saved selection
        // and as the list's initial app id.
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(plugin.getView());
        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(applicationTypeEnum);
        userModel.setModel(String.valueOf(scheme.getLong("model.id")));
        userModel.setScene(String.valueOf(scheme.getLong("scenario.id")));
        userModel.setYear(String.valueOf(scheme.getLong("year.id")));
        userModel.setPeriod(String.valueOf(scheme.getLong("period.id")));
        userModel.setCurrency(String.valueOf(scheme.getLong("currency.id")));
        // Without an organisation, the selection is saved with no org set.
        if (org != null) {
            userModel.setOrg(String.valueOf(org.getLong("id")));
        }
        // The modifier is the id of the user making this request.
        userModel.setModifier(String.valueOf(RequestContext.getOrCreate().getCurrUserId()));
        UserSelectUtil.savetUserSelect(userModel);

        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_mergecontrollist");
        // 以当前应用为主
        param.setAppId(applicationTypeEnum.getAppnum());
        param.setCustomParam("process", "rpt");
        XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), param);

        param.setShowFullScreen(true);

        // For the workbench plugin, the app id taken from the application type is replaced by the
        // plugin's business app id, and the form opens in a new browser page.
        if (plugin instanceof EasyReportWorkBenchPlugin) {
            param.setAppId(plugin.getBizAppId());
            param.getOpenStyle().setShowType(ShowType.NewBrowserPage);
            changeUserselect(plugin, scheme, org);
        }

        plugin.getView().showForm(param);
    }

}
