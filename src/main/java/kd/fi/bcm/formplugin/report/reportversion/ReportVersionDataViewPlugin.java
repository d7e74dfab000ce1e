/*
 * Shows a saved report version in a spreadsheet whose sheet is locked, and lets the user switch
 * versions, view page dimension info and export to Excel. On new data it fills the version combo,
 * loads the bcm_reportversion record named by the "rptverid" custom parameter and hands it to
 * setViewParam. setViewParam pushes the stored spread JSON to the client. For committed versions
 * (number prefixed "ERpt" or "Rpt") it also unpacks the stored snapshot, places it in the thread
 * cache and refreshes the report. Spread model, spread JSON, template model and sheet name live in
 * the page cache, so getSpreadModel, getTemplateModel and the tab-model methods can rebuild state
 * across requests. Dimension parameters (entity, scenario, year, period, currency) come from the
 * version record, not from the form's own filters.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 版本数据查看
 */
public class ReportVersionDataViewPlugin extends AbstractMultiReportPlugin {
    /**
     * Key of the spreadsheet control for every client call; getCurrentReportTabInfo also uses it
     * as both tab keys.
     */
    private static final String SPREADKEY = "report";
    private static final String DATA = "data";
    private static final String SHEETNAME = "sheetname";
    /**
     * Field list for the version-record query in getCurrentReportCommonParam, which reads only the
     * ".id" columns of the five dimensions.
     */
    public static final String selectFields = "id,templateid,templateid.id,templateid.number,modelid,modelid.id,yearid,yearid.id,yearid.number,periodid,periodid.id,periodid.number,sceneid,sceneid.id,sceneid.number," +
            "currencyid,currencyid.id,currencyid.number,entityid,entityid.id,entityid.number";
    /**
     * Template id read once from the "template_id" custom parameter; 0 means it has not been read
     * yet.
     */
    private long tmpID = 0;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click: "pageinfo" opens the dimension info dialog and
        // "export" downloads the sheet.
        this.addClickListeners("pageinfo", "export");
    }

    @Override
    protected void initSpreadListener() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Any failure while loading the version is logged and the form stays open with whatever
        // was already set.
        try {
            this.initVersionNumber();
            // The primary key of the version record this form was opened for; getCommonParams,
            // propertyChanged and the common-param methods all reload the record by this key.
            Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("rptverid");
            DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_reportversion");
            this.setViewParam(rptVerDy);
        } catch (Exception exp) {
            log.error(exp);
        }
    }

    /**
     * Combo items are built in two parts: fixed numbered entries "1.0" to "N.0" with values "1" to
     * "N", where N is the model's VERSIONNUMSIZE setting (default 3, giving 1.0, 2.0, 3.0),
     * followed by the committed versions found for this report.
     */
    private void initVersionNumber() {
        ComboEdit combo = (ComboEdit) this.getView().getControl("versionnumber");
        List<ComboItem> comboItems = new ArrayList(32);
        int versionNumSize = ConfigServiceHelper.getIntegerParam(this.getModelId(), ConfigEnum.VERSIONNUMSIZE.getNumber(), "params", 3);
        for (int i = 1; i <= versionNumSize; ++i) {
            ComboItem comboItem = new ComboItem(new LocaleString(i + ".0"), i + "");
            comboItems.add(comboItem);
        }
        // Set on the show parameter before the query because getRptReportVersions reads its
        // arguments from that parameter.
        this.getView().getFormShowParameter().setCustomParam("isIgnore", "1");
        DynamicObjectCollection verrpts = ReportVersionDataHandle.getRptReportVersions(this.getView().getFormShowParameter());
        for (DynamicObject verrpt : verrpts) {
            // Only version numbers with the prefix "ERpt" or "Rpt" are appended; numeric entries
            // come only from the fixed loop above.
            if (!(verrpt.getString("versionnumber").startsWith("ERpt") || verrpt.getString("versionnumber").startsWith("Rpt"))) {
                continue;
            }
            ComboItem comboItem = new ComboItem(new LocaleString(verrpt.getString("versionnumber")), verrpt.getString("versionnumber"));
            comboItems.add(comboItem);
        }
        combo.setComboItems(comboItems);
        this.getView().updateView("versionnumber");
    }

    /**
     * Called with the initial record and again with each record chosen through the version combo,
     * so it must fully replace the previous version's sheet, caches and name.
     */
    private void setViewParam(DynamicObject rptVerDy) {
        String spreadjson = rptVerDy.getString("spreadjson");
        String versionnumber = rptVerDy.getString("versionnumber");
        String versionname = rptVerDy.getString("versionname");
        String entityName = rptVerDy.getString("entityid.name");
        // The values are set inside beginInit/endInit so this programmatic change does not run
        // propertyChanged, which would reload the version again.
        this.getModel().beginInit();
        this.getModel().setValue("versionnumber", versionnumber);
        this.getModel().setValue("versionname", versionname);
        this.getModel().endInit();
        this.getView().updateView("versionname");
        // 设置模型数据
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREADKEY, spreadjson);
        // The caller-supplied sheet name is used both to lock that sheet and as the middle part of
        // the display name built below.
        String sheetname = (String) this.getView().getFormShowParameter().getCustomParam(SHEETNAME);
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), SPREADKEY, Collections.singletonList(sheetname));
        // getSpreadModel checks this page cache entry first, so storing the record's "data" here
        // makes it the model source for this version.
        this.getPageCache().put(KEY_SPREAD_MODEL, rptVerDy.getString(DATA));
        this.getPageCache().put(KEY_SPREAD_JSON, spreadjson);
        // Only committed versions carry a row-map snapshot; other versions show just the stored
        // spread JSON.
        if (rptVerDy.getString("versionnumber").startsWith("ERpt") || rptVerDy.getString("versionnumber").startsWith("Rpt")) {
            // These custom parameters let getTemplateModel and the base class find the template
            // and model of the chosen version.
            this.getView().getFormShowParameter().setCustomParam("template_id", rptVerDy.getLong("templateid.id"));
            this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", rptVerDy.getLong("modelid.id"));
            this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_NUMBER", MemberReader.findModelNumberById(rptVerDy.getLong("modelid.id")));
            String rowMapStr = rptVerDy.getString("rowmap");
            // "rowmap" holds a GZip-compressed serialized RptVerDataSnapshotModel, so it is
            // uncompressed first and then deserialized.
            RptVerDataSnapshotModel snapshotModel = (RptVerDataSnapshotModel) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.uncompress4GZip(rowMapStr));
            if (snapshotModel.getOlapSetMap() != null) {
                for (Map.Entry<String, MDResultSet> entry : snapshotModel.getOlapSetMap().entrySet()) {
                    // Each stored result set is rewound to before its first row so the refresh
                    // below reads it from the start.
                    entry.getValue().beforeFirst();
                }
            }
            if (snapshotModel.getExtSetMap() != null) {
                for (Map.Entry<PositionInfo, EDResultSet> entry : snapshotModel.getExtSetMap().entrySet()) {
                    entry.getValue().beforeFirst();
                }
            }
            AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), -1);
            // Kept in the thread cache so code reached from refreshReport in the same request can
            // read the snapshot.
            ThreadCache.put("snapshotModel", snapshotModel);
            this.refreshReport();
            this.updateClientSpreadValues();
        }
        // Replaces the record's entity name with the name returned by getOrgVerName; with org "A",
        // sheet "BS" and version "Rpt1" the sheet is named "A_BS_Rpt1".
        entityName = this.getOrgVerName(rptVerDy);
        String name = entityName + "_" + sheetname + "_" + versionnumber;
        SpreadClientInvoker.invokeSetSheetNameMethod(this.getClientViewProxy(), SPREADKEY, name);
        // Cached because export uses this value as the file name.
        this.getPageCache().put(SHEETNAME, name);
    }

    /**
     * Builds an org-structure filter from the model and the record's scenario, year and period. It
     * passes only the record's entity id, then returns the name mapped to that id.
     */
    private String getOrgVerName(DynamicObject rptVerDy) {
        Map<String, Long> commonParams = this.getCommonParams();
        FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), commonParams.get(DimTypesEnum.SCENARIO.getNumber()),
                commonParams.get(DimTypesEnum.YEAR.getNumber()), commonParams.get(DimTypesEnum.PERIOD.getNumber()));
        Map<Long, String> orgId2NameMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, Lists.newArrayList(commonParams.get(DimTypesEnum.ENTITY.getNumber())));
        long entityId = rptVerDy.getLong("entityid.id");
        return orgId2NameMap.get(entityId);
    }

    /**
     * Returns the spread model data cached by setViewParam; getCurrentTabModel passes it to the
     * tab model.
     */
    public String getSpreadData() {
        return this.getPageCache().get(KEY_SPREAD_MODEL);
    }

    public String getSpreadJson() {
        return this.getPageCache().get(KEY_SPREAD_JSON);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // A committed version is recognised by the same "ERpt"/"Rpt" prefix rule used in
        // initVersionNumber and setViewParam.
        boolean isCommitVer = String.valueOf(this.getModel().getValue("versionnumber")).startsWith("ERpt") || String.valueOf(this.getModel().getValue("versionnumber")).startsWith("Rpt");
        if ("pageinfo".equals(key)) {
            // Page info exists only for committed versions whose spread model has a filter;
            // otherwise a tip says the version has none.
            if (isCommitVer && getSpreadModel().getFilter() != null) {
                Map<String, Long> commonParams = this.getCommonParams();
                // Builds the dialog text from the filter's common dimension-to-member numbers
                // together with the version record's dimension ids.
                String pageInfo = SpreadMemberUtil.getCommonInfo(getSpreadModel().getFilter().getCommonFilterDim2MembNums(), this.getModelId(), commonParams);
                FormShowParameter formparam = new FormShowParameter();
                formparam.setFormId("bcm_crossdiminfo");
                formparam.setCaption(ResManager.loadKDString("维度及字段信息", "AbstractMultiReportPlugin_248", "fi-bcm-formplugin", new Object[0]));
                formparam.setParentPageId(this.getView().getPageId());
                formparam.getOpenStyle().setShowType(ShowType.Modal);
                formparam.setCustomParam("showMessage", pageInfo);
                this.getView().showForm(formparam);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该版本没有页面维信息。", "ReportVersionDataViewPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("export".equals(key)) {
            // The export file is named after the sheet name cached by setViewParam, and an
            // operation log with the template number and name is written afterwards.
            Map<String, Object> map = new HashMap(16);
            map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), this.getPageCache().get(SHEETNAME));
            SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), SPREADKEY, map);
            Object number = this.getTemplateModel().getNumber();
            Object name = this.getTemplateModel().getName();
            this.writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("“%1$s %2$s”,导出成功。", "AbstractMultiReportPlugin_81", "fi-bcm-formplugin", new Object[0]), number, name), this.getBizEntityNumber());
        }
    }

    /**
     * Reloads the version record on each call and maps the number of each of five dimension types
     * to the record's member id.
     */
    private Map<String, Long> getCommonParams() {
        Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("rptverid");
        DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_reportversion");
        Map<String, Long> commonParams = new HashMap(16);
        commonParams.put(DimTypesEnum.ENTITY.getNumber(), rptVerDy.getLong("entityid.id"));
        commonParams.put(DimTypesEnum.SCENARIO.getNumber(), rptVerDy.getLong("sceneid.id"));
        commonParams.put(DimTypesEnum.YEAR.getNumber(), rptVerDy.getLong("yearid.id"));
        commonParams.put(DimTypesEnum.PERIOD.getNumber(), rptVerDy.getLong("periodid.id"));
        commonParams.put(DimTypesEnum.CURRENCY.getNumber(), rptVerDy.getLong("currencyid.id"));
        return commonParams;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reads only the first entry of the change set.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if ("versionnumber".equals(e.getProperty().getName())) {
            Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("rptverid");
            DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_reportversion");
            // Searches for the version with the same entity, scenario, year, period and template
            // number and the newly chosen number; the currency is not passed.
            rptVerDy = ReportVersionDataHandle.getReportVersionIgnoreCy(rptVerDy.getLong("entityid.id"), rptVerDy.getLong("sceneid.id"), rptVerDy.getLong("yearid.id"), rptVerDy.getLong("periodid.id"), rptVerDy.getString("templateid.number"),newValue.toString());
            // When no such version exists, the old value is restored inside beginInit/endInit so
            // the revert does not re-enter this handler, and the view keeps showing the previous
            // version.
            if (rptVerDy == null) {
                this.getModel().beginInit();
                this.getModel().setValue("versionnumber", oldValue);
                this.getModel().endInit();
                this.getView().showTipNotification(ResManager.loadKDString("当前报表无该版本数据。", "ReportVersionDataViewPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            setViewParam(rptVerDy);
        }
    }

    @Override
    public SpreadManager getSpreadModel() {
        // Sources are tried in order: the held field, the page cache, the form's custom parameter,
        // then the template's data. Only the template fallback marks the model as uncached, and
        // only that case resets cell change state and writes the model back to the cache.
        if (spread != null)
            return spread;
        String schema = this.getPageCache().get(KEY_SPREAD_MODEL);
        Predicate<String> p = t -> StringUtils.isEmpty(t);
        if (p.test(schema))
            schema = (String) this.getFormCustomParam(KEY_SPREAD_MODEL);
        boolean hasCache = true;
        if (p.test(schema)) {
            schema = isTemplatePlugin() ? this.getTemplateModel().getData() : this.getTemplateModel().getRptData();
            if (p.test(schema))
                schema = this.getTemplateModel().getData();
            hasCache = false;
        }
        if (!p.test(schema))
            spread = JsonSerializerUtil.toSpreadManager(schema);
        else
            spread = buildSpread(false);
        if (!hasCache) {
            SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
            cacheSpreadModel();
        }
        return spread;
    }

    @Override
    public TemplateModel getTemplateModel() {
        if (template == null) {
            String serial = this.getPageCache().get(KEY_TEMPLATE_MODEL);
            Predicate<String> p = t -> kd.bos.util.StringUtils.isEmpty(t);
            if (p.test(serial)) {
                if (tmpID == 0)
                    tmpID = (Long) this.getView().getFormShowParameter().getCustomParam("template_id");
                template = this.loadTemplateById(tmpID);
            } else {
                template = this.getTemplateModelFromSerial(serial);
            }
        }
        this.getPageCache().put(KEY_TEMPLATE_MODEL, this.toSerialTemplateModel(template));

        return template;
    }

    @Override
    protected Pair<Long, String> getCurrentOrgInfo() {
        // Answers the current org from the version record's entity, so the org stays fixed
        // whatever filters the sheet shows.
        Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("rptverid");
        DynamicObject rptVerDy = QueryServiceHelper.queryOne("bcm_reportversion", "entityid.id,entityid.number", new QFilter[]{new QFilter("id", "=", pkId)});
        return Pair.onePair(rptVerDy.getLong("entityid.id"), rptVerDy.getString("entityid.number"));
    }

    @Override
    protected ReportTabModel getCurrentTabModel() {
        // The filter is read before initReportTabModel and set back onto the tab's spread model
        // afterwards, so the tab keeps the current page filter.
        ReportTabModel tabModel = new ReportTabModel(SPREADKEY, this.getPageCache());
        FilterView filterView = getSpreadModel().getFilter();
        tabModel.initReportTabModel(getSpreadJson(), getSpreadData(), this.getSpreadModel(), false);
        tabModel.getSpreadModel().setFilter(filterView);
        if (template == null)
            template = this.getTemplateModel();
        tabModel.setTemplateModel(template);
        return tabModel;
    }

    @Override
    public ReportTabInfo getCurrentReportTabInfo() {
        // Tab info uses SPREADKEY for both keys, 0 as the id and the current template's id.
        return new ReportTabInfo(SPREADKEY, SPREADKEY, Long.valueOf(0L), Long.valueOf(getTemplateModel().getId()));
    }

    @Override
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        // Converts the enum keys to their number strings and always asks without the parent-son
        // option.
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam(filtField, false);
        Map<String, Object> result = new HashMap<>(map.size());
        for (Map.Entry<DimTypesEnum, Object> entry : map.entrySet()) {
            result.put(entry.getKey().getNumber(), entry.getValue());
        }
        return result;
    }


    /**
     *
     * @param isParentSon:只获取父子共有维度的上一级节点
     */
    @Override
    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField, boolean isParentSon) {
        // Each of the five dimension ids from the version record is resolved to a member, and its
        // name, number or id is stored according to filtField; any other filtField leaves the map
        // empty and skips the entity step. For entity, "name" is replaced by the org's effective
        // name for the record's year and period. With isParentSon, "number" becomes the parent-son
        // number and "id" the node id, and only when the node is found and that number is
        // non-empty.
        Map<String, Long> filterMap = new HashMap<>(16);
        Long pkId = (Long) getView().getFormShowParameter().getCustomParam("rptverid");
        DynamicObject rptVerDy = QueryServiceHelper.queryOne("bcm_reportversion", selectFields, new QFilter[]{new QFilter("id", "=", pkId)});
        filterMap.put(DimTypesEnum.ENTITY.getNumber(), rptVerDy.getLong("entityid.id"));
        filterMap.put(DimTypesEnum.SCENARIO.getNumber(), rptVerDy.getLong("sceneid.id"));
        filterMap.put(DimTypesEnum.YEAR.getNumber(), rptVerDy.getLong("yearid.id"));
        filterMap.put(DimTypesEnum.PERIOD.getNumber(), rptVerDy.getLong("periodid.id"));
        filterMap.put(DimTypesEnum.CURRENCY.getNumber(), rptVerDy.getLong("currencyid.id"));
        Map<DimTypesEnum, Object> commonParam = new HashMap(3);
        IDNumberTreeNode node;
        for (Map.Entry<String, Long> entry : filterMap.entrySet()) {
            node = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()), entry.getValue());
            if ("name".equals(filtField))
                commonParam.put(DimTypesEnum.getDimTypesEnumByNumber(entry.getKey()), node.getName());
            else if ("number".equals(filtField))
                commonParam.put(DimTypesEnum.getDimTypesEnumByNumber(entry.getKey()), node.getNumber());
            else if ("id".equals(filtField))
                commonParam.put(DimTypesEnum.getDimTypesEnumByNumber(entry.getKey()), node.getId());
        }
        if (commonParam.containsKey(DimTypesEnum.ENTITY)) {
            Long orgId = filterMap.get(DimTypesEnum.ENTITY.getNumber());
            if ("name".equals(filtField)) {
                Long yearId = filterMap.get(DimTypesEnum.YEAR.getNumber());
                Long periodId = filterMap.get(DimTypesEnum.PERIOD.getNumber());
                String orgName = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, this.getModelId(), yearId, periodId);
                commonParam.put(DimTypesEnum.ENTITY, orgName);
            } else if ("number".equals(filtField) && isParentSon) {
                node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(this.getModelId()), PresetConstant.ENTITY_DIM, orgId);
                if (node != IDNumberTreeNode.NotFoundTreeNode && kd.bos.util.StringUtils.isNotEmpty(node.getParent_SonNumber()))
                    commonParam.put(DimTypesEnum.ENTITY, node.getParent_SonNumber());
            } else if ("id".equals(filtField) && isParentSon) {
                node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(this.getModelId()), PresetConstant.ENTITY_DIM, orgId);
                if (node != IDNumberTreeNode.NotFoundTreeNode && kd.bos.util.StringUtils.isNotEmpty(node.getParent_SonNumber()))
                    commonParam.put(DimTypesEnum.ENTITY, node.getId());
            }
        }
        return commonParam;
    }

    @Override
    public String getConcreteCY(String cur) {
        try {
            if ("EC".equals(cur) || (isWorkPaperTemplate() && "DC".equals(cur))) {
                cur = MemberReader.findEntityMemberById(this.getModelNumber(), this.getCurrentOrgInfo().p1).getCurrency();
            }
            if ("DC".equals(cur)) {
                String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
                // Without a process member in the filter, "DC" is returned unchanged.
                if (bp != null) {
                    cur = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), this.getRealOrgInfo().p1, bp, cur, 0L, 0L).p2;
                }
            }
            if ("PC".equals(cur)) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.getCurrentOrgInfo().p1, DimEntityNumEnum.ENTITY.getEntityNum(), "parent.currency.number");
                cur = obj.getString("parent.currency.number");
            }
        } catch (Exception e) {
            log.error(e);
        }

        return cur;
    }

    @Override
    public String getModelNumber() {
        // The model number is looked up from the current template's model id, not from the form's
        // model.
        return QueryDimensionServiceHelper.getModelNumber(this.getTemplateModel().getModelId());
    }

}
