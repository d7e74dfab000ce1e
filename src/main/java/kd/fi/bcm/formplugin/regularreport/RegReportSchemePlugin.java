/*
 * Drives the edit page of a regular-report mapping scheme: a scheme with an uploaded Excel mapping
 * file (at most one, plus at most one XML file), sheet-to-template rows, period, organisation and
 * check-formula mappings, file-naming rules and an embedded cell-mapping subpage. On bind it loads
 * each mapping kind from its own entity into entry grids and resets the dirty flag. Parsing the
 * Excel yields, for each sheet, its name and a caption built from its first row; the result is
 * cached in the page cache under "excelSheet" for later sheet-name edits. Save and submit pass
 * through beforeDoOperation, which checks attachments and, when the Excel content hash changed,
 * asks for confirmation and re-invokes the operation from confirmCallBack with a clearData flag.
 * Tab switches, uploads and operations coordinate through page-cache keys such as "currenttabkey",
 * "tabSelected", "isExcelUpload", "sheetEntrySize", "reloadCellMapping" and the subpage id.
 */
package kd.fi.bcm.formplugin.regularreport;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.JqChkTypeEnum;
import kd.fi.bcm.common.enums.integration.JqReportTypeEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.regularreport.consts.ISFormulaMappingEntConst;
import kd.fi.bcm.common.regularreport.consts.IsRpaSchemeConst;
import kd.fi.bcm.common.regularreport.consts.IsSingleMapConst;
import kd.fi.bcm.common.regularreport.enums.ImportTypeEnum;
import kd.fi.bcm.common.regularreport.enums.JqTypeEnum;
import kd.fi.bcm.common.regularreport.enums.StatusEnum;
import kd.fi.bcm.common.regularreport.enums.TabKeyEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.vo.RpaFileModel;
import kd.fi.bcm.formplugin.regularreport.cell.RegularCellMappingTreePlugin;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 常规报表方案插件
 */
public class RegReportSchemePlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, TabSelectListener, UploadListener {

    /**
     * Twelve period member numbers that autoPeriod uses in two ways: existing rows whose period is
     * in this list get a blank source period filled in, and any entry missing from the grid is
     * appended as a new row in this list order.
     */
    private final static List<String> periodList = Arrays.asList("M_M01", "M_M02", "M_M03", "M_M04", "M_M05", "M_M06", "M_M07", "M_M08", "M_M09", "M_M10", "M_M11", "M_M12");
    /**
     * Page-cache key under which showCellMapping stores the page id of the embedded cell-mapping
     * form; getCellMappingDataChange reads it back to reach that form's own page cache.
     */
    private final static String SUB_PAGE_ID = "subpageid";
    /**
     * The modification-flag key and its true value come from the cell-mapping tree plugin, so this
     * page and the subpage agree on how an unsaved change in the subpage is recorded.
     */
    private final static String HASMODIFY = RegularCellMappingTreePlugin.HASMODIFY;
    private final static String TRUE_STR = RegularCellMappingTreePlugin.TRUE_STR;

    private final static Log logger = LogFactory.getLog(RegReportSchemePlugin.class);


    /**
     * registerListener
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration must run first; after it, every F7 field below gets this plugin as
        // its listener so beforeF7Select can add model and permission filters, and the tab and
        // attachment panel report to tabSelected and the upload callbacks.
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap11", "autoperiod");//自动填充期间按钮
        this.addItemClickListeners("advcontoolbarap1", "parse");//解析按钮
        this.addItemClickListeners("advcontoolbarap", "importorg");//组织映射导入按钮
        this.addItemClickListeners("advcontoolbarap2", "importformula");//公式映射导入按钮
        this.addItemClickListeners("cellnumbermapping");
        //新增点击事件
        this.addClickListeners("filenameclick", "reportnameclick", "iniclick");//文件命名规则label点击事件

        BasedataEdit fieldEdit = getView().getControl("entitymember");
        fieldEdit.addBeforeF7SelectListener(this);//组织

        BasedataEdit checkEdit = getView().getControl("check");
        checkEdit.addBeforeF7SelectListener(this);//校验公式

        BasedataEdit periodEdit = getView().getControl("period");
        periodEdit.addBeforeF7SelectListener(this);//期间

        BasedataEdit template = getView().getControl("template");
        template.addBeforeF7SelectListener(this);//模板

        BasedataEdit checktemplate = getView().getControl("checktemplate");
        checktemplate.addBeforeF7SelectListener(this);//校验模板

        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);

        AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Runs before an upload is accepted. The names of the incoming files are joined with those
     * already in the panel, so the duplicate-type rule covers the panel as a whole: with "a.xlsx"
     * attached and "b.xls" incoming, the list holds two Excel names and the upload is cancelled
     * with a message. A single name can never break the rule, so the check runs only when the list
     * has more than one entry.
     */
    @Override
    public void upload(UploadEvent evt) {
        List<String> fileNames = Arrays.stream(evt.getUrls()).map(attach -> ((Map<String, Object>) attach).get("name").toString()).collect(Collectors.toList());
        AttachmentPanel attachmentPanel = (AttachmentPanel) evt.getSource();
        List<Map<String, Object>> data = attachmentPanel.getAttachmentData();
        fileNames.addAll(data.stream().map(attach -> attach.get("name").toString()).collect(Collectors.toList()));
        if (fileNames.size() > 1) {
            if (!checkAttach(fileNames)) {
                evt.setCancel(true);
                // 附件存在多个相同类型的映射文件，请检查。
                String msg = ResManager.loadKDString("附件存在多个相同类型的映射文件，请检查。", "CM-W-257756", "fi-bcm-formplugin", new Object[0]);
                evt.setCancelMsg(msg);
            }
        }
    }

    /**
     * 上传后设置标记
     *
     * @param evt
     */
    public void afterUpload(UploadEvent evt) {
        // Marks the page as holding a newly uploaded Excel file; showConfirm compares content
        // hashes on the next save only while this flag is set, and a successful save, submit or
        // unsubmit removes it again.
        Arrays.stream(evt.getUrls()).forEach(attach -> {
            String fileName = ((Map<String, Object>) attach).get("name").toString();
            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                getPageCache().put("isExcelUpload", "true");
            }
        });
    }

    /**
     * 删除附件后，禁用单元格映射页签
     *
     * @param evt
     */
    public void afterRemove(UploadEvent evt) {
        // Removing an Excel attachment disables the cell-mapping tab, since that tab reads the
        // workbook; afterDoOperation enables it again once a save succeeds.
        Arrays.stream(evt.getUrls()).forEach(attach -> {
            String fileName = ((Map<String, Object>) attach).get("name").toString();
            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                getView().setEnable(false, new String[]{TabKeyEnum.CELLMAPPING.getValue()});
            }
        });
    }

    /**
     * 切换页签时，增加脏数据检测逻辑
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        //获取上一个页签标签
        String lastTabKey = this.getPageCache().get("currenttabkey");
        // With no tab recorded yet the page is taken to have started on the base-settings tab. The
        // new tab key is stored before the guard below, so when the guard swallows the bounce-back
        // event the cache again holds the tab that was restored.
        if (StringUtils.isEmpty(lastTabKey)) {
            lastTabKey = TabKeyEnum.BASESET.getValue();
        }
        //获取当前页签标签
        String currentTab = tabSelectEvent.getTabKey();
        //更新当前页签标签
        this.getPageCache().put("currenttabkey", currentTab);
        // When a dirty check below sends the user back with activeTab, that call raises this event
        // again; the "false" flag lets exactly that one event through without a second check and
        // resets the flag to "true".
        if ("false".equals(getPageCache().get("tabSelected"))) {
            getPageCache().put("tabSelected", "true");
            return;
        }
        // Two switches are blocked: entering the cell-mapping tab while the sheet-mapping grid has
        // unsaved changes, and leaving it while the subpage reports modifications. Either case
        // shows a tip, sets the bounce flag and reactivates the previous tab.
        if (!currentTab.equals(lastTabKey)) {
            //如果从普通表格切换到单元格映射表格页签，
            boolean dataChanged = getRptMappingDataChange();
            boolean currentIsCellMapping = TabKeyEnum.CELLMAPPING.getValue().equals(currentTab);
            //或者从单元格映射表格切换到其他页签，则增加脏数据检测提示保存
            boolean cellDataChanged = getCellMappingDataChange();
            boolean lastIsCellMapping = TabKeyEnum.CELLMAPPING.getValue().equals(lastTabKey);
            if ((dataChanged && currentIsCellMapping) || (cellDataChanged && lastIsCellMapping)) {
                // 检测到您有更改内容，请先保存再切换页签。
                String msg = ResManager.loadKDString("检测到您有更改内容，请先保存再切换页签。", "CM-W-802834", "fi-bcm-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                this.getPageCache().put("tabSelected", "false");
                Tab tab = this.getControl("tabap");
                tab.activeTab(lastTabKey);
                return;
            }
        }

        //如果从单元格映射表格切换到其他页签，恢复保存、提交、撤销提交按钮
        if (TabKeyEnum.CELLMAPPING.getValue().equals(lastTabKey) && !currentTab.equals(lastTabKey)) {
            getView().setEnable(Boolean.TRUE, new String[]{"savescheme", "submit", "unsubmit"});
        }
        //如果从普通表格切换单元格映射表格
        if (TabKeyEnum.CELLMAPPING.getValue().equals(currentTab) && !currentTab.equals(lastTabKey)) {
            // Loading the subpage happens only on an actual change of tab; showCellMapping itself
            // decides whether an already shown subpage can be kept.
            showCellMapping();
        }
    }

    /**
     * 获取浮动行信息
     *
     * @param templateIds
     * @return
     */
    public Map<Long, String> getFloatMappingMap(Set<Long> templateIds) {
        // Returns template id mapped to a semicolon-joined list of float ranges. An empty or null
        // id set, or a query that finds no templates, yields an empty map, so callers can use get
        // or getOrDefault without null checks on the map.
        if (CollectionUtils.isEmpty(templateIds)) {
            return Collections.emptyMap();
        }
        QFilter qFilter = new QFilter("id", "in", templateIds);
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
                "id,data",
                qFilter.toArray());
        if (CollectionUtils.isEmpty(templates)) {
            return Collections.emptyMap();
        }
        return getTemplateFloatInfoMap(templates);
    }

    /**
     * Each template's "data" JSON is rebuilt into a SpreadManager. One FloatAreaInfo is collected
     * per base point of every position, holding its dynamic range, plus one per position that has
     * extend info, holding its area range. The list is sorted by FloatAreaInfo's own ordering and
     * the original ranges are joined with ";". Two areas with original ranges R1 and R2 give
     * "R1;R2". Templates without any such area get no entry, and the LinkedHashMap keeps query
     * order.
     */
    private Map<Long, String> getTemplateFloatInfoMap(DynamicObjectCollection templates) {
        LinkedHashMap<Long, String> map = new LinkedHashMap<>(templates.size());
        for (DynamicObject template : templates) {
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(template.getString("data"));
            Set<PositionInfo> positionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
            List<FloatAreaInfo> floatAreaInfos = new ArrayList<>(10);
            int i = 0;
            for (PositionInfo position : positionInfoSet) {
                for (BasePointInfo basePointInfo : position.getBasePoints()) {
                    floatAreaInfos.add(new FloatAreaInfo(basePointInfo.getDynaRange(),
                            basePointInfo.getOriginalDynaRange()));
                    ++i;
                }
                //扩展规则
                ExtendInfo extendInfo = position.getExtendInfo();
                if (extendInfo != null) {
                    floatAreaInfos.add(new FloatAreaInfo(position.getAreaRange(),
                            position.getOriginalAreaRange()));
                    ++i;
                }
            }
            //没有设置模板动态浮动行浮动列
            if (CollectionUtils.isEmpty(floatAreaInfos)) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            Collections.sort(floatAreaInfos);
            floatAreaInfos.forEach(area -> sb.append(area.getOrginDynRange()).append(";"));
            // The list is non-empty here, so at least one ";" was appended and cutting the last
            // character removes exactly the trailing separator.
            map.put(template.getLong("id"), sb.substring(0, sb.length() - 1));
        }

        return map;
    }


    /**
     * 获取脏数据
     *
     * @return
     */
    private boolean getRptMappingDataChange() {
        // Reports unsaved changes in the sheet-mapping grid. The model-wide dirty flag is checked
        // first as a fast exit. The row count is then compared with "sheetEntrySize", which
        // loadReportMapping caches at bind time, so added or deleted rows count as changes even
        // when every remaining row is clean. Finally any row with dirty properties counts. The
        // parse needs that cache key, which beforeBindData always sets through loadReportMapping.
        if (!this.getModel().getDataChanged()) {
            return false;
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity("sheetentry");
        String size = getPageCache().get("sheetEntrySize");
        if (entryentity.size() != Integer.parseInt(size)) {
            return true;
        }
        for (DynamicObject dynamicObject : entryentity) {
            List<IDataEntityProperty> properties = dynamicObject.getDataEntityState().GetDirtyProperties();//获取脏数据
            if (properties != null && !properties.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first pass writes directly on the grid's row objects: a row whose period number is in
     * periodList and whose source period is blank gets the number without its "M_M" prefix, so
     * "M_M07" becomes "07". The second pass appends one row for each listed number not yet in the
     * grid, provided the current model has a period member with that number. The not-found
     * sentinel is compared by identity and skipped.
     */
    private void autoPeriod() {
        long modelId = getModelId();
        DynamicObject[] rows = ((EntryGrid) getControl("periodentity")).getEntryData().getDataEntitys();
        Set<String> existNumber = new HashSet<>(16);
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            String memberNumber = row.getString("period.number");
            existNumber.add(memberNumber);
            if (StringUtils.isBlank(row.getString("srcperiod")) && periodList.contains(memberNumber)) {
                row.set("srcperiod", memberNumber.replace("M_M", ""));
            }
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDataModel model = getModel();
        for (String periodNumber : periodList) {
            if (existNumber.contains(periodNumber)) {
                continue;
            }
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.PERIOD.getNumber(), periodNumber);
            if (IDNumberTreeNode.NotFoundTreeNode == member) {
                continue;
            }
            int i = model.createNewEntryRow("periodentity");
            model.setValue("period", member.getId(), i);
            model.setValue("srcperiod", periodNumber.replace("M_M", ""), i);
        }
    }

    /**
     * beforeBindData
     *
     * @param e EventObject
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The order matters: setModel runs first because the report-data combo and later loaders
        // depend on getModelId. Clearing the dirty flag at the end keeps the many setValue calls
        // made while loading from counting as user edits. Otherwise getRptMappingDataChange and
        // the close prompt would report changes on a freshly opened page.
        super.beforeBindData(e);
        //设置模型
        setModel();
        //设置报表数据类型下拉项
        setReportDataTypeItems();
        //设置文件命名规则的默认初始值
        setIniLabel();
        //获取文件命名规则-》文件名
        setFileNameClickLabel(getRpaFileModel("1"), "1");
        //获取文件命名规则-》sheet页
        setFileNameClickLabel(getRpaFileModel("2"), "2");
        //显示组织映射信息
        showEntityMember();
        //基础设置加载数据
        showRpaScheme();
        //查询报表映射数据
        loadReportMapping();
        //加载公式校验设置
        loadFormulaMapping();
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // setEnable and setVisible need the bound scheme id, so they run after binding. initData
        // overwrites jqtype and, for a new scheme, the header fields passed in by the caller.
        super.afterBindData(e);
        setEnable();
        setVisible();
        initData();
    }


    /**
     * 工具栏操作事件
     *
     * @param evt ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        // "parse" appends sheets from the Excel file, "mapping" matches sheets to templates by
        // name, the two import keys open the import dialog for organisation or formula mappings,
        // and "cellnumbermapping" opens the number-mapping dialog. Other keys are ignored.
        switch (key) {
            case "autoperiod":
                autoPeriod();
                break;
            case "parse":
                pass();
                break;
            case "mapping":
                int sheetRows = model.getEntryRowCount("sheetentry");
                // With no sheet rows yet, the workbook is parsed first so there are jq sheet names
                // to match against.
                if (sheetRows == 0) {
                    pass();
                }
                // Templates of the scheme's model are indexed by name; if two templates share a
                // name, the one put into the map last keeps the entry.
                Map<String, Long> templateName2Id = new HashMap<>(8);
                Map<Object, DynamicObject> templatEntities = BusinessDataServiceHelper.loadFromCache(
                        "bcm_templateentity",
                        "name",
                        new QFilter[]{new QFilter("model", "=", (Long) model.getValue("model_id"))},
                        "versionnumber");
                for (Map.Entry<Object, DynamicObject> entry : templatEntities.entrySet()) {
                    DynamicObject templateDyn = entry.getValue();
                    templateName2Id.put(templateDyn.getString("name"), templateDyn.getLong("id"));
                }
                Map<Long, String> floatMappingMap = getFloatMappingMap(Sets.newHashSet(templateName2Id.values()));
                int rowCount = model.getEntryRowCount("sheetentry");
                // Only rows that have no template and a non-blank jq sheet name equal to a
                // template name are filled. Such a row gets the template, its float ranges and
                // mapping type "1". The template is set first because the template change handler
                // in propertyChanged resets floatmapping and the mapping type, and the two later
                // writes replace that reset.
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject template = (DynamicObject) model.getValue("template", i);
                    if (template == null) {
                        String jqsheetname = (String) model.getValue("jqsheetname", i);
                        if (!StringUtil.isBlank(jqsheetname)) {
                            Long templateId = templateName2Id.get(jqsheetname);
                            if (templateId == null) {
                                continue;
                            }
                            model.setValue("template", templateId, i);
                            model.setValue("floatmapping", floatMappingMap.getOrDefault(templateId, ""), i);
                            model.setValue("sheetmappingtype", "1", i);
                        }
                    }
                }
                this.getView().updateView("sheetentry");
                break;
            case "importorg":
                showImportMappingForm("org");
                break;
            case "importformula":
                showImportMappingForm("formula");
                break;
            case "cellnumbermapping":
                showCellNumberMapping();
                break;
            default:
                break;
        }
    }

    /**
     * 点击解析按钮
     */
    private void pass() {
        // getExcelUrl already shows a tip when the scheme has no Excel attachment, so returning
        // quietly is enough. analysisTemplate also refreshes the "excelSheet" cache that
        // propertyChanged reads.
        IDataModel model = this.getModel();
        Tuple<String, String> url = getExcelUrl();
        if (url == null) {
            return;
        }
        //获取解析excel的sheet数据
        Map<String, String> sheet2name = analysisTemplate(url);
        DynamicObjectCollection entries = this.getModel().getEntryEntity("sheetentry");
        Set<String> hasSheetNames = new HashSet<>(8);
        if (entries != null) {
            for (DynamicObject entry : entries) {
                String hasSheetName = entry.getString("sheetname");
                hasSheetNames.add(hasSheetName);
            }
        }
        //过虑已存在sheet，放入新增sheet页签名
        Map<String, String> addSheet2name = new HashMap<>(8);
        for (Map.Entry<String, String> entry : sheet2name.entrySet()) {
            if (!hasSheetNames.contains(entry.getKey())) {
                String sheetName = entry.getKey();
                String jqSheetName = entry.getValue();
                if (StringUtils.isNotEmpty(sheetName) && sheetName.length() > 50) {
                    sheetName = sheetName.substring(0, 50);
                }
                if (StringUtils.isNotEmpty(jqSheetName) && jqSheetName.length() > 50) {
                    jqSheetName = jqSheetName.substring(0, 50);
                }
                addSheet2name.put(sheetName, jqSheetName);
            }
        }
        //向页面回填
        if (addSheet2name.size() > 0) {
            int[] rows = this.getModel().batchCreateNewEntryRow("sheetentry", addSheet2name.size());
            int rowIndex = 0;
            for (Map.Entry<String, String> entry : addSheet2name.entrySet()) {
                // Setting the sheet name makes propertyChanged look up the caption in the cache by
                // the cut name, which can miss. Writing jqsheetname and the mapping type
                // explicitly afterwards makes the row hold the parsed caption and type "0" either
                // way.
                model.setValue("sheetname", entry.getKey(), rows[rowIndex]);
                model.setValue("jqsheetname", entry.getValue(), rows[rowIndex]);
                model.setValue("sheetmappingtype", "0", rows[rowIndex]);
                rowIndex++;
            }
        }
        this.getView().updateView("sheetentry");

    }

    /**
     * 单击事件
     *
     * @param evt EventObject
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The rule key "1" (file name) or "2" (sheet name) is passed on as the dialog's callback
        // id, so closedCallBack knows which cached rule field to update.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "filenameclick":
                openRpaFileRule("1");
                break;
            case "reportnameclick":
                openRpaFileRule("2");
                break;
            case "iniclick":
                openNameRule();
                break;

            default:
                break;
        }
    }

    /**
     * 数据监听事件
     *
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is handled. A cleared sheet name also clears its
        // caption and resets the mapping type to "0". Otherwise the caption is looked up in the
        // parsed-sheet cache and is blank when the sheet is unknown. Without that cache the
        // caption is left as it was.
        if ("sheetname".equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            if (null == newValue || newValue.toString().isEmpty()) {
                this.getModel().setValue("jqsheetname", "", rowIndex);
                this.getModel().setValue("sheetmappingtype", "0", rowIndex);
                return;
            }
            if (StringUtils.isNotEmpty(getPageCache().get("excelSheet"))) {
                String excelSheet = getPageCache().get("excelSheet");
                Map<String, String> sheetToName = (Map<String, String>) SerializationUtils.fromJsonString(excelSheet, Map.class);
                this.getModel().setValue("jqsheetname", sheetToName.get(newValue.toString()) != null ? sheetToName.get(newValue.toString()) : "", rowIndex);
                this.getModel().setValue("sheetmappingtype", "0", rowIndex);

            }
        }
        // A new template makes the float ranges, jq range, DBF file and mapping type of that row
        // stale, so all four are reset.
        if ("template".equals(e.getProperty().getName())) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue("floatmapping", "", rowIndex);
            this.getModel().setValue("jqrange", "", rowIndex);
            this.getModel().setValue("jqdbffile", "", rowIndex);
            this.getModel().setValue("sheetmappingtype", "0", rowIndex);
        }
        if ("importtype".equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            // The file type is cleared when the old import type is the interface value or the new
            // one is the Excel value; any other switch leaves it unchanged.
            if (ImportTypeEnum.INTERFACE.getValue().equals(oldValue) || ImportTypeEnum.EXCEL.getValue().equals(newValue)) {
                this.getModel().setValue("filetype", null);
            }
        }
    }

    /***
     * afterAddRow
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // The first sheet row added without a cached sheet map triggers a parse, so a sheet name
        // typed into that row can be resolved to its caption. Once the cache is filled, later rows
        // skip the parse.
        if ("sheetentry".equals(e.getEntryProp().getName())) {
            if (StringUtils.isNotEmpty(getPageCache().get("excelSheet"))) {
                return;
            }
            Tuple<String, String> url = getExcelUrl();
            if (url == null) {
                return;
            }
            //解析excel的sheet数据并写入页面缓存
            analysisTemplate(url);
        }
    }

    /**
     * 监听回调事件
     *
     * @param evt MessageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // This answers the confirmation raised by showConfirm, whose callback id is the operation
        // key. On Yes, the new content hash kept in the page cache becomes the stored one.
        // realDoOperation is called with a forced reload of the cell mapping. The operation is
        // then invoked again carrying clearData=true, which beforeDoOperation lets through without
        // repeating its checks.
        if ("savescheme".equals(callBackId) || "submit".equals(callBackId)) {
            if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                getModel().setValue("excelmd5", getPageCache().get("excelmd5"));
                OperateOption op = OperateOption.create();
                op.setVariableValue("clearData", "true");
                realDoOperation(true, callBackId, op);
                getView().invokeOperation(callBackId, op);
            }
        }
        // Answer to the leave-without-saving prompt raised by the close operation; only Yes closes
        // the page.
        if ("btn_close".equals(callBackId)) {
            if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                getView().close();
            }
        }
    }

    /**
     * 监听子页面回调事件
     *
     * @param closedCallBackEvent ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The naming-rule dialog returns a list of rule codes. It is stored as JSON in cacheini,
        // which selectNameRuleList reads in preference to the database, and it is shown as rule
        // names joined with "&".
        if ("iniclick".equals(actionId)) {
            List<String> returnData = (List) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                getModel().setValue("cacheini", SerializationUtils.toJsonString(returnData));
                String ruleNumbers = returnData.stream()
                        .map(RpaIniFileEnum::getNameByCode)
                        .collect(Collectors.joining("&"));
                if (!StringUtils.isEmpty(ruleNumbers)) {
                    Label iniclickLabel = getView().getControl("iniclick");
                    iniclickLabel.setText(ruleNumbers);
                }
            }
        } else if ("1".equals(actionId) || "2".equals(actionId)) {
            // The returned joiner, rule codes and text are copied onto the current rule model. The
            // JSON goes to cachefilename or cachesheetname according to the model's own type, and
            // the label is redrawn.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                RpaFileModel rpaFileModel = getRpaFileModel(actionId);
                rpaFileModel.setJoinsymbol((String) returnData.get("joiner"));
                rpaFileModel.setCodeList((List<String>) returnData.get("ruleNumbers"));
                rpaFileModel.setTextvalue((String) returnData.get("txt"));
                getModel().setValue("1".equals(rpaFileModel.getType()) ? "cachefilename" : "cachesheetname", SerializationUtils.toJsonString(rpaFileModel));
                setFileNameClickLabel(rpaFileModel, actionId);
            }
        } else if (actionId.startsWith("template")) {
            // The callback id is "template" followed by the grid row index set in beforeF7Select;
            // dropping the eight-character prefix turns "template3" into row 3. Only the first
            // selected template is used, and its float ranges are written after the template so
            // they replace the reset done by propertyChanged.
            String index = actionId.substring(8);
            if (Objects.nonNull(closedCallBackEvent.getReturnData())) {
                Long templateId = Long.valueOf(((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0).getPrimaryKeyValue().toString());
                Map<Long, String> floatMappingMap = getFloatMappingMap(Sets.newHashSet(templateId));
                getModel().setValue("template", templateId, Integer.parseInt(index));
                getModel().setValue("floatmapping", floatMappingMap.getOrDefault(templateId, ""), Integer.parseInt(index));
                getModel().setValue("sheetmappingtype", "0", Integer.parseInt(index));
            }
        } else if ("bcm_regr_importmapping".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                // The dialog returns its rows in serialized form under "datas"; they are
                // deserialized and appended to the grid matching "type". The success tip appears
                // only when at least one row came back.
                Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
                String type = map.get("type");
                List<Map<String, String>> datas = (List<Map<String, String>>) deSerializedBytes(map.get("datas"));
                importMappingData(type, datas);
                if (!datas.isEmpty()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "RegReportSchemePlugin_6", "fi-bcm-formplugin", new Object[0]));
                }
            }
        } else if ("bcm_regr_numbermapping".equals(actionId)) {
            // The number-mapping dialog returns Boolean true when it saved; any other result shows
            // nothing.
            if (closedCallBackEvent.getReturnData() != null && ((Boolean) closedCallBackEvent.getReturnData()).booleanValue()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存编号映射成功。", "RegReportSchemePlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        List<QFilter> qFilters = event.getCustomQFilters();
        // A check formula can be chosen only after the row's check template is set, and the list
        // is limited to formulas of this model whose template list contains that template's
        // number.
        if ("check".equals(fieldKey)) {
            qFilters.add(new QFilter("model", "=", getModelId()));
            DynamicObject template = this.getModel().getEntryEntity("checkentity").get(event.getRow()).getDynamicObject("checktemplate");
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择模板。", "RegReportSchemePlugin_7", "fi-bcm-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            qFilters.add(new QFilter("multitemplate.fbasedataid.number", "=", template.getString("number")));
        }
        if ("entitymember".equals(fieldKey)) {
            // Organisations use the same filters as the organisation import, so both offer the
            // same set of members.
            qFilters.addAll(getOrgFilters());
        }
        if ("period".equals(fieldKey)) {
            // Periods come from the current model, and periods already used in the period grid are
            // excluded, so no period is chosen twice.
            qFilters.add(new QFilter("model", "=", getModelId()));
            filterExist(qFilters);
        }

        if ("template".equals(fieldKey)) {
            // Templates must belong to the model, must not be of the MSN type and must not be
            // among the ids withheld by permissions. The close callback carries the first selected
            // grid row, so closedCallBack knows which row receives the template and its float
            // ranges.
            qFilters.add(new QFilter("model", "=", getModelId()));
            qFilters.add(new QFilter("templatetype", "!=", TemplateTypeEnum.MSN.getType() + ""));
            List<Long> noPermIds = getNoPermIds("bcm_templateentity");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                qFilters.add(new QFilter("id", "not in", noPermIds));
            }
            EntryGrid entryGrid = getControl("sheetentry");
            int[] selectRows = entryGrid.getSelectRows();
            event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "template" + selectRows[0]));
        }
        if ("checktemplate".equals(fieldKey)) {
            // Check templates are limited to templates already chosen in the sheet-mapping grid;
            // with none chosen, an equality filter on id 0 is added in place of an empty in-list.
            DynamicObjectCollection entries = this.getModel().getEntryEntity("sheetentry");
            Set<Long> id = new HashSet<>(8);
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    DynamicObject template = entry.getDynamicObject("template");
                    if (template != null) {
                        id.add(template.getLong("id"));
                    }
                }
            }
            if (id.isEmpty()) {
                qFilters.add(new QFilter("id", "=", 0L));
            } else {
                qFilters.add(new QFilter("id", "in", id));
            }

        }
    }

    /**
     * Collects the period ids of every row in the period grid and excludes them from the F7 list.
     */
    private void filterExist(List<QFilter> qFilters) {
        DynamicObject[] rows = ((EntryGrid) getView().getControl("periodentity")).getEntryData().getDataEntitys();
        Set<Long> existsIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject row : rows) {
            existsIds.add(row.getLong("period.id"));
        }
        qFilters.add(new QFilter("id", "not in", existsIds));
    }


    /**
     * 执行操作前的处理
     *
     * @param args BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // On save or submit the checks run in this order: attachment rules, then the changed-Excel
        // confirmation. A shown confirmation cancels this run; the repeat run from confirmCallBack
        // carries clearData=true and returns at once, because confirmCallBack has already applied
        // realDoOperation.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        switch (source.getOperateKey()) {
            case "savescheme":
            case "submit":
                //已确认清空映射后再次发起的操作，直接放行
                OperateOption option = ((FormOperate) args.getSource()).getOption();
                String clear = option.getVariableValue("clearData", null);
                if ("true".equals(clear)) {
                    return;
                }
                if (!checkAttach()) {
                    args.setCancel(true);
                    return;
                }
                if (showConfirm(source.getOperateKey())) {
                    args.setCancel(true);
                    return;
                }
                // When no confirmation is needed, realDoOperation updates status and reload flag
                // on the same option object that the running operation carries.
                realDoOperation(false, source.getOperateKey(), option);
                break;
            case "unsubmit":
                // Unsubmit puts the status back to draft before the operation runs;
                // afterDoOperation restores DISABLE if it fails.
                getModel().setValue("status", StatusEnum.DRAFT.getValue());
                break;
            default:
        }

    }

    /**
     * afterDoOperation
     *
     * @param afterDoOperationEventArgs AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "savescheme":
            case "submit":
            case "unsubmit":
                // After success the Excel file is saved with the scheme, so the cell-mapping tab
                // is enabled, the upload flag is dropped so the next save does not compare hashes
                // again, and the page is refreshed.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    getView().setEnable(true, new String[]{TabKeyEnum.CELLMAPPING.getValue()});
                    getPageCache().remove("isExcelUpload");
                    getView().invokeOperation("refresh");
                }else {
                    // realDoOperation already set the status to DISABLE before submitting, so a
                    // failed submit must put it back to DRAFT; a failed unsubmit goes back to DISABLE.
                    if (operateKey.equals("submit")) {
                        getModel().setValue("status", StatusEnum.DRAFT.getValue());
                    } else if (operateKey.equals("unsubmit")) {
                        getModel().setValue("status", StatusEnum.DISABLE.getValue());
                    }
                }
                break;
            case "new_close":
                // The close prompt appears only when the cell-mapping tab is active and its
                // subpage reports changes. Any exception while checking closes the page anyway, so
                // closing never gets stuck.
                try {
                    boolean cellDataChanged = getCellMappingDataChange();
                    Tab tab = getControl("tabap");
                    String currentTab = tab.getCurrentTab();
                    if (TabKeyEnum.CELLMAPPING.getValue().equals(currentTab) && cellDataChanged) {
                        // 检测到您有更改的内容，确定不保存直接退出？若不保存，将丢失这些更改。
                        getView().showConfirm(ResManager.loadKDString("检测到您有更改的内容，确定不保存直接退出？若不保存，将丢失这些更改。", "RegularCellMappingTreePlugin_7", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close", this));
                    } else {
                        getView().close();
                    }
                } catch (Exception e) {
                    getView().close();
                }
                break;
            default:
        }
    }

    /**
     * 加载公式映射数据
     */
    private void loadFormulaMapping() {
        // A new scheme has no mappings yet. Formula mappings hang off the scheme's formula scheme
        // numbered "default", and their entries are read in entry sequence order. The grid is
        // replaced only when entries exist, so a scheme without formula mappings keeps its current
        // rows.
        Long schemeid = (Long) this.getModel().getValue("id");
        if (schemeid == null || schemeid == 0L) {
            return;
        }
        QFilter qFilter = new QFilter("scheme.id", "=", schemeid).and("number", "=", "default");
        DynamicObject formulaScheme = QueryServiceHelper.queryOne("bcm_isformulascheme", "id", new QFilter[]{qFilter});
        if (formulaScheme == null) {
            return;
        }
        Long formulaSchemeId = formulaScheme.getLong("id");
        QFilter filter = new QFilter("scheme", "=", formulaSchemeId);
        DynamicObjectCollection formulaMappingCollection = QueryServiceHelper.query("bcm_isformulamappingent",
                ISFormulaMappingEntConst.FIELDS, filter.toArray(), "entryentity.seq");
        if (formulaMappingCollection.isEmpty()) {
            return;
        }
        this.getModel().deleteEntryData("checkentity");
        this.getModel().batchCreateNewEntryRow("checkentity", formulaMappingCollection.size());
        for (int i = 0; i < formulaMappingCollection.size(); i++) {
            DynamicObject entry = formulaMappingCollection.get(i);
            long template = entry.getLong("template");
            long checkid = entry.getLong("entryentity.check");
            String jiuqi = entry.getString("entryentity.jiuqi");
            String jqchktype = entry.getString("entryentity.jqchktype");
            // The check template is written before the check formula, matching the order in which
            // beforeF7Select requires them.
            this.getModel().setValue("checktemplate", template, i);
            this.getModel().setValue("check", checkid, i);
            this.getModel().setValue("jiuqi", jiuqi, i);
            this.getModel().setValue("jqchktype", jqchktype, i);
        }
    }

    /**
     * 获取excel文件md5
     *
     * @return
     */
    private String getExcelMd5() {
        //上传的附件
        AttachmentPanel atmp = getControl("attachmentpanelap");
        // Hashes the text of each Excel attachment in the panel; if several were present the last
        // one would win, but checkAttach allows at most one. A failed read is only logged, and the
        // method then returns null, which showConfirm treats as a changed hash for an existing
        // scheme.
        List<Map<String, Object>> attachmentData = atmp.getAttachmentData();
        String md5 = null;
        for (Map<String, Object> attach : attachmentData) {
            String fileName = attach.get("name").toString();
            //只处理excel格式的附件
            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                String url = (String) attach.get("url");
                if (url != null) {
                    try {
                        String text = loadTextFileString(url);
                        md5 = kd.fi.bcm.fel.common.StringUtils.stringToMD5(text);
                    } catch (Exception e) {
                        logger.error("[获取文件MD5失败]:", e);
                    }
                }
            }
        }
        return md5;
    }


    /**
     * 加载文件里面的文本内容
     *
     * @param fileUrl fileUrl
     * @return 实体数据
     */
    private String loadTextFileString(String fileUrl) throws IOException {
        // The attachment URL's query string is split on "&" and then "=", so "configKey=k&id=f"
        // yields the two values used to fetch the file from the temp-file cache. Each parameter
        // must contain "="; the whole stream is read and turned into a String with the platform
        // charset, and that text is what gets hashed.
        String[] queryParams = new URL(fileUrl).getQuery().split("&");
        Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
        for (String queryParam : queryParams) {
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        // 按文件实际大小读取。
        try (InputStream inStream = content.getInputStream()) {
            return new String(inStream.readAllBytes());
        }
    }

    /**
     * 获取单元格映射页签是否发生变化
     *
     * @return
     */
    private boolean getCellMappingDataChange() {
        // Asks the embedded cell-mapping view whether it recorded a change. With no stored page
        // id, or with that view no longer open, the answer is false.
        String subPageId = getPageCache().get(SUB_PAGE_ID);
        if (StringUtils.isNotEmpty(subPageId)) {
            IFormView view = getView().getView(subPageId);
            if (view != null) {
                String hasModify = view.getPageCache().get(HASMODIFY);
                return TRUE_STR.equals(hasModify);
            }
        }
        return false;
    }

    /**
     * 显示单元格映射页签
     */
    private void showCellMapping() {
        // Save, submit and unsubmit are disabled before any early return, so they stay disabled
        // while this tab is shown even when no subpage loads; tabSelected enables them again on
        // leaving.
        Long schemeid = (Long) getModel().getValue("id");
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        getView().setEnable(false, new String[]{"savescheme", "submit", "unsubmit"});
        if (getExcelUrl() == null) {
            return;
        }
        String reloadCellMapping = getPageCache().get("reloadCellMapping");
        // "false" means the subpage is already shown and still matches the saved mapping.
        // realDoOperation sets "true" when the sheet mapping was redone, which forces a fresh load
        // here.
        if ("false".equals(reloadCellMapping)) {
            return;
        }
        if (model == null || schemeid == null || schemeid == 0L) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_regrcellmapping");
        //设置子页面id，防止覆盖页面数据
        String subPageId = UUID.randomUUID().toString().replaceAll("-", "");
        showParameter.setPageId(subPageId);
        this.getPageCache().put(SUB_PAGE_ID, subPageId);
        getPageCache().put("reloadCellMapping", "false");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelap12");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("100%");
        styleCss.setHeight("100%");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        showParameter.setCustomParam("scheme", String.valueOf(schemeid));
        getView().showForm(showParameter);
    }

    /**
     * 单元格映射页签是否可用
     */
    private void setEnable() {
        // Without a saved scheme id or a stored Excel attachment, the cell-mapping tab is
        // disabled. getExcelUrl also shows its missing-file tip here.
        Long schemeid = (Long) getModel().getValue("id");
        if (schemeid == null || schemeid == 0L || getExcelUrl() == null) {
            getView().setEnable(false, new String[]{TabKeyEnum.CELLMAPPING.getValue()});
        }
    }

    /**
     * 设置模型
     */
    private void setModel() {
        // The opener passes the model id as a string in the "model" custom parameter; it is
        // converted to a long before being set.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("model");
        if (StringUtils.isNotEmpty(modelId)) {
            this.getModel().setValue("model", LongUtil.toLong(modelId));
        }
    }

    /**
     * 基础设置加载数据
     */
    private void showRpaScheme() {
        // Copies the INI-file flags and file type from the scheme's RPA settings record; a new
        // scheme, or one with no such record, keeps the form defaults.
        Long schemeid = (Long) this.getModel().getValue("id");
        if (schemeid == null || schemeid == 0L) {
            return;
        }
        QFilter qFilter = new QFilter("scheme", "=", schemeid);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_isrpascheme",
                IsRpaSchemeConst.FIELDS, qFilter.toArray());
        if (dynamicObject == null) {
            return;
        }
        boolean createinifile = dynamicObject.getBoolean("createinifile");
        boolean mergeinifile = dynamicObject.getBoolean("mergeinifile");
        String filetype = dynamicObject.getString("filetype");
        this.getModel().setValue("createinifile", createinifile);
        this.getModel().setValue("mergeinifile", mergeinifile);
        this.getModel().setValue("filetype", filetype);

    }

    /**
     * 组织映射加载数据
     */
    private void showEntityMember() {
        // Replaces the organisation grid with the saved mapping records, but only when some exist.
        // Each row also keeps the record id in orgmappingentityid next to the source name, number,
        // report type, report data type and target member.
        Long schemeid = (Long) this.getModel().getValue("id");
        if (schemeid == null || schemeid == 0L) {
            return;
        }
        QFilter qFilter = new QFilter("schemeid", "=", schemeid);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_issinglemap",
                IsSingleMapConst.FIELDS, qFilter.toArray());
        if (dynamicObjects.isEmpty()) {
            return;
        }
        this.getModel().deleteEntryData("orgmappingentity");
        this.getModel().batchCreateNewEntryRow("orgmappingentity", dynamicObjects.size());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            String srcmembnamedb = dynamicObject.getString("srcmembname");
            String srcmembnumberdb = dynamicObject.getString("srcmembnumber");
            int srcreporttypedb = dynamicObject.getInt("srcreporttype");
            String reportdatatypedb = dynamicObject.getString("reportdatatype");
            long targmembid = dynamicObject.getLong("targmembid");
            long id = dynamicObject.getLong("id");
            this.getModel().setValue("orgmappingentityid", id, i);
            this.getModel().setValue("srcmembname", srcmembnamedb, i);
            this.getModel().setValue("srcmembnumber", srcmembnumberdb, i);
            this.getModel().setValue("srcreporttype", srcreporttypedb, i);
            this.getModel().setValue("reportdatatype", reportdatatypedb, i);
            this.getModel().setValue("entitymember", targmembid, i);
        }
    }

    /**
     * 报表映射加载数据
     */
    private void loadReportMapping() {
        // Saved sheet mappings are read in seqnum order. Their count is cached before the empty
        // check, so getRptMappingDataChange has a baseline even when it is zero. Float ranges are
        // not read from storage; they are recomputed from the current template data. jqrange,
        // jqdbffile and the mapping type are written after the template because the template
        // change handler resets them.
        IDataModel model = getModel();
        DynamicObject[] sheetMappings = BusinessDataServiceHelper.load("bcm_issheetmapping",
                "id,scheme,sheetname,template,template.id,jqsheetname,floatmapping,mappingtype,jqrange,jqdbffile",
                new QFilter[]{new QFilter("scheme", "=", model.getValue("id"))},
                "seqnum asc");
        getPageCache().put("sheetEntrySize", String.valueOf(sheetMappings.length));
        if (sheetMappings.length == 0) {
            return;
        }
        model.deleteEntryData("sheetentry");

        Map<Long, String> floatMappingMap = getFloatMappingMap(Arrays.stream(sheetMappings)
                .map(dy -> dy.getLong("template.id")).collect(Collectors.toSet()));

        model.batchCreateNewEntryRow("sheetentry", sheetMappings.length);
        for (int i = 0; i < sheetMappings.length; i++) {
            model.setValue("sheetmappingid", sheetMappings[i].getLong("id"), i);
            model.setValue("sheetname", sheetMappings[i].getString("sheetname"), i);
            model.setValue("jqsheetname", sheetMappings[i].getString("jqsheetname"), i);
            model.setValue("template", sheetMappings[i].getString("template.id"), i);
            model.setValue("sheetmappingtype", sheetMappings[i].getString("mappingtype"), i);
            model.setValue("floatmapping", floatMappingMap.get(sheetMappings[i].getLong("template.id")), i);
            model.setValue("jqrange", sheetMappings[i].getString("jqrange"), i);
            model.setValue("jqdbffile", sheetMappings[i].getString("jqdbffile"), i);
        }
    }

    /**
     * 检查用户上传的附件
     *
     * @return
     */
    private boolean checkAttach() {
        //上传的附件
        AttachmentPanel atmp = getControl("attachmentpanelap");
        // A missing file and a set without any Excel file show the same message, so an upload
        // holding only the XML file also blocks saving. The duplicate-type rule is applied again
        // here, since attachments can change after upload.
        List<Map<String, Object>> attachmentData = atmp.getAttachmentData();
        String msg = ResManager.loadKDString("未检测到映射文件，请先上传再保存。", "CM-E-771432", "fi-bcm-formplugin", new Object[0]);
        if (attachmentData.isEmpty()) {
            this.getView().showTipNotification(msg);
            return false;
        }
        List<String> fileNames = attachmentData.stream().map(attach -> attach.get("name").toString()).collect(Collectors.toList());
        if (!checkAttach(fileNames)) {
            //附件存在多个相同类型的映射文件，请检查。
            this.getView().showTipNotification(ResManager.loadKDString("附件存在多个相同类型的映射文件，请检查。", "CM-W-257756", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (fileNames.stream().noneMatch(fileName -> fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx"))) {
            this.getView().showTipNotification(msg);
            return false;
        }

        return true;
    }

    /**
     * Counts XML and Excel names case-insensitively and fails as soon as either count exceeds one;
     * other extensions are ignored. ["a.xml", "b.xlsx", "c.pdf"] passes, while ["a.xls", "b.XLSX"]
     * fails on the second name.
     */
    private boolean checkAttach(List<String> fileNames) {
        int xmlAttachCount = 0;
        int excelAttachCount = 0;
        for (String fileName : fileNames) {
            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                ++xmlAttachCount;
            }
            if (xmlAttachCount > 1) {
                return false;
            }
            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                ++excelAttachCount;
            }
            if (excelAttachCount > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化文件命名规则
     */
    private void setIniLabel() {
        // Shows the INI naming rules as their names joined with "&"; with nothing saved this is
        // the two default rules that selectNameRuleList supplies. The label text is left unchanged
        // when the joined text is empty.
        List<String> selectList = selectNameRuleList();
        String ruleNumbers = selectList.stream()
                .map(RpaIniFileEnum::getNameByCode)
                .collect(Collectors.joining("&"));
        if (!StringUtils.isEmpty(ruleNumbers)) {
            Label iniclickLabel = getView().getControl("iniclick");
            iniclickLabel.setText(ruleNumbers);
        }
    }

    private void openRpaFileRule(String key) {
        // No rule model means nothing to edit, so no dialog opens. The code list travels as bytes
        // from toByteSerialized, and the key is both the callback id and the "isRpaSchemeType"
        // parameter.
        RpaFileModel rpaFileModel = getRpaFileModel(key);
        if (rpaFileModel == null) {
            return;
        }
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_filesheetnamerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        fp.setCloseCallBack(new CloseCallBack(this, key));
        Map<String, Object> params = new HashMap<>(16);
        params.put("filestyle", "C");
        params.put("connectstr", rpaFileModel.getJoinsymbol());
        params.put("txt", rpaFileModel.getTextvalue());
        params.put("defaultruleselect", toByteSerialized(rpaFileModel.getCodeList()));
        params.put("issheetclick", Boolean.FALSE);
        params.put("isRpaSchemeType", key);
        //默认选中的方案类型，=1代表导入方案细分为文件名指定方案，=2代表文件中sheet名指定方案
        String captiong = "1".equals(key) ? ResManager.loadKDString("文件命名规则-文件名", "ReportMultiExportPlugin_12", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("文件命名规则-文件内sheet工作表名", "ReportMultiExportPlugin_13", "fi-bcm-formplugin", new Object[0]);
        fp.setCaption(captiong);
        fp.setCustomParams(params);
        getView().showForm(fp);
    }

    /**
     * 获取文件命名规则
     *
     * @return
     */
    private RpaFileModel getRpaFileModel(String type) {
        // The JSON stored in the model field comes first. Without it, initFileRuleData loads both
        // rule kinds and writes both cache fields, so later calls for either type skip the
        // database.
        String cacheKey = "1".equals(type) ? "cachefilename" : "cachesheetname";
        String cache = (String) getModel().getValue(cacheKey);
        if (StringUtil.isNotEmpty(cache)) {
            return SerializationUtils.fromJsonString(cache, RpaFileModel.class);
        }
        Map<String, RpaFileModel> resultMap = initFileRuleData();
        return resultMap.get(cacheKey);
    }

    private Map<String, RpaFileModel> initFileRuleData() {
        // Without a saved scheme or an RPA settings record, fresh rule models of types "1" and "2"
        // are used. Otherwise both rule kinds are read in one query and split by type. Either way
        // both cache fields are written.
        Long schemeid = (Long) this.getModel().getValue("id");
        Map<String, RpaFileModel> result = new HashMap<>();
        RpaFileModel rpaFileModelFile = new RpaFileModel("1");
        RpaFileModel rpaFileModelsheet = new RpaFileModel("2");
        if (schemeid != null && schemeid != 0L) {
            QFilter qFilter = new QFilter("scheme", "=", schemeid);
            DynamicObject dynamicObjects = QueryServiceHelper.queryOne("bcm_isrpascheme", "id", qFilter.toArray());
            if (dynamicObjects != null) {
                Object rpaschemeid = dynamicObjects.getLong("id");
                String selectProperties = "rpascheme,ordernum,type,namecode,fixedvalue,joinsymbol,creater,createdate,modifier,modifydate";
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("rpascheme", "=", rpaschemeid)
                        .add("type", "in", Sets.newHashSet("1", "2"));
                DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_isrpaschemerule", selectProperties, qfBuilder.toArray());
                rpaFileModelFile = RpaFileModel.getModelByDynamicObject(dys, "1");
                rpaFileModelsheet = RpaFileModel.getModelByDynamicObject(dys, "2");
            }
        }
        getModel().setValue("cachefilename", SerializationUtils.toJsonString(rpaFileModelFile));
        getModel().setValue("cachesheetname", SerializationUtils.toJsonString(rpaFileModelsheet));
        result.put("cachefilename", rpaFileModelFile);
        result.put("cachesheetname", rpaFileModelsheet);
        return result;
    }

    private void openNameRule() {
        // Opens the INI naming-rule dialog with the current selection preselected; closedCallBack
        // handles its result under the id "iniclick".
        List<String> selectList = selectNameRuleList();
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_isinienamerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "iniclick");
        fp.setCloseCallBack(closeCallBack);
        Map<String, Object> params = new HashMap<>(16);
        params.put("defaultruleselect", selectList);
        fp.setCaption(ResManager.loadKDString("久其组织编码规则", "ISDimMemberAndComSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
        fp.setCustomParams(params);
        getView().showForm(fp);
    }

    /**
     * 获取文件命名规则-久其组织编码规则
     *
     * @return
     */
    private List<String> selectNameRuleList() {
        // The cached JSON wins over the database; saved rules are read in ordernum order. When
        // nothing is saved, the enterprise-code and report-type-code rules are used, so the result
        // is never empty. The outcome is written back to cacheini so later calls skip the query.
        String cache = (String) getModel().getValue("cacheini");
        if (StringUtil.isNotBlank(cache)) {
            return SerializationUtils.fromJsonStringToList(cache, String.class);
        }
        List<String> selectList = new LinkedList<>();
        Long schemeid = (Long) this.getModel().getValue("id");
        if (schemeid != null && schemeid != 0L) {
            QFilter pf = new QFilter("scheme", "=", schemeid);
            DynamicObjectCollection load = QueryServiceHelper.query("bcm_iniruledata", "value",
                    new QFilter[]{pf}, "ordernum asc");
            for (DynamicObject dynamicObject : load) {
                selectList.add(dynamicObject.getString("value"));
            }
        }
        if (selectList.isEmpty()) {
            selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
            selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
        }
        getModel().setValue("cacheini", SerializationUtils.toJsonString(selectList));
        return selectList;
    }

    private void setFileNameClickLabel(RpaFileModel model, String type) {
        // Type "1" writes to the file-name label and any other type to the sheet-name label.
        Label nameClickLabel = getView().getControl("1".equals(type) ? "filenameclick" : "reportnameclick");
        nameClickLabel.setText(RpaFileModel.getShowStr(model));
    }

    private List<Long> getNoPermIds(String form) {
        // Model managers get an empty list and therefore no extra filter. Other users get the ids
        // that the permission map lists under the "1" key; a missing key yields an empty list, so
        // callers check for emptiness, not null.
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if (modelManager) {
            return new ArrayList<>(16);
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(form, String.valueOf(getModelId()), String.valueOf(getUserId()));
        return map.get("1");
    }

    /**
     * 获取模型
     *
     * @return
     */
    @Override
    public long getModelId() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        // Returns 0 when no model is set, so queries filtered by this id then filter on model 0.
        return model == null ? 0L : model.getLong("id");
    }

    /**
     * Picks the POI workbook by the attachment's type, HSSF for "xls" and XSSF for "xlsx"; any
     * other type yields an empty map. Each sheet name maps to a caption made of the formatted,
     * formula-evaluated values of the sheet's first row, with blank cells skipped and non-breaking
     * spaces removed. Cells "Balance", "", "Sheet" give "BalanceSheet", and a sheet without rows
     * gives "". A read failure throws a business exception before the cache is written; otherwise
     * the map is cached as JSON under "excelSheet".
     */
    private Map<String, String> analysisTemplate(Tuple<String, String> url) {
        Map<String, String> sheet2name = new HashMap<>(8);
        if (url != null) {
            FileService fs = FileServiceFactory.getAttachmentFileService();
            try (InputStream in = fs.getInputStream(url.item2)) {
                List<String> names = new ArrayList<>(10);
                if (url.item1.toLowerCase(Locale.ENGLISH).equals("xls")) {
                    HSSFWorkbook wb = new HSSFWorkbook(in);
                    DataFormatter formatter = new DataFormatter();
                    FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
                    for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                        names.add(wb.getSheetAt(i).getSheetName());
                        //读取第一行作为自定义excel名称
                        HSSFSheet sheet = wb.getSheetAt(i);
                        int firstRowNum = sheet.getFirstRowNum();
                        HSSFRow row = sheet.getRow(firstRowNum);
                        StringBuilder headName = new StringBuilder();
                        if (row != null) {
                            int firstCellNum = row.getFirstCellNum();
                            int lastCellNum = row.getLastCellNum();
                            // POI's last cell number is one past the last cell index, so the bound
                            // is exclusive.
                            for (int j = firstCellNum; j < lastCellNum; j++) {
                                HSSFCell cell = row.getCell(j);
                                if (cell == null) {
                                    continue;
                                }
                                String cellValue = formatter.formatCellValue(cell, evaluator);
                                if (!StringUtil.isBlank(cellValue)) {
                                    headName.append(cellValue);
                                }
                            }
                        }
                        String nameStr = headName.toString().replace("\u00A0", "");
                        String sheetName = sheet.getSheetName();
                        sheet2name.put(sheetName, nameStr);
                    }
                } else if (url.item1.toLowerCase(Locale.ENGLISH).equals("xlsx")) {
                    XSSFWorkbook wb = new XSSFWorkbook(in);
                    DataFormatter formatter = new DataFormatter();
                    FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
                    for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                        names.add(wb.getSheetAt(i).getSheetName());
                        //读取第一行作为自定义excel名称
                        XSSFSheet sheet = wb.getSheetAt(i);
                        int firstRowNum = sheet.getFirstRowNum();
                        XSSFRow row = sheet.getRow(firstRowNum);
                        StringBuilder headName = new StringBuilder();
                        if (row != null) {
                            int firstCellNum = row.getFirstCellNum();
                            int lastCellNum = row.getLastCellNum();
                            for (int j = firstCellNum; j < lastCellNum; j++) {
                                XSSFCell cell = row.getCell(j);
                                if (cell == null) {
                                    continue;
                                }
                                String cellValue = formatter.formatCellValue(cell, evaluator);
                                if (!StringUtil.isBlank(cellValue)) {
                                    headName.append(cellValue);
                                }
                            }
                        }
                        String nameStr = headName.toString().replace("\u00A0", "");
                        String sheetName = sheet.getSheetName();
                        sheet2name.put(sheetName, nameStr);
                    }
                }
            } catch (RecordFormatException e) {
                // POI's record format error gets its own message about its array-size limit; every
                // other failure is reported as a bad file format.
                log.error(e);
                // 读取文件超过org.apache.poi的100,000,000个数组限制,请更换上传的文件后重试。
                throw new KDBizException(String.format(ResManager.loadKDString("读取文件超过org.apache.poi的100,000,000个数组限制,请更换上传的文件后重试。", "ISSchemeSheetMappingListPlugin_31", "fi-bcm-formplugin", new Object[]{})));
            } catch (Exception e) {
                log.error(e);
                // 文件格式异常，请更换上传的文件后重试。
                throw new KDBizException(String.format(ResManager.loadKDString("文件格式异常，请更换上传的文件后重试。", "ISSchemeSheetMappingListPlugin_34", "fi-bcm-formplugin", new Object[]{})));
            }
        }
        getPageCache().put("excelSheet", SerializationUtils.toJsonString(sheet2name));
        log.info(String.format("EXCEL_MAP:%S", sheet2name.toString()));
        return sheet2name;
    }

    /**
     * 获取excel附件的类型与地址
     *
     * @return
     */
    private Tuple<String, String> getExcelUrl() {
        // Uses the first attachment of Excel type stored for this scheme and returns its type and
        // relative URL, the pair that analysisTemplate and the number-mapping dialog consume. With
        // none found it shows the missing-file tip and returns null, so callers only need to
        // return.
        Long planId = (Long) getModel().getValue("id");
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("bcm_regrscheme", planId, "attachmentpanelap");
        Tuple<String, String> url = null;
        for (Map<String, Object> attachment : attachments) {
            String type = (String) attachment.get("type");
            if (type.toLowerCase(Locale.ENGLISH).equals("xlsx") || type.toLowerCase(Locale.ENGLISH).equals("xls")) {
                url = Tuple.create(type, (String) attachment.get("relativeUrl"));
                log.info(String.format("--exceltype:%1S,url:%2S", url.item1, url.item2));
                break;
            }
        }
        if (url == null) {
            // 未检测到映射文件，请先上传再保存。
            String msg = ResManager.loadKDString("未检测到映射文件，请先上传再保存。", "CM-E-771432", "fi-bcm-formplugin", new Object[0]);
            getView().showTipNotification(msg);
        }
        return url;
    }

    private void setReportDataTypeItems() {
        // The report data type combo gets the export items of the model's report data select
        // scheme for kind "2"; importMappingData builds its caption lookup from the same items.
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
        ComboEdit comboEdit = getControl("reportdatatype");
        comboEdit.setComboItems(rdss.getExportComboItems());
    }

    private void setVisible() {
        // Unsubmit is visible only when the stored status is DISABLE, the status realDoOperation
        // sets on submit; a new scheme never shows it.
        Long schemeid = (Long) this.getModel().getValue("id");
        if (schemeid != null && schemeid != 0L) {
            QFilter qFilter = new QFilter("id", "=", schemeid);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_regrscheme",
                    "status", qFilter.toArray());
            boolean visible = StatusEnum.DISABLE.getValue().equals(dynamicObject.getString("status"));
            getView().setVisible(visible, new String[]{"unsubmit"});
        } else {
            getView().setVisible(false, new String[]{"unsubmit"});
        }
    }

    /**
     * Returns true when it raised a confirmation, and the caller then cancels the operation.
     * Hashes are compared only after an upload in this session. A new scheme simply stores the
     * hash. An existing scheme with a missing or different stored hash parks the new hash in the
     * page cache for confirmCallBack and asks whether to save and clear the mappings; an equal
     * hash is stored again and saving goes on.
     */
    private boolean showConfirm(String operateKey) {
        //表被替换了
        String isExcelUpload = getPageCache().get("isExcelUpload");
        if ("true".equals(isExcelUpload)) {
            String excelMd5 = getExcelMd5();
            Long schemeid = (Long) this.getModel().getValue("id");
            if (schemeid == null || schemeid == 0L) {
                this.getModel().setValue("excelmd5", excelMd5);
            } else {
                String value = (String) this.getModel().getValue("excelmd5");
                if (value == null || !value.equals(excelMd5)) {
                    getPageCache().put("excelmd5", excelMd5);
                    String msg = ResManager.loadKDString("检测到映射文件已更新，保存后报表映射与单元格映射将被清空，是否确认保存并清空映射关系？", "CM-C-083617", "fi-bcm-formplugin", new Object[0]);
                    //自定义确认框按钮文字
                    Map<Integer, String> nameMap = new HashMap<>(2);
                    nameMap.put(2, ResManager.loadKDString("返回编辑", "RegularCellMappingTreePlugin_3", "fi-bcm-formplugin", new Object[0]));
                    nameMap.put(6, ResManager.loadKDString("确认保存", "RegReportSchemePlugin_1", "fi-bcm-formplugin", new Object[0]));
                    // The callback id is the operation key, so confirmCallBack can invoke the same
                    // operation again; the map supplies custom captions for two of the buttons.
                    this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(operateKey, this), nameMap);
                    return true;
                }
                this.getModel().setValue("excelmd5", excelMd5);
            }
        }
        return false;
    }

    private void realDoOperation(boolean reloadCellMapping, String operateKey, OperateOption option) {
        // Submitting sets the status to DISABLE before the operation runs; afterDoOperation
        // restores DRAFT if it fails.
        if ("submit".equals(operateKey)) {
            getModel().setValue("status", StatusEnum.DISABLE.getValue());
        }
        //如果进行了重新映射，标记单元格映射页签需要重新初始化
        if (reloadCellMapping || getRptMappingDataChange()) {
            getPageCache().put("reloadCellMapping", "true");
        }
        option.setVariableValue("currenttabkey", getPageCache().get("currenttabkey"));
    }

    private void initData() {
        // Forms without a jqtype field skip all of this. Otherwise the type is forced to the
        // client value on every bind, and a new scheme takes number, multilingual name and
        // description from the opener's custom parameters.
        if (getModel().getProperty("jqtype") == null) {
            return;
        }
        getModel().setValue("jqtype", JqTypeEnum.Client.getValue());
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
            Map<String, String> name = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("name");
            String description = (String) this.getView().getFormShowParameter().getCustomParam("description");
            getModel().setValue("number", number);
            getModel().setValue("name", name);
            getModel().setValue("description", description);
        }
    }


    /**
     * Organisations must belong to the model, must not use shared storage, must not be
     * exchange-rate members and must not be among the ids withheld by permissions. The F7 list and
     * the import lookup both use these filters, so an imported number resolves only to a member
     * the user could also pick by hand.
     */
    private List<QFilter> getOrgFilters() {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("model", "=", getModelId()));
        qFilters.add(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
        qFilters.add(new QFilter("isexchangerate", "=", "0"));
        List<Long> noPermIds = getNoPermIds("bcm_entitymembertree");
        if (!CollectionUtils.isEmpty(noPermIds)) {
            qFilters.add(new QFilter("id", "not in", noPermIds));
        }
        return qFilters;
    }

    /**
     * Collects the distinct template ids chosen in the sheet-mapping grid; rows without a template
     * are skipped.
     */
    private Set<Long> getMappingTemplateIds() {
        return getModel().getEntryEntity("sheetentry").stream()
                .filter(t -> t.getDynamicObject("template") != null)
                .map(t -> t.getDynamicObject("template").getLong("id")).collect(Collectors.toSet());
    }

    private void showImportMappingForm(String type) {
        // 导入组织映射数据
        String caption = ResManager.loadKDString("导入组织映射数据", "RegReportSchemePlugin_3", "fi-bcm-formplugin", new Object[]{});
        // The formula import resolves templates and check formulas only among mapped templates, so
        // without any sheet-to-template mapping the dialog is not opened.
        if ("formula".equals(type)) {
            // 导入公式映射数据
            caption = ResManager.loadKDString("导入公式映射数据", "RegReportSchemePlugin_4", "fi-bcm-formplugin", new Object[]{});
            if (getMappingTemplateIds().isEmpty()) {
                // 报表映射未配置。
                this.getView().showTipNotification(ResManager.loadKDString("报表映射未配置。", "RegReportSchemePlugin_5", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("type", type);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bcm_regr_importmapping");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_regr_importmapping"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Each column that has a lookup map turns displayed values into stored ones: organisation or
     * template numbers into ids, type names into codes, report-data captions into combo values,
     * and the first entry wins on duplicate keys. New rows go after the existing ones: with 3 rows
     * present and 2 imported, rows 3 and 4 are filled. A value missing from its lookup is skipped
     * and the cell stays blank, while columns without a lookup are written as given.
     */
    private void importMappingData(String type, List<Map<String, String>> datas) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        String entityModel = "";
        Map<String, Map<String, Object>> checkData = new HashMap<>(16);
        switch (type) {
            case "org":
                entityModel = "orgmappingentity";
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number", getOrgFilters().toArray(new QFilter[0]));
                Map<String, Object> orgNumberIds = orgs.stream().collect(Collectors.toMap(
                        item -> item.getString("number"),
                        item -> item.getLong("id"),
                        (existing, replacement) -> existing
                ));
                checkData.put("entitymember", orgNumberIds);

                Map<String, Object> orgTypeNameIds = Arrays.stream(JqReportTypeEnum.values()).collect(Collectors.toMap(
                        item -> item.getName(),
                        item -> item.getCode(),
                        (existing, replacement) -> existing
                ));
                checkData.put("srcreporttype", orgTypeNameIds);

                ReportDataSelectScheme reportScheme = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
                Map<String, Object> orgReportDataNameIds = reportScheme.getExportComboItems().stream().collect(Collectors.toMap(
                        item -> item.getCaption().getLocaleValue(),
                        item -> item.getValue(),
                        (existing, replacement) -> existing
                ));
                checkData.put("reportdatatype", orgReportDataNameIds);
                break;
            case "formula":
                entityModel = "checkentity";
                // Templates are looked up only among those mapped in the sheet grid, and check
                // formulas only among those linked to those templates, both within the current
                // model.
                Set<Long> templateIds = getMappingTemplateIds();
                QFilter qFilter = new QFilter("id", "in", templateIds);
                qFilter.and("model", "=", getModelId());
                DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number",
                        qFilter.toArray());
                Map<String, Object> templateNumberIds = templates.stream().collect(Collectors.toMap(
                        item -> item.getString("number"),
                        item -> item.getLong("id"),
                        (existing, replacement) -> existing
                ));
                checkData.put("checktemplate", templateNumberIds);

                qFilter = new QFilter("multitemplate.fbasedataid", "in", templateIds);
                qFilter.and("model", "=", getModelId());
                DynamicObjectCollection chkFormulaSettings = QueryServiceHelper.query("bcm_chkformulasetting",
                        "id,number", qFilter.toArray());
                Map<String, Object> chkNumberIds = chkFormulaSettings.stream().collect(Collectors.toMap(
                        item -> item.getString("number"),
                        item -> item.getLong("id"),
                        (existing, replacement) -> existing
                ));
                checkData.put("check", chkNumberIds);

                Map<String, Object> formulaTypeNameIds = Arrays.stream(JqChkTypeEnum.values()).collect(Collectors.toMap(
                        item -> item.getName(),
                        item -> item.getCode(),
                        (existing, replacement) -> existing
                ));
                checkData.put("jqchktype", formulaTypeNameIds);
                break;
            default:
                break;
        }
        int currentCount = getModel().getEntryRowCount(entityModel);
        int totalCount = currentCount + datas.size();
        getModel().batchCreateNewEntryRow(entityModel, datas.size());
        for (int i = currentCount; i < totalCount; i++) {
            Map<String, String> data = datas.get(i - currentCount);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                Object value = entry.getValue();
                if (checkData.containsKey(entry.getKey())) {
                    Map<String, Object> checkMap = checkData.get(entry.getKey());
                    if (!checkMap.containsKey(value)) {
                        continue;
                    }
                    value = checkMap.get(entry.getValue());
                }
                getModel().setValue(entry.getKey(), value, i);
            }
        }
    }


    private void showCellNumberMapping() {
        // The dialog needs a saved scheme id and the stored Excel file's relative URL; without
        // either it is not opened, and getExcelUrl has already shown the missing-file tip.
        long schemeId = (Long) getModel().getValue("id");
        if (schemeId <= 0) {
            return;
        }
        Tuple<String, String> excel = getExcelUrl();
        if (excel == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("cellIdUrl", excel.item2);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bcm_regr_numbermapping");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_regr_numbermapping"));
        this.getView().showForm(formShowParameter);
    }


}
