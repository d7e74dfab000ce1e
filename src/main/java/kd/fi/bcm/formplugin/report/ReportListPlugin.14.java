package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
    private static final String period = "period";
    private boolean withoutOrgTree = false;


    /**
     * 校验当前组织报表和财年期间 智能合并默认币流程是否提交，已提交或期间已归档则无法导入
     */
    private void checkMergeECFlowstatusOfOrg(long modelId, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject cyDy) {
        // These selections are checked before any Pair is built from them.
        if (sceneDy == null || yearDy == null || periodDy == null || cyDy == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景、财年、期间和币种。", "ReportListPlugin_87", "fi-bcm-formplugin", new Object[0]));
        }
        Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
        Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
        Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
        Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
        // A non-empty result means the org's default-currency flow for this scene, year and period
        // is promoted, submitted or archived.
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelId, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
        if (!orgSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提升、已提交或已归档，不能执行导入。", "ReportListPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
        // The archive check runs only after the flow check passes. Either one blocks the import.
        boolean hasArchive = getArchiveStatus();
        if (hasArchive) {
            throw new KDBizException(ResManager.loadKDString("当前情景财年期间已归档，不允许导入。", "ReportListPlugin_171", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void checkOrgMemberPerm(Long modelId, Long orgId) {
        // Only READWRITE passes. Read-only or no permission blocks the import.
        if (getOrgMemberPerm(orgId + "").intValue() != PermEnum.READWRITE.getValue()) {
            throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行导入。", "ReportListPlugin_137", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void handlePeriodManager(DynamicObject modelDy, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy) {
        // The period status check runs only when the model's CM012 parameter is true.
        boolean periodManage = ConfigServiceHelper.getBoolParam(modelDy.getLong("id"), "CM012");
        if (periodManage) {
            Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
            Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
            Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
            Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
            // The org is passed by number (p2), while scene, year and period are passed by id
            // (p1).
            boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelDy.getLong("id"), entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
            if (!dataStatus) {
                throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public Set<Long> unionPermEntityIds() {
        String entityId = getPageCache().get("entityselectedNodeId");
        // With no tree node selected, no entity ids are returned. Otherwise the set holds just the
        // selected one.
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return Collections.emptySet();
        }
        Set<Long> entityIds = new HashSet<>(1);
        entityIds.add(Long.valueOf(entityId));
        return entityIds;
    }

    private void openMultiPeriodReport() {
        if (!checkSelected()) {
            return;
        }
        BasedataEditSingleMemberF7 periodF7 = (BasedataEditSingleMemberF7) getControl("period");
        List<QFilter> qFilters = null;
        DynamicObject scenarioDy = (DynamicObject) periodF7.getModel().getValue("scenario");
        // If the period F7's own model has no scenario, the scenario is taken from this form.
        if (scenarioDy == null) {
            scenarioDy = (DynamicObject) getValue("scenario");
        }
        long modelId = getModelId();
        QFilter filter = DimensionServiceHelper.getFilter(modelId, scenarioDy.getLong("id"));
        // A null filter means the scenario has no applicable periods set, so the list is not
        // opened.
        if (filter != null) {
            qFilters = new ArrayList<>(10);
            qFilters.add(filter);
            Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
            // The period list is limited to members the user can read or write.
            QFilter hasPerm = PermissionServiceImpl.getInstance(Long.valueOf(modelId)).getReadOrWritePermFilter(periodDimId, "bcm_periodmembertree", "id");
            qFilters.add(hasPerm);
            IDataEntityType complexType = ((BasedataProp) periodF7.getProperty()).getComplexType();
            ListShowParameter para = ShowFormHelper.createShowListForm(complexType.getName(), true);
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            // The currently selected period is preselected in the list.
            para.setSelectedRow(period.get("id"));
            if (qFilters != null && !qFilters.isEmpty()) {
                para.setListFilterParameter(new ListFilterParameter(qFilters, null));
            }
            para.setHasRight(true);
            para.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback is keyed "openMultiPeriodReport", which routes the result when
            // the list closes.
            para.setCloseCallBack(new CloseCallBack(this, "openMultiPeriodReport"));
            getView().showForm(para);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请设置情景适用期间。", "ReportListPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void openOlapDataImportDataPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dataimport");
        //添加多页情况
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
        getView().showForm(showParameter);
    }

    /**
     * 弹出报表批量导出或批量打印界面
     */
    public void showMultiBatchExportView(String key) {
        try {
            DynamicObject cslSchemeDy = (DynamicObject) getModel().getValue("cslscheme");
            DynamicObject sceneDy = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
            DynamicObject cyDy = (DynamicObject) getModel().getValue("currency");
            if (sceneDy == null) {
                throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
            }
            FormShowParameter fm = new FormShowParameter();
            fm.setParentFormId(getView().getFormShowParameter().getFormId());
            // Any key other than btn_batchprint opens the export form.
            if ("btn_batchprint".equals(key)) {
                fm.setFormId("bcm_reportlistmultiprint");
            } else {
                fm.setFormId("bcm_reportlistmultiexport");
            }
            fm.setCustomParam("KEY_MODEL_ID", getModelId());
            // An unselected value is sent as 0, so the popup always receives a long for each of
            // these keys.
            fm.setCustomParam("cslscheme", cslSchemeDy == null ? 0 : cslSchemeDy.getLong("id"));
            fm.setCustomParam("scenario", sceneDy == null ? 0 : sceneDy.getLong("id"));
            fm.setCustomParam("year", yearDy == null ? 0 : yearDy.getLong("id"));
            fm.setCustomParam("period", periodDy == null ? 0 : periodDy.getLong("id"));
            fm.setCustomParam("currency", cyDy == null ? 0 : cyDy.getLong("id"));
            DynamicObject orgDy = getSelectedEntity();
            DynamicObject[] temps = getSelectTemplates(false);
            if (temps == null) {
                String tempId = getPageCache().get("templateselectedNodeId");
                // The root template node is refused. With no cached node at all, {0L} is sent.
                if (tempId != null && tempId.equals("root")) {
                    getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。", "ReportListPlugin_84", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    fm.setCustomParam("selecttemplate", StringUtils.isEmpty(tempId) ? new Long[]{0L} : new Long[]{Long.valueOf(tempId)});
                }
            } else {
                // 按照树的顺序重新排列,多次打印按照选择的树节点顺序处理
                Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
                List<DynamicObject> sortTemps = new ArrayList<>(temps.length);
                // If two rows share an id, the first one is kept.
                Map<Long, DynamicObject> dyMaps = Arrays.stream(temps).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));
                // The output follows the order of the cached PKS array, not the order of `temps`,
                // so batch print and export keep the tree selection order. Each pk is looked up
                // as-is against the Long keys of dyMaps.
                for (int i = 0; i < pks.length; i++) {
                    sortTemps.add(dyMaps.get(pks[i]));
                }
                List<Long> ids = DynamicObjectCollectionUtil.getLongFieldList(sortTemps, "template.id");
                fm.setCustomParam("selecttemplate", ids != null && !ids.isEmpty() ? ids.toArray() : new Long[]{0L});
            }
            // The member numbered "Entity" is refused; a concrete organization has to be selected.
            if (orgDy != null && orgDy.getString("number").equals("Entity")) {
                throw new KDBizException(ResManager.loadKDString("请选择具体组织。", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }
            Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(temps, "entity.id");
            long orgId = getTabInfo("orgTabInfo").id;
            String orgName = getTabInfo("orgTabInfo").name;
            // This is the zh_CN value whatever the user's locale, so the comparison below only
            // matches a tab name held in zh_CN.
            String org = ResManager.getLocaleString("组织", "ReportListPlugin_174", "fi-bcm-formplugin").getLocaleValue_zh_CN();
            // The org list is chosen in this order: the entity ids of the selected templates, then
            // the selected tree entity, then the org tab. A tab whose name still equals the zh_CN
            // label "组织" means no org was picked there, so 0 is sent; otherwise the tab's org id
            // is sent.
            fm.setCustomParam("org", ids != null && ids.length != 0 ? ids : (orgDy == null ? (org.equals(orgName) ? new Long[]{0L} : new Long[]{orgId}) : new Long[]{orgDy.getLong("id")}));
            fm.setStatus(OperationStatus.EDIT);
            fm.setCustomParam("KEY_MODEL_NUMBER", getModelNum());
            fm.setParentPageId(getView().getPageId());
            //添加多页情况
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), fm);
            getView().showForm(fm);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void refreshCslScheme() {
        initCslschemeValue(String.valueOf(getModelId()), false);
        if (getModel().getValue("cslscheme") == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择组织视图。", "GuideBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 校验：勾稽检查
     */
    private void actionCheckUp() {
        Map<String, List<String>> map = getChklogMessageMap();
        // Year and period are read before the check so the failure log can include them.
        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("\u52fe\u7a3d\u68c0\u67e5", "ReportListPlugin_26", "fi-bcm-formplugin", "checkup");
        try {
            checkUpChk();
        } catch (Exception e) {
            // On failure, one log entry is written per map entry. Each value list holds org name,
            // number and name at indexes 0, 1 and 2. The original message is then rethrown as a
            // KDBizException.
            map.forEach((k, v) -> {
                String orgName = v.get(0);
                String number = v.get(1);
                String name = v.get(2);
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s\uff0c\u52fe\u7a3d\u68c0\u67e5\u5931\u8d25\u3002"
                        , "ReportListPlugin_159"
                        , "fi-bcm-formplugin"
                        , OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum, periodNum, orgName, number, name})));
            });
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    @Deprecated
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    /**
     * 检查是否选中数据行
     */
    private boolean checkSelected() {
        BillList list = (BillList) getControl("billlistap");
        if (list.getSelectedRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 返回选中的行的主键数组
     */
    private Object[] getSelectedPks() {
        BillList list = (BillList) getControl("billlistap");
        return list.getSelectedRows().getPrimaryKeyValues();
    }

    private DynamicObject getSelectedEntity() {
        // Without the org tree, the entity comes from the form's entity field instead of the
        // cached tree node.
        if (withoutOrgTree) {
            DynamicObject org = (DynamicObject) getModel().getValue("entity");
            return org;
        }
        String orgId = getPageCache().get("entityselectedNodeId");
        if (kd.bos.util.StringUtils.isEmpty(orgId)) {
            return null;
        }

        // The entity is cached per thread under "org" plus its id, so repeated calls within one
        // request reuse the loaded object.
        return (DynamicObject) ThreadCache.get("org" + orgId, () -> {
            return BusinessDataServiceHelper.loadSingleFromCache(
                    Long.valueOf(kd.bos.util.StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L),
                    "bcm_entitymembertree");
        });
    }

    private void actionCopyHis() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        // The first fiscal year has no earlier year to copy from, so it is rejected before the row
        // selection is checked.
        if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
            getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (!checkSelected()) {
            return;
        }
        Map<String, Object> value = new HashMap<>();
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("操作确认", "ReportListPlugin_33", "fi-bcm-formplugin", new Object[0]));
        param.setFormId("bcm_confirm_copyhis");
        param.setCustomParams(value);
        // The callback key is the same string as the confirm form id.
        param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_copyhis"));
        getView().showForm(param);
    }

    /**
     * 打开结转确认界面，传入上一财年及所选数据行
     */
    private void actionYbCarried() {
        // Here the row selection is checked before the first-year check, which is the reverse of
        // actionCopyHis.
        if (!checkSelected()) {
            return;
        }
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        QFilter modelqfilter = new QFilter("model", "=", model.getLong("id"));
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
            getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[]{new QFilter("id", "=", year.getLong("id"))});
        QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
        QFilter numberqf = new QFilter("number", "like", "FY%");
        // The previous fiscal year is the one in the same model, numbered like "FY%", with the
        // largest dseq below the current year's dseq. Sorting by dseq descending with limit 1
        // returns just that row.
        DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{seqqfilter, modelqfilter, numberqf}, "dseq desc", 1);
        String orgid = getPageCache().get("entityselectedNodeId");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_carryconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        formShowParameter.setCustomParam("bcm_scenemembertree", scenario.getLong("id"));
        formShowParameter.setCustomParam("bcm_fymembertree", year.getLong("id"));
        formShowParameter.setCustomParam("bcm_periodmembertree", period.getLong("id"));
        formShowParameter.setCustomParam("bcm_currencymembertree", currency.getLong("id"));
        // The raw tree node id string from the page cache is passed on unchanged.
        formShowParameter.setCustomParam("orgid", orgid);
        // This is read after the first-year guard above, which returns early when the selected
        // year has no earlier year in the model.
        formShowParameter.setCustomParam("lastyearid", ((DynamicObject) lastyearobj.get(0)).getLong("id"));
        formShowParameter.setCustomParam("carryids", getSelectedPks());
        HashMap<String, ArrayList<Object>> logMap = getlogMessageMap();
        formShowParameter.setCustomParam("logMap", logMap);
        getView().showForm(formShowParameter);
    }


}
