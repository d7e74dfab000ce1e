/*
 * Runs the edit form of a report scheme that holds connection settings and three mapping grids.
 * The grids link remote organizations, report sheets and periods to this model's entity members,
 * templates and period members. Before binding, the form sets the model, fills the report data
 * type choices and reloads stored org and sheet mappings; after binding, it sets panel and tab
 * visibility, and a page-cache flag remembers whether the base-settings panel or the mapping tabs
 * were showing. Grid rows come from fetch toolbar items, which call overridable hook methods, or
 * from an import dialog, and both paths pass through importMappingData. Auto-mapping fills empty
 * target cells, F7 lookups share the import filters, and submit is blocked while any grid repeats
 * a source key.
 */
package kd.fi.bcm.formplugin.regularreport;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.JqReportTypeEnum;
import kd.fi.bcm.common.regularreport.consts.IsSingleMapConst;
import kd.fi.bcm.common.regularreport.enums.JqSchemeTypeEnum;
import kd.fi.bcm.common.regularreport.enums.StatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.regularreport.dto.JqItem;
import kd.fi.bcm.formplugin.regularreport.dto.JqWebResult;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;

import org.apache.commons.collections.CollectionUtils;

import static java.util.stream.Collectors.toMap;

/**
 * Registers itself as the tab listener and as the F7 listener for the entitymember, template and
 * period fields. Apart from constants it keeps no fields, so its state lives in the form model and
 * the page cache.
 */
public class RegReportSchemeWebPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, TabSelectListener {
    /**
     * BASEAP is the base-settings panel and TABAP the tab container holding the mapping tabs;
     * gotoTab and tabSelected each show one of the two and hide the other.
     */
    private static final String BASEAP = "baseap";
    private static final String TABAP = "tabap";
    /**
     * Toolbar item keys handled in itemClick; each mapping tab has a fetch item and an
     * auto-mapping item, while only the org and template tabs have an import item.
     */
    private static final String ORG_TOOLBARAP = "orgtoolbarap";
    private static final String FETCH_JQORG = "fetchjqorg";
    private static final String AUTOMAPPING_ORG = "automappingorg";
    private static final String IMPORT_ORG = "importorg";
    private static final String TEMPLATE_TOOLBARAP = "templatetoolbarap";
    private static final String FETCH_JQREPORT = "fetchjqreport";
    private static final String AUTOMAPPING_TEMPLATE = "automappingtemplate";
    private static final String IMPORT_TEMPLATE = "importtemplate";
    private static final String PERIOD_TOOLBARAP = "periodtoolbarap";
    private static final String FETCH_JQPERIOD = "fetchjqperiod";
    private static final String AUTOMAPPING_PERIOD = "automappingperiod";
    /**
     * Button keys handled in click; each GOTO/GO pair leads to the same mapping tab, and the GOTO
     * buttons also act as empty-grid placeholders toggled by SetTotalCount.
     */
    private static final String BTN_CONNECT = "btnconnect";
    private static final String BTN_GOTO_ORG = "btngotorog";
    private static final String BTN_GO_ORG = "btngoorg";
    private static final String BTN_GOTO_REPORT = "btngotoreport";
    private static final String BTN_GO_REPORT = "btngoreport";
    private static final String BTN_GOTO_PERIOD = "btngotoperiod";
    private static final String BTN_GO_PERIOD = "btngoperiod";
    /**
     * Tab keys inside TABAP; TAB_PERIODMAPPING is shown only when the scheme type equals
     * JqSchemeTypeEnum.KB.
     */
    private static final String TAB_BASESET = "baseset";
    private static final String TAB_ORGMAPPING = "orgmapping";
    private static final String TAB_RPTMAPPING = "rptmapping";
    private static final String TAB_PERIODMAPPING = "periodmapping";
    /**
     * Model fields for the connection settings; their values are copied, together with jqtype,
     * into the parameter map of every remote call.
     */
    private static final String JQ_WEBURL = "jqweburl";
    private static final String JQ_USERNAME = "jqusername";
    private static final String JQ_PASSWORD = "jqpassword";
    /**
     * JQ_USESCHEME switches between picking the scheme from the JQ_SCHEME combo and typing it into
     * JQ_SCHEMENAME; JQ_SCHEMENAME is the value sent as schemeName when orgs, reports and periods
     * are fetched.
     */
    private static final String JQ_USESCHEME = "usejqscheme";
    private static final String JQ_SCHEMETYPE = "jqschemetype";
    private static final String JQ_SCHEMENAME = "jqschemename";
    private static final String JQ_SCHEME = "jqscheme";
    /**
     * Page-cache key holding the first export report data type value; setReportDataTypeItems
     * writes it and afterAddRow uses it as the default for new org mapping rows.
     */
    private static final String CACHEKEY_DEFAULT_REPORTDATATYPE = "CacheKey_DefaultReportDataType";
    /**
     * Page-cache key set to "1" when the base-settings tab is picked and to "0" by gotoTab; init
     * reads it after a refresh to decide whether BASEAP stays visible.
     */
    private static final String CACHEKEY_BASESETVISIBLE = "CacheKey_BaseSetVisible";


    /**
     * The model id must be set first, because setReportDataTypeItems and the permission filters
     * read it through getModelId; the two load methods then replace the org and sheet grids with
     * stored rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Copies the "model" show parameter into the model field; if the parameter is missing, the
        // field keeps its current value.
        setModelId();
        setReportDataTypeItems();
        loadOrgMapping();
        loadReportMapping();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // init sets the plugin flag and the tab visibility; setVisible then decides the unsubmit
        // button and resets the form to show the free-text scheme name with the scheme combo
        // hidden.
        init();
        setVisible();
        //清空一条空的期间行
        getModel().createNewEntryRow("periodentity");
        getModel().deleteEntryRow("periodentity", getModel().getEntryRowCount("periodentity") - 1);
        // The period row added and deleted above leaves the grid with its earlier row count;
        // clearing the changed flag keeps these steps from marking the form as modified.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 映射工具栏自定义按钮
        addItemClickListeners(ORG_TOOLBARAP, FETCH_JQORG, AUTOMAPPING_ORG, IMPORT_ORG,
                TEMPLATE_TOOLBARAP, FETCH_JQREPORT, AUTOMAPPING_TEMPLATE, IMPORT_TEMPLATE,
                PERIOD_TOOLBARAP, FETCH_JQPERIOD, AUTOMAPPING_PERIOD);
        // Besides toolbar items and buttons, the plugin registers on the tab container and on the
        // three basedata fields, so that tabSelected and beforeF7Select receive their events.
        addClickListeners(BTN_CONNECT, BTN_GOTO_ORG, BTN_GO_ORG, BTN_GOTO_REPORT, BTN_GO_REPORT, BTN_GOTO_PERIOD, BTN_GO_PERIOD);
        Tab tab = this.getControl(TABAP);
        tab.addTabSelectListener(this);
        BasedataEdit orgFieldEdit = getView().getControl("entitymember");
        orgFieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit templateFieldEdit = getView().getControl("template");
        templateFieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit periodFieldEdit = getView().getControl("period");
        periodFieldEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        // Dispatches toolbar items; any other key, including the toolbar container keys also
        // registered, falls through to the empty default.
        String key = evt.getItemKey();
        switch (key) {
            case FETCH_JQORG:
                fetchJqOrg();
                break;
            case AUTOMAPPING_ORG:
                autoMappingOrg();
                break;
            case IMPORT_ORG:
                showImportMappingForm("org");
                break;
            case FETCH_JQREPORT:
                fetchJqReport();
                break;
            case AUTOMAPPING_TEMPLATE:
                autoMappingTemplate();
                break;
            case IMPORT_TEMPLATE:
                showImportMappingForm("template");
                break;
            case FETCH_JQPERIOD:
                fetchJqPeriod();
                break;
            case AUTOMAPPING_PERIOD:
                autoMappingPeriod();
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        // The connect button calls testJqLogin only after hasJqWebPlugin accepts the chosen
        // jqtype; the goto and go buttons of a tab both call gotoTab with that tab.
        String key =((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_CONNECT:
                String jqType = (String)getModel().getValue("jqtype");
                if (!hasJqWebPlugin(jqType)) {
                    getView().showErrorNotification(ResManager.loadKDString("请先配置连接久其插件。", "RegReportSchemeWebPlugin_6", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The map carries url, userName, password and jqType; the result message is shown
                // as a success or an error according to isSuccess.
                Map<String, String> params = new HashMap<>(4);
                params.put("url", (String)getModel().getValue(JQ_WEBURL));
                params.put("userName", (String)getModel().getValue(JQ_USERNAME));
                params.put("password", (String)getModel().getValue(JQ_PASSWORD));
                params.put("jqType", jqType);
                JqWebResult result = testJqLogin(params);
                if (result.isSuccess()) {
                    getView().showSuccessNotification(result.getMessage());
                } else {
                    getView().showErrorNotification(result.getMessage());
                }
                break;
            case BTN_GOTO_ORG:
            case BTN_GO_ORG:
                gotoTab(TAB_ORGMAPPING);
                break;
            case BTN_GOTO_REPORT:
            case BTN_GO_REPORT:
                gotoTab(TAB_RPTMAPPING);
                break;
            case BTN_GOTO_PERIOD:
            case BTN_GO_PERIOD:
                gotoTab(TAB_PERIODMAPPING);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reacts to three fields: the scheme type controls the period tab, the use-scheme flag
        // switches between combo and text entry, and a pick in the combo is mirrored into the
        // scheme name.
        switch (e.getProperty().getName()) {
            case JQ_SCHEMETYPE:
                // Reads the new value from the first change entry rather than from the model.
                String schemeType = (String)e.getChangeSet()[0].getNewValue();
                getView().setVisible(JqSchemeTypeEnum.KB.getValue().equals(schemeType), new String[]{TAB_PERIODMAPPING, "periodap"});
                // For the JS type every period row is removed; with 3 rows the index array is
                // {0,1,2}, so all three go in one call. Other types that are not KB only hide the
                // tab and keep the rows.
                if (JqSchemeTypeEnum.JS.getValue().equals(schemeType)) {
                    int[] rowIndex = IntStream.range(0, getModel().getEntryRowCount("periodentity")).toArray();
                    getModel().deleteEntryRows("periodentity", rowIndex);
                }
                break;
            case JQ_USESCHEME:
                // When the flag is turned on, the scheme list is fetched first, so JQ_SCHEME holds
                // the first returned number before it is copied into JQ_SCHEMENAME; when it is
                // turned off, the typed name is kept as it is.
                boolean isUse =  (boolean)getModel().getValue(JQ_USESCHEME);
                getView().setVisible(isUse, new String[]{JQ_SCHEME});
                getView().setVisible(!isUse, new String[]{JQ_SCHEMENAME});
                if (isUse) {
                    fetchJqScheme();
                    getModel().setValue(JQ_SCHEMENAME, getModel().getValue(JQ_SCHEME));
                }
                break;
            case JQ_SCHEME:
                // Keeps JQ_SCHEMENAME equal to the combo value, because the fetch methods read
                // only JQ_SCHEMENAME.
                String jqScheme = (String)getModel().getValue(JQ_SCHEME);
                getModel().setValue(JQ_SCHEMENAME, jqScheme);
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Only the base-settings tab is handled: picking it swaps the mapping tabs out for the
        // base panel and records "1", so that init restores this view after a refresh.
        String currentTab = tabSelectEvent.getTabKey();
        if (TAB_BASESET.equals(currentTab)) {
            getView().setVisible(true, new String[]{BASEAP});
            getView().setVisible(false, new String[]{TABAP});
            this.getPageCache().put(CACHEKEY_BASESETVISIBLE, "1");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Adds filters to the lookup of each target field; orgs and templates use the same filter
        // builders as import and auto-mapping, so all three paths offer the same candidates.
        long modelId = this.getModelId();
        String fieldKey = event.getProperty().getName();
        List<QFilter> qFilters = event.getCustomQFilters();

        switch (fieldKey) {
            case "entitymember":
                qFilters.addAll(this.getOrgFilters());
                break;
            case "template":
                qFilters.addAll(this.getTemplateFilters());
                break;
            case "period":
                // Collects the period ids already used in the period grid, so the lookup offers
                // only this model's periods that are not yet mapped; with periods 11 and 12
                // mapped, the "not in" filter hides both.
                Set<Long> existsIds = Arrays.stream(((EntryGrid)getView().getControl("periodentity"))
                        .getEntryData().getDataEntitys())
                        .map(row -> (Long)row.getLong("period.id"))
                        .collect(Collectors.toSet());
                qFilters.add(new QFilter("model", "=", modelId));
                qFilters.add(new QFilter("id", "not in", existsIds));
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the import dialog opened by showImportMappingForm, whose close callback uses the
        // same action id; a null return means the dialog closed without data.
        String actionId = closedCallBackEvent.getActionId();
        if ("bcm_regr_importmapping".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
            String type = map.get("type");
            // The rows arrive serialized under "datas" and are rebuilt by the inherited
            // deSerializedBytes; "type" selects which grid receives them.
            List<Map<String, String>> datas = (List<Map<String, String>>) deSerializedBytes(map.get("datas"));
            importMappingData(type, datas);
            if (!datas.isEmpty()) {
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                        "RegReportSchemeWebPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // Submit is cancelled when checkMappingData finds repeated source keys; otherwise the
        // status becomes DISABLE before saving, while unsubmit sets DRAFT. afterDoOperation puts
        // the earlier status back if the operation fails.
        switch (source.getOperateKey()) {
            case "submit":
                if (!checkMappingData()) {
                    args.setCancel(true);
                    return;
                }
                getModel().setValue("status", StatusEnum.DISABLE.getValue());
                break;
            case "unsubmit":
                getModel().setValue("status", StatusEnum.DRAFT.getValue());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A successful save, submit or unsubmit triggers refresh, so the form rebinds and
        // setVisible recomputes the unsubmit button from the stored status.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "savescheme":
            case "submit":
            case "unsubmit":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // 重新加载页面后再设置提交、反提交按钮的可见性就正常了
                    getView().invokeOperation("refresh");
                } else {
                    // A failed submit or unsubmit already set the status in beforeDoOperation, so
                    // it is put back to match what is stored.
                    if (operateKey.equals("submit")) {
                        getModel().setValue("status", StatusEnum.DRAFT.getValue());
                    } else if (operateKey.equals("unsubmit")) {
                        getModel().setValue("status", StatusEnum.DISABLE.getValue());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Updates the count label of whichever grid grew; for org rows, empty cells get defaults:
        // source report type "0" and the report data type cached by setReportDataTypeItems.
        SetTotalCount(e.getEntryProp().getName());
        if ("orgmappingentity".equals(e.getEntryProp().getName())) {
            for (RowDataEntity entity : e.getRowDataEntities()) {
                // Each new row is checked by its index, and a value already present in a cell is
                // left untouched.
                String reportType = (String)getModel().getValue("srcreporttype", entity.getRowIndex());
                String memberNumber = (String)getModel().getValue("reportdatatype", entity.getRowIndex());
                if (StringUtils.isEmpty(reportType)) {
                    getModel().setValue("srcreporttype", "0", entity.getRowIndex());
                }
                if (StringUtils.isEmpty(memberNumber)) {
                    getModel().setValue("reportdatatype", this.getPageCache().get(CACHEKEY_DEFAULT_REPORTDATATYPE), entity.getRowIndex());
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deleting rows refreshes the same label and placeholder button as adding them.
        SetTotalCount(e.getEntryProp().getName());
    }

    /**
     * Maps a grid key to its count label and goto button; any other key leaves both null and
     * nothing changes. The label shows only when the count is above 0, and the goto button only
     * when it is 0; deleting the last period row hides the label and shows btngotoperiod.
     */
    private void SetTotalCount(String billListName) {
        int count = 0;
        Label label = null;
        Label gotoTab = null;
        switch (billListName) {
            case "orgmappingentity":
                count = getModel().getEntryRowCount("orgmappingentity");
                label = this.getView().getControl("orgmappingcount");
                gotoTab = this.getView().getControl(BTN_GOTO_ORG);
                break;
            case "sheetentry":
                count = getModel().getEntryRowCount("sheetentry");
                label = this.getView().getControl("templatemappingcount");
                gotoTab = this.getView().getControl(BTN_GOTO_REPORT);
                break;
            case "periodentity":
                count = getModel().getEntryRowCount("periodentity");
                label = this.getView().getControl("periodmappingcount");
                gotoTab = this.getView().getControl(BTN_GOTO_PERIOD);
                break;
        }
        if(label != null && gotoTab != null) {
            // The count is formatted into the localized "%1$s mappings" text, so 5 rows give "5
            // mappings".
            String msg = String.format(ResManager.loadKDString("%1$s条映射", "RegReportSchemeWebPlugin_5", "fi-bcm-formplugin", new Object[0]), count);
            label.setText(msg);
            getView().setVisible(count > 0, new String[]{label.getKey()});
            getView().setVisible(count <= 0, new String[]{gotoTab.getKey()});
        }
    }


    /**
     * 初始化界面
     */
    private void init() {
        // 是否有连接久其的插件
        String jqType = (String)getModel().getValue("jqtype");
        // The flag is stored on the model as hasjqwebplugin, and it also decides which panel a new
        // scheme opens on.
        boolean hasJqWebPlugin = hasJqWebPlugin(jqType);
        getModel().setValue("hasjqwebplugin", hasJqWebPlugin);
        // A new scheme takes its number, name and description from the show parameters, where name
        // is a locale map. With the connection plugin, the mapping tabs are hidden so the
        // base-settings panel shows first; without it, the org mapping tab opens.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            String number = (String)getView().getFormShowParameter().getCustomParam("number");
            @SuppressWarnings("unchecked")
            Map<String, String> name = (Map<String, String>)getView().getFormShowParameter().getCustomParam("name");
            String description = (String)getView().getFormShowParameter().getCustomParam("description");
            getModel().setValue("number", number);
            getModel().setValue("name", name);
            getModel().setValue("description", description);
            if (hasJqWebPlugin) {
                getView().setVisible(false, new String[]{TABAP});
            } else {
                Tab tab = this.getControl(TABAP);
                tab.activeTab(TAB_ORGMAPPING);
            }
        } else {
            // An existing scheme opens on the org mapping tab. With the plugin, BASEAP stays
            // visible only if the cached flag is "1"; on first open the flag is absent, so the
            // base panel is hidden.
            if (hasJqWebPlugin) {
                boolean baseVisible = "1".equals(this.getPageCache().get(CACHEKEY_BASESETVISIBLE));
                getView().setVisible(baseVisible, new String[]{BASEAP});
            }
            Tab tab = this.getControl(TABAP);
            tab.activeTab(TAB_ORGMAPPING);
            // 期间映射选项卡仅在KB方案类型下可见
            getView()
                    .setVisible(JqSchemeTypeEnum.KB.getValue().equals(getModel().getValue(JQ_SCHEMETYPE)),
                            new String[]{TAB_PERIODMAPPING, "periodap"});
        }
    }

    private void setVisible() {
        boolean visible = false;
        Long schemeId = (Long)getModel().getValue("id");
        // The unsubmit button shows only for a stored scheme whose saved status is DISABLE, which
        // a successful submit sets; new schemes, with id null or 0, keep it hidden. The status is
        // read from bcm_regrscheme rather than from the model, so an unsaved status change does
        // not count.
        if (schemeId != null && schemeId != 0) {
            QFilter qFilter = new QFilter("id", "=", schemeId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_regrscheme", "status", qFilter.toArray());
            visible = StatusEnum.DISABLE.getValue().equals(dynamicObject.getString("status"));
        }
        getView().setVisible(visible, new String[]{"unsubmit"});
        // Every bind starts with the free-text scheme name shown; the combo appears only after
        // JQ_USESCHEME is switched on in propertyChanged.
        getView().setVisible(false, new String[]{JQ_SCHEME});
        getView().setVisible(true, new String[]{JQ_SCHEMENAME});
    }

    /**
     * 加载【组织】Tab的映射数据表格
     */
    private void loadOrgMapping() {
        // Loads the scheme's saved org mappings from bcm_issinglemap. When none are stored, the
        // grid is left untouched; otherwise it is cleared and refilled with one row per record in
        // query order, and targmembid becomes the entitymember reference.
        Long schemeId = (Long)getModel().getValue("id");
        if (schemeId != null && schemeId != 0) {
            QFilter qFilter = new QFilter("schemeid", "=", schemeId);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_issinglemap",
                    IsSingleMapConst.FIELDS, qFilter.toArray());
            if (dynamicObjects.isEmpty()) {
                return;
            }
            // Clearing before batchCreateNewEntryRow makes row i match record i, which the
            // setValue calls below rely on.
            getModel().deleteEntryData("orgmappingentity");
            getModel().batchCreateNewEntryRow("orgmappingentity", dynamicObjects.size());
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                getModel().setValue("orgmappingentityid", dynamicObject.getLong("id"), i);
                getModel().setValue("srcmembname", dynamicObject.getString("srcmembname"), i);
                getModel().setValue("srcmembnumber", dynamicObject.getString("srcmembnumber"), i);
                getModel().setValue("srcreporttype", dynamicObject.getString("srcreporttype"), i);
                getModel().setValue("reportdatatype", dynamicObject.getString("reportdatatype"), i);
                getModel().setValue("entitymember", dynamicObject.getLong("targmembid"), i);
            }
        }
    }

    /**
     * 加载【报表】Tab的映射数据表格
     */
    private void loadReportMapping() {
        // Same pattern for sheet mappings from bcm_issheetmapping, filtered by scheme; the
        // template is set from template.id, and the stored mappingtype goes into the
        // sheetmappingtype column.
        Long schemeId = (Long)getModel().getValue("id");
        if (schemeId != null && schemeId != 0) {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_issheetmapping",
                    "id,scheme,sheetname,template,template.id,jqsheetname,floatmapping,mappingtype,jqrange,jqdbffile",
                    new QFilter[]{new QFilter("scheme", "=", schemeId)});
            if (dynamicObjects.isEmpty()) {
                return;
            }
            getModel().deleteEntryData("sheetentry");
            getModel().batchCreateNewEntryRow("sheetentry", dynamicObjects.size());
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                getModel().setValue("sheetmappingid", dynamicObject.getLong("id"), i);
                getModel().setValue("sheetname", dynamicObject.getString("sheetname"), i);
                getModel().setValue("jqsheetname", dynamicObject.getString("jqsheetname"), i);
                getModel().setValue("template", dynamicObject.getString("template.id"), i);
                getModel().setValue("sheetmappingtype", dynamicObject.getString("mappingtype"), i);
                getModel().setValue("floatmapping", dynamicObject.getString("floatmapping"), i);
                getModel().setValue("jqrange", dynamicObject.getString("jqrange"), i);
                getModel().setValue("jqdbffile", dynamicObject.getString("jqdbffile"), i);
            }
        }
    }

    /**
     * 跳转到指定的映射Tab页
     */
    private void gotoTab(String tabName) {
        //隐藏基础设置面板，显示映射Tab
        getView().setVisible(false, new String[]{BASEAP});
        // Also records "0" in the page cache so a refresh does not bring the base panel back;
        // activeTab then selects the requested mapping tab.
        getView().setVisible(true, new String[]{TABAP});
        this.getPageCache().put(CACHEKEY_BASESETVISIBLE, "0");
        Tab tab = this.getControl(TABAP);
        tab.activeTab(tabName);
    }

    private void setModelId() {
        // The model id arrives as a string custom parameter and is converted with LongUtil; an
        // empty parameter leaves the model field as it was.
        String modelId = (String)getView().getFormShowParameter().getCustomParam("model");
        if (StringUtils.isNotEmpty(modelId)) {
            getModel().setValue("model", LongUtil.toLong(modelId));
        }
    }

    @Override
    public long getModelId() {
        // Returns 0 when no model is set, so any filter built from it then matches model id 0.
        DynamicObject model = (DynamicObject)getModel().getValue("model");
        return model == null ? 0 : model.getLong("id");
    }

    private void showImportMappingForm(String type) {
        // The caption defaults to the org import text and switches to the report text only for
        // "template"; the type and the model id go to the dialog as custom parameters.
        String caption = ResManager.loadKDString("导入组织映射数据", "RegReportSchemeWebPlugin_1", "fi-bcm-formplugin", new Object[0]);
        if ("template".equals(type)) {
            caption = ResManager.loadKDString("导入报表映射数据", "RegReportSchemeWebPlugin_2", "fi-bcm-formplugin", new Object[0]);
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("type", type);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        // 弹窗显示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 表单ID
        formShowParameter.setFormId("bcm_regr_importmapping");
        // The callback action id matches the check in closedCallBack, which receives the dialog's
        // return data.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_regr_importmapping");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 导入映射数据
     * @param type 组织/报表/期间
     * @param datas 导入的数据
     */
    private void importMappingData(String type, List<Map<String, String>> datas) {
        // Appends rows to the grid chosen by type. For org and template imports, columns listed in
        // checkData are looked up by their display text and replaced with ids or codes, and a text
        // with no match leaves that cell empty. Period rows, and any column not in checkData, are
        // written as given.
        if (datas == null || datas.isEmpty()) {
            return;
        }
        String entityModel = "";
        Map<String, Map<String, Object>> checkData = new HashMap<>(16);
        switch (type) {
            case "org":
                entityModel = "orgmappingentity";
                // Org numbers map to ids among the orgs allowed by getOrgFilters; when numbers
                // repeat, the first row's id is kept.
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number", this.getOrgFilters().toArray(new QFilter[0]));
                Map<String, Object> orgNumberIds = orgs.stream().collect(toMap(item -> item.getString("number"), item -> item.getLong("id"), (existing, replacement) -> existing));
                checkData.put("entitymember", orgNumberIds);
                // Report types are matched by enum name and stored as the enum code, which is how
                // the type names produced by fetchJqOrg turn into codes.
                Map<String, Object> orgTypeNameIds = Arrays.stream(JqReportTypeEnum.values())
                        .collect(toMap(JqReportTypeEnum::getName, JqReportTypeEnum::getCode, (existing, replacement) -> existing));
                checkData.put("srcreporttype", orgTypeNameIds);
                // Report data types are matched by the caption of the export combo items in the
                // current locale and stored as the item value.
                ReportDataSelectScheme reportScheme = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(this.getModelId()), "2");
                Map<String, Object> orgReportDataNameIds = reportScheme.getExportComboItems().stream()
                        .collect(toMap(item -> item.getCaption().getLocaleValue(),
                                ComboItem::getValue, (existing, replacement) -> existing));
                checkData.put("reportdatatype", orgReportDataNameIds);
                break;
            case "template":
                entityModel = "sheetentry";
                DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,versionnumber",
                        this.getTemplateFilters().toArray(new QFilter[0]));
                // Template keys join number and version number with "$%$", so number T01 with
                // version 2 gives "T01$%$2"; imported template values must use that joined form to
                // match.
                Map<String, Object> templateNumberIds = templates.stream()
                        .collect(toMap(item -> item.getString("number") + "$%$" + item.getString("versionnumber"),
                                item -> item.getLong("id"), (existing, replacement) -> existing));
                checkData.put("template", templateNumberIds);
                break;
            case "period":
                entityModel = "periodentity";
                break;
            default:
                break;
        }
        // New rows start after the existing ones: with 4 rows present and 3 imported, rows 4 to 6
        // are filled from datas[0] to datas[2].
        int currentCount = getModel().getEntryRowCount(entityModel);
        int totalCount = currentCount + datas.size();
        getModel().batchCreateNewEntryRow(entityModel, datas.size());
        for (int i = currentCount; i < totalCount; i++) {
            Map<String, String> data = datas.get(i - currentCount);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                Object value = entry.getValue();
                if (checkData.containsKey(entry.getKey())) {
                    Map<String, Object>checkMap = checkData.get(entry.getKey());
                    // containsKey compares the exact string, so a value that would match only
                    // after trimming or a case change is skipped.
                    if (!checkMap.containsKey(value)) {
                        continue;
                    }
                    value = checkMap.get(entry.getValue());
                }
                // Each map key is used directly as the grid field name, so imported data must use
                // names such as srcmembnumber or sheetname.
                getModel().setValue(entry.getKey(), value, i);
            }
        }
    }

    /**
     * 获取无权限的ID集
     *
     * @return 无权限的ID集
     */
    private List<Long> getNoPermIds(String entityName) {

        // Model managers get an empty list and so have nothing excluded; other users get the ids
        // the permission map lists under key "1" for the entity, which the filter builders exclude
        // with "not in".
        long modelId = this.getModelId();
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        if (modelManager) {
            return new ArrayList<>(16);
        }
        ArrayListMultimap<String, Long> map =
                PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(modelId), String.valueOf(getUserId()));
        // ArrayListMultimap.get returns an empty list rather than null for a missing key, so
        // callers only test for emptiness.
        return map.get("1");
    }

    /**
     * 设置数据类型下拉项
     */
    private void setReportDataTypeItems() {
        // Runs only with a model id above 0. It fills the reportdatatype combo with the export
        // items of report data scheme "2" and caches the first item's value, or an empty string
        // when there are none.
        long modelId = this.getModelId();
        if (modelId > 0) {
            ReportDataSelectScheme reportScheme = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(modelId),
                    "2");
            ComboEdit comboEdit = getControl("reportdatatype");
            comboEdit.setComboItems(reportScheme.getExportComboItems());
            String rdt = reportScheme.getExportComboItems().isEmpty() ? "" : reportScheme.getExportComboItems().get(0).getValue();
            this.getPageCache().put(CACHEKEY_DEFAULT_REPORTDATATYPE, rdt);
        }
    }

    /**
     * 【entitymember】的数据过滤
     * @return 数据过滤
     */
    private List<QFilter> getOrgFilters() {
        // Used by the entitymember lookup, org import and org auto-mapping. It keeps this model's
        // orgs whose storage type is not SHARE and whose isexchangerate is "0", minus the ids from
        // getNoPermIds, and the id filter is added only when that list is non-empty.
        List<QFilter> qFilters = new ArrayList<>(4);
        //过滤出本模型的组织
        qFilters.add(new QFilter("model", "=", this.getModelId()));
        //过滤出非共享存储的组织
        qFilters.add(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
        //过滤出非汇率的组织
        qFilters.add(new QFilter("isexchangerate", "=", "0"));
        List<Long> noPermIds = this.getNoPermIds("bcm_entitymembertree");
        if (!CollectionUtils.isEmpty(noPermIds)) {
            qFilters.add(new QFilter("id", "not in", noPermIds));
        }
        return qFilters;
    }

    /**
     * 【template】的数据过滤
     * @return 过滤器
     */
    private List<QFilter> getTemplateFilters() {
        // Used by the template lookup, template import and template auto-mapping. It keeps this
        // model's templates with status "1" whose type, compared as a string, is not MSN, minus
        // the ids from getNoPermIds.
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("model", "=", this.getModelId()));
        qFilters.add(new QFilter("status", "=", "1"));
        qFilters.add(new QFilter("templatetype", "!=", TemplateTypeEnum.MSN.getType() + ""));
        //获取权限过滤的模板ID
        List<Long> noPermTemplateIds = this.getNoPermIds("bcm_templateentity");
        if (!CollectionUtils.isEmpty(noPermTemplateIds)) {
            qFilters.add(new QFilter("id", "not in", noPermTemplateIds));
        }
        return qFilters;
    }

    /**
     * 自动进行组织映射
     */
    private void autoMappingOrg() {
        // On an empty grid it does nothing, not even the notice. It fills only rows with no target
        // org; a name match also sets the source report type ("0" for a leaf org, "9" otherwise)
        // and the default report data type when those cells are null.
        int sheetRows = getModel().getEntryRowCount("orgmappingentity");
        if (sheetRows > 0) {
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,isleaf",
                    this.getOrgFilters().toArray(new QFilter[0]));
            ReportDataSelectScheme reportScheme = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(this.getModelId()),
                    "2");
            // The default is the first export item value; when there is none, the empty string
            // leaves reportdatatype alone.
            String defaultRptDataType = reportScheme.getExportComboItems().stream().map(ComboItem::getValue).findFirst().orElse("");
            for (int i = 0; i < sheetRows; i++) {
                DynamicObject entity = (DynamicObject) getModel().getValue("entitymember", i);
                if (entity == null) {
                    String srcMemberNumber = (String) getModel().getValue("srcmembnumber", i);
                    String srcMemberName = (String) getModel().getValue("srcmembname", i);
                    // srcMemberNumber is passed in, but matchName compares names only, so a row
                    // without a source name is never matched.
                    DynamicObject org = this.matchName(orgs, srcMemberNumber, srcMemberName);
                    if (org != null) {
                        getModel().setValue("entitymember", org.getLong("id"), i);
                        if (getModel().getValue("srcreporttype", i) == null) {
                            getModel().setValue("srcreporttype", org.getBoolean("isleaf") ? "0" : "9", i);
                        }
                        if (StringUtils.isNotEmpty(defaultRptDataType) && getModel().getValue("reportdatatype", i) == null) {
                            getModel().setValue("reportdatatype", defaultRptDataType, i);
                        }
                    }
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("自动映射成功。", "RegReportSchemeWebPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 自动进行报表模板映射
     */
    private void autoMappingTemplate() {
        // Same approach for sheets: rows without a template are matched by the remote sheet name
        // in jqsheetname against template names, with sheetname passed as the number argument.
        int sheetRows = getModel().getEntryRowCount("sheetentry");
        if (sheetRows > 0) {
            DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,name",
                    this.getTemplateFilters().toArray(new QFilter[0]));
            for (int i = 0; i < sheetRows; i++) {
                DynamicObject entity = (DynamicObject)getModel().getValue("template", i);
                if (entity == null) {
                    String sheetName = (String) getModel().getValue("sheetname", i);
                    String jqSheetName = (String) getModel().getValue("jqsheetname", i);
                    DynamicObject template = this.matchName(templates, sheetName, jqSheetName);
                    if (template != null) {
                        getModel().setValue("template", template.getLong("id"), i);
                    }
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("自动映射成功。", "RegReportSchemeWebPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 自动进行期间映射：按 "M_M" + 久其期间（一位数时补零）匹配期间编码
     */
    private void autoMappingPeriod() {
        // Builds a number-to-id map of this model's periods, keeping the first id when numbers
        // repeat, and fills empty period cells from the source period with "M_M" in front. A
        // one-character source also tries a zero-padded key: "3" tries "M_M3" and then "M_M03".
        int sheetRows = getModel().getEntryRowCount("periodentity");
        if (sheetRows > 0) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
            DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree", "id,number", qfBuilder.toArray());
            Map<String, Long> periodMap = periods.stream()
                    .collect(toMap(item -> item.getString("number"), item -> item.getLong("id"), (existing, replacement) -> existing));
            String prev = "M_M";
            for (int i = 0; i < sheetRows; i++) {
                // A period already chosen by hand or by an earlier run is never overwritten, and a
                // blank source is skipped.
                DynamicObject entity = (DynamicObject)getModel().getValue("period", i);
                String srcPeriod = (String)getModel().getValue("srcperiod", i);
                if (entity != null || StringUtils.isBlank(srcPeriod)) {
                    continue;
                }
                String key = prev + srcPeriod;
                if (periodMap.containsKey(key)) {
                    getModel().setValue("period", periodMap.get(key), i);
                } else if (srcPeriod.length() == 1){
                    key = prev + "0" + srcPeriod;
                    if (periodMap.containsKey(key)) {
                        getModel().setValue("period", periodMap.get(key), i);
                    }
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("自动映射成功。", "RegReportSchemeWebPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void fetchJqScheme() {
        // Shared guard: when hasJqWebPlugin rejects jqtype, the user sees the configure-plugin
        // error and no call is made. On success, the items become combo entries, with the name as
        // caption and the number as value, and the first number is selected.
        String jqType = (String)getModel().getValue("jqtype");
        if (!hasJqWebPlugin(jqType)) {
            getView().showErrorNotification(ResManager.loadKDString("请先配置连接久其插件。", "RegReportSchemeWebPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, String> params = new HashMap<>(5);
        params.put("url", (String)getModel().getValue(JQ_WEBURL));
        params.put("userName", (String)getModel().getValue(JQ_USERNAME));
        params.put("password", (String)getModel().getValue(JQ_PASSWORD));
        params.put("jqType", jqType);
        params.put("jqSchemeType", (String)getModel().getValue(JQ_SCHEMETYPE));
        JqWebResult jqWebResult = getJqSchemeItems(params);
        if (jqWebResult.isSuccess()) {
            List<ComboItem> comboItems = new ArrayList<>(jqWebResult.getItems().size());
            for (JqItem item : jqWebResult.getItems()) {
                ComboItem comboItem = new ComboItem(new LocaleString(item.getName()), item.getNumber());
                comboItems.add(comboItem);
            }
            ComboEdit comboEdit = getControl(JQ_SCHEME);
            comboEdit.setComboItems(comboItems);
            // An empty item list leaves the combo empty and JQ_SCHEME unchanged; the message is
            // shown only when non-empty, and a failed result shows its message as an error.
            if (!jqWebResult.getItems().isEmpty()) {
                getModel().setValue(JQ_SCHEME, jqWebResult.getItems().get(0).getNumber());
            }
            if (StringUtils.isNotEmpty(jqWebResult.getMessage())) {
                getView().showSuccessNotification(jqWebResult.getMessage());
            }
        } else {
            getView().showErrorNotification(jqWebResult.getMessage());
        }

    }

    private void fetchJqOrg() {
        // Fetched orgs are appended through importMappingData, so fetching twice adds the rows
        // again, and checkMappingData then reports the repeats at submit.
        String jqType = (String)getModel().getValue("jqtype");
        if (!hasJqWebPlugin(jqType)) {
            getView().showErrorNotification(ResManager.loadKDString("请先配置连接久其插件。", "RegReportSchemeWebPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, String> params = new HashMap<>(6);
        params.put("url", (String)getModel().getValue(JQ_WEBURL));
        params.put("userName", (String)getModel().getValue(JQ_USERNAME));
        params.put("password", (String)getModel().getValue(JQ_PASSWORD));
        params.put("jqType", jqType);
        params.put("jqSchemeType", (String)getModel().getValue(JQ_SCHEMETYPE));
        params.put("schemeName", (String)getModel().getValue(JQ_SCHEMENAME));
        JqWebResult jqWebResult = getJqOrgItems(params);
        if (jqWebResult.isSuccess()) {
            List<Map<String, String>> datas = new ArrayList<>(jqWebResult.getItems().size());
            // Index from code text to enum name, the reverse of the name-to-code map built in
            // importMappingData.
            Map<String, String> orgTypeCodeNames = Arrays.stream(JqReportTypeEnum.values())
                    .collect(toMap(item -> String.valueOf(item.getCode()),
                            JqReportTypeEnum::getName, (existing, replacement) -> existing));
            for (JqItem item : jqWebResult.getItems()) {
                Map<String, String> data = new HashMap<>(2);
                String number = item.getNumber();
                // A number longer than two characters may end in a type code: if its last
                // character is a known code, it is cut off and that code's enum name becomes
                // srcreporttype. If "1" were a code, "10011" would give number "1001"; shorter
                // numbers or unknown last characters are kept whole.
                if (StringUtils.isNotEmpty(number) && number.length() > 2) {
                    String typeCode = number.substring(number.length() - 1);
                    if (orgTypeCodeNames.containsKey(typeCode)) {
                        number = number.substring(0, number.length() - 1);
                        data.put("srcreporttype", orgTypeCodeNames.get(typeCode));
                    }
                }
                data.put("srcmembnumber", number);
                data.put("srcmembname", item.getName());
                datas.add(data);
            }
            importMappingData("org", datas);
            if (StringUtils.isNotEmpty(jqWebResult.getMessage())) {
                getView().showSuccessNotification(jqWebResult.getMessage());
            }
        } else {
            getView().showErrorNotification(jqWebResult.getMessage());
        }
    }

    private void fetchJqReport() {
        // Sheet items map their number to sheetname and their name to jqsheetname; sheetname is
        // the column checkMappingData requires to be unique, and jqsheetname is what
        // autoMappingTemplate matches.
        String jqType = (String)getModel().getValue("jqtype");
        if (!hasJqWebPlugin(jqType)) {
            getView().showErrorNotification(ResManager.loadKDString("请先配置连接久其插件。", "RegReportSchemeWebPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, String> params = new HashMap<>(6);
        params.put("url", (String)getModel().getValue(JQ_WEBURL));
        params.put("userName", (String)getModel().getValue(JQ_USERNAME));
        params.put("password", (String)getModel().getValue(JQ_PASSWORD));
        params.put("jqType", jqType);
        params.put("jqSchemeType", (String)getModel().getValue(JQ_SCHEMETYPE));
        params.put("schemeName", (String)getModel().getValue(JQ_SCHEMENAME));
        JqWebResult jqWebResult = getJqReportItems(params);
        if (jqWebResult.isSuccess()) {
            List<Map<String, String>> datas = new ArrayList<>(jqWebResult.getItems().size());
            for (JqItem item : jqWebResult.getItems()) {
                Map<String, String> data = new HashMap<>(2);
                data.put("sheetname", item.getNumber());
                data.put("jqsheetname", item.getName());
                datas.add(data);
            }
            importMappingData("template", datas);
            if (StringUtils.isNotEmpty(jqWebResult.getMessage())) {
                getView().showSuccessNotification(jqWebResult.getMessage());
            }
        } else {
            getView().showErrorNotification(jqWebResult.getMessage());
        }
    }

    private void fetchJqPeriod() {
        // Period items supply only srcperiod, taken from the item name; the period cell stays
        // empty until autoMappingPeriod or a manual pick fills it.
        String jqType = (String)getModel().getValue("jqtype");
        if (!hasJqWebPlugin(jqType)) {
            getView().showErrorNotification(ResManager.loadKDString("请先配置连接久其插件。", "RegReportSchemeWebPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, String> params = new HashMap<>(6);
        params.put("url", (String)getModel().getValue(JQ_WEBURL));
        params.put("userName", (String)getModel().getValue(JQ_USERNAME));
        params.put("password", (String)getModel().getValue(JQ_PASSWORD));
        params.put("jqType", jqType);
        params.put("jqSchemeType", (String)getModel().getValue(JQ_SCHEMETYPE));
        params.put("schemeName", (String)getModel().getValue(JQ_SCHEMENAME));
        JqWebResult jqWebResult = getJqPeriodItems(params);
        if (jqWebResult.isSuccess()) {
            List<Map<String, String>> datas = new ArrayList<>(jqWebResult.getItems().size());
            for (JqItem item : jqWebResult.getItems()) {
                Map<String, String> data = new HashMap<>(2);
                data.put("srcperiod", item.getName());
                datas.add(data);
            }
            importMappingData("period", datas);
            if (StringUtils.isNotEmpty(jqWebResult.getMessage())) {
                getView().showSuccessNotification(jqWebResult.getMessage());
            }
        } else {
            getView().showErrorNotification(jqWebResult.getMessage());
        }
    }

    private boolean checkMappingData() {
        // Three passes, one per grid, and submit stops at the first grid that has repeats. Org
        // rows clash when the source number joined with the report type repeats, and rows missing
        // either part are ignored. Reported rows are 1-based and list only the later occurrences:
        // if rows 1 and 3 both hold "1001" with type "0", the message names row 3.
        int orgRows = getModel().getEntryRowCount("orgmappingentity");
        Set<String> numberTypes = new HashSet<>(orgRows);
        List<Integer> rows = new ArrayList<>(orgRows);
        for (int i = 0; i < orgRows; i++) {
            String srcMemberNumber = (String)getModel().getValue("srcmembnumber", i);
            String srcReportType = (String)getModel().getValue("srcreporttype", i);
            if (StringUtils.isNotEmpty(srcMemberNumber) && StringUtils.isNotEmpty(srcReportType)) {
                if (numberTypes.contains(srcMemberNumber + srcReportType)) {
                    rows.add(i + 1);
                } else {
                    numberTypes.add(srcMemberNumber + srcReportType);
                }
            }
        }
        if (!rows.isEmpty()) {
            // Row numbers are joined with the ideographic comma and placed into the %s of the
            // localized message.
            String rowsStr = rows.stream().map(String::valueOf).collect(Collectors.joining("、"));
            String msg = ResManager.loadKDString("组织映射数据的久其组织编码有重复，请检查第%s行数据。", "RegReportSchemeWebPlugin_7", "fi-bcm-formplugin", new Object[0]);
            getView().showErrorNotification(String.format(msg, rowsStr));
            return false;
        }
        // Report rows must have unique non-empty sheetname values; empty ones are not compared.
        int reportRows = getModel().getEntryRowCount("sheetentry");
        numberTypes = new HashSet<>(reportRows);
        rows = new ArrayList<>(reportRows);
        for (int i = 0; i < reportRows; i++) {
            String sheetName = (String)getModel().getValue("sheetname", i);
            if (StringUtils.isNotEmpty(sheetName)) {
                if (numberTypes.contains(sheetName)) {
                    rows.add(i + 1);
                } else {
                    numberTypes.add(sheetName);
                }
            }
        }
        if (!rows.isEmpty()) {
            String rowsStr = rows.stream().map(String::valueOf).collect(Collectors.joining("、"));
            String msg = ResManager.loadKDString("报表映射数据的久其报表编码有重复，请检查第%s行数据。", "RegReportSchemeWebPlugin_8", "fi-bcm-formplugin", new Object[0]);
            getView().showErrorNotification(String.format(msg, rowsStr));
            return false;
        }

        // Period rows must have unique non-empty srcperiod values.
        int periodRows = getModel().getEntryRowCount("periodentity");
        numberTypes = new HashSet<>(periodRows);
        rows = new ArrayList<>(periodRows);
        for (int i = 0; i < periodRows; i++) {
            String srcPeriod = (String)getModel().getValue("srcperiod", i);
            if (StringUtils.isNotEmpty(srcPeriod)) {
                if (numberTypes.contains(srcPeriod)) {
                    rows.add(i + 1);
                } else {
                    numberTypes.add(srcPeriod);
                }
            }
        }
        if (!rows.isEmpty()) {
            String rowsStr = rows.stream().map(String::valueOf).collect(Collectors.joining("、"));
            String msg = ResManager.loadKDString("期间映射数据的久其期间有重复，请检查第%s行数据。", "RegReportSchemeWebPlugin_9", "fi-bcm-formplugin", new Object[0]);
            getView().showErrorNotification(String.format(msg, rowsStr));
            return false;
        }
        return true;
    }

    @SDKMark
    public DynamicObject matchName(DynamicObjectCollection dys, String number, String name) {
        // Matching uses the name only, in three rounds: an exact name match; otherwise the longest
        // candidate name contained in the given name; otherwise the shortest candidate name that
        // contains it. Ties in the last two rounds go to the name that sorts first; for "East
        // Sales Dept" with candidates "Sales" and "Sales Dept", round two picks "Sales Dept".
        if (StringUtils.isBlank(name)) {
            return null;
        }
        DynamicObject dy = dys.stream()
                .filter(item -> name.equals(item.getString("name")))
                .findFirst()
                .orElse(null);
        if (dy == null) {
            dy = dys.stream()
                .filter(item -> name.contains(item.getString("name")))
                .min(Comparator.comparingInt((DynamicObject item) -> item.getString("name").length()).reversed().thenComparing(item -> item.getString("name")))
                .orElse(null);
            if (dy == null) {
                return dys.stream()
                        .filter(item -> item.getString("name").contains(name))
                        .min(Comparator.comparingInt((DynamicObject item) -> item.getString("name").length()).thenComparing(item -> item.getString("name")))
                        .orElse(null);
            }
        }
        return dy;
    }

    @SDKMark
    public boolean hasJqWebPlugin(String jqType) {
        return false;
    }

    @SDKMark
    public JqWebResult testJqLogin(Map<String, String> params) {
        return new JqWebResult();
    }

    @SDKMark
    public JqWebResult getJqSchemeItems(Map<String, String> params) {
        return new JqWebResult();
    }

    @SDKMark
    public JqWebResult getJqOrgItems(Map<String, String> params) {
        return new JqWebResult();
    }

    @SDKMark
    public JqWebResult getJqReportItems(Map<String, String> params) {
        return new JqWebResult();
    }

    @SDKMark
    public JqWebResult getJqPeriodItems(Map<String, String> params) {
        return new JqWebResult();
    }

}
