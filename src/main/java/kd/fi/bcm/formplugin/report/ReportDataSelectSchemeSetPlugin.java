/*
 * Maintains the grid of report data selection schemes for one model. On new data the model id is
 * read from the show parameters, and the scheme set for the current type is loaded through
 * ReportDataSchemeUtil and cached in the page cache. buildEntryView then queries the model's
 * dimensions, labels and shows their columns, caches them serialized under "dimensions", and
 * refresh fills the grid from the cached schemes. Selecting a tab changes the type and repeats
 * this load. Saving drops blank rows, checks required fields and unique names, replaces the cached
 * schemes of the getSchemesType bucket with the grid rows, and persists them.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description 报表数据选取方案维护插件
 */
public class ReportDataSelectSchemeSetPlugin extends AbstractBaseFormPlugin implements TabSelectListener {

    /**
     * Key of the entry grid; every row read, write and delete in this class goes through it.
     */
    protected String ctl_entryentity = "entryentity";
    private static final String PROCESS = "process";
    private static final String AUDIT_TRAIL = "audittrail";
    private static final String CURRENCY = "currency";
    private static final String NUMBER = "number";
    private static final String IS_SYS = "issys";
    private static final String MODEL = "model";
    private static final String CURRENT_TABKEY = "currentTabKey";
    private static final String INTERNALCOMPANY = "internalcompany";
    private static final String DATASORT = "datasort";
    private static final String MYCOMPANY = "mycompany";
    /**
     * Field keys that get the F7 filter in beforeF7Select; keys with no matching control on the
     * form are skipped by addBeforeF7SelectListener.
     */
    private static final List<String> staticKeysString = Arrays.asList(CURRENCY, PROCESS, AUDIT_TRAIL, "datatype", "multigaap",
            MYCOMPANY, DATASORT, "dim1", "dim2", "dim3", "dim4", "dim5", "dim6", INTERNALCOMPANY);
    /**
     * Scheme type passed to ReportDataSchemeUtil: "1" report, "2" search, "3" adjust, as set by
     * tabSelected; the default "1" matches the report tab.
     */
    private String type = "1";

    @Override
    public void registerListener(EventObject e) {
        // 表格静态选项注册事件控制，BeforeF7SelectEvent
        addBeforeF7SelectListener(staticKeysString.toArray(new String[0]));
        // 表格生成多视图注册事件控制
        Tab tab = this.getControl("tabap1");
        // Tab switches arrive in tabSelected, which reloads the grid for the new type.
        tab.addTabSelectListener(this);
        // 注册按钮点击事件
        this.addClickListeners("btn_save");
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * For each key whose control exists, registers this plugin for F7 events and turns off batch
     * fill and multiple selection, so one picker fills one cell with one member.
     */
    protected void addBeforeF7SelectListener(String... idenitiys) {
        for (String idenitiy : idenitiys) {
            BasedataEdit edit = this.getControl(idenitiy);
            if (edit != null){
                edit.addBeforeF7SelectListener(this);
                edit.setF7BatchFill(false);
                edit.setF7MultipleSelect(false);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Blank rows are removed before saveData so its required-field check does not reject
        // untouched rows; saveData throws KDBizException on any failure, so the notification,
        // clean flag and operation log below only happen after a successful save.
        if ("btn_save".equals(key)) {
            // 第一步：移除空白行
            deleteBlankRows();
            // 第二步：保存数据
            saveData();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "InvAnnualAccountPlugin_0", "fi-bcm-formplugin"));
            getModel().setDataChanged(false);
            OperationLogUtil.writeOperationLog(this.getView().getParentView(), OpItemEnum.MEMBERSET.getName() + OpItemEnum.SAVE.getName(),
                    OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName(), getModelId());
        }
    }


    /**
     * 点击删除按钮动作
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_delete":
                // Deleting needs at least one selected grid row; with none, the user gets an error
                // instead of a silent no-op.
                EntryGrid entryGrid = (EntryGrid) this.getControl(ctl_entryentity);
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows != null && selectRows.length != 0) {
                    this.getModel().deleteEntryRows(ctl_entryentity, selectRows);
                } else {
                    throw new KDBizException(ResManager.loadKDString("请至少选中一行。", "ReportDataSelectSchemeSetPlugin_0", "fi-bcm-formplugin"));
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // NewEntry appends the row at the end, so index size()-1 is the new row; it gets a number
        // from the code rule and issys "0", which lets propertyChanged allow edits to its number.
        if (afterDoOperationEventArgs.getSource() instanceof NewEntry){
            //设置方案编码
            DynamicObjectCollection dy = this.getModel().getEntryEntity(ctl_entryentity);
            this.getModel().setValue(NUMBER, CodeRuleUtil.getCodeRuleNumber("bcm_rptadjust","createtime"),dy.size()-1);
            this.getModel().setValue(IS_SYS, "0",dy.size()-1);

        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // The field key is mapped to the entity behind it to decide which filter set applies.
        String entity = DimEntityNumEnum.getEntieyNumByNumber(key);
        // Members with storagetype "3" are excluded in both branches.
        QFilter storageTypeFilter = new QFilter("storagetype", "!=", "3");
        // User-defined member trees must also be narrowed to the dimension whose fieldmapped
        // equals the field key, so the picker shows only that dimension's members.
        if ("bcm_userdefinedmembertree".equalsIgnoreCase(entity)) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
            qfBuilder.and("dimension", "=", this.getDimensionByNumber(key).getId());
            qfBuilder.add(storageTypeFilter);
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qfBuilder.toList(), null));
        } else {
            QFilter modelFilter = new QFilter("model", "=", this.getModelId());
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(modelFilter);
            qFilterList.add(storageTypeFilter);
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Linear search of the cached dimension map for the first entry whose fieldmapped equals the
     * key, for example key "dim1" finds the dimension mapped to column "dim1". Precondition: a
     * match exists, otherwise Optional.get throws NoSuchElementException.
     */
    protected Dimension getDimensionByNumber(String keyNumber) {
        Map<Long, Dimension> dimensionMap = getDimesnionMap();
        Long dimensionid = dimensionMap.keySet().stream().filter((id) -> {
            return dimensionMap.get(id).getFieldmapped().equals(keyNumber);
        }).findFirst().get();
        return dimensionMap.get(dimensionid);
    }

    /**
     * Deserializes the map buildEntryView stored under "dimensions"; before that has run, callers
     * get an empty map.
     */
    protected Map<Long, Dimension> getDimesnionMap() {
        String cache = this.getPageCache().get("dimensions");
        if (StringUtils.isNotEmpty(cache)) {
            return (Map) ObjectSerialUtil.deSerializedBytes(cache);
        } else {
            return new HashMap<>();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The "model" custom parameter must be present and numeric, or parsing throws.
        long modelid = Long.parseLong(this.getView().getFormShowParameter().getCustomParam(MODEL).toString());
        this.getModel().setValue(MODEL, modelid);
        SchemeContext schemeContext = new SchemeContext(modelid, this.getFormCustomParam("template"));
        kd.fi.bcm.formplugin.report.ReportDataSelectScheme rdds = ReportDataSchemeUtil.getReportDataSelectScheme(schemeContext,type);
        // The scheme set is cached before buildEntryView because refresh reads it back from the
        // page cache.
        rdds.cacheReportDataSelectScheme(this.getPageCache());
        buildEntryView();
        // Columns for optional dimensions are hidden when the model does not have them.
        if (!MemberReader.isExistMyCompanyDimension(getModelId())) {
            this.getView().setVisible(false, MYCOMPANY);
        }
        if (!MemberReader.isExistDatasortDimension(getModelId())) {
            this.getView().setVisible(false, DATASORT);

        }
        this.getView().setVisible(false, "tabap");
        // The adjust tab is shown only when isCM() holds.
        this.getView().setVisible(this.isCM(), "adjust");
    }

    private void buildEntryView() {
        // Hides the type, GAAP and dim1 to dim6 columns first; the loop below re-shows only the
        // columns of dimensions returned by the query.
        this.getView().setVisible(Boolean.FALSE, new String[]{DimTypesEnum.DATATYPE.getNumber().toLowerCase(Locale.ENGLISH), DimTypesEnum.MULTIGAAP.getNumber().toLowerCase(Locale.ENGLISH), "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"});
        this.getPageCache().put(CURRENT_TABKEY, "singleec");
        this.getModel().setValue(MODEL, this.getView().getFormShowParameter().getCustomParam(MODEL));
        // Loads the model's dimensions that are either non-system or whose number is among the
        // template's report data dimensions.
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "id,issysdimension,name,number,fieldmapped,shortnumber", new QFilter[]{new QFilter(MODEL, "=", this.getModelId()),(new QFilter("issysdimension", "=", false)).or(NUMBER, "in", TemplateUtil.getReportDataDimNums(getModelId()))});
        EntryGrid entryGrid = this.getControl(this.ctl_entryentity);
        Map<Long,Dimension> dimensionMap = new HashMap<>();
        dimensions.forEach((dimension) -> {
            Dimension dimensionDy = new Dimension(dimension);
            // Only non-system dimensions get their own name as header, on both the value column
            // and its "after" twin; both columns are made visible for every queried dimension.
            if (!dimensionDy.isIssys()) {
                entryGrid.setColumnProperty(dimensionDy.getFieldmapped(),"header",new LocaleString(dimensionDy.getName()));
                entryGrid.setColumnProperty( dimensionDy.getFieldmapped()+"after","header",new LocaleString(dimensionDy.getName()));
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{dimensionDy.getFieldmapped(),dimensionDy.getFieldmapped()+"after"});
            dimensionMap.put(dimensionDy.getId(),dimensionDy);
        });
        // Serialized for getDimesnionMap, which beforeF7Select and refresh rely on.
        getPageCache().put("dimensions", ObjectSerialUtil.toByteSerialized(dimensionMap));
        // After refresh the changed flag is cleared and the cache updated, so loading alone never
        // marks the form as dirty.
        this.refresh();
        this.getModel().setDataChanged(false);
        this.getModel().updateCache();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Unknown tab keys keep the previous type but still trigger a rebuild.
        switch (tabKey) {
            case "report":
                type = "1";
                break;
            case "search":
                type = "2";
                break;
            case "adjust":
                type = "3";
                break;
            default:
                break;
        }
        tabChange();
    }

    private void tabChange() {
        // Reloads the scheme set for the new type and rebuilds the grid; since refresh deletes all
        // entry rows, unsaved grid edits are discarded on tab switch.
        SchemeContext sctx = new SchemeContext(getModelId(), this.getFormCustomParam("template"));
        kd.fi.bcm.formplugin.report.ReportDataSelectScheme rdds = ReportDataSchemeUtil.getReportDataSelectScheme(sctx, type);
        rdds.cacheReportDataSelectScheme(this.getPageCache());
        buildEntryView();
        this.getView().setVisible(false, "tabap");
    }


    /**
     * Only the first added row, rowDataEntities[0], gets its scheme type set.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 赋值行的方案类型
        this.getModel().setValue("schemetype", getSchemesType(),e.getRowDataEntities()[0].getRowIndex());
    }

    /**
     * The bucket for getSchemesType is removed before the grid rows are added, so rows deleted in
     * the grid do not survive; the result is written back to the page cache and returned for
     * saving.
     */
    private ReportDataSelectScheme updateRDataSelectSchemes() {
        ReportDataSelectScheme rdds = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
        // 将指定方案类型的选取方案从缓存获取后删除
        rdds.getRDataSelectSchemes().remove(getSchemesType());
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ctl_entryentity);
        // 将方案添加到指定方案类型中
        rdds.addAllRDataSelectSchemes(dynamicObjects);
        // 将操作后的结果更新到缓存
        rdds.cacheReportDataSelectScheme(this.getPageCache());
        return rdds;
    }

    /**
     * Fixed bucket key shared by refresh, afterAddRow and updateRDataSelectSchemes; it does not
     * depend on the selected tab type.
     */
    private String getSchemesType() {
        return "all0310";
    }

    /**
     * 空表格行处理
     */
    private void deleteBlankRows() {
        // A row is blank when none of number, name, process and audittrail holds a non-empty
        // string; for example a row with only currency filled is removed. The properties come from
        // row 0's type, which is only read when at least one row exists. Indexes are collected
        // first and deleted in one call, so removal cannot shift the indexes still being checked.
        List<Integer> nullRow = new ArrayList<>(10);
        Set<String> keys = new HashSet<String>(Arrays.asList(NUMBER, "name", PROCESS, AUDIT_TRAIL));
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(ctl_entryentity);
        for (int rowIndex = 0; rowIndex < dcs.size(); rowIndex++) {
            boolean deleteFlag = true;
            for (IDataEntityProperty property : dcs.get(0).getDataEntityType().getProperties()) {
                if (keys.contains(property.getName()) && getModel().getValue(property.getName(), rowIndex) != null && !StringUtil.isEmptyString(getModel().getValue(property.getName(), rowIndex).toString())) {
                    deleteFlag = false;
                }
            }
            if (deleteFlag) {
                nullRow.add(rowIndex);
            }
        }
        if (!nullRow.isEmpty()) {
            int[] rowIndexs = new int[nullRow.size()];
            for (int i = 0; i < nullRow.size(); i++) {
                rowIndexs[i] = nullRow.get(i);
            }
            this.getModel().deleteEntryRows(ctl_entryentity, rowIndexs);
        }
        getModel().updateCache();

    }


    protected void refresh() {
        this.getModel().deleteEntryData(ctl_entryentity);
        this.getModel().createNewEntryRow(ctl_entryentity);
        this.getModel().deleteEntryRow(ctl_entryentity, 0);
        // 准备数据
        Map<Long, Dimension> dimensionMap = getDimesnionMap();
        ReportDataSelectScheme rdds = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
        String schemesType = getSchemesType();
        getModel().setDataChanged(false);
        // Rows are filled between beginInit and endInit, and updateView pushes the finished grid
        // to the client.
        getModel().beginInit();
        List<AbstractScheme> abstractSchemes = (List) rdds.getRDataSelectSchemes().get(schemesType);
        if (abstractSchemes != null) {
            abstractSchemes.forEach((rdss) -> {
                int row = this.getModel().createNewEntryRow(ctl_entryentity);
                // issys is stored as "1" or "0"; propertyChanged reads it to lock numbers of
                // system rows.
                this.getModel().setValue(IS_SYS, rdss.isIssys()?"1":"0", row);
                Object o = initLocaleString(rdss);
                this.getModel().setValue("name", o, row);
                this.getModel().setValue(NUMBER, rdss.getNumber(), row);
                this.getModel().setValue("schemetype", schemesType, row);
                // An empty use-org value is stored as "0".
                this.getModel().setValue("useorg", StringUtils.isEmpty(rdss.getUseOrg()) ? "0" : rdss.getUseOrg(), row);
                // Each detail keyed by a dimension number goes to the fieldmapped column of the
                // cached dimension with that number, compared case-insensitively; for example a
                // key "ABC" lands in the column of dimension "abc". A key without a matching
                // dimension makes get() throw.
                rdss.getSchemeDetails().forEach((dimensionnumber, value) -> {
                    this.getModel().setValue(dimensionMap.values().stream().filter((p) -> {
                        return p.getNumber().equalsIgnoreCase(dimensionnumber.toString().toLowerCase(Locale.ENGLISH));
                    }).findFirst().get().getFieldmapped(), value, row);
                });
            });
        }
        getModel().endInit();
        this.getView().updateView(ctl_entryentity);
    }

    /**
     * Uses the locale name when present, otherwise the plain name; a locale name with an empty
     * zh_CN entry gets its default item copied into zh_CN so the grid shows a value.
     */
    private static Object initLocaleString(AbstractScheme rdss) {
        OrmLocaleValue localeName = rdss.getLocaleName();
        Object o = localeName == null ? rdss.getName() : localeName;

        //设置默认值
        if (o instanceof OrmLocaleValue && StringUtils.isEmpty(((OrmLocaleValue) o).get("zh_CN"))) {
            ((OrmLocaleValue) o).setLocaleValue_zh_CN(((OrmLocaleValue) o).getDefaultItem());
        }
        return o;
    }


    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

    }

    /**
     * 保存方案
     */
    protected void saveData() {
        DynamicObjectCollection dys = this.getModel().getEntryEntity(ctl_entryentity);
        boolean isOk = false;
        // Name, number and process are always required; audittrail is required too when the model
        // has an audit trail dimension, and the error message names the fields of the case that
        // applies.
        if (isExistAuditTrailDimension()) {
            isOk = dys.stream().anyMatch((dy) ->
                    ObjectUtils.isEmpty(dy.get("name"))
                            || ObjectUtils.isEmpty(dy.get(NUMBER))
                            || ObjectUtils.isEmpty(dy.get(PROCESS))
                            || ObjectUtils.isEmpty(dy.get(AUDIT_TRAIL)));
        } else {
            isOk = dys.stream().anyMatch((dy) ->
                    ObjectUtils.isEmpty(dy.get("name"))
                            || ObjectUtils.isEmpty(dy.get(NUMBER))
                            || ObjectUtils.isEmpty(dy.get(PROCESS)));
        }
        if (isOk) {
            if (isExistAuditTrailDimension()) {
                throw new KDBizException(ResManager.loadKDString("名称、过程、审计线索为必填项，请检查是否有未填写的必录项。", "ReportDataSelectSchemeSetPlugin_1", "fi-bcm-formplugin"));
            }
            throw new KDBizException(ResManager.loadKDString("名称、过程为必填项，请检查是否存在必录项未填。", "ReportDataSelectSchemeSetPlugin_2", "fi-bcm-formplugin"));
        }

        // 校验方案名称是否有重复的
        ArrayList<String> rdsNameList = new ArrayList<>();
        for (DynamicObject dynamicObject : dys) {
            rdsNameList.add(dynamicObject.getString("name"));
        }
        Set<String> rdsNameSet = new HashSet<String>(rdsNameList);
        if(rdsNameList.size() != rdsNameSet.size()){
            throw new KDBizException(ResManager.loadKDString("存在重复的名称，请检查。", "ReportDataSelectSchemeSetPlugin_4", "fi-bcm-formplugin"));
        }


        // The cache is updated from the grid first, then that updated set is persisted.
        ReportDataSelectScheme rdds = this.updateRDataSelectSchemes();
        rdds.SaveRDataSelectSchemes();
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Numbers of system rows are locked: a change on a row with issys true and a non-empty old
        // value is reverted without firing events, redrawn, the dirty flag cleared, and an error
        // raised. New rows (issys "0") and system rows with an empty old number may be edited.
        if (NUMBER.equalsIgnoreCase(key)){
            Object oldValue = e.getChangeSet()[0].getOldValue();
            int row = e.getChangeSet()[0].getRowIndex();
            DynamicObject dy = this.getModel().getEntryEntity(ctl_entryentity).get(row);
            if (dy.getBoolean(IS_SYS) && !ObjectUtils.isEmpty(oldValue)){
                this.getModel().beginInit();
                this.getModel().setValue(NUMBER, oldValue, row);
                this.getModel().endInit();
                this.getView().updateView(NUMBER, row);
                this.getModel().setDataChanged(false);
                throw new KDBizException(ResManager.loadKDString("预制数据不允许修改编码。", "ReportDataSelectSchemeSetPlugin_3", "fi-bcm-formplugin"));
            }
        }
    }
}
