/*
 * Backs the edit form of an integration scheme stored as bcm_isscheme. It loads an existing
 * scheme, or seeds a new one from the caller's custom parameters, and then reshapes the form
 * whenever the target type or data-source type changes. The scheme id is put in the page cache
 * under DISCHEME_ID in afterCreateNewData, and the save, confirm and delete paths parse it back
 * from there. setSrcParamItems rebuilds the source-field, metric and text combos from the chosen
 * source, and saving runs the validators before writing the scheme, its permission class, base
 * entities and dimension maps in a new transaction. For data-source models, the report's filter
 * fields become a dynamic parameter panel whose layout and values are kept as JSON in the page
 * cache.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integration.di.service.DIBaseEntAutoCreateService;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.MultiBaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.datasource.DatasouceColumnExt;
import kd.fi.bcm.common.enums.datasource.DatasourceCatalogEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.diparam.DiSchemeDsParamVo;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.intergration.util.DISchemeUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Listens to toolbar clicks, F7 pickers, grid cell clicks and field changes on one scheme form,
 * and keeps its per-session state (scheme id, change flag, must-input list, data-source columns,
 * dynamic parameters) in the page cache rather than in fields.
 */
public class DISchemeEditPlugin extends AbstractBaseListPlugin implements UploadListener, IOperationLog, BeforeF7SelectListener, DynamicPage {

    private static final String MODEL = "model";
    private static final String TEMPLATECATALOG = "templatecatalog";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String VERSIONNUMBER = "versionnumber";
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String EXPIRINGDATE = "expiringdate";
    private static final String ISTARG = "istarg";
    private static final String ISSRC = "issrc";
    private static final String DATASRCTYPE = "datasrctype";
    private static final String SOURCESYS = "sourcesys";
    private static final String SOURCEOBJ = "sourceobj";
    private static final String EXTENDSMODEL = "extendsmodel";
    private static final String EXTENDSTABLE = "extendstable";
    private static final String SERVICEFLOW = "serviceflow";
    private static final String TARGETSYS = "targetsys";
    private static final String TARGETTYPE = "targtype";
    private static final String TARGETOBJ = "targetobj";
    private static final String ISCDATACOPY = "iscdatacopy";
    private static final String ISCDATACOPYTRIGGER = "iscdatacopytrigger";
    private static final String MODELCONFIG = "modelconfig";
    private static final String SINGLEMETRIC = "singlemetric";
    private static final String TEXTFIELD = "textfield";
    private static final String IMPORTMODEID = "importmodeid";
    /**
     * Target-type values compared with the targtype field: "1" selects the OLAP-style branches and
     * "2" the extension-model branches throughout this class.
     */
    private static final String OLAPDATASYSTEM = "1";
    private static final String EXTENDDATASYSTEM = "2";
    private static final String ENTRYENTITY = "entryentity";
    private static final String PARAMNAME = "paramname";
    private static final String CANBENULL = "canbenull";
    private static final String ISSYSPRESET = "issyspreset";
    private static final String SRCPARAMNUMBER = "srcparamnumber";
    private static final String DEFAULTVALUE = "defaultvalue";
    private static final String SYMBOL = "symbol";
    private static final String FLOWPARAM = "flowparam";
    private static final String SRCEXTMODEL = "srcextmodel";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_EXIT = "btn_exit";
    private static final String DISCHEME_ID = "discheme_id";
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    /**
     * Page-cache flag set to "1" by propertyChanged whenever a value changes; beforeClosed uses it
     * to ask about saving, and successful saves or a No answer remove it.
     */
    private static final String IS_CHANGED = "is_changed";
    private static final String IS_SPECIAL_MAPPING = "specialmappingable";
    private static final String STARTODEFAULT = "startodefault";
    private static final String CALCULATE = "calculate";

    /**
     * The constant name differs from its key: the field key is isscheme, and it is the only
     * must-input field for the EAS push source type.
     */
    private static final String SRC_SYS = "isscheme";
    private static final String EPMMODEL = "epmmodel";
    private static final String EPMMODELNUM = "epmmodelnum";
    private static final String EPMMODELGROUP = "epmmodelgroup";
    private static final String EPMMODELTYPE = "epmmodeltype";
    private static final String DSMODELCATALOG = "dsmodelcatalog";
    private static final String DSMODEL = "dsmodel";
    private static final String DSPLUGIN = "dsplugin";

    private static final String PERM_CLASS = "permclass";

    /**
     * Fields copied one to one between the stored scheme and the form, by fillMainData on load and
     * by doSaveScheme on save; a key added here is carried both ways, apart from the special
     * handling doSaveScheme gives EPMMODEL and DSMODEL.
     */
    private static final String[] mainDataSelector = {MODEL, NUMBER, NAME, TEMPLATECATALOG, VERSIONNUMBER,
            EFFECTIVEDATE, EXPIRINGDATE, ISTARG, ISSRC, DATASRCTYPE, MODELCONFIG, SOURCEOBJ, SOURCESYS, TARGETTYPE,
            TARGETSYS, TARGETOBJ, ISCDATACOPY, ISCDATACOPYTRIGGER, SINGLEMETRIC, IMPORTMODEID, EXTENDSMODEL, EXTENDSTABLE,
            SERVICEFLOW, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT, SRC_SYS, SRCEXTMODEL, EPMMODEL, CALCULATE,  DSMODELCATALOG, DSMODEL, DSPLUGIN};
    /**
     * Entry-grid fields in dotted form, so that loadSingle also fetches the parameter rows
     * together with the main fields.
     */
    private static final String[] paramSelector = {ENTRYENTITY + "." + PARAMNAME, ENTRYENTITY + "." + CANBENULL, ENTRYENTITY + "." + ISSYSPRESET,
            ENTRYENTITY + "." + SRCPARAMNUMBER, ENTRYENTITY + "." + DEFAULTVALUE, ENTRYENTITY + "." + FLOWPARAM, ENTRYENTITY + "." + SYMBOL};
    /**
     * The same entry fields without the prefix; doSaveScheme copies exactly these from each form
     * row into a new entry object.
     */
    private static final String[] entryFields = {PARAMNAME, CANBENULL, ISSYSPRESET, SRCPARAMNUMBER, DEFAULTVALUE, FLOWPARAM, SYMBOL};
    /**
     * Keys checked for emptiness on every save whatever the source type; importmodeid is exempted
     * for EAS push by iSEASReportPushAndImportMode.
     */
    private static final String[] mustInput4All = {"number", "name", "effectivedate", "targtype", "datasrctype", "importmodeid"};

    /**
     * Prefix of a page-cache key completed by the data-source model id; the value is the JSON
     * column list built in setSrcParamItems and read back in doSaveScheme for base-entity
     * creation.
     */
    private static final String DSCACHEKEY = "DatasouceColumnExt";

    /**
     * Page-cache key holding the JSON list of DiSchemeDsParamVo that describes the dynamic
     * parameter panel and, after a save, the values entered in it.
     */
    public static final String JSON_PARAM_CACHE_KEY = "jsonParamCacheKey";

    /**
     * Localized caption for the confirm action, loaded from the fi-bcm-formplugin resource bundle.
     */
    public static String operationEnable() {
        return ResManager.loadKDString("确认", "DISchemeEditPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Localized caption for the unconfirm action, from the same bundle.
     */
    public static String operationDisable() {
        return ResManager.loadKDString("反确认", "DISchemeEditPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Hooks this plugin into the toolbars, the F7 pickers that beforeF7Select filters, and the
     * parameter grid, so that clicking a source-field cell rebuilds its choices from the current
     * source first.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
        //增加数据源模型参考数据F7过滤
        BasedataEdit dsModel = this.getControl(DSMODEL);
        dsModel.addBeforeF7SelectListener(this);
        //增加导入方式参考数据F7过滤
        BasedataEdit importmode = this.getControl(IMPORTMODEID);
        importmode.addBeforeF7SelectListener(this);
        //增加扩展模型参考数据F7过滤
        BasedataEdit extendsModel = this.getControl(EXTENDSMODEL);
        extendsModel.addBeforeF7SelectListener(this);
        // 权限分配过滤
        BasedataEdit permClass = this.getControl(PERM_CLASS);
        // The permission-class field is null-checked because the form may not carry it; when
        // present it is filtered to the current model's classes.
        if (permClass != null) {
            PermClassEntityHelper.setPermClassFilter(permClass, getModelId());
        }
        EntryGrid entry = this.getControl(ENTRYENTITY);
        entry.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                // Both single and double clicks on the source-field column refresh its combo
                // items, so the list matches whatever source was chosen since the last rebuild.
                if (cellClickEvent.getFieldKey().equals(SRCPARAMNUMBER)) {
                    setSrcParamItems();
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
                if (cellClickEvent.getFieldKey().equals(SRCPARAMNUMBER)) {
                    setSrcParamItems();
                }
            }
        });

    }

    /**
     * Builds the choices for the grid's source-field combo and for the metric and text combos,
     * according to the data-source type: ISC schema properties, columns of a custom table, model
     * dimensions, EPM model fields or data-source model columns. itemlist collects every
     * selectable source field, and singleMetricList holds the subset usable as a metric. Some
     * branches also write derived form values such as the source system or the EPM model's number,
     * type and group.
     */
    private void setSrcParamItems() {
        String dataSrcType = "";
        // Any failure reading the data-source type returns at once and leaves the existing combo
        // items untouched.
        try {
            dataSrcType = (String) this.getModel().getValue(DATASRCTYPE);
        } catch (Exception e) {
            return;
        }


        List<ComboItem> itemlist = new ArrayList<>(8);
        List<ComboItem> singleMetricList = new ArrayList<>(8);
        if (this.getModel().getValue(SOURCEOBJ) != null && DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
            DynamicObject srcObj = (DynamicObject) this.getModel().getValue(SOURCEOBJ);
            // Loads the chosen ISC schema with its property rows and data types; each property
            // becomes a source-field item with its label as caption and its name as value.
            DynamicObject src = BusinessDataServiceHelper.loadSingle((Long) srcObj.getLong("id"), "isc_metadata_schema", "group,prop_entryentity.prop_name,prop_entryentity.prop_label,data_type");
            DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");
            prop_entryentity.forEach(p -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(p.getString("prop_label")));
                item.setValue(p.getString("prop_name"));
                itemlist.add(item);
            });
            // Only properties typed bigint, int or starting with decimal qualify as metrics; for
            // example decimal(23,10) qualifies and varchar does not. Rows with no data type are
            // skipped.
            singleMetricList = prop_entryentity.stream().filter(p -> p.getString("data_type") != null && ("bigint".equalsIgnoreCase(p.getString("data_type")) || "int".equalsIgnoreCase(p.getString("data_type")) || p.getString("data_type").toLowerCase().startsWith("decimal"))).map(p -> getComboItem(p.getString("prop_label"), p.getString("prop_name"))).collect(Collectors.toList());
            // The source system is derived from the schema's group, so it follows the chosen
            // service object.
            this.getView().getModel().setValue(SOURCESYS, src.get("group"));
        } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
            String value = (String) this.getView().getModel().getValue(EXTENDSTABLE);
            if (StringUtils.isNotEmpty(value)) {
                // The table name is matched case-insensitively, either as typed or with a $0
                // suffix, so typing t_a matches an existing table T_A$0; when nothing matches,
                // both lists stay empty.
                if (DB.getTables(BCMConstant.DBROUTE).stream().anyMatch(e -> e.equalsIgnoreCase(value) || e.equalsIgnoreCase(value + "$0"))) {
                    List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, value);
                    // Column names are lowercased with the English locale, so captions and values
                    // stay the same whatever the user's locale.
                    columnNames.forEach(p -> itemlist.add(new ComboItem(new LocaleString(p.toLowerCase(Locale.ENGLISH)), p.toLowerCase(Locale.ENGLISH))));

                    List<FieldInfo> fieldInfo = DB.getFieldInfo(BCMConstant.DBROUTE, value);
                    // Every column whose database type does not contain char is offered as a
                    // metric, which keeps numeric and date types and drops char and varchar ones.
                    singleMetricList = fieldInfo.stream()
                            .filter(info -> info.getDataType() != null && !info.getDataType().toLowerCase(Locale.ENGLISH).contains("char"))
                            .map(info -> info.getFieldName().toLowerCase(Locale.ENGLISH))
                            .map(name -> getComboItem(name, name))
                            .collect(Collectors.toList());
                }
            }
        } else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {

            DynamicObject modelConfigObj = (DynamicObject) this.getModel().getValue(MODELCONFIG);
            if (modelConfigObj != null) {
                String accountId = RequestContext.get().getAccountId();
                // Dimensions are only offered when the model config points at the current
                // account's data center and its app type is 1; otherwise both lists stay empty.
                if (accountId.equals(modelConfigObj.getString("datacenter")) && "1".equals(modelConfigObj.getString("apptype"))) {


                    Long modelId = MemberReader.findModelIdByShowNum(modelConfigObj.getString("modelNum"));
                    // For target type 1 the choices are the model's dimensions in dseq order, with
                    // lowercased numbers as values, followed by the fixed money and text items
                    // that setMetric4ModelAdpter selects.
                    if ("1".equals(this.getModel().getValue(TARGETTYPE))) {

                        QFilter qf = new QFilter(MODEL, "=", modelId);
                        QueryServiceHelper.query("bcm_dimension", "number,name", new QFilter[]{qf}, "dseq")
                                .forEach(dimDyn -> {
                                    itemlist.add(new ComboItem(new LocaleString(dimDyn.getString(NAME)), dimDyn.getString(NUMBER).toLowerCase()));
                                });
                        itemlist.add(new ComboItem(new LocaleString("money"), "money"));
                        itemlist.add(new ComboItem(new LocaleString("text"), "text"));
                    } else {
                        //设置扩展模型列表数据

                        setSrcExtModelItem(modelId);

                    }
                }

            }
        } else if (DIDataSrcTypeEnum.EpmModelAdptor.getValue().equals(dataSrcType)) {
            // EPM group and type are always read-only, because they are derived from the chosen
            // EPM model rather than typed.
            this.getView().setEnable(false, EPMMODELGROUP, EPMMODELTYPE);
            String epmModelStr = (String) this.getModel().getValue(EPMMODEL);
            // With no EPM model chosen, the derived fields and the metric and text choices are
            // cleared so that no stale value remains.
            if (StringUtils.isEmpty(epmModelStr)) {
                this.getModel().setValue(EPMMODELGROUP, "");
                this.getModel().setValue(EPMMODELTYPE, "");
                this.getModel().setValue(SINGLEMETRIC, "");
                this.getModel().setValue(TEXTFIELD, "");
            } else {
                // The EPM model is stored as a string id and parsed with Long.valueOf here, so a
                // non-numeric value would throw.
                DynamicObject epmModel = BusinessDataServiceHelper.loadSingle(Long.valueOf(epmModelStr), "epdm_dm");
                this.getModel().setValue(EPMMODELNUM, epmModel.getString(NUMBER));
                this.getModel().setValue(EPMMODELTYPE, epmModel.getDynamicObject("type").getString(NAME));
                this.getModel().setValue(EPMMODELGROUP, epmModel.getDynamicObject("catalog").getString(NAME));

                List<Map<String,Object>> fields = DIIntegrationUtil.getFieldsByModel(epmModel.getLong("id"));
                log.info("epmModel basedata:"+epmModel.getLong("id")+":"+ JSONObject.toJSONString(fields));
                // Splits the model's fields into the full list and the numeric metric list.
                getSingleMetricListByDetail(fields, singleMetricList, itemlist);
            }
        } else if (DIDataSrcTypeEnum.DsModelAdptor.getValue().equals(dataSrcType)) {

            String dsModelCatalogNum = (String) this.getModel().getValue(DSMODELCATALOG);
            DynamicObject dsModel = (DynamicObject) this.getModel().getValue(DSMODEL);
            if (StringUtils.isNotEmpty(dsModelCatalogNum) && dsModel != null) {
                long modelId = dsModel.getLong("id");
                //获取基本信息的方案id如果存在，取到方案id了表示已经进行基本信息的保存
                String cachedSchemeId = getPageCache().get(DISCHEME_ID);
                // The scheme id is parsed from the cache before the try block; cachedSchemeId is
                // kept separately so that the edit-mode check below can test whether one was
                // cached.
                Long schemeId = Long.parseLong(getPageCache().get(DISCHEME_ID));
                List<DatasouceColumnExt> columns;
                try {
                    // 第一次选择无cache
                    if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) && cachedSchemeId != null) {
                        columns = DIIntegrationUtil.getDsFieldsQueryAndMerge(schemeId, dsModelCatalogNum, modelId);
                    } else {
                        columns = DIIntegrationUtil.getDsFieldsFirst(dsModelCatalogNum, modelId);
                    }
                } catch (Exception e) {
                    // On failure the error is shown and an empty column list is used, so the
                    // combos are emptied rather than left showing another model's fields.
                    getView().showErrorNotification(e.getMessage());
                    columns = new ArrayList<>(16);
                }
                // 存入缓存
                getView().getPageCache().put(DSCACHEKEY + modelId, ObjectSerialUtil.toJson(columns));
                for (DatasouceColumnExt column : columns) {
                    ComboItem comboItem = new ComboItem(new LocaleString(column.getName().toLowerCase(Locale.ENGLISH)), column.getNumber().toLowerCase(Locale.ENGLISH));
                    itemlist.add(comboItem);
                    // Columns flagged as money are offered as metrics too, reusing the same
                    // ComboItem instance.
                    if (column.isMoney()) {
                        singleMetricList.add(comboItem);
                    }
                }
            }
        }

        // For target type 2 with the model adapter, setSrcParamNumber fills the combos from the
        // extension model instead, and the lists built above are discarded.
        if ("2".equals(this.getModel().getValue(TARGETTYPE)) && DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
            setSrcParamNumber();
        } else {
            ComboEdit srcParamNumber = this.getControl(SRCPARAMNUMBER);
            srcParamNumber.setComboItems(itemlist);

            ComboEdit singleMetric = this.getControl(SINGLEMETRIC);
            // The model adapter's metric combo gets the full list, so that it contains the fixed
            // money item that setMetric4ModelAdpter selects; every other type gets only the
            // numeric list.
            if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
                singleMetric.setComboItems(itemlist);
            } else {
                singleMetric.setComboItems(singleMetricList);
            }

            ComboEdit textField = this.getControl(TEXTFIELD);
            textField.setComboItems(itemlist);
        }
    }

    /**
     * Returns the columns cached by setSrcParamItems for this data-source model, or null when
     * nothing was cached under that id.
     */
    List<DatasouceColumnExt> getDatasouceColumnExtInCache(Long modelId) {
        String cache = this.getView().getPageCache().get(DSCACHEKEY + modelId);
        return cache != null ? ObjectSerialUtil.parseObject(cache, new TypeReference<List<DatasouceColumnExt>>() {
        }, new Feature[0]) : null;
    }

    /**
     * Adds every field to itemlist exactly once, and the numeric ones to singleMetricList as well,
     * using the same ComboItem. A data type is numeric when it contains int, long or decimal, so
     * bigint counts as numeric. Each map must carry non-null field and datatype entries, otherwise
     * toString throws.
     */
    private void getSingleMetricListByDetail(List<Map<String,Object>> fields, List<ComboItem> singleMetricList, List<ComboItem> itemlist) {

       for(Map<String,Object> vo:fields){

           String field = vo.get("field").toString().toLowerCase(Locale.ENGLISH);
           String dataType = vo.get("datatype").toString().toLowerCase();

           ComboItem comboItem = null;
           if ( (dataType.contains("int") || dataType.contains("long") || dataType.contains("decimal"))) {
                comboItem = getComboItem(field, field);
               singleMetricList.add(comboItem);
               itemlist.add(comboItem);
           }
           // A non-numeric field still gets an item here, so fields that are not numbers are still
           // offered as source and text fields.
           if(comboItem == null){
               comboItem = getComboItem(field, field);
               itemlist.add(comboItem);
           }

       }
    }

    private ComboItem getComboItem(String caption, String value) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(caption));
        item.setValue(value);
        return item;
    }

    /**
     * Rebuilds the data-source type options from the current target type: 1, 2, 4 and 6 are always
     * offered, 5 only when the target type is 1, and 7 is always offered and listed last. Loading
     * the captions from the common bundle keeps them the same as DIDataSrcTypeEnum's.
     */
    private void setDataSrcTypeItems() {
        String targetType = (String) this.getModel().getValue(TARGETTYPE);
        ComboEdit dataSrcType = this.getControl(DATASRCTYPE);
        List<ComboItem> itemlist = new ArrayList<>();
        String type1 = ResManager.loadKDString("集成服务云对象", "DIDataSrcTypeEnum_1", "fi-bcm-common", new Object[0]);
        String type2 = ResManager.loadKDString("自定义数据表", "DIDataSrcTypeEnum_2", "fi-bcm-common", new Object[0]);
        String type4 = ResManager.loadKDString("体系集成适配器", "DIDataSrcTypeEnum_4", "fi-bcm-common", new Object[0]);
        String type5 = ResManager.loadKDString("EAS报表推送", "DIDataSrcTypeEnum_5", "fi-bcm-common", new Object[0]);
        String type6 = ResManager.loadKDString("EPM数据管理", "DIDataSrcTypeEnum_6", "fi-bcm-common", new Object[0]);
        String type7 = ResManager.loadKDString("合并数据源", "DIDataSrcTypeEnum_7", "fi-bcm-common", new Object[0]);
        itemlist.add(new ComboItem(new LocaleString(type1), "1"));
        itemlist.add(new ComboItem(new LocaleString(type2), "2"));
        itemlist.add(new ComboItem(new LocaleString(type4), "4"));
        itemlist.add(new ComboItem(new LocaleString(type6), "6"));

        if ("1".equals(targetType))
            itemlist.add(new ComboItem(new LocaleString(type5), "5"));
        itemlist.add(new ComboItem(new LocaleString(type7), "7"));
        dataSrcType.setComboItems(itemlist);
    }

    /**
     * 重置为默认参数表
     */
    private void updateSchemeParam() {
        this.getModel().deleteEntryData(ENTRYENTITY);
        List<String> preDatas = Arrays.asList("Entity", "Year", "Period", "Currency");
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, preDatas.size());
        // The indexes returned by batchCreateNewEntryRow also index preDatas, which assumes the
        // freshly emptied grid hands back rows 0 to 3.
        for (int i : rows) {
            this.getModel().setValue(PARAMNAME, preDatas.get(i), i);
            this.getModel().setValue(CANBENULL, "1", i);
            this.getModel().setValue(ISSYSPRESET, "0", i);
            this.getModel().setValue(SRCPARAMNUMBER, "", i);
            this.getModel().setValue(DEFAULTVALUE, "", i);
            this.getModel().setValue(SYMBOL, "", i);
            this.getModel().setValue(FLOWPARAM, "" + (i + 1), i);
            this.getView().setEnable(false, i, CANBENULL, PARAMNAME, ISSYSPRESET);
        }
    }

    /**
     * Sets the form up as an edit or as a new scheme, depending on whether the caller passed a
     * scheme id. After that, the data-source type options, the source-field combos and the
     * data-source panel are derived from the values just set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //判断是新增还是编辑,编辑id由参数带入
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();

        if (ObjectUtils.isNotEmpty(map.get("scheme"))) {
            /*
             *编辑状态，已有编辑id
             */
            Long schemeId = (Long) map.get("scheme");
            setButtonEnable();
            // The scheme id is cached before anything else reads it; setSrcParamItems, validation
            // and saving all parse it back from the cache.
            this.getPageCache().put(DISCHEME_ID, String.valueOf(schemeId));
            fillMainData(schemeId);
            setFieldVisibleAndMustInput(false);
            setControlEnable();
        } else {
            // Without a template catalog in the parameters the method returns before the combos
            // and panels are initialised.
            if (!map.containsKey(TEMPLATECATALOG))
                return;
            /*
             * 新增状态，通过模型，模板分类，生效日期带入
             */
            setNewSchemeFields(map);
            // Seeded values are marked unchanged, so that opening a new scheme does not count as a
            // user edit.
            this.getModel().setDataChanged(false);
            //设置方案ID
            this.getPageCache().put(DISCHEME_ID, String.valueOf(GlobalIdUtil.genGlobalLongId()));
            //缓存模型ID用来后面F7过滤
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
            //设置控件是否显示/必录
            setFieldVisibleAndMustInput(false);
        }
        //动态设置数据源类型可选项--根据目标系统
        setDataSrcTypeItems();
        //动态设置源参数列表
        setSrcParamItems();

        setDsDyPanelVisible();
    }

    /**
     * View mode disables saving and adding or deleting parameter rows; the other fields keep their
     * own state.
     */
    private void setButtonEnable() {
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(false, BTN_SAVE, "newentry", "deleteentry");
        }
    }

    /**
     * Chooses which source-related fields are shown and which are mandatory from the pair (target
     * type, data-source type); each branch names its own show and mustInput arrays. Every
     * controlled field is hidden and made optional first, and then the chosen ones are shown and
     * made mandatory. With isClearValue true, called from field changes, the controlled fields are
     * also emptied. A data-source type with no branch leaves every controlled field hidden and
     * optional.
     */
    private void setFieldVisibleAndMustInput(boolean isClearValue) {
        String[] needControlFields = {TARGETSYS, SOURCEOBJ, SOURCESYS, MODELCONFIG, SINGLEMETRIC,
                TEXTFIELD, EXTENDSMODEL, EXTENDSTABLE, IS_SPECIAL_MAPPING, STARTODEFAULT, SRC_SYS, SRCEXTMODEL,
                EPMMODELGROUP, EPMMODEL, EPMMODELTYPE, EPMMODELNUM, CALCULATE, DSMODELCATALOG, DSMODEL, DSPLUGIN};
        String tarType = (String) this.getModel().getValue(TARGETTYPE);
        String dataSrcType = this.getModel().getValue(DATASRCTYPE) == null ? "" : (String) this.getModel().getValue(DATASRCTYPE);
        String[] mustInput;
        String[] show;
        if (EXTENDDATASYSTEM.equals(tarType)) {
            if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
                mustInput = new String[]{TARGETSYS, SOURCEOBJ, SOURCESYS, EXTENDSMODEL};
                show = new String[]{TARGETSYS, SOURCEOBJ, SOURCESYS, EXTENDSMODEL};
            } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
                mustInput = new String[]{EXTENDSMODEL, EXTENDSTABLE};
                show = new String[]{EXTENDSMODEL, EXTENDSTABLE};
            } else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
                // For the model adapter under target type 2, EXTENDSMODEL is mandatory but not in
                // the show list; it is taken out of needControlFields below, so this method
                // neither hides nor clears it.
                mustInput = new String[]{MODELCONFIG, SRCEXTMODEL, EXTENDSMODEL};
                show = new String[]{MODELCONFIG, SRCEXTMODEL};
            } else if (DIDataSrcTypeEnum.EpmModelAdptor.getValue().equals(dataSrcType)) {
                mustInput = new String[]{EPMMODELNUM, EXTENDSMODEL};
                show = new String[]{EPMMODELGROUP, EPMMODELNUM, EPMMODELTYPE, SERVICEFLOW};
            } else if (DIDataSrcTypeEnum.DsModelAdptor.getValue().equals(dataSrcType)) {
                mustInput = new String[]{DSMODELCATALOG, DSMODEL};
                show = new String[]{DSMODELCATALOG, DSMODEL, DSPLUGIN};
                initDsAdptorView();
                this.getView().setVisible(false, SERVICEFLOW);
            } else {
                mustInput = null;
                show = null;
            }
            // Under target type 2 the extension model is left out of the hide, clear and reset
            // lists, so it keeps the value and visibility it already had.
            needControlFields = Arrays.stream(needControlFields).filter(e -> !e.equals(EXTENDSMODEL)).toArray(n -> new String[n]);
        } else {
            if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
                mustInput = new String[]{TARGETSYS, SOURCEOBJ, SOURCESYS, SINGLEMETRIC};
                show = new String[]{TARGETSYS, SOURCEOBJ, SOURCESYS, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT, CALCULATE};
            } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {

                mustInput = new String[]{EXTENDSTABLE, SINGLEMETRIC};
                show = new String[]{EXTENDSTABLE, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT, CALCULATE};
            } else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
                mustInput = new String[]{MODELCONFIG, SINGLEMETRIC, TEXTFIELD};
                show = new String[]{MODELCONFIG, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT, CALCULATE};
            } else if (DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType)) {
                mustInput = new String[]{SRC_SYS};
                show = new String[]{SRC_SYS, SERVICEFLOW};
            } else if (DIDataSrcTypeEnum.EpmModelAdptor.getValue().equals(dataSrcType)) {
                mustInput = new String[]{SINGLEMETRIC, EPMMODELNUM};
                show = new String[]{EPMMODELGROUP, EPMMODELNUM, EPMMODELTYPE, SERVICEFLOW, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT, CALCULATE};
            } else if (DIDataSrcTypeEnum.DsModelAdptor.getValue().equals(dataSrcType)) {
                mustInput = new String[]{DSMODELCATALOG, DSMODEL, SINGLEMETRIC};
                show = new String[]{DSMODELCATALOG, DSMODEL, DSPLUGIN, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT, CALCULATE};
                initDsAdptorView();
                this.getView().setVisible(false, SERVICEFLOW);
            } else {
                mustInput = null;
                show = null;
            }
        }
        //设置导入方式单独处理
        setImportModeVisible(dataSrcType);
        //清除数据
        if (isClearValue) {
            for (String e : needControlFields) {
                this.getModel().setValue(e, null);
            }
        }
        // Runs after clearing, so the default data-source catalog is filled in again even though
        // the clear loop just emptied it.
        initDsViewDefault(dataSrcType);

        //先全部隐藏
        this.getView().setVisible(false, needControlFields);
        if (show != null) {
            List<String> showList = Arrays.asList(show);
            // The panel holding the special-mapping, default and calculate options is shown when
            // any of those three fields is shown; when show is null its visibility is left
            // unchanged.
            if (showList.contains(IS_SPECIAL_MAPPING) || showList.contains(STARTODEFAULT) || showList.contains(CALCULATE)) {
                this.getView().setVisible(true, "flexpanelap3");
            } else {
                this.getView().setVisible(false, "flexpanelap3");
            }
        }
        //再显示
        this.getView().setVisible(true, show);
        //必录处理
        setMustInput(needControlFields, false);
        if (mustInput != null) {
            setMustInput(mustInput, true);
            // The joined list is what checkMustInputNotSaveInValidator later splits on commas to
            // add the type-specific mandatory fields.
            this.getPageCache().put("mustInput", String.join(",", mustInput));
        } else {
            this.getPageCache().remove("mustInput");
        }
    }

    /**
     * Only the data-source model type gets a default: the fast-report catalog number, the only
     * option initDsAdptorView offers.
     */
    private void initDsViewDefault(String dataSrcType) {
        if (DIDataSrcTypeEnum.DsModelAdptor.getValue().equals(dataSrcType)) {
            this.getModel().setValue(DSMODELCATALOG, DatasourceCatalogEnum.FAST_REPORT.getNumber());
        }
    }

    /**
     * 设置数据源
     */
    private void initDsAdptorView() {
        List<ComboItem> itemlist = new ArrayList<>();

        ComboItem comboItem = new ComboItem(new LocaleString(DatasourceCatalogEnum.FAST_REPORT.getName()), DatasourceCatalogEnum.FAST_REPORT.getNumber());
        itemlist.add(comboItem);

        ComboEdit dsComboEdit = this.getControl(DSMODELCATALOG);
        dsComboEdit.setComboItems(itemlist);

    }

    /**
     * EAS push has no import mode, so the field is emptied and hidden; every other type shows it
     * again.
     */
    private void setImportModeVisible(String dataSrcType) {
        if (DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType)) {
            this.getModel().setValue(IMPORTMODEID, null);
            this.getView().setVisible(false, IMPORTMODEID);
        } else {
            this.getView().setVisible(true, IMPORTMODEID);
        }
    }

    /**
     * Each key must name a FieldEdit control, since the cast is made without a check.
     */
    private void setMustInput(String[] fields, boolean mustInput) {
        Arrays.stream(fields).forEach(f -> ((FieldEdit) this.getControl(f)).setMustInput(mustInput));
    }

    /**
     * Seeds a new scheme from the caller's parameters. The effective date is the model's begin
     * date, and the target and source products are looked up by number, becoming 0 when no product
     * matches.
     */
    private void setNewSchemeFields(Map<String, Object> map) {
        this.getModel().setValue(MODEL, map.get("KEY_MODEL_ID"));
        this.getModel().setValue(TEMPLATECATALOG, map.get(TEMPLATECATALOG));
        this.getModel().setValue(EFFECTIVEDATE, EntityVersioningUtil.getModelBeginDate(map.get("KEY_MODEL_ID")));
        this.getModel().setValue(ISTARG, getProduct(IntegrateProductEnum.NGProduct.getNumber()));
        this.getModel().setValue(ISSRC, getProduct(IntegrateProductEnum.DIProduct.getNumber()));
    }

    /**
     * Loads the scheme with its main fields, parameter rows and dsparam JSON, and copies them into
     * the form. The permission class is read from its own table. When the scheme has no parameter
     * rows, the four default rows are created and the method returns there, before the data-source
     * parameter panel is rebuilt.
     */
    private void fillMainData(Long schemeId) {
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme",
                String.join(",", mainDataSelector) + "," +
                        String.join(",", paramSelector) + ",dsparam");
        Arrays.stream(mainDataSelector).forEach(field ->
                this.getModel().setValue(field, schemeDyn.get(field))
        );
        // 填充权限分配字段
        this.getModel().setValue(PERM_CLASS, getPermClass(schemeId));
        DynamicObjectCollection dynCols = schemeDyn.getDynamicObjectCollection(ENTRYENTITY);
        if (dynCols.size() == 0) {
            //加载默认参数数据
            updateSchemeParam();
            return;
        }
        //方案参数表
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dynCols.size());
        for (int i = 0; i < dynCols.size(); i++) {
            this.getModel().setValue(PARAMNAME, dynCols.get(i).get("paramname"), i);
            this.getModel().setValue(CANBENULL, dynCols.get(i).get("canbenull"), i);
            this.getModel().setValue(ISSYSPRESET, dynCols.get(i).get("issyspreset"), i);
            this.getModel().setValue(SRCPARAMNUMBER, dynCols.get(i).get("srcparamnumber"), i);
            this.getModel().setValue(DEFAULTVALUE, dynCols.get(i).get("defaultvalue"), i);
            this.getModel().setValue(SYMBOL, dynCols.get(i).get("symbol"), i);
            this.getModel().setValue(FLOWPARAM, dynCols.get(i).get("flowparam"), i);
            // Rows stored with issyspreset 0 are locked in the same way updateSchemeParam locks
            // its preset rows.
            if ("0".equals(dynCols.get(i).getString("issyspreset"))) {
                this.getView().setEnable(false, i, CANBENULL, PARAMNAME, ISSYSPRESET);
            }
        }

        // The stored dsparam JSON is cached first, because initAreaDy builds the panel from the
        // cache and fillAreaDy can only set values on fields that panel has created.
        setDiSchemeDsParamVoCache(schemeDyn.getString("dsparam"));

        initAreaDy();
        fillAreaDy();
    }

    /**
     * 校验维度映射，通过后启用方案
     */
    protected void checkDimCompletion() {
        Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
        DynamicObject scheme = getScheme(schemeId);
        if (scheme == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请确认方案基本信息。", "DISchemeEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //校验维度
        MappingService service = new MappingService(scheme);
        List<String> error = service.checkDim();
        if (error.size() > 0) {
            this.getView().showErrorNotification(error.toString());
        } else {
            //更新方案的状态-激活状态
            scheme.set(ENABLE, true);
            scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"), "bcm_isscheme",
                    "id, enable,model.name,name");
            scheme.set(ENABLE, true);
            SaveServiceHelper.save(new DynamicObject[]{scheme});
            this.getView().showSuccessNotification(ResManager.loadKDString("确认成功。", "DISchemeEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * Unconfirms a scheme, which is refused while its status is true. It writes enable false and,
     * when the scheme has no custom table, resets its import mode to MERGEIMPORT. It then deletes
     * the scheme's clear-data configuration.
     */
    private void disableDim() {
        Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
        DynamicObject scheme = getScheme(schemeId);
        if (scheme == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择方案。", "DISchemeEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (scheme.getBoolean("status")) {
            this.getView().showErrorNotification(ResManager.loadKDString("只有禁用状态的方案，维度映射才能进行反确认。", "DISchemeEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // extendstable is read from the first load, because the reloaded object below does not
        // select that field.
        boolean isExtendstable = org.apache.commons.lang3.StringUtils.isNotBlank(scheme.getString("extendstable"));
        scheme.set(ENABLE, false);
        scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"), "bcm_isscheme",
                "id, enable, status,model.name,number,name");
        scheme.set(ENABLE, false);
        //更新方案的状态-禁用状态
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        if (!isExtendstable) {
            //return to normal datasource
            ISImportModeUtil.updateImportMode(Tuple.create(scheme.getLong("id"), scheme.getString("number"), scheme.getString("name")), ISImpModeEnum.MERGEIMPORT);
        }
        //删除方案的清数配置
        DeleteServiceHelper.delete("bcm_iscleardataconfig", new QFilter[]{new QFilter("isscheme", "=", scheme.getLong("id"))});

        this.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "DISchemeEditPlugin_9", "fi-bcm-formplugin", new Object[0]));

    }


    /**
     * Returns the id of the product with this number, or 0 when there is none.
     */
    private Long getProduct(String name) {

        DynamicObject product = QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter[]{new QFilter(NUMBER, "=", name)});
        return product == null ? 0L : product.getLong("id");
    }


    /**
     * Cancels a row deletion when any selected row has issyspreset 0; the whole operation is
     * cancelled, so no selected row is removed, not even a deletable one.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof DeleteEntry) {
            EntryGrid entry = this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                DynamicObject dy = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow);
                if ("0".equals(dy.getString(ISSYSPRESET))) {
                    this.getView().showTipNotification(ResManager.loadKDString("系统预置数据不可删除。", "DISchemeEditPlugin_28", "fi-bcm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * A new parameter row cannot be marked as preset, and it gets the largest flow parameter
     * number plus one. For example, with rows numbered 1 to 4 the new row gets 5. The new row's
     * own value is part of the maximum.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof NewEntry) {
            int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            this.getView().setEnable(false, selectRow, ISSYSPRESET);
            Optional<Integer> flowparam = this.getModel().getEntryEntity(ENTRYENTITY).stream().map(e -> e.getInt(FLOWPARAM)).max(Comparator.comparing(x -> x));
            if (flowparam.isPresent()) {
                this.getModel().setValue(FLOWPARAM, flowparam.get() + 1, selectRow);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                this.actionSave();
                break;
            case ENABLE:
                checkDimCompletion();
                break;
            case DISABLE:
                disableDim();
                break;
            case BTN_EXIT:
                break;
            default:
                break;
        }
    }

    /**
     * A save is checked against the add permission when the form was opened for a new scheme and
     * against the edit permission otherwise.
     */
    @Override
    public void checkPerm(String opkey) {
        if (BTN_SAVE.equals(opkey)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW == status)
                opkey = "btn_add";
            else opkey = "btn_edit";
        }
        super.checkPerm(opkey);
    }

    /**
     * Permissions are always checked against the scheme list entity, whatever entity id is passed
     * in.
     */
    @Override
    public String getPermEntity(String entityId) {
        return "di_schemelist";
    }

    /**
     * Reacts to field changes by rebuilding the dependent choices, visibility and parameter rows.
     * It then marks the scheme as changed and updates the data-source panel. The order inside each
     * case matters: choices are rebuilt before default values are set from them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            //集成服务云对象
            case SOURCEOBJ:
                // Changing an existing source object deletes the scheme's base-entity list and
                // dimension mappings, because both were built from the old object.
                if (e.getChangeSet()[0].getOldValue() != null && e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
                    Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
                    this.cleanBaseEntList(schemeId);
                    this.cleanMapping(schemeId);
                    this.getModel();
                }
                //需要重新设置源参数列表
                setSrcParamItems();
                updateSchemeParam();
                break;
            case TARGETTYPE:
                //集成系统目标系统所属变化时对数据源类型的展示和隐藏动态设置
                updateDataSrcTypeValue();
                setDataSrcTypeItems();
                //设置控件是否显示/必录
                setFieldVisibleAndMustInput(true);
                //动态设置源参数列表
                setSrcParamItems();
                updateSchemeParam();
                break;
            case DATASRCTYPE:
                //设置控件是否显示/必录
                setFieldVisibleAndMustInput(true);
                //动态设置源参数列表
                setSrcParamItems();
                // 若选择模型适配器则度量值默认设为'money'且不可选择；非模型适配器则可以随意选择
                setMetric4ModelAdpter();
                updateSchemeParam();
                break;
            case MODELCONFIG:
                //动态设置源参数列表
                setSrcParamItems();
                break;
            case EXTENDSTABLE:
                //动态设置源参数列表
                setSrcParamItems();
                updateSchemeParam();
                break;
            case TEXTFIELD:
            case SINGLEMETRIC:
                //控制度量值与文本值字段不允许设置相同值
                if (StringUtils.isNotEmpty((String) this.getModel().getValue(TEXTFIELD)) && StringUtils.isNotEmpty((String) this.getModel().getValue(SINGLEMETRIC)) && this.getModel().getValue(TEXTFIELD).equals(this.getModel().getValue(SINGLEMETRIC))) {
                    // The field that was not just edited is cleared; for example, choosing amount
                    // as the text field while amount is the metric empties the metric.
                    this.getModel().setValue(TEXTFIELD.equals(name) ? SINGLEMETRIC : TEXTFIELD, null);
                    this.getView().showTipNotification(ResManager.loadKDString("度量值字段和文本值字段不可设置相同的选项。", "DISchemeEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case FLOWPARAM:
                Integer newValue = (Integer) e.getChangeSet()[0].getNewValue();
                // Grid seq is 1-based, so adding 1 to the row index gives the seq of the edited
                // row, which the filter excludes from the comparison.
                int rowIndex = e.getChangeSet()[0].getRowIndex() + 1;
                List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRYENTITY).stream().filter(a -> a.getInt("seq") != rowIndex).collect(Collectors.toList());
                // Zero counts as no flow parameter and never clashes; a duplicate is reverted to
                // the old value, or 0, and the early return also skips the change flag and the
                // panel update below.
                boolean exist = entryEntity.stream().anyMatch(a -> a.getInt(name) != 0 && a.getInt(name) == newValue.intValue());
                if (exist) {
                    this.getView().showTipNotification(ResManager.loadKDString("流程参数序号不可重复。", "DISchemeEditPlugin_31", "fi-bcm-formplugin", new Object[0]));
                    this.getView().getModel().setValue(name, e.getChangeSet()[0].getOldValue() == null ? 0 : e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getRowIndex());
                    return;
                }
                break;
            case SRCEXTMODEL:
                //动态设置目标系统为扩展模式时源参数列表
                setSrcParamNumber();
                // The parameter rows are reset only when an extension model was already chosen and
                // changes, not when one is picked for the first time.
                if (e.getChangeSet()[0].getOldValue() != null && e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
                    updateSchemeParam();
                }
                break;
            case EPMMODEL:
                //动态设置源参数列表
                setSrcParamItems();
                if (e.getChangeSet()[0].getOldValue() != null && e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
                    updateSchemeParam();
                }
                break;
            case EPMMODELNUM:
                setEpmModelId();
                break;
            case DSMODEL:
                //切换新的数据源
                clearOldPage();
                //动态设置源参数列表
                setSrcParamItems();
                //创建动态界面
                createDynamicUIArea();
                getModel().setValue(SINGLEMETRIC, "");
                getModel().setValue(TEXTFIELD, "");

                if (e.getChangeSet()[0].getOldValue() != null && e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
                    updateSchemeParam();
                }
                break;
            default:
                break;
        }
        // 数据发生变化时标记为已变更
        if (e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
            this.getPageCache().put(IS_CHANGED, "1");
        }

        // 判断是否有数据源模型，显示或隐藏数据
        setDsDyPanelVisible();
    }

    /**
     * 根据是否选择数据源模型，显示或隐藏数据源参数面板及符号列
     */
    public void setDsDyPanelVisible() {

        Boolean flag = false;
        if (getModel().getValue(DSMODEL) != null) {
            this.getView().setVisible(true, "flexpanelapds");
            flag = true;
        } else this.getView().setVisible(false, "flexpanelapds");

        // 是否显示符号列
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            if (fieldEdit.getFieldKey().equals(SYMBOL)) {
                fieldEdit.setVisible(SYMBOL, flag);
            }
        }
    }

    /**
     * 通过epm模型编码得到模型id
     */
    private void setEpmModelId() {
        String dataSrcType = (String) this.getModel().getValue(DATASRCTYPE);
        if (DIDataSrcTypeEnum.EpmModelAdptor.getValue().equals(dataSrcType)) {
            String epmModelStr = (String) this.getModel().getValue(EPMMODELNUM);
            DynamicObject epmModel = QueryServiceHelper.queryOne("epdm_dm", "id", new QFilter[]{
                    new QFilter(NUMBER, "=", epmModelStr)
            });
            if (epmModel == null) {
                this.getModel().setValue(EPMMODEL, "");
                this.getView().showTipNotification(ResManager.loadKDString("模型信息获取失败。", "DISchemeEditPlugin_39", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getModel().setValue(EPMMODEL, epmModel.getLong("id"));
            }
        }
    }

    /**
     * 动态设置目标系统为扩展模式时源参数列表
     */
    private void setSrcParamNumber() {
        DynamicObject modelConfigObj = (DynamicObject) this.getModel().getValue(MODELCONFIG);
        List<ComboItem> itemlist = new ArrayList<>();
        if (modelConfigObj != null) {
            String accountId = RequestContext.get().getAccountId();
            if (accountId.equals(modelConfigObj.getString("datacenter")) && "1".equals(modelConfigObj.getString("apptype"))) {
                Long modelId = MemberReader.findModelIdByShowNum(modelConfigObj.getString("modelNum"));
                if ("2".equals(this.getModel().getValue(TARGETTYPE))) {
                    if (this.getModel().getValue(SRCEXTMODEL) != null) {
                        String srcExtModel = (String) this.getModel().getValue(SRCEXTMODEL);
                        //填充明细字段（固定维度、自定义维度、property字段）
                        DISchemeUtil.getFixedDim(modelId).forEach((k, v) -> itemlist.add(new ComboItem(new LocaleString(v), k.toLowerCase())));
                        Long extendsModelId = DISchemeUtil.getExtendsModelId(srcExtModel, modelId);
                        DISchemeUtil.getDimNumber2Name(extendsModelId).forEach((k, v) -> itemlist.add(new ComboItem(new LocaleString(v), k.toLowerCase())));
                        DISchemeUtil.getFieldNumber2NameDTID(extendsModelId).forEach((k, v) -> itemlist.add(new ComboItem(new LocaleString(v.p1), k.toLowerCase())));
                    }
                }

            }
        }

        ComboEdit srcParamNumber = this.getControl(SRCPARAMNUMBER);
        srcParamNumber.setComboItems(itemlist);

        ComboEdit singleMetric = this.getControl(SINGLEMETRIC);
        singleMetric.setComboItems(itemlist);
    }

    /**
     * 设置度量值字段的值
     */
    private void setMetric4ModelAdpter() {
        if (this.getModel().getValue(DATASRCTYPE) != null && DIDataSrcTypeEnum.ModelAdptor.getValue().equals(this.getModel().getValue(DATASRCTYPE))) {
            this.getModel().setValue(SINGLEMETRIC, "money");
            this.getModel().setValue(TEXTFIELD, "text");
            this.getView().setEnable(false, SINGLEMETRIC, TEXTFIELD);
        } else {
            this.getModel().setValue(SINGLEMETRIC, null);
            this.getModel().setValue(TEXTFIELD, null);
            this.getView().setEnable(true, SINGLEMETRIC, TEXTFIELD);
        }
    }

    /**
     * 根据目标系统设置数据源类型默认值
     */
    private void updateDataSrcTypeValue() {
        String targetType = (String) this.getModel().getValue(TARGETTYPE);
        String dataSrcType = (String) this.getModel().getValue(DATASRCTYPE);
        if (EXTENDDATASYSTEM.equals(targetType) && (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType) || DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType))) {
            this.getModel().setValue(DATASRCTYPE, "1");
        }

        if (OLAPDATASYSTEM.equals(targetType) && DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
            this.getModel().setValue(DATASRCTYPE, "1");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // An unsaved change on a scheme that is not enabled cancels the close and asks;
        // confirmCallBack then saves, or drops the flag and closes.
        if ("1".equals(this.getPageCache().get(IS_CHANGED)) && !isEnable()) {
            this.getView().showConfirm(ResManager.loadKDString("方案已变更，是否保存？", "DISchemeEditPlugin_13", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        }
    }

    /**
     * Deletes the scheme's dimension maps as classified by getDeleteMappingIds.
     */
    private void cleanMapping(Long schemeId) {
        Map<String, Set<Long>> ids = getDeleteMappingIds(schemeId);
        Set<Long> deleteIds = new HashSet<>(ids.get("deleteIds"));
        Set<Long> deleteTagIds = new HashSet<>(ids.get("deleteTagIds"));
        Set<Long> deleteSrcIds = new HashSet<>(ids.get("deleteSrcIds"));
        doDeleteMapping(deleteIds, deleteTagIds, deleteSrcIds);
    }

    /**
     * Deletes every base-entity list row of the scheme.
     */
    private void cleanBaseEntList(Long schemeId) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        DeleteServiceHelper.delete("bcm_isbaseentlist", new QFilter[]{filter});
    }

    /**
     * Loads the scheme fields used by the confirm and unconfirm actions, or returns null when no
     * scheme has this id.
     */
    private DynamicObject getScheme(Long Id) {
        return BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id,sourceobj,enable,issrc,istarg,model,status,extendstable", new QFilter[]{
                new QFilter("id", "=", Id)
        });
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes saves through actionSave, which runs the full validation again, and leaves the form
        // open. No drops the change flag and closes, so the repeated close passes beforeClosed.
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 自动保存
                this.actionSave();
            } else {
                this.getPageCache().remove(IS_CHANGED);
                this.getView().close();
            }
        } else if ("specialmapping".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.saveScheme();
                this.deleteSpecialMappingData();
                this.clearTableRout();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                this.saveScheme();
                this.clearTableRout();
            }
            this.getPageCache().remove(IS_CHANGED);
        } else if ("mapping".equals(callBackId)) {
            // Yes saves with the switch on and clears the route data; No turns the switch back off
            // without saving; Cancel leaves everything as it was.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.saveScheme();
                this.clearTableRout();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                this.getModel().setValue(IS_SPECIAL_MAPPING, 0);
                this.getPageCache().remove(IS_CHANGED);
            }
        }
    }

    /**
     * The route data is only cleared when some exists for the cached scheme id.
     */
    private void clearTableRout() {

        if (DIIntegrationUtil.existTableRouteData(Long.parseLong(this.getPageCache().get(DISCHEME_ID)))) {
            DIIntegrationUtil.clearTableRoute(Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
            log.info("do clearTableRoute。");
        }
    }


    /**
     * Persists the scheme, locks the source-defining controls, shows a success tip for 5 seconds
     * and clears the change flag.
     */
    private void saveScheme() {
        doSaveScheme();
        this.setControlEnable();
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DISchemeEditPlugin_17", "fi-bcm-formplugin", new Object[0]), 5000);
        this.getPageCache().remove(IS_CHANGED);
    }

    /**
     * Expects one special-mapping dimension map for the scheme. It deletes that map's default
     * maps, the map itself and its member maps, all keyed by that one id.
     */
    private void deleteSpecialMappingData() {
        Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
        QFBuilder qf = new QFBuilder();
        qf.add("scheme", "=", schemeId);
        qf.add("mappedtype", "=", DimMappTypeEnum.SPECIAL.getCode());
        Long mapTypeId = QueryServiceHelper.queryOne("bcm_isdimmap", "id", qf.toArray()).getLong("id");
        //删除默认维度映射
        DISchemeUtil.deleteDefMapping(Collections.singleton(mapTypeId));
        //删除特殊维度映射
        DeleteServiceHelper.delete("bcm_isdimmap", new QFilter("id", "in", mapTypeId).toArray());
        //删除维度成员映射数据
        DISchemeUtil.deleteMemberMap(Collections.singleton(mapTypeId));

    }

    /**
     * 根据方案ID获取待删除的维度映射ID
     */
    private Map<String, Set<Long>> getDeleteMappingIds(Long schemeId) {
        Map<String, Set<Long>> ids = new HashMap<>();
        Set<Long> deleteIds = new HashSet<>();
        Set<Long> deletetagIds = new HashSet<>();
        Set<Long> deletesrcIds = new HashSet<>();
        QFilter filter = new QFilter("scheme", "=", schemeId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_isdimmap", "id,mappedtype,isdimmaptargentry,isdimmapsrcentry", new QFilter[]{filter});
        for (DynamicObject dyo : dynamicObjects) {
            String mappedtype = dyo.getString("mappedtype");
            if (DimMappTypeEnum.SINGLE.getCode().equals(mappedtype)) {
                deleteIds.add(dyo.getLong("id"));
            } else if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedtype)) {
                DynamicObjectCollection dynamicObjectTag = (DynamicObjectCollection) dyo.get("isdimmaptargentry");
                for (DynamicObject dynamicObject : dynamicObjectTag) {
                    deletetagIds.add(dynamicObject.getLong("id"));
                }
            } else if (DimMappTypeEnum.SRC_DEFAULT.getCode().equals(mappedtype)) {
                DynamicObjectCollection dynamicObjectSrc = (DynamicObjectCollection) dyo.get("isdimmapsrcentry");
                for (DynamicObject dynamicObject : dynamicObjectSrc) {
                    deletesrcIds.add(dynamicObject.getLong("id"));
                }
            }
        }
        ids.put("deleteIds", deleteIds);
        ids.put("deleteTagIds", deletetagIds);
        ids.put("deleteSrcIds", deletesrcIds);
        return ids;
    }

    /**
     * 级联删除维度映射
     */
    private void doDeleteMapping(Set<Long> deleteIds, Set<Long> deletetagIds, Set<Long> deletesrcIds) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (deletetagIds.size() > 0) {
                    deleteDefMapping(deleteIds, deletetagIds, "isdimmaptargentry");
                }
                if (deletesrcIds.size() > 0) {
                    deleteDefMapping(deleteIds, deletesrcIds, "isdimmapsrcentry");
                }
                if (deleteIds.size() > 0) {
                    DeleteServiceHelper.delete("bcm_isdimmap", new QFilter("id", "in", deleteIds).toArray());
                    DeleteServiceHelper.delete("bcm_issinglemap", new QFilter("dimmapid", "in", deleteIds).toArray());
                    DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter("dimmapid", "in", deleteIds).toArray());
                }
            } catch (Exception e1) {
                log.error(String.format("delete mapping inner failed: %s", ThrowableHelper.generateFirstThreadCauseMessageInfo(e1, 30)));
                tx.markRollback();
            }
        } catch (Exception e) {
            log.error(String.format("delete mapping out failed: %s", ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
        }
    }

    /**
     * Loads every map owning one of the given entry rows, removes those rows and saves the maps. A
     * map left with no rows is queued in deleteIds. For example, deleting a from a map with rows a
     * and b keeps the map with b, while deleting both queues the map for deletion.
     */
    private void deleteDefMapping(Set<Long> deleteIds, Set<Long> deletetagIds, String entry) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isdimmap");
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap", new QFilter(entry + ".id", "in", deletetagIds).toArray(), null, -1);
        DynamicObject[] loads = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), dataEntityType);
        for (DynamicObject load : loads) {
            DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection(entry);
            for (Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator(); iterator.hasNext(); ) {
                DynamicObject next = iterator.next();
                if (deletetagIds.contains(next.getLong("id"))) {
                    iterator.remove();
                }
            }
            if (dynamicObjectCollection.size() <= 0) {
                deleteIds.add(load.getLong("id"));
            }
        }
        SaveServiceHelper.save(loads);
    }


    /**
     * Refuses to save an enabled scheme. Otherwise the validators run in order and stop at the
     * first failure, whose tip is shown. For a scheme that already exists, turning special mapping
     * off asks doConfirm. Turning it on while route data exists asks doSpecialMapping, and any
     * other case saves directly.
     */
    protected void actionSave() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean isEdit = OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status);
        if (isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("方案已启用，无法保存。", "DISchemeEditPlugin_24", "fi-bcm-formplugin", new Object[0]), 3000);
        } else if (checkMustInputNotSaveInValidator() && validateNumber(isEdit) && validateDate() && validateSchemeParam() && checkValidateDsMustInput()) {
            // 判断是否开启特殊映射开关，若开启则是否删除特殊维度映射
            if (QueryServiceHelper.exists("bcm_isscheme", Long.parseLong(this.getPageCache().get(DISCHEME_ID)))) {
                Boolean pageFlag = (Boolean) this.getModel().getValue(IS_SPECIAL_MAPPING);
                Boolean DBFlag = DIIntegrationUtil.getSpecialMappingStatus(Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
                Boolean existTableRoute = DIIntegrationUtil.existTableRouteData(Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
                if (!pageFlag && DBFlag) {
                    this.doConfirm(existTableRoute);
                } else if (!DBFlag && pageFlag && existTableRoute) {
                    this.doSpecialMapping();
                } else {
                    saveScheme();
                }
            } else {
                saveScheme();
            }
        }
    }

    private boolean checkValidateDsMustInput() {


        return true;
    }

    /**
     * 开启特殊映射与原来不一致，则提示进行保存处理
     */
    private void doSpecialMapping() {
        String noticeStr = ResManager.loadKDString("开启特殊映射开关，将改变维度映射字段，并清除集成方案历史数据。是否确认开启？", "DISchemeEditPlugin_37", "fi-bcm-formplugin", new Object[0]);
        String checkStr = ResManager.loadKDString("请选择是否开启特殊映射开关。", "DISchemeEditPlugin_38", "fi-bcm-formplugin", new Object[0]);
        this.getView().showConfirm(checkStr, noticeStr,
                MessageBoxOptions.YesNoCancel, ConfirmTypes.Default
                , new ConfirmCallBackListener("mapping", this));
    }

    /**
     * 关闭特殊映射，则提示删除方案的特殊映射及成员映射
     */
    private void doConfirm(Boolean existTableRoute) {
        String noticeStr = ResManager.loadKDString("关闭特殊映射开关将会改变维度映射字段并清除集成方案历史数据。", "DISchemeEditPlugin_35", "fi-bcm-formplugin", new Object[0]);
        String checkStr = ResManager.loadKDString("请选择是否删除方案特殊映射及成员映射?", "DISchemeEditPlugin_36", "fi-bcm-formplugin", new Object[0]);
        if (existTableRoute) {
            this.getView().showConfirm(checkStr, noticeStr,
                    MessageBoxOptions.YesNoCancel, ConfirmTypes.Default
                    , new ConfirmCallBackListener("specialmapping", this));
        } else {
            String prompt = ResManager.loadKDString("关闭特殊映射开关，是否删除方案的特殊映射及成员映射?", "DISchemeEditPlugin_32", "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(prompt,

                    MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("specialmapping", this));
        }
    }

    /**
     * 设置部分控件不可用
     */
    private void setControlEnable() {
        this.getView().setEnable(false, new String[]{TARGETTYPE, SOURCEOBJ, DATASRCTYPE, MODELCONFIG, EXTENDSTABLE, EXTENDSMODEL, EPMMODELNUM, DSMODELCATALOG, DSMODEL});
        if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(this.getModel().getValue(DATASRCTYPE))) {
            this.getView().setEnable(false, new String[]{SINGLEMETRIC, TEXTFIELD});
        }
    }


    /**
     * The expiring date is optional. An effective date later than the expiring date fails; equal
     * dates pass.
     */
    private boolean validateDate() {
        Date expiringDate = this.getModel().getValue(EXPIRINGDATE) == null ? null : (Date) this.getModel().getValue(EXPIRINGDATE);
        Date effectiveDate = (Date) this.getModel().getValue(EFFECTIVEDATE);
        if (expiringDate != null && effectiveDate.after(expiringDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("填写的“失效日期”不能早于“生效日期”。", "DISchemeEditPlugin_18", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Runs the save checks on code, fields and names, showing one tip and returning false at the
     * first failure. The code must match ^\w+$, so DI_01 passes and DI-01 fails. Metric and text
     * must differ, and a custom table name must use the same characters and not start with a
     * digit. Outside target type 2 the table, or the table with a $map suffix, must exist. Finally
     * the code and name must be unique among the model's other schemes.
     */
    protected boolean validateNumber(boolean isEdit) {
        String number = (String) this.getModel().getValue(NUMBER);
        String regEx = "^\\w+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只能包含数字、字母和下划线，请修改后重试。", "DISchemeEditPlugin_19", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 度量值和文本值是否存在相同的项
        if (StringUtils.isNotEmpty((String) this.getModel().getValue(TEXTFIELD)) && StringUtils.isNotEmpty((String) this.getModel().getValue(SINGLEMETRIC)) && this.getModel().getValue(TEXTFIELD).equals(this.getModel().getValue(SINGLEMETRIC))) {
            this.getView().showTipNotification(ResManager.loadKDString("度量值字段和文本值字段不可设置相同的选项。", "DISchemeEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 输入的数据表名称格式校验
        String extendstable = (String) this.getModel().getValue(EXTENDSTABLE);
        if (StringUtils.isNotEmpty(extendstable) && (!pattern.matcher(extendstable).matches() || extendstable.matches("^\\d.*"))) {
            this.getView().showTipNotification(ResManager.loadKDString("数据表只能包含数字、字母和下划线，且不能以数字开头，请修改后重试。", "DISchemeEditPlugin_33", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 输入数据表校验
        String targetType = (String) this.getModel().getValue(TARGETTYPE);
        if (!"2".equals(targetType) && StringUtils.isNotEmpty(extendstable) && !DB.exitsTable(BCMConstant.DBROUTE, extendstable) && !DB.exitsTable(BCMConstant.DBROUTE, extendstable.concat("$map"))) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据表不存在。", "DISchemeEditPlugin_34", "fi-bcm-formplugin", new Object[0]), 5000);
            return false;
        }

        boolean equalNumber = false;
        boolean equalName = false;
        //编辑态时获取方案得编码或名称
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_isscheme", "number,name", qFilter.toArray());
        if (isEdit) {
            if (dy != null) {
                equalNumber = number.equals(dy.getString(NUMBER));
                equalName = this.getModel().getValue(NAME).toString().equals(dy.getString(NAME));
            }
            // An edit that leaves both code and name unchanged skips the duplicate search
            // entirely.
            if (equalNumber && equalName)
                return true;
        }
        //判断同模型下的方案名称和编码是否已经存在
        QFBuilder qf = new QFBuilder(MODEL, "=", ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id"));
        qf.add("id", "!=", Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "number,name", qf.toArray());
        // Codes are compared ignoring case, so abc clashes with an existing ABC; names must match
        // exactly to count as duplicates.
        if (!equalNumber && schemes.stream().anyMatch(scheme -> number.equalsIgnoreCase(scheme.getString("number")))) {
            this.getView().showTipNotification(ResManager.loadKDString("存在相同编码的方案, 修改编码后重试。", "DISchemeEditPlugin_20", "fi-bcm-formplugin", new Object[0]), 5000);
            return false;
        }
        if (!equalName && schemes.stream().anyMatch(scheme -> scheme.getString(NAME).equals(this.getModel().getValue(NAME).toString()))) {
            this.getView().showTipNotification(ResManager.loadKDString("存在相同名称的方案, 修改名称后重试。", "DISchemeEditPlugin_21", "fi-bcm-formplugin", new Object[0]), 5000);
            return false;
        }
        return true;
    }

    /**
     * Validates the parameter grid against the choices the client currently holds for the
     * source-field combo, whose values come from the first element of each st entry. Names must be
     * filled in and unique, a row with canbenull 0 needs a default, and non-zero flow numbers must
     * be unique. Every chosen source field must still be one of the choices. When the client state
     * has no st entry, every check is skipped and the method returns true.
     */
    private boolean validateSchemeParam() {
        IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> controlMetaState = viewProxy.getControlMetaState(SRCPARAMNUMBER);
        if (controlMetaState.containsKey("st")) {
            List<List<String>> st = (List<List<String>>) controlMetaState.get("st");
            Set<String> itemLists = st.stream().map(e -> e.get(0)).collect(Collectors.toSet());
            List<DynamicObject> entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            //流程参数序号唯一校验
            Set<Integer> flowParams = new HashSet<>(16);
            Set<String> names = new HashSet<>(16);
            for (DynamicObject dy : entryentity) {
                if (StringUtils.isEmpty(dy.getString(PARAMNAME))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中第%s行参数名称不能为空。", "DISchemeEditPlugin_26", "fi-bcm-formplugin", new Object[0]), dy.get("seq")), 3000);
                    return false;
                } else if (names.contains(dy.getString(PARAMNAME))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中第%s行参数名称重复。", "DISchemeEditPlugin_27", "fi-bcm-formplugin", new Object[0]), dy.get("seq")), 3000);
                    return false;
                }
                names.add(dy.getString(PARAMNAME));

                if ("0".equals(dy.getString(CANBENULL)) && StringUtils.isEmpty(dy.getString(DEFAULTVALUE))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中第%s行默认值不能为空。", "DISchemeEditPlugin_25", "fi-bcm-formplugin", new Object[0]), dy.get("seq")), 3000);
                    return false;
                }

                if (dy.getInt(FLOWPARAM) != 0 && flowParams.contains(dy.getInt(FLOWPARAM))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中第%s行流程参数序号重复。", "DISchemeEditPlugin_30", "fi-bcm-formplugin", new Object[0]), dy.get("seq")), 3000);
                    return false;
                }
                flowParams.add(dy.getInt(FLOWPARAM));
            }
            List<String> errorFields = entryentity.stream()
                    .map(e -> e.getString(SRCPARAMNUMBER))
                    .filter(e -> StringUtils.isNotEmpty(e) && !itemLists.contains(e))
                    .collect(Collectors.toList());
            if (errorFields.isEmpty() == false) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中，源字段设置存在不可用的值：%s。", "DISchemeEditPlugin_29", "fi-bcm-formplugin", new Object[0]), String.join(",", errorFields)), 3000);
                return false;
            }
        }


        return true;
    }

    /**
     * True only when the cached scheme exists and its stored status is true; a scheme that was
     * never saved counts as not enabled.
     */
    private boolean isEnable() {
        if (QueryServiceHelper.exists("bcm_isscheme", Long.parseLong(this.getPageCache().get(DISCHEME_ID)))) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Long.parseLong(this.getPageCache().get(DISCHEME_ID)), "bcm_isscheme", "status");
            if (scheme != null && scheme.getBoolean("status")) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Writes the form into a new or reloaded bcm_isscheme object and saves everything in one new
     * transaction. That covers the scheme itself, its permission class, auto-created base
     * entities, default dimension maps on first save, and special maps when the switch is on. It
     * also clears route data when the metric or text field changed, and sets a refresh flag on the
     * parent view. The id comes from the cache, so a new scheme keeps the id generated in
     * afterCreateNewData.
     */
    private void doSaveScheme() {
        boolean newAdd = !QueryServiceHelper.exists("bcm_isscheme", Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
        DynamicObject diScheme;
        if (!newAdd) {
            diScheme = BusinessDataServiceHelper.loadSingle(Long.parseLong(this.getPageCache().get(DISCHEME_ID)), "bcm_isscheme");
        } else {
            diScheme = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
        }
        diScheme.set("id", this.getPageCache().get(DISCHEME_ID));
        // Compares the stored metric and text with the form before they are overwritten; for
        // example, changing the metric of a saved scheme from amount to money clears the route
        // table inside the transaction below.
        boolean isSynClearRouteTable = !newAdd && (ObjectUtils.notEqual(diScheme.get(SINGLEMETRIC), this.getModel().getValue(SINGLEMETRIC)) || ObjectUtils.notEqual(diScheme.get(TEXTFIELD), this.getModel().getValue(TEXTFIELD)));

        Arrays.stream(mainDataSelector).forEach(f -> {
            if (f.equals(EPMMODEL)) {
                // An empty EPM model is stored as 0 and a data-source model as its id, or 0 when
                // none is chosen.
                diScheme.set(f, StringUtils.isEmpty((String) this.getModel().getValue(f)) ? "0" : this.getModel().getValue(f));
            } else if (f.equals(DSMODEL)) {
                DynamicObject dy = (DynamicObject) this.getModel().getValue(f);
                diScheme.set(f, dy == null ? 0L : dy.getLong("id"));
            } else if (!f.equals(EPMMODELNUM)) {
                diScheme.set(f, this.getModel().getValue(f));
            }
        });
        diScheme.set("creator", RequestContext.get().getCurrUserId());
        // Each save writes status 0 and records the current user as creator.
        diScheme.set("status", "0");
        String tarType = diScheme.getString(TARGETTYPE);
        String dataSrcType = diScheme.getString(DATASRCTYPE);
        String issrcNumber = null;
        // The source product follows the data-source type and, for most types, whether the target
        // type is 2; when the product exists it replaces the issrc value copied from the form.
        if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
            issrcNumber = "2".equals(tarType) ? IntegrateProductEnum.DIISCEXProduct.getNumber() : IntegrateProductEnum.DIProduct.getNumber();
        } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
            issrcNumber = "2".equals(tarType) ? IntegrateProductEnum.DIMIDEXProduct.getNumber() : IntegrateProductEnum.DIMIDProduct.getNumber();
        } else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
            issrcNumber = "2".equals(tarType) ? IntegrateProductEnum.DICMEXTProduct.getNumber() : IntegrateProductEnum.DICMProduct.getNumber();
        } else if (DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType)) {
            issrcNumber = IntegrateProductEnum.DIPUSH2EASREPProduct.getNumber();
        } else if (DIDataSrcTypeEnum.EpmModelAdptor.getValue().equals(dataSrcType)) {
            issrcNumber = "2".equals(tarType) ? IntegrateProductEnum.DIEPMMODELEXProduct.getNumber() : IntegrateProductEnum.DIEPMMODELProduct.getNumber();
        } else if (DIDataSrcTypeEnum.DsModelAdptor.getValue().equals(dataSrcType)) {
            issrcNumber = "2".equals(tarType) ? IntegrateProductEnum.DIDSMODELEXProduct.getNumber() : IntegrateProductEnum.DIDSMODELProduct.getNumber();
            // Reads the dynamic panel's values into the dsparam JSON before the transaction
            // starts, so that a failure there stops the save before anything is written.
            doDsSaveParam(diScheme);
        }
        if (StringUtils.isNotEmpty(issrcNumber)) {
            DynamicObject middle = BusinessDataServiceHelper.loadSingle("bcm_isproduct", "id,name,number", new QFilter[]{
                    new QFilter(NUMBER, "=", issrcNumber)});
            if (middle != null) {
                diScheme.set(ISSRC, middle);
            }
        }
        //保存参数表信息
        List<DynamicObject> entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<DynamicObject> entryEntityList = new ArrayList<>(entryentity.size());
        for (DynamicObject dyn : entryentity) {
            //跳过未填写参数名称的行
            if (ObjectUtils.isEmpty(dyn.get(PARAMNAME)))
                continue;
            DynamicObject dyo = new DynamicObject(diScheme.getDynamicObjectCollection(ENTRYENTITY).getDynamicObjectType());
            Arrays.stream(entryFields).forEach(f -> dyo.set(f, dyn.get(f)));
            entryEntityList.add(dyo);
        }
        diScheme.set(ENTRYENTITY, entryEntityList);
        //判断页面是否开启的特殊映射
        Boolean pageFlag = (Boolean) this.getModel().getValue(IS_SPECIAL_MAPPING);

        PlatUtil.executeWithTXNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{diScheme});
            // 保存权限分配字段
            PermClassEntityHelper.savePermClass("bcm_isscheme", Long.valueOf(diScheme.getLong("id")), Long.valueOf(diScheme.getLong("model.id")), this.getModel().getValue(PERM_CLASS));
            if (DIDataSrcTypeEnum.DsModelAdptor.getValue().equals(dataSrcType)) {
                DIBaseEntAutoCreateService dibase = new DIBaseEntAutoCreateService(diScheme.getLong("id"));
                long modelId = diScheme.getLong(DSMODEL);
                // For data-source models the base-entity service receives the columns cached by
                // setSrcParamItems for this model id, which may be null if nothing was cached.
                dibase.setDataSouceColumnExtList(getDatasouceColumnExtInCache(modelId));
                dibase.excute();
            } else {
                DIBaseEntAutoCreateService dibase = new DIBaseEntAutoCreateService(diScheme.getLong("id"));
                dibase.excute();
            }

            //判断是否需要进行维度映射
            if (needAddDimMap(diScheme.getLong("id"))) {
                // 生成默认维度映射
                saveDefDimMap(diScheme.getLong("id"));
            }


            if (pageFlag) {
                // 生成特殊维度映射
                saveAllDimMap(diScheme.getLong("id"));
            }
            if (isSynClearRouteTable) {
                DIIntegrationUtil.clearTableRoute(diScheme.getLong("id"));
            }

            if (this.getView().getParentView() != null) {
                this.getView().getParentView().getPageCache().put("refresh", "1");
            }

        });
    }

    /**
     * Finds the permission class assigned to this scheme within the current model, read through
     * the cache; null when none was assigned.
     */
    private DynamicObject getPermClass(Long entityId) {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("entityname", "=", "bcm_isscheme");
        qFilter.and("entityid", "=", entityId);
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("bcm_permclass_entity", "permclass,permclass.number", qFilter.toArray());
        if (Objects.isNull(dy)) {
            return null;
        }
        return dy.getDynamicObject("permclass");
    }

    /**
     * 判断是否需要进行维度映射
     *
     * @return true需要创建，false不需要创建
     */
    private Boolean needAddDimMap(Long schemeId) {
        QFBuilder filter = new QFBuilder("scheme", "=", schemeId);
        return !QueryServiceHelper.exists("bcm_isdimmap", filter.toArray());
    }

    /**
     * 初始化生成默认维度映射
     *
     * @param schemeId 方案ID
     */
    private void saveDefDimMap(Long schemeId) {
        QFilter qfScheme = new QFilter("id", "=", schemeId);
        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, name, number,model.id,extendstable,extendsmodel,datasrctype", qfScheme.toArray());
        DimMapService dimMapService = new DimMapService(schemeDy);
        dimMapService.insertDimPerData();
    }

    /**
     * 初始化生成特殊维度映射
     *
     * @param schemeId 方案ID
     */
    private void saveAllDimMap(Long schemeId) {
        QFilter qfScheme = new QFilter("id", "=", schemeId);
        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, name, number,model.id,extendstable,extendsmodel", qfScheme.toArray());
        DimMapService dimMapService = new DimMapService(schemeDy);
        dimMapService.createSpecialDimMap();
    }


    /**
     * Collects the fixed mandatory fields, followed by the type-specific ones cached by
     * setFieldVisibleAndMustInput, into an ordered map; a key in both lists appears once. Each
     * empty field gets focus and its display name is added to one tip. Multilingual values are
     * turned into strings first, so a name that is empty in the current language counts as empty.
     */
    private boolean checkMustInputNotSaveInValidator() {
        boolean canSave = true;
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        Arrays.stream(mustInput4All).forEach(f -> fieldMap.put(f, ((FieldEdit) this.getControl(f)).getProperty().getDisplayName().getLocaleValue()));
        String mustInput = this.getPageCache().get("mustInput");
        if (StringUtils.isNotEmpty(mustInput)) {
            String[] inputs = mustInput.split(",");
            Arrays.stream(inputs).forEach(f -> fieldMap.put(f, ((FieldEdit) this.getControl(f)).getProperty().getDisplayName().getLocaleValue()));
        }
        StringJoiner message = new StringJoiner("，");
        fieldMap.forEach((k, v) -> {
            Object value = this.getModel().getValue(k);
            if (value instanceof OrmLocaleValue) {
                value = value.toString();
            }
            if (ObjectUtils.isEmpty(value) && !iSEASReportPushAndImportMode(k)) {
                ((FieldEdit) this.getControl(k)).setFocus(true);
                message.add("\"" + v + "\"");
            }
        });
        if (message.length() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“%s”不能为空。", "DISchemeEditPlugin_23", "fi-bcm-formplugin", new Object[]{message.toString()}), 3000);
            canSave = false;
        }
        return canSave;
    }

    /**
     * True only for the import-mode field while the data-source type is EAS push, where that field
     * is hidden and emptied.
     */
    private Boolean iSEASReportPushAndImportMode(String k) {
        if (IMPORTMODEID.equals(k) && DIDataSrcTypeEnum.EASReportPush.getValue().equals(this.getModel().getValue(DATASRCTYPE))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Narrows the F7 lists. Import modes must belong to the scheme's model and to no scheme
     * (scheme 0), extension models and permission classes must belong to the model, and
     * data-source models must be enabled and sit under the fast-report catalog. The model field
     * must be filled, since its id is read without a check.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String key = evt.getProperty().getName();
        Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
        switch (key) {
            //导入方式基础资料
            case IMPORTMODEID:
                List<QFilter> qfList = new ArrayList<>();
                qfList.add(new QFilter(MODEL, "=", modelId));
                qfList.add(new QFilter("scheme", "=", 0L));
                evt.setCustomQFilters(qfList);
                break;
            case EXTENDSMODEL:
            case PERM_CLASS: // 权限分配字段
                List<QFilter> qfList1 = new ArrayList<>();
                qfList1.add(new QFilter(MODEL, "=", modelId));
                evt.setCustomQFilters(qfList1);
                break;
            case DSMODEL:
                // The like pattern is a prefix match on the catalog's long number followed by !,
                // which selects the entries under that catalog.
                QFilter filter = new QFilter("catalog.longnumber", "like", DatasourceCatalogEnum.FAST_REPORT.getNumber() + "!%");
                filter.and("enable", "=", "1");
                evt.setCustomQFilters(Arrays.asList(filter.toArray()));
                break;
            default:
                break;
        }
    }

    /**
     * Offers the model's extension models with number and name joined as caption and the number as
     * value; the order follows the HashMap built by getExtendsModel.
     */
    private void setSrcExtModelItem(Long modelId) {
        ComboEdit ce = this.getControl(SRCEXTMODEL);
        List<ComboItem> items = new ArrayList<>(10);
        getExtendsModel(modelId).forEach((k, v) ->
                items.add(new ComboItem(new LocaleString(k + " " + v), k))
        );
        ce.setComboItems(items);
    }

    private Map<String, String> getExtendsModel(Long modelId) {
        Map<String, String> extMap = new HashMap<>(10);
        QFilter filter = new QFilter(MODEL, "=", modelId);
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel",
                NUMBER + "," + NAME, filter.toArray());
        if (collection != null && collection.size() > 0) {
            for (DynamicObject extendsModel : collection) {
                extMap.put(extendsModel.getString(NUMBER), extendsModel.getString(NAME));
            }
        }
        return extMap;
    }

    /**
     * The entity and app ids reported for operation logging come from the form's own entity type
     * and show parameters.
     */
    @Override
    public String getBizEntityNumber() {

        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }


    /**
     * 根据数据源报表的常用过滤字段动态生成参数界面
     */
    public void createDynamicUIArea() {
        this.getPageCache().remove(DISchemeEditPlugin.JSON_PARAM_CACHE_KEY);

        DynamicObject value = (DynamicObject) this.getModel().getValue(DSMODEL);
        if (value != null) {
            DynamicObject iscSchema = BusinessDataServiceHelper.loadSingle("scmc_report_conf", new QFilter[]{new QFilter("number", "=", value.get("number"))});
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(iscSchema.getDynamicObject("report").getString("number"));
            // 实体类型为空则返回
            if (entityType == null) {
                return;
            }

            // 获取报表常用过滤字段
            LinkedHashSet<String> filterSets = getDsFilters(iscSchema);

            String prefix = "dsparam_";
            List<DiSchemeDsParamVo> list = new ArrayList<>(16);
            // seq only advances for accepted fields; for filters org, period, an unknown key and
            // currency, the three known fields get 1, 2 and 3.
            Integer index = 1;
            for (String number : filterSets) {
                Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
                if (MapUtils.isEmpty(allFields)) {
                    continue;
                }
                IDataEntityProperty conProp = allFields.get(number);
                if (conProp == null) {
                    continue;
                }
                String sign = prefix + number;
                LocaleString displayName = conProp.getDisplayName();
                DiSchemeDsParamVo diSchemeDsParamVo = new DiSchemeDsParamVo();
                diSchemeDsParamVo.setName(conProp.getName());
                diSchemeDsParamVo.setDisplayName(displayName);
                diSchemeDsParamVo.setSeq(index);
                diSchemeDsParamVo.setSign(sign);
                // The runtime class name is the default element type; only plain base-data fields
                // are renamed to BasedataProp below, so initAreaDy's name checks match them.
                diSchemeDsParamVo.setElementType(conProp.getClass().getSimpleName());
                if (conProp instanceof MulBasedataProp) {
                    MulBasedataProp prop = (MulBasedataProp) conProp;
                    diSchemeDsParamVo.setBaseDisplayProp(prop.getDisplayProp());
                    diSchemeDsParamVo.setEntity(prop.getBaseEntityId());
                    diSchemeDsParamVo.setMustInput(prop.isMustInput());
                } else if (conProp instanceof OrgProp) {
                    BasedataProp prop = (BasedataProp) conProp;
                    diSchemeDsParamVo.setBaseDisplayProp(prop.getDisplayProp());
                    diSchemeDsParamVo.setEntity(prop.getBaseEntityId());
                    diSchemeDsParamVo.setMustInput(prop.isMustInput());
                } else if (conProp instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp) conProp;
                    diSchemeDsParamVo.setBaseDisplayProp(prop.getDisplayProp());
                    diSchemeDsParamVo.setEntity(prop.getBaseEntityId());
                    diSchemeDsParamVo.setMustInput(prop.isMustInput());
                    diSchemeDsParamVo.setElementType("BasedataProp");
                } else if (conProp instanceof ComboProp) {
                    ComboProp prop = (ComboProp) conProp;
                    HashMap<String, LocaleString> comboItemMap = new HashMap<>(16);
                    for (ValueMapItem comboItem : prop.getComboItems()) {
                        comboItemMap.put(comboItem.getValue(), comboItem.getName());
                    }
                    diSchemeDsParamVo.setComboItemMap(comboItemMap);
                    diSchemeDsParamVo.setMustInput(prop.isMustInput());
                } else if (conProp instanceof IntegerProp) {
                    // 设置整数的显示格式
                    diSchemeDsParamVo.setMustInput(((FieldProp) conProp).isMustInput());
                    // Integers hide zero decimal places and decimals do not; other FieldProp types
                    // such as text and date only carry the mandatory flag.
                    diSchemeDsParamVo.setNoDisplayScaleZero(true);
                } else if (conProp instanceof DecimalProp) {
                    diSchemeDsParamVo.setMustInput(((FieldProp) conProp).isMustInput());
                    diSchemeDsParamVo.setNoDisplayScaleZero(false);
                } else if (conProp instanceof FieldProp) {
                    // 编号、名称、日期、MemoProp等
                    diSchemeDsParamVo.setMustInput(((FieldProp) conProp).isMustInput());
                } else {
                    continue;
                }
                list.add(diSchemeDsParamVo);
                index++;
            }


            String jsonString = JSONObject.toJSONString(list);
            this.setDiSchemeDsParamVoCache(jsonString);
            this.initAreaDy();
        }
    }


    /**
     * 获取过滤字段
     */
    private static LinkedHashSet<String> getDsFilters(DynamicObject iscSchema) {
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(iscSchema.getDynamicObject("report").getString("number"), MetaCategory.Form),
                MetaCategory.Form);
        List<ControlAp<?>> items = formMetadata.getItems();
        // 获取所有的过滤字段并顺序放在集合中
        LinkedHashSet<String> filterSets = new LinkedHashSet<>(16);
        for (ControlAp<?> controlAp : items) {
            if (controlAp instanceof FlexPanelAp) {
                FlexPanelAp flexPanelAp = (FlexPanelAp) controlAp;
                if ("fsap".equals(flexPanelAp.getKey())) {
                    collectKeysFromFlexPanel(flexPanelAp, filterSets);
                }
            }
        }
        return filterSets;
    }

    /**
     * 递归收集面板内的过滤字段
     */
    private static void collectKeysFromFlexPanel(FlexPanelAp flexPanelAp, Set<String> filterSets) {
        for (ControlAp<?> item : flexPanelAp.getItems()) {
            if (item instanceof FlexPanelAp) {
                FlexPanelAp nestedFlexPanelAp = (FlexPanelAp) item;
                collectKeysFromFlexPanel(nestedFlexPanelAp, filterSets);
            } else {
                filterSets.add(item.getKey());
            }
        }
    }

    /**
     * 初始化页面数据
     */
    private void initAreaDy() {
        try {
            this.clearOldPage();
            List<DiSchemeDsParamVo> diSchemeDsParamVos = this.getDiSchemeDsParamVoCache();
            diSchemeDsParamVos.sort(Comparator.comparingInt(DiSchemeDsParamVo::getSeq));

            Area area = new Area("flexpanel_ds_dy");
            for (DiSchemeDsParamVo diSchemeDsParamVo : diSchemeDsParamVos) {
                String elementType = diSchemeDsParamVo.getElementType();
                if ("MulBasedataProp".equals(elementType)) {
                    boolean exist = MetadataDao.checkNumber(diSchemeDsParamVo.getEntity());
                    if (exist) {
                        MultiBaseEditElement element = new MultiBaseEditElement(diSchemeDsParamVo.getDisplayName().getLocaleValue(), diSchemeDsParamVo.getSign(), diSchemeDsParamVo.getEntity());
                        this.setFieldTextAlign(element);
                        element.setMustInput(diSchemeDsParamVo.isMustInput());
                        area.addElement(element);
                    } else {
                        TextEditElement element = new TextEditElement(diSchemeDsParamVo.getDisplayName().getLocaleValue(), diSchemeDsParamVo.getSign(), "");
                        this.setFieldTextAlign(element);
                        element.setEditStyle(0);
                        element.setMustInput(diSchemeDsParamVo.isMustInput());
                        area.addElement(element);
                    }

                } else if ("BasedataProp".equals(elementType) || "OrgProp".equals(elementType)) {
                    boolean exist = MetadataDao.checkNumber(diSchemeDsParamVo.getEntity());
                    if (exist) {
                        BaseEditElement element = new BaseEditElement(diSchemeDsParamVo.getDisplayName().getLocaleValue(), diSchemeDsParamVo.getSign(), diSchemeDsParamVo.getEntity());
                        this.setFieldTextAlign(element);
                        element.setMustInput(diSchemeDsParamVo.isMustInput());
                        element.setDisplayProp(diSchemeDsParamVo.getBaseDisplayProp());
                        area.addElement(element);
                    } else {
                        TextEditElement element = new TextEditElement(diSchemeDsParamVo.getDisplayName().getLocaleValue(), diSchemeDsParamVo.getSign(), "");
                        this.setFieldTextAlign(element);
                        element.setEditStyle(0);
                        element.setMustInput(diSchemeDsParamVo.isMustInput());
                        area.addElement(element);
                    }
                } else if ("ComboProp".equals(elementType)) {
                    ComboEditElement element = new ComboEditElement(diSchemeDsParamVo.getSign(), diSchemeDsParamVo.getDisplayName().getLocaleValue(), Lists.newArrayList());
                    this.setFieldTextAlign(element);
                    //添加下拉选项
                    for (Map.Entry<String, LocaleString> comboItem : diSchemeDsParamVo.getComboItemMap().entrySet()) {
                        element.getItems().add(new ComboItem(comboItem.getValue(), comboItem.getKey()));
                    }
                    element.setMustinput(diSchemeDsParamVo.isMustInput());
                    area.addElement(element);
                } else {
                    TextEditElement element = new TextEditElement(diSchemeDsParamVo.getDisplayName().getLocaleValue(), diSchemeDsParamVo.getSign(), "");

                    this.setFieldTextAlign(element);
                    element.setEditStyle(0);
                    element.setMustInput(diSchemeDsParamVo.isMustInput());
                    area.addElement(element);
                }
            }
            area.getElementListList().forEach(p -> {
                p.setLabelDirection("v");
                p.setLabelWidth(new LocaleString("100%"));
            });
            Page page = new Page();
            page.addArea(area);
            page.setUnStable(true);
            page.setChangeable(true);
            // The page is registered with the view before updatePage, and each element is
            // refreshed afterwards so the new controls appear.
            setPage(getView(), page);
            page.updatePage(getView());
            clearAndUpdate(area);
        } catch (Exception e) {

            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Clears the previous dynamic page's values and rebuilds its properties; any failure is
     * ignored so that switching models is not blocked when no usable page exists.
     */
    private void clearOldPage() {
        try {
            Page oldPage = getPage(this.getView());
            if (oldPage != null) {
                oldPage.clearOldValue(this);
                oldPage.rebuildProperties(this.getView());
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Refreshes each element of the area by its sign; failures are ignored.
     */
    public void clearAndUpdate(Area area) {
        try {
            for (Element element : area.getElementListList()) {
                getView().updateView(element.getSign());
            }
        } catch (Exception e) {
        }
    }

    private void setFieldTextAlign(Element element) {
        element.setFieldTextAlign("left");
    }

    @Override
    public boolean needCache() {
        return true;
    }

    /**
     * An empty string leaves any existing cache in place, so a scheme saved without dsparam does
     * not wipe parameters already cached.
     */
    public void setDiSchemeDsParamVoCache(String jsonParamCache) {
        if (StringUtils.isNotEmpty(jsonParamCache)) {
            this.getPageCache().put(DISchemeEditPlugin.JSON_PARAM_CACHE_KEY, jsonParamCache);
        }
    }

    /**
     * Returns the cached parameter list, or an empty list when nothing is cached; unreadable JSON
     * is logged, reported to the user and also yields an empty list.
     */
    private List<DiSchemeDsParamVo> getDiSchemeDsParamVoCache() {
        try {
            String jsonParam = this.getPageCache().get(DISchemeEditPlugin.JSON_PARAM_CACHE_KEY);
            if (StringUtils.isNotEmpty(jsonParam)) {
                List<DiSchemeDsParamVo> diSchemeDsParamVos = JSONObject.parseObject(jsonParam, new TypeReference<List<DiSchemeDsParamVo>>() {
                }, new Feature[0]);
                return diSchemeDsParamVos;
            }
            return Lists.newArrayList();
        } catch (Exception ex) {
            log.error("getDiSchemeDsParamVoCache error![ex]" + ex);
            this.getView().showErrorNotification(ResManager.loadKDString("极速报表常用过滤错误，请新建集成方案。", "DI-E-803813", "fi-bcm-formplugin", new Object[0]));
            return Lists.newArrayList();
        }
    }

    /**
     * Reads the current panel value of each cached parameter into string values. Base data gives
     * its primary key, multi base data gives each fbasedataid key, and multilingual text gives the
     * current-language value. For example, a multi field holding ids 10 and 20 gives 10 and 20.
     * The list is written to dsparam and cached again, and any failure stops the save as
     * KDBizException.
     */
    private void doDsSaveParam(DynamicObject diScheme) {
        try {
            List<DiSchemeDsParamVo> diSchemeDsParamVoCacheList = getDiSchemeDsParamVoCache();
            for (DiSchemeDsParamVo diSchemeDsParamVo : diSchemeDsParamVoCacheList) {
                Object value = getValue(diSchemeDsParamVo.getSign());
                // An empty field is skipped, so that entry keeps whatever values it already
                // carried in the cache.
                if (value == null) {
                    continue;
                }
                List<String> values = new ArrayList<>(2);
                if (value instanceof DynamicObject) {
                    DynamicObject dyVal = (DynamicObject) value;
                    if (dyVal != null) {
                        values.add(dyVal.getPkValue() == null ? "" : String.valueOf(dyVal.getPkValue()));
                    } else {
                        values.add("");
                    }
                } else if (value instanceof MulBasedataDynamicObjectCollection) {
                    DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) value;
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        DynamicObject basedata = (DynamicObject) dynamicObject.get("fbasedataid");
                        if (basedata != null) {
                            values.add(basedata.getPkValue() == null ? "" : String.valueOf(basedata.getPkValue()));
                        } else {
                            values.add("");
                        }
                    }
                } else if (value instanceof ILocaleString) {
                    ILocaleString localeString = (ILocaleString) value;
                    values.add(localeString.getLocaleValue());
                } else {
                    values.add(String.valueOf(value));
                }
                diSchemeDsParamVo.setValues(values);
            }
            String jsonString = JSONObject.toJSONString(diSchemeDsParamVoCacheList);
            diScheme.set("dsparam", jsonString);
            this.setDiSchemeDsParamVoCache(jsonString);
        } catch (Exception e) {
            log.error("doDsSaveParam error![ex]" + e);
            throw new KDBizException(ResManager.loadKDString("极速报表常用过滤错误，请新建集成方案。", "DI-E-803813", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Writes the stored values back into the panel created by initAreaDy. Multi base-data values
     * are parsed to a Long array, and any other type takes only its first value. A non-numeric id
     * throws and is reported as KDBizException.
     */
    private void fillAreaDy() {
        try {
            List<DiSchemeDsParamVo> diSchemeDsParamVos = getDiSchemeDsParamVoCache();
            for (DiSchemeDsParamVo diSchemeDsParamVo : diSchemeDsParamVos) {
                if (CollectionUtils.isNotEmpty(diSchemeDsParamVo.getValues())) {
                    if ("MulBasedataProp".equals(diSchemeDsParamVo.getElementType())) {
                        Long[] longArray = diSchemeDsParamVo.getValues().stream()
                                .map(Long::valueOf)
                                .collect(Collectors.toList())
                                .toArray(new Long[0]);
                        this.setValue(diSchemeDsParamVo.getSign(), longArray);
                    } else {
                        this.setValue(diSchemeDsParamVo.getSign(), diSchemeDsParamVo.getValues().get(0));
                    }
                }
            }
        } catch (Exception e) {
            log.error("fillAreaDy error![ex]" + e);
            throw new KDBizException(ResManager.loadKDString("极速报表常用过滤错误，请新建集成方案。", "DI-E-803813", "fi-bcm-formplugin", new Object[0]));
        }
    }

}
