/*
 * Displays, edits, saves and exports the extended-data records of one extended model as a dynamic
 * grid. The grid's columns are built at runtime from five fixed member columns, the model's
 * dimension fields, its extension fields and a hidden org_id column. When new data is created,
 * buildPage creates the grid, stores the column metadata in the page cache and fills rows through
 * a bcm_ext query filtered by the form's custom parameters; later events read that metadata back
 * from the cache. The parent page drives edit, save, export and refresh through dealMsg. Edited
 * and deleted rows are recorded by id in the page cache after permission, period and flow checks,
 * and save validates them, groups them and hands them to a background job whose close callback
 * reloads the grid. Clicking a member column opens a single-select member list whose choice is
 * written back as a member number, and changing entity, process or audit trail recomputes the
 * storage organisation.
 */
package kd.fi.bcm.formplugin.standingbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.DecimalEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.standingbook.enums.CanSaveCombineEnum;
import kd.fi.bcm.formplugin.standingbook.helper.StandingBookHelper;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Acts as a sub page of a parent form. Operations arrive through dealMsg, and saving reads
 * scenario, year and period from the parent view's model. The query context comes from form custom
 * parameters: extModelId, f7ValueMap, entity, process, audit and f7_. The class has only static
 * fields, so everything that must survive between events is serialized into the page cache by the
 * cache/get helper pairs at the end of the class. This covers the column signs, the edited ids and
 * the deleted rows.
 */
public class ExtDataStandingBookResultPlugin extends AbstractBaseFormPlugin implements DynamicPage, SubPage {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String LABEL = "labelap";
    private static final String BTN_ADDROW = "addrow";
    private static final String BTN_DELETEROW = "deleterow";
    private static final String PK_ID = "id";
    private static final String ORG = "org";
    private static final String cache_delIds = "delIds"; // 所有删除行的主键id缓存
    private static final String cache_delObjs = "delObjs"; // 所有删除行的动态对象缓存
    private static final String cache_updateIds = "updateIds"; // 所有编辑有修改行的主键id缓存
    private static final String cache_colSigns = "colSigns"; // 所有列属性标识缓存
    private static final String cache_colNames = "colNames"; // 所有列名称缓存
    /**
     * Page-cache key for the map from a lower-cased dimension column sign to the dimension's own
     * number. createTable fills it, and onGetControl, showSingleF7 and closedCallBack use it to
     * recognise dimension columns and to find user-defined dimensions.
     */
    private static final String cache_colSign2DimNumber = "colSign2DimNumber";
    /**
     * Page-cache key for the signs whose cells must be filled before saving: every fixed column,
     * every dimension column and the extension columns marked necessary.
     */
    private static final String cache_mustInputColSigns = "mustInputColSigns";
    /**
     * Page-cache key for the map from a lower-cased extension column sign to its multi-member F7
     * definition. Only extension columns that have such a definition appear in it, and those
     * columns get a clickable text cell and a restricted member list.
     */
    private static final String cache_ext2MulF7 = "ext2MulF7";
    /**
     * Fixed leading columns in insertion order, keyed by column sign and mapped to the header
     * caption. They are the storage organisation, then the lower-cased numbers of the entity,
     * process, currency and audit-trail dimensions. The order matters: createTable adds grid
     * columns and queryData adds selected dimension fields in this same order, and fillData copies
     * query values into the grid by position. Each of these columns is must-input.
     */
    public static final Map<String, String> extraColumn = new LinkedHashMap<String, String>() {
        {
            put(ORG,ResManager.loadKDString("存储组织","ExtDataStandingBookResultPlugin_0","fi-bcm-formplugin"));
            put(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ROOT),ResManager.loadKDString("来源组织","ExtDataStandingBookResultPlugin_17","fi-bcm-formplugin"));
            put(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ROOT),DimTypesEnum.PROCESS.getName());
            put(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ROOT),DimTypesEnum.CURRENCY.getName());
            put(DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase(Locale.ROOT),DimTypesEnum.AUDITTRIAL.getName());
        }
    };

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Builds the grid once, when the form's data is created, and leaves it read-only with the add
     * and delete buttons hidden, so rows can change only after the parent sends btn_edit. Any
     * failure while building or querying is logged and shown as a tip instead of being rethrown,
     * which leaves the page open but possibly empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            this.buildPage();
            getView().setEnable(false,ENTRY_ENTITY);
            getView().setVisible(false,BTN_ADDROW,BTN_DELETEROW);
        }catch (Exception exp){
            log.error("standingBook query failed:",exp);
            getView().showTipNotification(ResManager.loadKDString("查询异常，请联系管理员查看日志。","ExtDataStandingBookResultPlugin_1","fi-bcm-formplugin"));
        }
    }

    /**
     * Dispatches operations sent by the parent page through CommandParam; any operation name other
     * than the four listed is ignored.
     */
    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        if ("btn_edit".equals(operation)) {
            makeEntryCanEdit();
        } else if ("btn_save".equals(operation)) {
            save();
        } else if ("btn_export".equals(operation)) {
            export();
        } else if ("btn_refresh".equals(operation)) {
            refresh();
        }

    }

    /**
     * The grid columns are created at runtime, so the framework has no control for them. For a
     * fixed column, a dimension column or an extension column with a multi-member F7, this
     * supplies a TextEdit bound to the model and view, with this plugin as click listener; the
     * click then opens the member picker through click and showSingleF7. Other keys keep whatever
     * control the base class resolved.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (extraColumn.containsKey(key) || getColSign2DimNumber().containsKey(key) || getExt2MulF7().containsKey(key)){
            TextEdit edit = new TextEdit();
            edit.setKey(e.getKey());
            edit.setModel(getModel());
            edit.setView(getView());
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }

    /**
     * Reloads the grid from storage by primary key. The ids of the current rows plus the ids
     * deleted since the last save are re-queried, so deleted rows reappear and edited cells return
     * to their stored values. The delete caches are cleared first so the restored rows are no
     * longer sent for deletion. If the grid is empty and nothing was deleted, the id list is empty
     * and queryData falls back to the full parameter filter. Afterwards the grid is read-only
     * again.
     */
    private void refresh() {
        DynamicObjectCollection data = getModel().getEntryEntity(ENTRY_ENTITY);
        if (data != null) {
            List<Object> ids = data.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            ids.addAll(getDelIds());
            getView().getPageCache().remove(cache_delIds);
            getView().getPageCache().remove(cache_delObjs);
            getModel().deleteEntryData(ENTRY_ENTITY);
            fillData(getExtendsModel(), ids);
            getView().setEnable(false, ENTRY_ENTITY);
            getView().setVisible(false, BTN_ADDROW, BTN_DELETEROW);
        }
    }

    /**
     * Builds the workbook for the selected rows, sends it to the browser and writes an operation
     * log. The log argument joins model number, scenario, year and period with '|', for example
     * 'M1|S1|FY1|P1'. An empty selection throws inside handleExportData before anything is
     * downloaded, and an empty url skips both the download and the log.
     */
    private void export() {
        String url = "";
        url = this.handleExportData();

        if (StringUtils.isNotEmpty(url)) {
            this.downloadFile(url, "bcm_query_mainpage","47150e89000000ac");

            HashMap<String, String[]> f7ValueMap = (HashMap<String, String[]>) deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
            String logStr = new StringJoiner("|").add(getExtendsModel().getNumber()).add(f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0])
                    .add(f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).add(f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).toString();

            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "ExtDataStandingBookResultPlugin_23", "fi-bcm-formplugin", "Export"),
                    new OPDescMultiLangEnumBridge("%s导出成功。", "ExtDataStandingBookResultPlugin_24", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{logStr})));
        }
    }

    /**
     * Writes the selected grid rows into a single-sheet XLSX workbook and returns the download url
     * produced by ImportAndExportUtil.writeFile. The header row comes from the cached column names
     * and each data row from the cached column signs. Both follow createTable's insertion order,
     * and both skip the hidden org_id column. An IOException from the workbook is rethrown as a
     * system-error KDException.
     */
    private String handleExportData() {
        DynamicObjectCollection allData = getModel().getEntryEntity(ENTRY_ENTITY);
        EntryGrid entryGrid = (EntryGrid) getView().getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Export works only on an explicit selection; a null or empty selection stops with a
        // business error before any workbook is created.
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要导出的数据。","ExtDataStandingBookResultPlugin_2","fi-bcm-formplugin"));
        }
        // selected row indexes start from 0 while seq starts from 1
        Set<Integer> rowsSet = Arrays.stream(selectRows).boxed().collect(Collectors.toSet());
        List<DynamicObject> toExportData = allData.stream().filter(d -> rowsSet.contains(d.getInt("seq") - 1)).collect(Collectors.toList());
        // try-with-resources closes the workbook after writeFile has produced the file, and also
        // when writing fails.
        try (XSSFWorkbook workBook = new XSSFWorkbook()) {
            XSSFCellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            headerStyle.setFillForegroundColor((short) 0);
            headerStyle.setBottomBorderColor((short) 0);
            headerStyle.setLocked(true);

            // The sheet is named after the extended model, or 'noName' when the model has no name.
            XSSFSheet xssfSheet = workBook.createSheet(org.apache.commons.lang3.StringUtils.isEmpty(getExtendsModel().getName()) ? "noName" : getExtendsModel().getName());
            HashSet<String> headerSet = this.getAllColSigns();
            HashSet<String> allColNames = this.getAllColNames();
            XSSFRow headerRow1;
            // rowNum is the next sheet row to create: 0 for the header, then one more for each
            // exported record.
            int rowNum = 0;
            int i = 0;
            // build header
            headerRow1 = xssfSheet.createRow(rowNum);
            for (String headName : allColNames) {
                if ("org_id".equals(headName))
                    continue;
                XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headName);
                cell.setCellStyle(headerStyle);
                i++;
            }
            rowNum++;
            // build data row
            for (DynamicObject rowData : toExportData) {
                // Collects the row's values in the same sign order used for the header, so each
                // value lands under its caption.
                List<Object> row = Lists.newArrayListWithExpectedSize(headerSet.size());
                i = 0;
                for (String s : headerSet) {
                    if ("org_id".equals(s))
                        continue;
                    row.add(rowData.get(s));
                    i++;
                }
                XSSFRow xssfRow = xssfSheet.createRow(rowNum);
                for (int j = 0; j < row.size(); j++) {
                    XSSFCell cell = xssfRow.createCell(j);
                    Object cellData = row.get(j);
                    // Member values held as DynamicObject are written by their name. A null value
                    // leaves an empty cell that still gets the left-aligned style.
                    if (cellData instanceof DynamicObject) {
                        cell.setCellValue(((DynamicObject) cellData).getString("name"));
                    } else if (cellData != null) {
                        // Text shorter than the Excel 2007 maximum cell text length is written as
                        // a plain string; longer text goes through a RichTextString from the
                        // workbook's creation helper.
                        if (cellData.toString().length() < SpreadsheetVersion.EXCEL2007.getMaxTextLength()) {
                            cell.setCellValue(cellData.toString());
                        } else {
                            RichTextString richText = workBook.getCreationHelper().createRichTextString(cellData.toString());
                            cell.setCellValue(richText);
                        }
                    }
                    cell.setCellStyle(style);
                }
                rowNum++;
            }
            // The file name carries the current time, formatted for the user, inside the localized
            // export title.
            return ImportAndExportUtil.writeFile(workBook, String.format(ResManager.loadKDString("拓展数据台账_%s","ExtDataStandingBookResultPlugin_3","fi-bcm-formplugin"), TimeServiceHelper.formatUserNow()));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    private void save() {
        try {           //parse grid's changes
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
            DynamicObject[] datas = entryGrid.getEntryData().getDataEntitys();
            ExtendsModel extendsModel = getExtendsModel();
            // An extended model used as the merging side of the internal-trade elimination working
            // paper cannot be edited from this grid, so saving stops before any grouping.
            if (StandingBookHelper.isExtModelUsedForIntrPaper(extendsModel)) {
                throw new KDBizException(ResManager.loadKDString("模型为内部交易抵销底稿合并方，不支持通过台账录入。","ExtDataStandingBookReportPlugin_4","fi-bcm-formplugin"));
            }
            Set<Long> delIds = this.getDelIds();
            Set<DynamicObject> delObjs = getDelObjs();
            //unchanged don't save to db.
            if (datas.length <= 0 && delIds.isEmpty()) {
                return;
            }

            // start build job
            Set<Long> updateIds = getUpdateIds();
            // groupByOrgAndDims
            Map<String, List<DynamicObject>> groupMap = Arrays.stream(datas).filter(d -> updateIds.contains(d.getLong(PK_ID)) || d.getLong(PK_ID) == 0).collect(Collectors.groupingBy(d -> d.get(ORG) + "@@" + d.get("currency") + "@@"
                    + d.get("process") + "@@" + d.get("audittrail")));
            // 数据非法则中断执行
            this.illegalDataFilter(groupMap, extendsModel);
            // 按组织+维度分组构建保存对象
            List<StbSaveComInfo> saveComInfos = buildSaveInfo(groupMap, extendsModel);
            // Validation can pass and still leave nothing to write, for example when the grid
            // holds only unchanged stored rows. That case, with no deletions either, is reported
            // instead of starting an empty job.
            if (saveComInfos.isEmpty() && delIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有需要保存的数据。","ExtDataStandingBookResultPlugin_31","fi-bcm-formplugin"));
            }

            // build delete param
            Map<String, List<DynamicObject>> delGroupMap = delObjs.stream().filter(d -> delIds.contains(d.getLong(PK_ID))).collect(Collectors.groupingBy(d -> d.get(ORG) + "@@" + d.get("currency") + "@@"
                    + d.get("process") + "@@" + d.get("audittrail")));
            // A deleted row contributes values only if it was edited before it was deleted.
            // Otherwise its entry carries just the fixed dimensions and the model's columns, and
            // the deleted ids themselves travel separately in delIds.
            List<StbSaveComInfo> delComInfos = buildSaveInfo(delGroupMap, extendsModel);

            //call bcm_ext save service
            JobInfo jobInfo = new JobInfo();
            IFormView view = this.getView();
            // The job runs in this form's service app as a real-time job, in the caller's language
            // and under the current user. ExtStandingBookSaveTask receives the deleted ids, the
            // save and delete entries (each serialized to bytes) and the model's group type.
            jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setName(ResManager.loadKDString("拓展数据台账保存","ExtDataStandingBookResultPlugin_4","fi-bcm-formplugin"));
            jobInfo.setTaskClassname("kd.fi.bcm.formplugin.standingbook.ExtStandingBookSaveTask");
            Map<String, Object> params = new HashMap<>();
            params.put("delIds", ObjectSerialUtil.toByteSerialized(delIds));
            params.put("saveComInfos", ObjectSerialUtil.toByteSerialized(saveComInfos));
            params.put("delComInfos", ObjectSerialUtil.toByteSerialized(delComInfos));
            params.put("groupType", extendsModel.getExtendsGroupType());
            jobInfo.setParams(params);
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
            // Server callback listener
            CloseCallBack closeCallBack = new CloseCallBack(this, "save");
            // The job window closes back into closedCallBack with action id 'save'. There the task
            // result is read, and on success the change caches are cleared and the grid is
            // reloaded.
            clientJobInfo.setCloseCallBack(closeCallBack);
            // The user cannot move the job to the background, so the progress dialog stays until
            // the job ends or its timeout value of 3600 is reached.
            clientJobInfo.setCanBackground(false);
            clientJobInfo.setTimeout(3600);
            clientJobInfo.setParentPageId(view.getPageId());
            // 打开后台任务页面
            JobForm.dispatch(clientJobInfo, view);

        } catch (KDBizException kde) {
            throw kde;
        } catch (Exception e) {
            log.error("保存异常：",e);
            throw new KDBizException("save failed, system error");
        }
    }


    /**
     * Checks each save group and throws on the first problem, so nothing is dispatched unless
     * every group passes. Organisation nodes, default currencies and consolidation status for all
     * entities are loaded once, up front. For each group it checks, in order: the source
     * organisation's period and flow status; must-input and date fields of every row; that the
     * currency is concrete; that the organisation, process and audit-trail combination may hold
     * data; and, when the currency differs from the organisation's default, the
     * automatic-conversion rule. Messages quote the seq of the group's first row.
     */
    private void illegalDataFilter(Map<String, List<DynamicObject>> groupMap, ExtendsModel extendsModel) {
        Collection<IDNumberTreeNode> allOrgNode = MemberReader.getAllNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), getCurModelNumber());
        List<Long> allOrgIds = allOrgNode.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
        Map<Long, DynamicObject> org_ccy = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(getModelId(), allOrgNode.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        Map<String, Long> orgNumber2Id = allOrgNode.stream().collect(Collectors.toMap(IDNumberTreeNode::getNumber, IDNumberTreeNode::getId, (o,n) -> o));
        HashSet<String> mustInputColSigns = this.getMustInputColSigns();
        HashMap<String, String[]> f7ValueMap = (HashMap<String, String[]>) deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        // Scenario, year and period are the first value of each matching entry in the f7ValueMap
        // custom parameter, resolved here to member ids for the status checks.
        Long sceneId = MemberReader.findScenaMemberByNum(getCurModelNumber(),f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
        Long yearId = MemberReader.findFyMemberByNum(getCurModelNumber(),f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(getCurModelNumber(),f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), allOrgIds, sceneId, yearId, periodId);
        for(Map.Entry<String, List<DynamicObject>> next : groupMap.entrySet()) {
            String rowIndex = next.getValue().get(0).getString("seq");
            // String.split drops trailing empty strings. A key whose last parts are empty
            // therefore yields fewer than four parts and is reported as a missing organisation,
            // currency, process or audit trail.
            String[] split = next.getKey().split("@@");
            if (split.length < 4) {
                throw new KDBizException(String.format(ResManager.loadKDString("请检查第%s行的“组织”、“币种”、“过程”、“审计线索”是否为空。","ExtDataStandingBookResultPlugin_14","fi-bcm-formplugin"), rowIndex));
            }
            // A storage organisation of the form parent_child, for example 'P_C', is checked as
            // its child 'C'; a plain number is used as it is.
            String orgNumber = split[0].contains("_") ? split[0].split("_")[1] : split[0];
            McStatus mcStatus = mcStatusMap.get(MemberReader.findEntityMemberByNum(getCurModelNumber(),orgNumber).getId());
            // 流程和期间状态校验
            StandingBookHelper.checkFlowAndPeriodSts(getModelId(), sceneId, yearId, periodId, mcStatus, orgNumber);
            // 必录及日期格式字段校验
            this.checkMustInputAndDateFormat(mustInputColSigns, next.getValue(), extendsModel);
            // 自动币种校验
            if (isSpecificCcy(split[1])) {
                throw new KDBizException(String.format(ResManager.loadKDString("请在第%s行输入具体币种。","ExtDataStandingBookResultPlugin_5","fi-bcm-formplugin"), rowIndex));
            }
            // 维度组合校验
            String errorMsg = StandingBookHelper.canSaveDimComb(getCurModelNumber(),split[0], split[2], split[3],f7ValueMap);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
            // 币种录入权校验
            if (!split[1].equals(org_ccy.get(orgNumber2Id.get(orgNumber)).getString("number"))) {
                // The full organisation value, including any parent prefix, is handed to the
                // conversion check together with the model and the query selections.
                errorMsg = StandingBookHelper.checkAutoConvert(getModelId(),extendsModel,split[0], f7ValueMap);
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg)) {
                    throw new KDBizException(errorMsg);
                }
            }
        }

    }

    /**
     * Rejects a change when the organisation's period is not open for data (the 'datastatus'
     * check) or when its consolidation flow has already been submitted. A null status skips the
     * flow check. beforeDeleteRow and propertyChanged call this for each row, with ids resolved
     * from f7ValueMap.
     */
    private void checkFlowAndPeriodSts(Long sceneId, Long yearId, Long periodId, McStatus mcStatus, String orgNumber) {
        if (!PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, sceneId, yearId, periodId, "datastatus")) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：组织期间未开启或已关闭，无法修改数据。","ExtDataStandingBookResultPlugin_15","fi-bcm-formplugin"), orgNumber));
        }
        if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织流程已提交，无法修改数据。","ExtDataStandingBookResultPlugin_16","fi-bcm-formplugin"), orgNumber));
        }
    }

    /**
     * Checks every row of a group. Each must-input sign needs a non-null, non-empty value. Each
     * date-type extension field, looked up by its lower-cased number as column sign, must parse
     * with DateTimeUtils.parseStrDateTryAll when it is not empty. The must-input message names the
     * column by its sign, not its caption; a parse failure is logged and reported with the row's
     * seq.
     */
    private void checkMustInputAndDateFormat(HashSet<String> mustInputColSigns, List<DynamicObject> value, ExtendsModel extendsModel) {
        List<String> dataTypeFields = extendsModel.getExtFieldEntry().stream().filter(f -> DataTypeEnum.DATETP.index.equals(f.getExtField().getDataType()))
                .map(f -> f.getExtField().getNumber().toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        for (DynamicObject dyn : value) {
            // must input check
            for (String colSign : mustInputColSigns) {
                if (dyn.get(colSign) == null || org.apache.commons.lang3.StringUtils.isEmpty(dyn.getString(colSign))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，请输入必录字段“%2$s”的值。","ExtDataStandingBookResultPlugin_6","fi-bcm-formplugin"), dyn.get("seq"), colSign));
                }
            }
            // date format check
            for (String dataTypeField : dataTypeFields) {
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(dyn.getString(dataTypeField))) {
                    try {
                        DateTimeUtils.parseStrDateTryAll(dyn.getString(dataTypeField));
                    } catch (Exception e) {
                        log.error("日期格式字段解析失败：", e);
                        throw new KDBizException(String.format(ResManager.loadKDString("第%s行日期格式字段解析失败，请检查。","ExtDataStandingBookResultPlugin_7","fi-bcm-formplugin"), dyn.get("seq")));
                    }
                }
            }
        }
    }

    /**
     * True for the currency numbers EC, DC and PC. Saving rejects these as not concrete. When one
     * of them is the chosen query currency, getQFilters drops the currency filter and queryData
     * passes the result through StandingBookHelper.filterNonDefaultCcyData instead.
     */
    private boolean isSpecificCcy(String ccy) {
        return "EC".equals(ccy) || "DC".equals(ccy) || "PC".equals(ccy);
    }

    /**
     * Turns each group into one StbSaveComInfo for the model's show number, group number and model
     * number. The group key supplies the entity, the currency, the process and the audit trail;
     * when the entity has a parent prefix, the entity is the part after '_' and the prefix is
     * stored as the parent org. Scenario, year and period are the numbers currently selected on
     * the parent view. Dimension and column lists follow the model's field order, which matches
     * the value order from extractDimValues and extractExtValues. A null or empty map yields an
     * empty list, and every entry requests a uniqueness check.
     */
    private List<StbSaveComInfo> buildSaveInfo(Map<String, List<DynamicObject>> groupMap, ExtendsModel extendsModel) {
        if (groupMap == null || groupMap.isEmpty()) {
            return new ArrayList<>(10);
        }
        ArrayList<StbSaveComInfo> saveComInfos = new ArrayList<>(groupMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            String[] split = entry.getKey().split("@@");
            List<DynamicObject> dynList = entry.getValue();
            StbSaveComInfo saveComInfo = new StbSaveComInfo(MemberReader.findModelSNumberById(getModelId()), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
            HashMap<String, String> fixDimension = new HashMap<>();
            String entityNumber;
            if (split[0].contains("_")) {
                entityNumber = split[0].split("_")[1];
                saveComInfo.setParentOrg(split[0].split("_")[0]);
            } else {
                entityNumber = split[0];
            }
            fixDimension.put(DimTypesEnum.ENTITY.getNumber(), entityNumber);
            fixDimension.put(DimTypesEnum.SCENARIO.getNumber(), ((DynamicObject) getView().getParentView().getModel().getValue("scenario")).getString("number"));
            fixDimension.put(DimTypesEnum.YEAR.getNumber(), ((DynamicObject) getView().getParentView().getModel().getValue("year")).getString("number"));
            fixDimension.put(DimTypesEnum.PERIOD.getNumber(), ((DynamicObject) getView().getParentView().getModel().getValue("period")).getString("number"));
            fixDimension.put(DimTypesEnum.CURRENCY.getNumber(), split[1]);
            fixDimension.put(DimTypesEnum.PROCESS.getNumber(), split[2]);
            fixDimension.put(DimTypesEnum.AUDITTRIAL.getNumber(), split[3]);
            saveComInfo.setFixDim(fixDimension);
            saveComInfo.setDims(extendsModel.getDimFieldEntry().stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList()).toArray(new String[0]));
            saveComInfo.setCols(extendsModel.getExtFieldEntry().stream().map(f -> f.getExtField().getNumber()).collect(Collectors.toList()).toArray(new String[0]));
            // 获取更新id列表
            Set<Long> updateIds = this.getUpdateIds();
            // A row with id 0 is added as a new record, and a row in the update set as an update
            // keyed by its id; any other row in the group adds no values.
            for (DynamicObject dyn : dynList) {
                if (dyn.getLong(PK_ID) == 0) {
                    // new
                    saveComInfo.addValue(extractExtValues(dyn, extendsModel), extractDimValues(dyn, extendsModel));
                } else if (updateIds.contains(dyn.getLong(PK_ID))) {
                    // update
                    saveComInfo.putUpdateValues(dyn.getLong(PK_ID), extractExtValues(dyn, extendsModel), extractDimValues(dyn, extendsModel));
                }
            }
            saveComInfo.setUniquecheck(true);
            saveComInfos.add(saveComInfo);
        }
        return saveComInfos;
    }

    /**
     * Reads extension values by property index, right after the dimension columns. With 2
     * dimension fields and 3 extension fields, the values are read from indexes 9, 10 and 11.
     * Empty strings become null. This relies on createTable adding the extension columns directly
     * after the dimension columns, in the model's field order.
     */
    private Object[] extractExtValues(DynamicObject data,ExtendsModel extendsModel) {
        ArrayList<Object> objects = new ArrayList<>(10);

        int dimSize = extendsModel.getDimFieldEntry().size();
        int size = extendsModel.getExtFieldEntry().size();
        // ext values follow the 7 leading properties and the dimension columns
        for(int i = 0; i < size;i++) {
            Object o = data.get(i + dimSize + 7);
            objects.add("".equals(o) ? null : o);
        }
        return objects.toArray();
    }

    /**
     * Reads each dimension value as a string, in the model's dimension field order; with 2
     * dimension fields it reads property indexes 7 and 8.
     */
    private String[] extractDimValues(DynamicObject data,ExtendsModel extendsModel) {
        ArrayList<String> objects = new ArrayList<>(10);
        int size = extendsModel.getDimFieldEntry().size();

        // dimension values follow the 7 leading properties
        for(int i = 0; i < size;i++) {
            objects.add(data.getString(i + 7));
        }
        return objects.toArray(new String[0]);
    }

    /**
     * Unlocks the grid and shows the row buttons, but keeps the storage organisation column
     * disabled, because fillOrgValue derives it from entity, process and audit trail. Does nothing
     * when the grid control cannot be found.
     */
    private void makeEntryCanEdit() {
        EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY);
        if (entry == null) {
            return;
        }
        getView().setEnable(true, ENTRY_ENTITY);
        getView().setVisible(true, BTN_ADDROW, BTN_DELETEROW);
        getView().setEnable(false, ORG);
    }

    /**
     * The order matters: createTable stores the column metadata that fillData reads from the page
     * cache, and the null id list makes the first load use the full parameter filter.
     */
    private void buildPage() {
        ExtendsModel extendsModel = this.getExtendsModel();
        buildLabelStr(extendsModel);
        createTable(extendsModel);
        fillData(extendsModel, null);
    }

    /**
     * Loads the extended model from the extModelId custom parameter on every call. The result is
     * not kept, so each caller works with a freshly read model.
     */
    private ExtendsModel getExtendsModel() {
        Object id = this.getFormCustomParam("extModelId");
        return new ExtendsModel().getExtendsModel(LongUtil.toLong(id));
    }

    private void buildLabelStr(ExtendsModel extendsModel) {
        Label label = this.getControl(LABEL);
        label.setText(StandingBookHelper.buildLabelStr(extendsModel,getModelId(),false));
    }

    /**
     * Builds the entry's columns in four blocks: the fixed columns, one column per dimension
     * field, one per extension field, and finally the hidden org_id column. Every sign is
     * lower-cased; for example, an extension field numbered 'Amt1' gets the sign 'amt1'. Along the
     * way it collects the sign list, the caption list, the must-input signs and the dimension sign
     * map. It stores them in the page cache, registers the page model and pushes it to the view.
     */
    private void createTable(ExtendsModel extendsModel) {
        // create dynamic grid
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();

        HashMap<String, String> dimFieldColSigns = new HashMap<>(10);
        LinkedHashSet<String> mustInputColSigns = new LinkedHashSet<>(10);
        LinkedHashSet<String> allColSigns = new LinkedHashSet<>(extraColumn.size() + dimFieldEntry.size() +extFieldEntry.size());
        LinkedHashSet<String> allColNames = new LinkedHashSet<>(extraColumn.size() + dimFieldEntry.size() +extFieldEntry.size());

        Page page = new Page();
        DynamicEntry entry = new DynamicEntry(ENTRY_ENTITY);
        entry.setShowSeq(true);
        entry.setHasOperateIcon(true);
        page.addEntry(entry);
        // add extra columns
        for (Map.Entry<String, String> en : extraColumn.entrySet()) {
            Element element = createEditElement(en.getValue(), en.getKey());
            entry.addElement(element);
            // cache all col signs
            allColSigns.add(en.getKey());
            // cache all col names
            allColNames.add(en.getValue());
            // cache all must input sign
            mustInputColSigns.add(en.getKey());
        }

        // add dimension column
        for(DimFieldEntry field : dimFieldEntry) {
            String colSign = buildColSign(field.getDimension().getNumber());
            String name = field.getDimension().getName();
            Element element = createEditElement(name,colSign);
            entry.addElement(element);
            // cache all col signs
            allColSigns.add(colSign);
            // cache all col names
            allColNames.add(field.getDimension().getName());
            dimFieldColSigns.put(colSign,field.getDimension().getNumber());
            // cache all must input sign
            mustInputColSigns.add(colSign);
        }

        // Extension fields bound to a multi-member F7 are found before the extension columns are
        // built, so createExtEditElement can render those columns as clickable text.
        List<String> allExtMemNums = extendsModel.getExtFieldEntry().stream().map(e -> e.getExtField().getNumber()).collect(Collectors.toList());
        Map<String, MultiF7Results> f7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(allExtMemNums, getModelId());
        this.dealMultiF7ValueByExtMems(f7ValueByExtMems);

        // add ext column
        for (ExtFieldEntry field : extFieldEntry) {
            String colSign = buildColSign(field.getExtField().getNumber());
            Element element = createExtEditElement(field,colSign,f7ValueByExtMems.containsKey(field.getExtField().getNumber()));
            entry.addElement(element);
            // cache all col signs
            allColSigns.add(colSign);
            // cache all col names
            allColNames.add(field.getExtField().getName());
            // cache must input sign
            if (field.getIsNecessary()) {
                mustInputColSigns.add(colSign);
            }
        }

        // Hidden column that holds the entity member id chosen in the picker. fillOrgValue uses it
        // to find the entity's parent, and export skips it.
        String colSign = buildColSign("org_id");
        Element element = createEditElement("org_id", colSign);
        entry.addElement(element);
        allColSigns.add(colSign);
        allColNames.add("org_id");

        this.cacheColSign2DimNumber(dimFieldColSigns);
        this.cacheMustInputColSigns(mustInputColSigns);
        this.cacheAllColSigns(allColSigns);
        this.cacheAllColNames(allColNames);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * Re-keys the multi-F7 definitions by lower-cased column sign so they match grid keys and
     * picker callback action ids, then caches the result.
     */
    private void dealMultiF7ValueByExtMems(Map<String, MultiF7Results> f7ValueByExtMems) {
        HashMap<String, MultiF7Results> map = new HashMap<>(f7ValueByExtMems.size());
        f7ValueByExtMems.forEach((key,value) -> {
            MultiF7Results results = map.put(buildColSign(key), value);
        });
        this.cacheExt2MulF7(map);
    }

    /**
     * Creates a must-input text column whose member entity is looked up from the sign through
     * DimEntityNumEnum. The storage organisation column is locked in the new, edit and view
     * states. org_id is optional and gets an empty visibility setting.
     */
    private Element createEditElement(String name, String sign) {
        TextEditElement element = new TextEditElement(name, sign, DimEntityNumEnum.getEntieyNumByNumber(sign));
        element.setWidth(new LocaleString("8%"));
        element.setMustInput(true);
        if (ORG.equals(sign)) {
            element.setLock("new,edit,view");
        }
        if ("org_id".equals(sign)) {
            element.setMustInput(false);
            element.setVisible("");
        }
        return element;
    }

    /**
     * Chooses the editor from the extension field's data type. The DEFAULT, CURRENCY, UNCURRENCY
     * and PROPORTION types get a decimal editor set not to display zero scale. The enum type gets
     * a combo box filled from the enum values, and any other type gets a text editor. Each editor
     * follows the field's necessary flag, and a text column linked to a multi-member F7 gets edit
     * style 1 so that clicking it opens the picker.
     */
    private Element createExtEditElement(ExtFieldEntry field, String sign, boolean isLink) {
        LocaleString width = new LocaleString("8%");
        String fieldType = field.getExtField().getDataType();
        String name = field.getExtField().getName();
        if (DataTypeEnum.DEFAULT.index.equals(fieldType) || DataTypeEnum.CURRENCY.index.equals(fieldType) || DataTypeEnum.UNCURRENCY.index.equals(fieldType) || DataTypeEnum.PROPORTION.index.equals(fieldType)) {
            DecimalEditElement element = new DecimalEditElement(name, sign, "");
            element.setWidth(width);
            element.setMustInput(field.getIsNecessary());
            element.setNoDisplayScaleZero(true);
            return element;
        } else if (DataTypeEnum.ENUMTP.index.equals(fieldType)) {
            ComboEditElement element = new ComboEditElement(sign,name,getEnumConItems(field.getExtField().getEnumItemId()));
            element.setWidth(width);
            element.setMustinput(field.getIsNecessary());
            return element;
        } else {
            TextEditElement element =new TextEditElement(name, sign, "");
            element.setEditStyle(isLink ? 1 : 0);
            element.setWidth(width);
            element.setMustInput(field.getIsNecessary());
            return element;
        }
    }

    /**
     * Returns one combo item for each enum value of the given enum item in the current model,
     * using the value as both caption and stored value. The query result is kept in the thread
     * cache under 'enumvalue|<model id>|<enum item id>', so columns that share an enum item within
     * one request trigger only one query.
     */
    private List<ComboItem> getEnumConItems(long enumItemId) {
        QFilter idQf = new QFilter("enumitemid", "=", enumItemId);
        idQf.and(new QFilter("model", "=", getModelId()));
        DynamicObjectCollection dyns = (DynamicObjectCollection) ThreadCache.get("enumvalue" + "|" + getModelId() + "|" + enumItemId, () ->
                QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", idQf.toArray()));
        ArrayList<ComboItem> comboItems = new ArrayList<>(dyns.size());
        for(DynamicObject dyo : dyns) {
            comboItems.add(new ComboItem(new LocaleString(dyo.getString("enumvalue")),dyo.getString("enumvalue")));
        }
        return comboItems;
    }

    /**
     * Builds the bcm_ext query for the grid. The selected columns are 'id', then the mapped
     * physical fields of the fixed and dimension columns, then those of the extension columns;
     * this is the order fillData's setter fields expect. With ids, the query is limited to those
     * primary keys; otherwise getQFilters applies the form's parameters. When the chosen currency
     * is EC, DC or PC, the result is filtered through StandingBookHelper.filterNonDefaultCcyData.
     */
    private DataSet queryData(ExtendsModel extendsModel, List<Object> ids) {
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelShowNumber, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        List<String> dimFields = new ArrayList<>(extendsModel.getDimFieldEntry().size() + 2);
        extraColumn.keySet().forEach(e -> {
            if (ORG.equals(e)) {
                dimFields.add("org");
            } else {
                dimFields.add(e);
            }
        });
        extendsModel.getDimFieldEntry().forEach(s -> dimFields.add(s.getDimension().getNumber()));
        edQueryComInfo.setDimselects(dimFields.toArray(new String[0]));
        edQueryComInfo.setExtselects(extendsModel.getExtFieldEntry().stream().map(s -> s.getExtField().getNumber()).collect(Collectors.toList()).toArray(new String[0]));

        StringJoiner sj = new StringJoiner(",");
        sj.add("id");
        String[] dimSelects = edQueryComInfo.getDimselects();
        if (dimSelects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
            Arrays.stream(dimSelects).forEach(dimSelect -> sj.add(fieldMappedForDims.get(dimSelect)));
        }
        String[] extSelects = edQueryComInfo.getExtselects();
        if (extSelects != null) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extSelects);
            Arrays.stream(extSelects).forEach(extSelect -> sj.add(fieldMappedForCols.get(extSelect)));
        }
        String selectCols = sj.toString();

        QFilter[] qFilters;
        // A null or empty id list, which includes an empty grid on refresh, selects the full
        // parameter filter rather than returning an empty result.
        if (CollectionUtils.isEmpty(ids)) {
            qFilters = this.getQFilters(extendsModel);
        }else {
            qFilters = new QFilter(PK_ID, "in", ids).toArray();
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("bcm_ext", ExtDataQueryService.getExtendEntity(edQueryComInfo),
                selectCols, qFilters, null);
        Map<String, String[]> f7ValueMap = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        if (this.isSpecificCcy(f7ValueMap.get(DimTypesEnum.CURRENCY.getNumber())[0])) {
            dataSet = StandingBookHelper.filterNonDefaultCcyData(dataSet, getCurModelNumber());
        }
        return dataSet;
    }

    /**
     * Restricts the query to the current model and extended model, then adds an 'in' filter for
     * every f7ValueMap entry. Currency is left unfiltered when its first value is EC, DC or PC.
     * The multi-member filters are added last.
     */
    private QFilter[] getQFilters(ExtendsModel extendsModel) {
        String modelSNumber = MemberReader.findModelSNumberById(this.getModelId());
        QFBuilder qfBuilder = new QFBuilder("modelnumber", "=", modelSNumber);
        qfBuilder.and("datamodel", "=", extendsModel.getNumber());
        Map<String, String[]> f7ValueMap = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        f7ValueMap.forEach((k,v) -> {
            if (DimTypesEnum.CURRENCY.getNumber().equals(k) && this.isSpecificCcy(v[0])) {
                return;
            }
            qfBuilder.add(k, "in", v);
        });
        this.addMulDimFilter(qfBuilder);
        return qfBuilder.toArray();
    }

    private void addMulDimFilter(QFBuilder qfBuilder) {
        Object entity = this.getFormCustomParam("entity");
        Object process = this.getFormCustomParam("process");
        Object audit = this.getFormCustomParam("audit");
        Map<String, String> dynamicF7 = (Map<String, String>) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("f7_"));
        if (entity != null) {
            JSONArray mulMember = JSONArray.parseArray(entity.toString());
            qfBuilder.add(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ROOT), "in", this.parseRangeFilter(mulMember, "bcm_entitymembertree"));
        }
        if (process != null) {
            JSONArray mulMember = JSONArray.parseArray(process.toString());
            qfBuilder.add(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ROOT), "in", this.parseRangeFilter(mulMember, "bcm_processmembertree"));
        }
        if (audit != null) {
            JSONArray mulMember = JSONArray.parseArray(audit.toString());
            qfBuilder.add(DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase(Locale.ROOT), "in", this.parseRangeFilter(mulMember, "bcm_audittrialmembertree"));
        }
        if (!dynamicF7.isEmpty()) {
            ExtendsModel extendsModel = this.getExtendsModel();
            ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(getModelId(),extendsModel.getExtendsGroupNumber());
            String[] cols = extendsModel.getExtFieldEntry().stream().map(f -> f.getExtField().getNumber()).toArray(String[]::new);
            String[] dimCols = extendsModel.getDimFieldEntry().stream().map(f -> f.getDimension().getNumber()).toArray(String[]::new);
            Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(cols);
            Map<String, String> dimColsFieldMapped = fieldMappedService.getDimsFieldMapped(dimCols);

            for (Map.Entry<String, String> entry : dynamicF7.entrySet()) {
                String dimNumber = "";
                String fieldNumber = "";
                JSONArray mulMember = JSONArray.parseArray(entry.getValue());
                // strip the "f7_" prefix to get the column number
                if (entry.getKey().contains("@@")) {
                    // ext col
                    String colNumber = entry.getKey().split("@@")[0].split("f7_")[1];
                    // 处理大小写不一致情况
                    Optional<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry().stream().filter(f -> f.getExtField().getNumber().equalsIgnoreCase(colNumber)).findAny();
                    if (extFieldEntry.isPresent()) {
                        // 获取字段标识
                        String realColNumber = extFieldEntry.get().getExtField().getNumber();
                        // For an extension column, the member dimension comes from its multi-F7
                        // definition rather than from the column itself.
                        MultiF7Results f7ValueByExtMem = ExtDataUtil.getMultiF7ValueByExtMem(realColNumber, getModelId());
                        dimNumber = f7ValueByExtMem.getDimDy().getString("number");
                        fieldNumber = colsFieldMapped.get(realColNumber);
                    }
                } else {
                    // dim col
                    String[] split = entry.getKey().split("f7_");
                    // For a dimension key such as 'f7_dim1', splitting on 'f7_' gives an empty
                    // first part and 'dim1', so the second part is the column number.
                    String colNumber = split[1];
                    Optional<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry().stream().filter(f -> f.getDimension().getNumber().equalsIgnoreCase(colNumber)).findAny();
                    if (dimFieldEntry.isPresent()) {
                        dimNumber = dimFieldEntry.get().getDimension().getNumber();
                        fieldNumber = dimColsFieldMapped.get(dimNumber);
                    }
                }
                if (!"".equals(fieldNumber)) {
                    qfBuilder.add(fieldNumber, "in", this.parseRangeFilter(mulMember,
                            DimEntityNumEnum.getEntieyNumByNumber(DimEntityNumEnum.getNumberByLowercaseNumber(dimNumber))));
                }
            }
        }
    }

    /**
     * Expands JSON range members, each carrying id, number and scope, into a set of member
     * numbers. For the entity tree, member ids are expanded first, reduced to those the user may
     * read or write, and then turned into numbers with a single query. Other trees expand straight
     * to numbers. An empty array yields an empty result.
     */
    private String[] parseRangeFilter(JSONArray mulMember, String entity) {
        JSONArray members = JSONArray.parseArray(mulMember.toString());
        Set<String> numberFilters = new HashSet<>(members.size());

        if ("bcm_entitymembertree".equals(entity)) {
            Set<Long> ids = new HashSet<>();
            for (int i = 0; i < members.size(); i++) {
                JSONObject member = members.getJSONObject(i);
                ids.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entity, member.getLong("id"), member.getInteger("scope"), getModelId() + "", DetailTypeEnum.OTHERS));
            }
            Set<Long> writePermIds = PermissionServiceImpl.getInstance(getModelId()).matchReadOrWritePermMembers(MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
                    entity, ids);
            QFilter idsFilter = new QFilter("id", "in", writePermIds);
            QueryServiceHelper.query(entity, "number",idsFilter.toArray() ).forEach(d -> {
                String number = d.getString("number");
                numberFilters.add(number);
            });
        } else {
            for (int i = 0; i < members.size(); i++) {
                JSONObject member = members.getJSONObject(i);
                numberFilters.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(entity, member.getLong("id"), member.getString("number"), member.getInteger("scope"), getModelId() + "", DetailTypeEnum.OTHERS));
            }
            // E-prefixed process members also match their plain counterparts
            if ("bcm_processmembertree".equals(entity)) {
                // Choosing ERpt, for example, also matches rows stored under Rpt.
                if (numberFilters.contains("ERpt")) {
                    numberFilters.add("Rpt");
                }
                if (numberFilters.contains("EIRpt")) {
                    numberFilters.add("IRpt");
                }
                if (numberFilters.contains("ERAdj")) {
                    numberFilters.add("RAdj");
                }
            }
        }
        return numberFilters.toArray(new String[0]);
    }

    /**
     * Loads rows into the grid in one batch. A null or empty result closes the data set and leaves
     * the grid untouched. Otherwise the setter fields are 'id' followed by the cached column
     * signs, and each query row's values are copied by position, so the query's column order must
     * match createTable's column order. beginInit and endInit bracket the batch row creation, and
     * the grid is refreshed afterwards.
     */
    private void fillData(ExtendsModel extendsModel, List<Object> ids) {
        DataSet dataSet = this.queryData(extendsModel, ids);
        if (dataSet == null || dataSet.isEmpty()) {
            if (dataSet != null) {
                dataSet.close();
            }
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(PK_ID);
        for (String colName : this.getAllColSigns()) {
            vs.addField(colName);
        }
        // Zero amounts are blanked before caching. Caching the data set lets its rows be read back
        // as a list of PersistedArrayRow values.
        dataSet = transZero2Null(dataSet);
        String cacheId = DataSetUtil.cacheDataSet(dataSet);
        List<Row> allData = DataSetUtil.getAllData(cacheId);
        for(Row row : allData) {
            vs.addRow( ((PersistedArrayRow) row).values());
        }

        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Rewrites every BigDecimal column as a string expression that gives null when the value
     * equals 0 and the value itself otherwise, so zero amounts show as empty cells. Columns of
     * other types are left untouched.
     */
    private DataSet transZero2Null(DataSet ds){
        Field[] feilds = ds.getRowMeta().getFields();
        DataType[] dataTypes = ds.getRowMeta().getDataTypes();
        Set<String> decimalColName = new HashSet<>(10);
        for (int i = 0; i < feilds.length; i++){
            if ("BigDecimal".equals(dataTypes[i].getName()))
                decimalColName.add(feilds[i].getName());
        }
        ArrayList<String> exps = new ArrayList<>(decimalColName.size());
        for(String colName : decimalColName) {
            String exp = String.format("String(case when %1$s=0 then null else %2$s end)", colName,colName);
            exps.add(exp);
        }
        return ds.updateFields(decimalColName.toArray(new String[0]),exps.toArray(new String[0]));
    }

    /**
     * Lower-cases with Locale.ROOT so the column signs do not depend on the server's default
     * locale.
     */
    private String buildColSign(String sign) {
        return sign.toLowerCase(Locale.ROOT);
    }

    /**
     * Runs twice for a confirmed deletion. On the first pass it checks every selected row that
     * already exists in storage for write permission on the organisation and its parent, and for
     * period and flow status; it then asks for confirmation and cancels the event. confirmCallBack
     * sets the delConfirmed flag and deletes the rows again. The second pass sees the flag,
     * removes it and lets the deletion proceed. Rows with id 0 skip the checks.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if (getView().getPageCache().get("delConfirmed") != null) {
            getView().getPageCache().remove("delConfirmed");
            return;
        }
        HashMap<String, String[]> f7ValueMap = (HashMap<String, String[]>) deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        Long sceneId = MemberReader.findScenaMemberByNum(getCurModelNumber(),f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
        Long yearId = MemberReader.findFyMemberByNum(getCurModelNumber(),f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(getCurModelNumber(),f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        List<DynamicObject> selectRows = Arrays.stream(e.getRowIndexs()).mapToObj(entryEntity::get).collect(Collectors.toList());
        for (DynamicObject row : selectRows) {
            // new row do not need check
            if (row.getLong(PK_ID) == 0) {
                continue;
            }
            String orgNumber = row.getString("org");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(),orgNumber);
            IDNumberTreeNode pOrgNode = IDNumberTreeNode.NotFoundTreeNode;
            // A parent_child organisation such as 'P_C' also needs write permission on 'P';
            // otherwise the parent stays the not-found node, which checkEditPerm skips.
            if (orgNumber.contains("_")) {
                pOrgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(),orgNumber.split("_")[0]);
            }
            this.checkEditPerm(orgNode.getId(), pOrgNode.getId());
            McStatus mcStatus = McStatus.getMcStatus(getModelId(), orgNode.getId(), sceneId, yearId, periodId);
            this.checkFlowAndPeriodSts(sceneId,yearId, periodId,mcStatus,orgNode.getNumber());
        }
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        Map<Integer, String> nameMap = new HashMap<>();

        List<Integer> delRows = new ArrayList<>(e.getRowIndexs().length);
        Set<Long> delIds = new HashSet<>(e.getRowIndexs().length);
        Arrays.stream(e.getRowIndexs()).forEach(i -> {
            delRows.add(i);
            delIds.add(dataEntitys[i].getLong("id"));
        });

        // The confirmation carries the row indexes and ids in JSON as 'rows|ids', for example
        // '[0,2]|[101,0]' for a stored row at index 0 and a new row at index 2. nameMap stays
        // empty.
        String custValue = SerializationUtils.toJsonString(delRows) + "|" + SerializationUtils.toJsonString(delIds);
        this.getView().showConfirm(ResManager.loadKDString("删除选中的记录后将无法恢复，确认删除该记录？","ExtDataStandingBookResultPlugin_20","fi-bcm-formplugin"),"",
                MessageBoxOptions.OKCancel, ConfirmTypes.Delete,new ConfirmCallBackListener("del",this),nameMap,custValue);
        e.setCancel(true);
    }

    /**
     * Completes a confirmed deletion. The custom value is split on '|' into row indexes and ids,
     * and the callback ends if there are not exactly two parts. The ids and their matching row
     * objects are added to the delete caches that save reads. deleteEntryRows then raises
     * beforeDeleteRow again, and the delConfirmed flag lets it through. Other callback ids and any
     * answer other than Yes do nothing here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        if ("del".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            String[] split = evt.getCustomVaule().split("\\|");
            if (split.length != 2) return;
            // signal delete command confirmed.
            this.getView().getPageCache().put("delConfirmed", "1");
            Set<Long> ids = SerializationUtils.fromJsonString(split[1], Set.class);
            Set<DynamicObject> dys = Arrays.stream(dataEntitys).filter(e -> ids.contains(e.getLong("id"))).collect(Collectors.toSet());
            this.cacheDelId(ids);
            this.cacheDelObj(dys);
            getModel().deleteEntryRows(ENTRY_ENTITY, SerializationUtils.fromJsonString(split[0], int[].class));
        }
    }

    /**
     * Requires write permission on the organisation and, unless pOrgId is -1, on its parent. The
     * matched ids are kept in the thread cache under '<orgId>|<pOrgId>', so repeated checks of the
     * same pair within one request trigger only one query.
     */
    private void checkEditPerm(Long orgId, Long pOrgId) {
        Set<Long> writePermIds = (Set<Long>) ThreadCache.get(orgId + "|" + pOrgId,
                () -> PermissionServiceImpl.getInstance(getModelId()).matchWritePermMembers(MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
                        "bcm_entitymembertree", Arrays.asList(orgId, pOrgId)));
        if (!writePermIds.contains(orgId)) {
            throw new KDBizException(ResManager.loadKDString("无来源组织的写入权限，无法修改。","ExtDataStandingBookResultPlugin_18","fi-bcm-formplugin"));
        }
        if (pOrgId != -1 && !writePermIds.contains(pOrgId)) {
            throw new KDBizException(ResManager.loadKDString("无父级组织的写入权限，无法修改。","ExtDataStandingBookResultPlugin_19","fi-bcm-formplugin"));
        }
    }


    /**
     * Opens the member picker when a text column of the page model is clicked. Only a sign equal
     * to the entity dimension number, ignoring case, allows non-leaf members.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(key);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                String sign = ((TextEditElement) c).getSign();
                this.showSingleF7(sign, !DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(sign));
            }
        }
    }

    /**
     * Opens a modal single-select list of members for one column. A column with a multi-member F7
     * lists only the members expanded from its configured ranges. Otherwise the list is the
     * column's member tree (the entity tree for the storage organisation), restricted to the
     * current model. It is further limited to leaves when onlyLeaf is set, to the column's
     * dimension for user-defined dimensions, and, for the currency column, to members other than
     * EC, DC and OC. The close callback uses the column sign as its action id, which
     * closedCallBack turns back into a cell value.
     */
    private void showSingleF7(String signKey, boolean onlyLeaf) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        boolean isCustDim = false;
        ListFilterParameter listFilter = new ListFilterParameter();
        String entityNum;
        String dimName;

        // MultipleF7 show
        if (getExt2MulF7().containsKey(signKey)) {
            MultiF7Results multiF7Results = getExt2MulF7().get(signKey);
            entityNum = DimEntityNumEnum.getEntieyNumByNumber(multiF7Results.getDimDy().getString("number"));
            dimName = multiF7Results.getDimDy().getString("name");
            HashSet<Long> ids = new HashSet<>(10);
            multiF7Results.getList().forEach(e -> ids.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entityNum, e.getId(),
                    e.getScope(), String.valueOf(getModelId()), DetailTypeEnum.OTHERS)));
            listFilter.getQFilters().add(new QFilter("id", "in", ids));
        } else {
            if (ORG.equals(signKey)) {
                entityNum = "bcm_entitymembertree";
                dimName = DimTypesEnum.ENTITY.getName();
            } else {
                entityNum = DimEntityNumEnum.getEntieyNumByNumber(signKey);
                if ("bcm_userdefinedmembertree".equals(entityNum)) {
                    isCustDim = true;
                    dimName = MemberReader.getUsetDefineDimNumberMapNameById(getModelId()).get(getColSign2DimNumber().get(signKey));
                } else {
                    dimName = DimTypesEnum.getDimTypesEnumByNumber(signKey).getName();
                }
            }
            // set f7 params
            listFilter.getQFilters().add(new QFilter("model", "=", getModelId()));
            if (onlyLeaf) {
                listFilter.getQFilters().add(new QFilter("isleaf", "=", true));
            }
            if (isCustDim) {
                listFilter.getQFilters().add(new QFilter("dimension", "=", MemberReader.getDimensionIdByNum(getModelId(),getColSign2DimNumber().get(signKey))));
            }
            if ("Currency".equalsIgnoreCase(signKey)) {
                listFilter.getQFilters().add(new QFilter("number", "not in", Arrays.asList("EC", "DC", "OC")));
            }
        }
        param.setBillFormId(entityNum);
        param.setListFilterParameter(listFilter);
        param.setShowUsed(false);
        param.setLookUp(true);
        param.setSelectedEntity(entityNum);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setShowTitle(false);
        param.setMultiSelect(false);
        param.setCaption(dimName);
        // Modal Open
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setCloseCallBack(new CloseCallBack(this, signKey));
        this.getView().showForm(param);
    }

    /**
     * Guards edits to stored rows. Only the first change in the change set is examined, and rows
     * with id 0 are not checked. If write permission, period status or flow status fails, the old
     * value is put back, the cell is refreshed and the error is shown instead of thrown. Otherwise
     * a change to a grid column of a stored row records the row's id so that save sends it as an
     * update.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        final DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection entry = data.getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject row = entry.get(rowIndex);
        // new row do not need check
        if (row.getLong(PK_ID) == 0) {
            return;
        }
        HashMap<String, String[]> f7ValueMap = (HashMap<String, String[]>) deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        Long sceneId = MemberReader.findScenaMemberByNum(getCurModelNumber(),f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
        Long yearId = MemberReader.findFyMemberByNum(getCurModelNumber(),f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(getCurModelNumber(),f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();
        String orgNumber = row.getString("org");
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(),orgNumber);
        IDNumberTreeNode pOrgNode = IDNumberTreeNode.NotFoundTreeNode;
        if (orgNumber.contains("_")) {
            pOrgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(),orgNumber.split("_")[0]);
        }

        try {
            this.checkEditPerm(orgNode.getId(), pOrgNode.getId());
            McStatus mcStatus = McStatus.getMcStatus(getModelId(), orgNode.getId(), sceneId, yearId, periodId);
            this.checkFlowAndPeriodSts(sceneId,yearId, periodId,mcStatus,orgNode.getNumber());
        } catch (KDBizException kde) {
            row.set(name, e.getChangeSet()[0].getOldValue());
            getView().updateView(name, rowIndex);
            getView().showErrorNotification(kde.getMessage());
            return;
        }

        // cache the pkId of updated row.
        if (this.getAllColSigns().contains(name) && e.getChangeSet()[0].getDataEntity().getLong(PK_ID) != 0) {
            cacheUpdateId(e.getChangeSet()[0].getDataEntity().getLong(PK_ID));
        }
    }

    /**
     * Handles two kinds of closed windows. For the save job, data.msg inside the returned taskinfo
     * JSON decides the outcome. 'success' clears the update and delete caches, reloads the grid
     * with the full filter, locks it and writes an operation log; any other message is shown as an
     * error. For a member picker, the returned id is looked up in the column's member tree, and
     * the member's number is written into the first selected row.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        if ("save".equals(actionId) && data != null) {
            // 保存回调接收
            String taskInfoJson = (String) ((Map) data).get("taskinfo");
            JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
            String msg = taskInfo.getJSONObject("data").getString("msg");
            ExtendsModel extendsModel = this.getExtendsModel();
            HashMap<String, String[]> f7ValueMap = (HashMap<String, String[]>) deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
            String logStr = new StringJoiner("|").add(extendsModel.getNumber()).add(f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0])
                    .add(f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).add(f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).toString();
            if ("success".equals(msg)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","ExtDataStandingBookResultPlugin_13","fi-bcm-formplugin"));
                //refresh grid
                getView().getPageCache().remove(cache_updateIds);
                getView().getPageCache().remove(cache_delIds);
                getView().getPageCache().remove(cache_delObjs);
                getModel().deleteEntryData(ENTRY_ENTITY);
                fillData(getExtendsModel(), null);
                getView().setEnable(false, ENTRY_ENTITY);
                getView().setVisible(false, BTN_ADDROW ,BTN_DELETEROW);
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "ExtDataStandingBookResultPlugin_21", "fi-bcm-formplugin", "Save"),
                        new OPDescMultiLangEnumBridge("%s保存成功。", "ExtDataStandingBookResultPlugin_22", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{logStr})));
            } else {
                getView().showErrorNotification(String.valueOf(msg));
            }
        } else if ((extraColumn.containsKey(actionId) || getColSign2DimNumber().containsKey(actionId) || getExt2MulF7().containsKey(actionId)) && data != null) {
            EntryGrid entryGrid = (EntryGrid) getView().getControl(ENTRY_ENTITY);
            int index = entryGrid.getSelectRows()[0];
            String entityNum;
            if (ORG.equals(actionId)) {
                entityNum = "bcm_entitymembertree";
            }else if (getExt2MulF7().containsKey(actionId)){
                entityNum = DimEntityNumEnum.getEntieyNumByNumber(getExt2MulF7().get(actionId).getDimDy().getString("number"));
            }else {
                entityNum = DimEntityNumEnum.getEntieyNumByNumber(actionId);
            }
            // The returned data prints as a bracketed id list; with a single selection, '[123456]'
            // becomes 123456.
            IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), entityNum, LongUtil.toLong(data.toString().replace("[","").replace("]","")));
            getModel().setValue(actionId, memberNode.getNumber(), index);
            // Choosing an entity also stores its id in the hidden org_id column for fillOrgValue.
            if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(actionId)) {
                getModel().setValue("org_id", memberNode.getId(), index);
            }
            // The storage organisation depends on entity, process and audit trail, so it is
            // recomputed whenever one of them changes.
            if (org.apache.commons.lang3.StringUtils.equalsAny(actionId, "entity", "process", "audittrail")) {
                this.fillOrgValue(index);
            }
        }
    }

    /**
     * Derives a row's storage organisation once entity, process and audit trail are all set. If
     * CanSaveCombineEnum has no combination for the process and audit trail, the organisation is
     * cleared and a tip is shown. For merge2ChildAdj it becomes 'parent_child', for example 'P_C'
     * for entity C under P. The org_id node is used when known; otherwise the entity is looked up
     * by number, and only when the current value has no '_'. Any other combination stores the
     * entity number itself.
     */
    private void fillOrgValue(int rowIndex) {
        String org1 = (String) getModel().getValue(ORG, rowIndex);
        String entity = (String) getModel().getValue("entity", rowIndex);
        String entityId = (String) getModel().getValue("org_id", rowIndex);
        String process = (String) getModel().getValue("process", rowIndex);
        String audit = (String) getModel().getValue("audittrail", rowIndex);
        if (org.apache.commons.lang3.StringUtils.isAnyEmpty(entity, process, audit)) {
            return;
        }
        CanSaveCombineEnum combineEnum = CanSaveCombineEnum.getCombineEnum(getCurModelNumber(), process, audit);
        if (combineEnum == null) {
            getModel().setValue(ORG, null, rowIndex);
            getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s，%2$s”的维度组合不允许保存数据。","ExtDataStandingBookResultPlugin_8","fi-bcm-formplugin"), process, audit));
        }else if (CanSaveCombineEnum.merge2ChildAdj == combineEnum){
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(entityId)) {
                IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(this.getModelId(), LongUtil.toLong(entityId));
                getModel().setValue(ORG, entityNode.getParent().getNumber() + "_" + entityNode.getNumber(), rowIndex);
            }else {
                if (!org1.contains("_")) {
                  IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(getCurModelNumber(),entity);
                  getModel().setValue(ORG, entityNode.getParent().getNumber() + "_" + entityNode.getNumber(), rowIndex);
                }
            }
        }else {
            getModel().setValue(ORG, entity, rowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

    }

    /**
     * Adds ids to the cached delete set by reading, merging and writing back the serialized set;
     * nothing is kept until the put.
     */
    private void cacheDelId(Set<Long> pkIds) {
        Set<Long> ids = getDelIds();
        ids.addAll(pkIds);
        this.getPageCache().put(cache_delIds, ObjectSerialUtil.toByteSerialized(ids));
    }

    /**
     * Returns a new empty set when nothing is cached, so callers can add to the result without a
     * null check. Changes to the returned set are not stored unless they are written back.
     */
    private Set<Long> getDelIds() {
        return this.getPageCache().get(cache_delIds) == null ? new HashSet<>(10)
                : (Set<Long>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_delIds));
    }

    /**
     * Uses the same read, merge and write pattern as cacheDelId, here for the deleted row objects
     * that save regroups by organisation and dimensions.
     */
    private void cacheDelObj(Set<DynamicObject> dyObjs) {
        Set<DynamicObject> objs = this.getDelObjs();
        objs.addAll(dyObjs);
        this.getPageCache().put(cache_delObjs, ObjectSerialUtil.toByteSerialized(objs));
    }

    private Set<DynamicObject> getDelObjs() {
        return this.getPageCache().get(cache_delObjs) == null ? new HashSet<>(10)
                : (Set<DynamicObject>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_delObjs));
    }

    /**
     * Records one edited stored row. The set is cleared in closedCallBack after a successful save.
     */
    private void cacheUpdateId(long pkId) {
        Set<Long> ids = this.getUpdateIds();
        ids.add(pkId);
        this.getPageCache().put(cache_updateIds, ObjectSerialUtil.toByteSerialized(ids));
    }

    private Set<Long> getUpdateIds() {
        return this.getPageCache().get(cache_updateIds) == null ? new HashSet<>(10)
                : (Set<Long>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_updateIds));
    }

    /**
     * Replaces the cached dimension sign map; createTable writes it once for each page build.
     */
    private void cacheColSign2DimNumber(HashMap<String, String> colSigns) {
        this.getPageCache().put(cache_colSign2DimNumber, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    private HashMap<String, String> getColSign2DimNumber() {
        return this.getPageCache().get(cache_colSign2DimNumber) == null ? new HashMap<>(10)
                : (HashMap<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_colSign2DimNumber));
    }

    private void cacheMustInputColSigns(Set<String> colSigns) {
        this.getPageCache().put(cache_mustInputColSigns, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    private HashSet<String> getMustInputColSigns() {
        return this.getPageCache().get(cache_mustInputColSigns) == null ? new HashSet<>(10)
                : (HashSet<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_mustInputColSigns));
    }

    private void cacheAllColSigns(LinkedHashSet<String> colSigns) {
        this.getPageCache().put(cache_colSigns, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    /**
     * Returns a LinkedHashSet so callers see the signs in createTable's column order, which
     * fillData and export rely on. The set is empty before any page is built.
     */
    private LinkedHashSet<String> getAllColSigns() {
        return this.getPageCache().get(cache_colSigns) == null ? new LinkedHashSet<>(10)
                : (LinkedHashSet<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_colSigns));
    }

    private void cacheAllColNames(LinkedHashSet<String> colSigns) {
        this.getPageCache().put(cache_colNames, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    /**
     * Captions come back in the same column order as the signs, which keeps the export header
     * aligned with the data cells.
     */
    private LinkedHashSet<String> getAllColNames() {
        return this.getPageCache().get(cache_colNames) == null ? new LinkedHashSet<>(10)
                : (LinkedHashSet<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_colNames));
    }

    private void cacheExt2MulF7(HashMap<String, MultiF7Results> colSigns) {
        this.getPageCache().put(cache_ext2MulF7, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    /**
     * Returns an empty map when nothing is cached, in which case onGetControl, showSingleF7 and
     * closedCallBack treat no column as a multi-F7 column.
     */
    private HashMap<String, MultiF7Results> getExt2MulF7() {
        return this.getPageCache().get(cache_ext2MulF7) == null ? new HashMap<>(16)
                : (HashMap<String, MultiF7Results>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_ext2MulF7));
    }

}
