/*
 * Drives the dialog where the user picks the data source for a report analysis area and hands the
 * result back to the opening form. A source-type combo decides which picker fields are shown; each
 * picker's F7 list is narrowed by user permissions or by earlier selections, and the EPM data
 * model is picked through a separate modal list whose result arrives in closedCallBack. On OK the
 * field values are turned into an RptAnalySourceModel, attached to the PositionInfo received from
 * the caller (kept in the page cache under "ps") and returned. afterCreateNewData must run first:
 * it fills the combos, resets every field and selects the merge-model source; later source changes
 * repeat the reset through propertyChanged.
 */
package kd.fi.bcm.formplugin.template.analytemplate;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum;
import kd.fi.bcm.spread.domain.enums.EPMDataTypeEnum;
import kd.fi.bcm.spread.domain.enums.MetaDataTypeEnum;
import kd.fi.bcm.spread.domain.enums.VDataTypeEnum;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RAnalyPosInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RptAnalySourceModel;

import org.apache.commons.lang.StringUtils;

/**
 * @description 报表分析数据源设置
 */
public class RptDataSourceSetPlugin extends AbstractTemplateBasePlugin {


    protected static final String SOURCE = "source";
    protected static final String EXTMODEL = "extmodel";
    protected static final String RPTMODEL = "rptmodel";
    protected static final String BCMMODEL = "bcmmodel";
    protected static final String EBMODEL = "ebmodel";
    protected static final String EBMODEL_SEL = "ebmodelsel";
    protected static final String DATATYPE = "datatype";
    public static final String EPMTYPE = "epmtype";
    public static final String EPMMODEL = "epmmodel";
    public static final String EPDM_DM = "epdm_dm";
    public static final String BTN_OK = "btn_ok";
    public static final String BTN_CANCEL = "btn_cancel";

    protected static final String ID = "id";
    protected static final String NUMBER = "number";
    protected static final String METADATATYPE = "metadatatype";
    protected static final String ISCMETADATA = "iscmetadata";
    protected static final List<String> BCM_DIM = Lists.newArrayList(new String[]{"Entity", "Scenario", "Year", "Period", "Process", "Currency", "AuditTrail"});
    protected static final Set<String> EB_DIM = Sets.newHashSet(new String[]{"Entity", "Account", "BudgetPeriod", "Version", "Currency", "AuditTrail", "DataType", "Metric"});

    /**
     * Fields reset by cleanAllData whenever the form opens or the source type changes.
     * METADATATYPE is reset to ENTITY rather than null; EPMTYPE is not in the set and keeps its
     * value.
     */
    protected static final Set<String> CLEAR_PROPERTY = Sets.newHashSet(new String[]{BCMMODEL, RPTMODEL, EBMODEL, EXTMODEL, EBMODEL_SEL, METADATATYPE, ISCMETADATA, DATATYPE, EPMMODEL});

    /**
     * Maps each source type to the controls shown for it. Visibility is switched by first hiding
     * the union of all these sets and then showing the set for the current type. EXTMODEL sits in
     * the merge and report sets but is also hidden or shown afterwards according to DATATYPE.
     */
    private static final Map<String, Set<String>> BTN_VISIBLE_MAP = MapInitHelper.ofMap(
            DataSourceTypeEnum.MERGE_MODEL.getType(), Sets.newHashSet(BCMMODEL, DATATYPE, EXTMODEL), //合并模型
            DataSourceTypeEnum.RPT_MODEL.getType(), Sets.newHashSet(RPTMODEL, DATATYPE, EXTMODEL), //报表模型
            DataSourceTypeEnum.EB_MODEL.getType(), Sets.newHashSet(EBMODEL, EBMODEL_SEL), //预算模型
            DataSourceTypeEnum.ISC_METADATA.getType(), Sets.newHashSet(METADATATYPE, ISCMETADATA), //集成元数据
            DataSourceTypeEnum.EPM_DATAMANAGE.getType(), Sets.newHashSet(DataSourceTypeEnum.EPM_DATAMANAGE.getMark(), EPMTYPE)
    );


    @Override
    public void registerListener(EventObject e) {
        // Each picker gets the beforeF7Select listener, which sets its list filter. The null check
        // covers pickers that are absent from the form layout.
        super.registerListener(e);
        List<String> models = Arrays.asList(BCMMODEL, RPTMODEL,  EBMODEL, EXTMODEL,  ISCMETADATA, EBMODEL_SEL);
        for (String model : models) {
            BasedataEdit bcmModel = (BasedataEdit) this.getControl(model);
            if (bcmModel != null) {
                bcmModel.addBeforeF7SelectListener(this);
            }
        }
        // EPMMODEL is not handled as a basedata picker here: clicking it opens a list form built
        // in click, and BTN_OK builds and returns the result.
        addClickListeners(EPMMODEL, BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Opens the epdm_dm list as a modal single-select dialog limited to records of type
            // "DataModel." plus the type of the chosen EPMTYPE. The selection comes back to
            // closedCallBack under the action id EPDM_DM.
            case EPMMODEL:
                ListShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setBillFormId(EPDM_DM);
                formShowParameter.setFormId(EPDM_DM + "_f7");
                EPMDataTypeEnum typeEnum = EPMDataTypeEnum.getByValue((String) getModel().getValue(EPMTYPE));
                formShowParameter.getListFilterParameter().setFilter(new QFilter("type.number", "=", "DataModel." + typeEnum.getType()));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, EPDM_DM));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960px");
                css.setHeight("580px");
                formShowParameter.getOpenStyle().setInlineStyleCss(css);
                formShowParameter.setShowTitle(false);
                formShowParameter.setMultiSelect(false);
                this.getView().showForm(formShowParameter);
                break;
            case BTN_OK:
                // A null model means a required selection is missing, so a tip is shown and the
                // dialog stays open.
                RptAnalySourceModel analyModel = getRptAnalyModel();
                if (analyModel == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请维护数据模型。", "RptDataSourceSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                PositionInfo positionInfo = this.getPositionInfo();
                // The chosen source is wrapped into the position info before it goes back to the
                // parent, so the parent gets the cell area and its data source as one object.
                positionInfo.setAnalyPosInfo(new RAnalyPosInfo(analyModel));
                this.getView().returnDataToParent(positionInfo);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the PositionInfo once and caches it Base64-serialized under "ps". Every later call
     * deserializes the cached copy, so changes made to a returned instance are not kept unless
     * they are put back into the cache.
     */
    private PositionInfo getPositionInfo() {
        if (this.getPageCache().get("ps") != null) {
            return (PositionInfo) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("ps"));
        } else {
            PositionInfo positionInfo;
            // Without a serialized "ps" parameter the position is built from the "area" parameter;
            // for example "A1:C5" gives start position "A1" and range "A1:C5".
            if (this.getFormCustomParam("ps") == null) {
                String area = (String) this.getFormCustomParam("area");
                String startPosition = area.split(":")[0];
                positionInfo = new PositionInfo(startPosition, area);
            } else {
                positionInfo = (PositionInfo) this.deSerializedBytes((String) this.getFormCustomParam("ps"));
            }

            this.getPageCache().put("ps", SerializationUtils.serializeToBase64(positionInfo));
            return positionInfo;
        }
    }

    /**
     * Builds the source model from the fields of the selected source type. It returns null when a
     * required field is empty, which the OK handler reports as a missing data model.
     */
    protected RptAnalySourceModel getRptAnalyModel() {
        String sourceType = (String) this.getModel().getValue("source");
        RptAnalySourceModel rptAnalyModel = null;
        String bcmmodel;
        switch (DataSourceTypeEnum.getByType(sourceType)) {
            case MERGE_MODEL:
                bcmmodel = "";
                // For a merge model the model is required and the extension model is optional.
                // DATATYPE "1" also makes the extension required.
                if (Predicates.isNull().test(this.getModel().getValue(BCMMODEL))) {
                    return null;
                }
                bcmmodel = ((DynamicObject) this.getModel().getValue(BCMMODEL)).getString("shownumber");
                String extmodel = "";
                if (!Predicates.isNull().test(this.getModel().getValue(EXTMODEL))) {
                    extmodel = ((DynamicObject) this.getModel().getValue(EXTMODEL)).getString("number");
                }
                String v = (String) this.getModel().getValue(DATATYPE);
                if (v.equals("1") && extmodel.isEmpty()) {
                    return null;
                }
                // The value kind depends on whether an extension was chosen, not on DATATYPE. For
                // example, model shownumber "M1" with no extension gives CM, flag true, ("M1",
                // ""); with extension "E1" it gives CM_ETX, flag false, ("M1", "E1"). An extension
                // picked before DATATYPE was switched back to "0" still yields CM_ETX.
                rptAnalyModel = new RptAnalySourceModel(DataSourceTypeEnum.getByType(sourceType), extmodel.isEmpty() ? VDataTypeEnum.CM : VDataTypeEnum.CM_ETX, extmodel.isEmpty(), bcmmodel, extmodel);
                break;
            case RPT_MODEL:
                if (Predicates.isNull().test(this.getModel().getValue(RPTMODEL))) {
                    return null;
                }
                String rptmodel = ((DynamicObject) this.getModel().getValue(RPTMODEL)).getString("shownumber");
                // Report models carry only the model shownumber, always with the RPT kind and flag
                // true.
                rptAnalyModel = new RptAnalySourceModel(DataSourceTypeEnum.getByType(sourceType), VDataTypeEnum.RPT, true, rptmodel);
                break;
            case EB_MODEL:
                if (Predicates.isNull().test(this.getModel().getValue(EBMODEL))) {
                    return null;
                }
                // A budget source needs both the model and a scheme chosen within that model.
                if (Predicates.isNull().test(this.getModel().getValue(EBMODEL_SEL))) {
                    return null;
                }
                String ebmodel = ((DynamicObject) this.getModel().getValue(EBMODEL)).getString("shownumber");
                String ebDataNum = ((DynamicObject) this.getModel().getValue(EBMODEL_SEL)).getString("number");
                rptAnalyModel = new RptAnalySourceModel(DataSourceTypeEnum.getByType(sourceType), VDataTypeEnum.EB, ebmodel, ebDataNum);
                break;
            case ISC_METADATA:
                if (Predicates.isNull().test(this.getModel().getValue(ISCMETADATA))) {
                    return null;
                }
                String isObject = ((DynamicObject) this.getModel().getValue(ISCMETADATA)).getString("number");
                // The integration object type comes from the METADATATYPE combo. It defaults to
                // ENTITY and filters the ISCMETADATA picker.
                String metadatatype = (String) this.getModel().getValue(METADATATYPE);
                rptAnalyModel = new RptAnalySourceModel(DataSourceTypeEnum.getByType(sourceType), VDataTypeEnum.ISC, MetaDataTypeEnum.getByType(metadatatype), isObject);
                break;
            case EPM_DATAMANAGE:
                // The EPM branch has no null check. EPMMODEL holds the "number,catalog" text
                // written by closedCallBack, and the value kind is ISC here as well.
                String epmtype = (String) this.getModel().getValue(EPMTYPE);
                String epmmodel = (String) this.getModel().getValue(EPMMODEL);
                rptAnalyModel = new RptAnalySourceModel(DataSourceTypeEnum.getByType(sourceType), VDataTypeEnum.ISC, EPMDataTypeEnum.getByValue(epmtype), epmmodel);
                break;
            default:
                break;
        }

        return rptAnalyModel;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (EPDM_DM.equals(key)) {
            // A cancelled dialog returns no selection collection; it clears the field, just as an
            // empty selection does.
            if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                if (((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).isEmpty()) {
                    getModel().setValue(EPMMODEL, "");
                } else {
                    Object primaryKeyValue = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0).getPrimaryKeyValue();
                    // Looks up the selected record's catalog number and stores "number,catalog".
                    // For example, number "DM01" in catalog "C1" gives "DM01,C1". If the record is
                    // not found or has no catalog, the field keeps its previous value.
                    DynamicObject one = QueryServiceHelper.queryOne(DataSourceTypeEnum.EPM_DATAMANAGE.getFormId(), "id,catalog.number", new QFilter("id", "=", primaryKeyValue).toArray());
                    if (one != null && StringUtils.isNotEmpty(one.getString("catalog.number"))) {
                        getModel().setValue(EPMMODEL, ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0).getNumber() + "," + one.getString("catalog.number"));
                    }
                }
            } else {
                getModel().setValue(EPMMODEL, "");
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String sourceKey = ((BasedataEdit) event.getSource()).getKey();
        QFilter modelFilter;
        if ("bcmmodel".equals(sourceKey)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bcmmodel")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList();
            }
            // The model picker keeps any filters already set on the control and adds the filters
            // from ModelUtil for the current view.
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if ("rptmodel".equals(sourceKey)) {
            // The report model filter is built in order: report-type models that are also in the
            // user's limited model list are and-ed, then or-ed with the report models on which the
            // user has effective permission for the template list.
            modelFilter = new QFilter("reporttype", "=", ApplicationTypeEnum.RPT.getOIndex());
            QFilter fModelFilter = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
            modelFilter.and(fModelFilter);
            modelFilter.or("id", "in", BcmFunPermissionHelper.getEffectiveByPermModel("bcm_templatelist").get(ApplicationTypeEnum.RPT));
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("rptmodel")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList();
            }
            qFilterList.add(modelFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            // Passed to the list form as a custom parameter together with the explicit filter
            // above.
            event.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", true);

        } else if (sourceKey.equals("extmodel")) {
            modelFilter = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
            // Extension models belong to a consolidation model, so the picker is cancelled with a
            // tip until bcmmodel is filled.
            Object model = this.getModel().getValue("bcmmodel");
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "VDataFormulaPlugin_5", "fi-bcm-formplugin", new Object[0]));
                event.setCancel(true);
            } else {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                // Lists only extension members of the chosen model whose group type is not the
                // equity group.
                showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(new QFilter("model", "=", ((DynamicObject) model).getLong("id")),
                        //扩展维度不显示权益合并组
                        new QFilter("extendsgroup.grouptype", "in", getNoEquityExtendGroupType())), null));
            }
        } else if (EBMODEL.equals(sourceKey)) {
            //预算模型
            HasPermDimObjResult perResult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "epm_model");
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // A null permission result shows an empty list through the always-false filter "1 =
            // 0". A user with permission on all models gets no filter; any other user sees only
            // the permitted ids.
            if (perResult == null) {
                showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("1", "=", 0)), null));
            } else if (!perResult.hasAllDimObjPerm()) {
                showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("id", "in", perResult.getHasPermDimObjs())), null));
            }
        } else if (EBMODEL_SEL.equals(sourceKey)) {
            //预算方案
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Schemes are limited to the chosen budget model through getModelId. That method
            // checks bcmmodel and rptmodel first, which cleanAllData empties when the source type
            // changes, so the budget model id is the one used. Without a budget model the list is
            // empty.
            if (getModel().getValue("ebmodel") instanceof DynamicObject){
                showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("model", "=", getModelId())), null));
            }else {
                showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("1", "=", 0)), null));
            }
        } else if (ISCMETADATA.equals(sourceKey)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(ISCMETADATA)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList();
            }

            MetaDataTypeEnum metaDataTypeEnum = MetaDataTypeEnum.getByType((String) this.getModel().getValue(METADATATYPE));
            // Objects are filtered by the chosen integration type. Without a type the picker is
            // cancelled with a tip, though the filter is still set on the show parameter.
            if (metaDataTypeEnum != null) {
                qFilterList.add(new QFilter("type", "=", metaDataTypeEnum.getType()));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择集成对象类型。", "VDataFormulaPlugin_9", "fi-bcm-formplugin", new Object[0]));
                event.setCancel(true);
            }

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }

    /**
     * @description 获取除权益外的扩展维度
     */
    private List<String> getNoEquityExtendGroupType() {
        return Arrays.stream(ExtendDimGroupType.values())
                .filter(value->value != ExtendDimGroupType.EQUITY)
                .map(ExtendDimGroupType::getIndex).collect(Collectors.toList());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The combos are built first so that METADATATYPE has items before cleanAllData sets it to
        // ENTITY.
        super.afterCreateNewData(e);
        buildComboEdit();
        cleanAllData();
        getModel().setValue(SOURCE, DataSourceTypeEnum.MERGE_MODEL.getType());
        this.getView().setVisible(false, new String[]{EXTMODEL});
        // Hides every control named in the map, then shows the merge-model set, matching the
        // default source set just above.
        this.getView().setVisible(false, BTN_VISIBLE_MAP.values().stream().flatMap(Collection::stream).distinct().toArray(String[]::new));
        this.getView().setVisible(true, BTN_VISIBLE_MAP.getOrDefault(DataSourceTypeEnum.MERGE_MODEL.getType(), Collections.emptySet()).toArray(new String[0]));
        String v = (String) getModel().getValue(DATATYPE);
        // cleanAllData has just set DATATYPE to "0", so EXTMODEL starts hidden.
        this.getView().setVisible(!v.equals("0"), new String[]{EXTMODEL});
    }

    /**
     * Resets every field in CLEAR_PROPERTY between beginInit and endInit, so the resets are made
     * in init mode; updateView then refreshes the whole form.
     */
    private void cleanAllData() {
        getModel().beginInit();
        CLEAR_PROPERTY.forEach(e -> {
            if (!e.equals(METADATATYPE)) {
                getModel().setValue(e, null);
            } else {
                getModel().setValue(METADATATYPE, MetaDataTypeEnum.ENTITY.getType());
            }
        });
        // The loop has already nulled DATATYPE; this sets it to "0", which hides the extension
        // model and makes it optional in getRptAnalyModel.
        getModel().setValue(DATATYPE, "0");
        getModel().endInit();
        getView().updateView();
    }

    /**
     * Fills the source-type combo and the integration object type combo from their enums.
     */
    private void buildComboEdit() {
        ComboEdit comboEdit = (ComboEdit) this.getControl(SOURCE);
        List<ComboItem> items = new ArrayList(16);
        boolean showEPM = true;
        // showEPM is true only when the integration catalog entity's metadata can be loaded; a
        // failed lookup is treated as not available.
        try {
            MainEntityType catalog = EntityMetadataCache.getDataEntityType("iscx_catalog");
            showEPM = catalog != null;
        } catch (Exception e) {
            //获取不到数据集成实体，则不展示该选项
            showEPM = false;
        }
        DataSourceTypeEnum[] dataSourceTypes = DataSourceTypeEnum.values();

        for (DataSourceTypeEnum dataSourceTypeEnum : dataSourceTypes) {
            // Because of the last three checks, EB_MODEL, ISC_METADATA and EPM_DATAMANAGE are left
            // out whatever showEPM is, so only the other source types become options.
            if ((showEPM || DataSourceTypeEnum.EPM_DATAMANAGE != dataSourceTypeEnum) && DataSourceTypeEnum.EB_MODEL != dataSourceTypeEnum && DataSourceTypeEnum.ISC_METADATA != dataSourceTypeEnum && DataSourceTypeEnum.EPM_DATAMANAGE != dataSourceTypeEnum) {
                items.add(new ComboItem(new LocaleString(dataSourceTypeEnum.getName()), dataSourceTypeEnum.getType()));
            }

        }
        comboEdit.setComboItems(items);

        //集成对象类型
        comboEdit = (ComboEdit) this.getControl(METADATATYPE);
        items = new ArrayList(16);
        MetaDataTypeEnum[] metaDataTypes = MetaDataTypeEnum.values();

        for (MetaDataTypeEnum metaDataTypeEnum : metaDataTypes) {
            items.add(new ComboItem(new LocaleString(metaDataTypeEnum.getName()), metaDataTypeEnum.getType()));
        }
        comboEdit.setComboItems(items);
        this.getView().updateView(METADATATYPE);
        // The combo items are pushed to the view before ENTITY is selected as the default type.
        this.getModel().setValue(METADATATYPE, MetaDataTypeEnum.ENTITY.getType());

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // The new value is taken from the first row of the change set.
        Object value = e.getChangeSet()[0].getNewValue();
        // DATATYPE is read before the switch. On a source change it therefore holds the value from
        // before cleanAllData reset it to "0", and the EXTMODEL visibility below uses that earlier
        // value.
        String v = (String) this.getModel().getValue(DATATYPE);
        try {
            switch (propertyName) {
                case SOURCE:
                    cleanAllData();
                    this.getView().setVisible(false, new String[]{EXTMODEL});
                    this.getView().setVisible(false, BTN_VISIBLE_MAP.values().stream().flatMap(Collection::stream).distinct().toArray(String[]::new));
                    // A source type missing from the map shows nothing, because getOrDefault
                    // returns an empty set.
                    this.getView().setVisible(true, BTN_VISIBLE_MAP.getOrDefault(value.toString(), Collections.emptySet()).toArray(new String[0]));
                    // EXTMODEL stays visible only for the merge-model source and only when
                    // DATATYPE is not "0".
                    this.getView().setVisible(!v.equals("0") && DataSourceTypeEnum.MERGE_MODEL.getType().equals(value.toString()), new String[]{EXTMODEL});
                    // DATATYPE is disabled while the report-model source is selected.
                    this.getView().setEnable(!DataSourceTypeEnum.RPT_MODEL.getType().equals(value.toString()), new String[]{DATATYPE});
                    break;
                case DATATYPE:
                    this.getView().setVisible(!v.equals("0"), new String[]{EXTMODEL});
                    break;
                case METADATATYPE:
                    // A chosen integration object is tied to its type, so changing the type clears
                    // it and the next F7 list uses the new type.
                    this.getModel().setValue(ISCMETADATA, null);
                    break;
                case BCMMODEL:
                case RPTMODEL:
                case EXTMODEL:
                case EBMODEL:
                case EBMODEL_SEL:
                case ISCMETADATA:
                case EPMTYPE:
                case EPMMODEL:
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any failure while handling a change is shown to the user as a tip and does not
            // propagate.
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * Returns the id of the first filled model in the order bcmmodel, rptmodel, ebmodel. Each must
     * have a control on the form and hold a DynamicObject; otherwise the base class decides.
     */
    @Override
    public long getModelId() {
        if (this.getControl(BCMMODEL) != null && this.getModel().getValue(BCMMODEL) instanceof DynamicObject) {
            return ((DynamicObject) this.getModel().getValue(BCMMODEL)).getLong("id");
        } else if (this.getControl(RPTMODEL) != null && this.getModel().getValue(RPTMODEL) instanceof DynamicObject) {
            return ((DynamicObject) this.getModel().getValue(RPTMODEL)).getLong("id");
        } else if (this.getControl(EBMODEL) != null && this.getModel().getValue(EBMODEL) instanceof DynamicObject) {
            return ((DynamicObject) this.getModel().getValue(EBMODEL)).getLong("id");
        } else {

            return super.getModelId();
        }
    }

    /**
     * Uses the same order as getModelId but returns "number", while getRptAnalyModel stores
     * "shownumber".
     */
    @Override
    public String getModelNumber() {
        if (this.getControl(BCMMODEL) != null && this.getModel().getValue(BCMMODEL) instanceof DynamicObject) {
            return ((DynamicObject) this.getModel().getValue(BCMMODEL)).getString("number");
        } else if (this.getControl(RPTMODEL) != null && this.getModel().getValue(RPTMODEL) instanceof DynamicObject) {
            return ((DynamicObject) this.getModel().getValue(RPTMODEL)).getString("number");
        } else if (this.getControl(EBMODEL) != null && this.getModel().getValue(EBMODEL) instanceof DynamicObject) {
            return ((DynamicObject) this.getModel().getValue(EBMODEL)).getString("number");
        }
        return super.getModelNumber();
    }
}
