/*
 * Drives the filter panel of the extended-data standing book: the user picks a model, an extended
 * data model, scenario, year, period and currency, and selects members for entity, process, audit
 * trail and for dynamic fields built from the chosen extended model. Member pop-ups return rows
 * that closedCallBack turns into display text and a JSON list in the page cache under the field
 * key. query later reads those entries and opens the result page inside the "result" container.
 * Toolbar actions other than query and reset need a prior query, marked by the
 * "standing_book_child" cache entry. Refresh, edit, save and export are forwarded to the result
 * page. Adjust and update open a report form with the rows selected on the result page.
 */
package kd.fi.bcm.formplugin.standingbook;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

import org.apache.commons.lang3.StringUtils;

/**
 * 拓展数据台账插件
 *
 */
public class ExtDataStandingBookPlugin extends AbstractBaseListPlugin implements MainPage, DynamicPage {

    /**
     * Only used to log the exception caught in query before the user sees a generic tip.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtDataStandingBookPlugin.class);
    private static final String BTN_QUERY = "btn_query";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_EDIT = "btn_edit";
    private static final String BTN_ADJUST = "btn_adjust";
    private static final String BTN_UPDATE = "btn_update";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_IMPORT = "btn_import";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close";
    private static final String OPEN_AP = "openap";
    private static final String OPEN_LABEL = "openfilter";
    private static final String OPEN_ICON = "vectorap";
    private static final String CLOSE_AP = "closeap";
    private static final String CLOSE_LABEL = "closefilter";
    private static final String CLOSE_ICON = "vectorap1";
    private static final String FILTER_AP = "filterap";
    private static final String MODEL = "model";
    private static final String EXT_MODEL = "extdatamodel";
    private static final String SCENE = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String CURRENCY = "currency";
    private static final String ENTITY = "entity";
    private static final String PROCESS = "process";
    private static final String AUDIT = "audittrail";
    /**
     * Prefix of every dynamic filter field key; it also marks which page cache entries hold
     * dynamic selections.
     */
    private static final String F7_ = "f7_";
    private static final String LINK_FIELD_SYMBOL = "@@";
    /**
     * Sign of the single page area that holds the dynamic filter fields.
     */
    private static final String DIM_F7 = "dimcomb";
    private static final String cache_extModelId = "extModelId";
    /**
     * The four single-member dimension F7s; initialize limits them to leaf members and
     * propertyChanged routes their changes to propertyChangedDimUse.
     */
    protected static final List<String> dimKeys = Lists.newArrayList(SCENE, YEAR, PERIOD, CURRENCY);

    /**
     * Pairs of field key and display name, checked in this order by checkF7MustInput; the name of
     * the first empty field goes into the error text.
     */
    private static final List<Pair<String, String>> mustInputF7 = Arrays.asList(
            new Pair(MODEL, ResManager.loadKDString("体系", "ExtDataStandingBookPlugin_0", "fi-bcm-formplugin", new Object[0])),
            new Pair(EXT_MODEL, ResManager.loadKDString("拓展数据模型", "ExtDataStandingBookPlugin_1", "fi-bcm-formplugin", new Object[0])),
            new Pair(SCENE, DimTypesEnum.SCENARIO.getName()),
            new Pair(YEAR, DimTypesEnum.YEAR.getName()),
            new Pair(PERIOD, DimTypesEnum.PERIOD.getName()),
            new Pair(CURRENCY, DimTypesEnum.CURRENCY.getName()),
            new Pair(ENTITY, ResManager.loadKDString("来源组织", "ExtDataStandingBookPlugin_2", "fi-bcm-formplugin", new Object[0])),
            new Pair(PROCESS, DimTypesEnum.PROCESS.getName()),
            new Pair(AUDIT, DimTypesEnum.AUDITTRIAL.getName())
    );

    @Override
    public void initialize() {
        // The map passes SingleF7TypeEnum.LEAF for each of the four dimension keys to
        // initSingleMemberF7.
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks of both toolbars arrive in beforeItemClick, then itemClick.
        addItemClickListeners("toolbarap", "toolbarap1");
        BasedataEdit extModel = (BasedataEdit) this.getControl(EXT_MODEL);
        // Lets beforeF7Select narrow the extended data model list.
        extModel.addBeforeF7SelectListener(this);

        // These text fields open member pop-ups from click. The label and icon pairs collapse or
        // expand the filter area. Dynamic f7_ fields get their click listener in onGetControl
        // instead.
        addClickListeners(ENTITY, PROCESS, AUDIT, OPEN_LABEL, OPEN_ICON, CLOSE_LABEL, CLOSE_ICON);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = ((BasedataEdit) evt.getSource()).getKey();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Only the extended model F7 is filtered; the list is limited to the current model, common
        // or transaction group types, and enabled records.
        if (EXT_MODEL.equals(key)) {
            QFilter qf = new QFilter(MODEL, "=", getModelId());
            qf.and(new QFilter("extendsgroup.grouptype", "in",
                    Arrays.asList(ExtendDimGroupType.COMMON.getIndex(), ExtendDimGroupType.TRANSACTION.getIndex())));
            qf.and(new QFilter("enable", "=", "1"));

            // Finds paper templates of the same model that reference an extended dimension,
            // seller, purchaser or merge node.
            QFilter qf1 = new QFilter(MODEL, "=", getModelId());
            qf1.and(
                    new QFilter("extdimid", "!=", 0L).or(new QFilter("seller", "!=", 0L))
                            .or(new QFilter("purchaser", "!=", 0L))
                            .or(new QFilter("mergenode", "!=", 0L)));
            DynamicObjectCollection refPapers = QueryServiceHelper.query("bcm_papertemplate", "number,extdimid,seller,purchaser,mergenode", qf1.toArray());
            if (!refPapers.isEmpty()) {
                Set<Long> excludeIds = new HashSet<>(10);
                // Only the merge node ids are collected for exclusion, even though templates
                // matched on any of the four columns.
                refPapers.forEach(p -> {
                    if (p.getLong("mergenode") != 0L){
                        excludeIds.add(p.getLong("mergenode"));
                    }
                });
                // Extended models whose id is a template merge node are hidden from the list.
                qf.and(new QFilter("id", "not in", excludeIds));
            }
            showParameter.getListFilterParameter().getQFilters().add(qf);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the four dimension fields through refreshBillByUserSelect before the button state
        // is computed, since setBtnVisible depends on them through isArchived.
        refreshBillByUserSelect(dimKeys, true);
        // A null item key hides save and shows edit, adjust and update unless the period is
        // archived.
        this.setBtnVisible(null);
        // Starts with an empty DIM_F7 area so buildAreaByExtModel has an area to find when an
        // extended model is picked.
        Page page = new Page();
        Area area = new Area(DIM_F7);
        area.setUserDefindSign(DIM_F7);
        page.addArea(area);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Fixed multi-select fields need a model first, because the pop-up looks the dimension up
        // by model id.
        if (StringUtils.equalsAny(key, ENTITY, PROCESS, AUDIT)) {
            if (getModel().getValue(MODEL) == null) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请选择“体系”。", "ExtDataStandingBookPlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            showMulTiF7(key);
        }
        else if (StringUtils.equalsAny(key, CLOSE_LABEL, CLOSE_ICON)) {//折叠筛选条件
            // Collapsing hides the filters and the collapse link, and shows the expand link;
            // expanding below does the reverse.
            this.getView().setVisible(false, FILTER_AP, CLOSE_AP);
            this.getView().setVisible(true, OPEN_AP);
        }
        else if (StringUtils.equalsAny(key, OPEN_LABEL, OPEN_ICON)) {//展开筛选条件
            this.getView().setVisible(true, FILTER_AP, CLOSE_AP);
            this.getView().setVisible(false, OPEN_AP);
        }
        else if (key.startsWith(F7_)) {
            showMulTiF7(key);
        }
    }

    private void showMulTiF7(String key) {
        // Derives the dimension number from the key. For "f7_a@@b" the part after "@@" gives "b".
        // For "f7_b" splitting on "f7_" yields "" and "b", so index 1 gives "b". Fixed fields use
        // the key itself, e.g. "entity".
        String dimNumber;
        if (key.startsWith(F7_)){
            if (key.contains(LINK_FIELD_SYMBOL)){
                dimNumber = key.split(LINK_FIELD_SYMBOL)[1];
            }else {
                dimNumber = key.split(F7_)[1];
            }
        }else {
            dimNumber = key;
        }

        // Keys are lower case, so the lookup ignores case. If no dimension matches, no pop-up
        // opens and the click does nothing.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(getModelId(), dimNumber);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        if (dim != null) {
            para.setCaption(String.format(ResManager.loadKDString("%s-成员选择", "ExtDataStandingBookPlugin_5", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
            para.getOpenStyle().setShowType(ShowType.Modal);
            // Stores the current model id in this page's cache under KEY_MODEL_ID before the
            // pop-up opens.
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));

            Map<String, Object> params = new HashMap<>();
            // The pop-up receives the dimension's dseq as a string and the field key as its sign.
            params.put("dimension", dim.getInt("dseq") + "");
            params.put("sign", key);
            params.put("isHiddenLocalradio", Boolean.TRUE.toString());
            para.setCustomParams(params);
            // The field key is the callback action id, which closedCallBack uses to know which
            // field and cache entry to fill.
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        }
    }

    /**
     * Resolves the dimension behind an extended field of the currently selected extended model.
     * The field must be set, since its value is cast and read without a null check. A
     * case-insensitive match on the field number replaces the argument with the number's stored
     * casing. ExtDataUtil then maps that extended member to its dimension, whose number is
     * returned.
     */
    private String findDimNumberByExtField(String extField){
        String extMember = extField;
        long extModelId = ((DynamicObject) this.getModel().getValue(EXT_MODEL)).getLong("id");
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extModelId);
        Optional<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry().stream().filter(f -> f.getExtField().getNumber().equalsIgnoreCase(extField)).findAny();
        if (extFieldEntry.isPresent()) {//先找到拓展字段对应的拓展成员的number
            extMember = extFieldEntry.get().getExtField().getNumber();
        }
        MultiF7Results f7ValueByExtMem = ExtDataUtil.getMultiF7ValueByExtMem(extMember, getModelId());
        return f7ValueByExtMem.getDimDy().getString("number");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        // A null return means the pop-up closed without a result, and the field and its cache
        // entry keep their values.
        DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
        if (doc != null) {
            // Dynamic controls are refreshed by key before their value is set.
            if (key.contains(F7_)) {
                this.getView().updateView(key);
            }
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(doc.size());
            for (DynamicObject dynamicObject : doc) {
                Map<String, String> map = new HashMap<>();
                // Returned rows are read by position: 2 number, 3 name, 4 id, 5 scope, 6 parent
                // id.
                String id = dynamicObject.get(4).toString();
                String name = dynamicObject.get(3).toString();
                map.put("id", id);
                map.put("scope", dynamicObject.get(5).toString());
                map.put("number", dynamicObject.get(2).toString());
                map.put("name", name);
                map.put("pid", dynamicObject.get(6).toString());
                // Scope VALUE_10 shows the bare name, while other scopes append "的" and the range
                // name. Example: row A with scope 10 and row B with another range named R give
                // "A,B的R,".
                if (RangeEnum.getRangeByVal(dynamicObject.getInt(5)) == RangeEnum.VALUE_10) {
                    sb.append(dynamicObject.get(3).toString()).append(',');
                } else {
                    sb.append(dynamicObject.get(3).toString()).append(ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]))
                            .append(RangeEnum.getRangeByVal(dynamicObject.getInt(5)).getName()).append(',');
                }

                list.add(map);
            }
            // An empty selection clears the field and stores null under its key, so query passes
            // nothing for it.
            if (StringUtils.isEmpty(sb.toString())) {
                this.getModel().setValue(key, "");
                this.getPageCache().put(key, null);
            } else {
                // Drops the trailing comma. The JSON list, not the display text, is what query
                // sends to the result page.
                this.getModel().setValue(key, sb.substring(0, sb.length() - 1));
                this.getView().updateView(key);
                this.getPageCache().put(key, SerializationUtils.toJsonString(list));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();

        //更新/调整/导出/保存/编辑/刷新按钮必须要先查询
        if (StringUtils.equalsAny(itemKey,BTN_EDIT, BTN_SAVE, BTN_EXPORT, BTN_REFRESH, BTN_UPDATE, BTN_ADJUST))
            if (this.getPageCache().get("standing_book_child") == null){
            throw new KDBizException(ResManager.loadKDString("请查询后再执行此操作。", "ExtDataStandingBookPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }

        // Export and refresh skip this check, while query and the editing actions need every field
        // in mustInputF7 filled.
        if (StringUtils.equalsAny(itemKey,BTN_QUERY, BTN_EDIT, BTN_SAVE, BTN_UPDATE, BTN_ADJUST))
            checkF7MustInput();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_QUERY:
                query();
                // Passing btn_query hides save, leaving any edit mode shown by the buttons.
                this.setBtnVisible(itemKey);
                break;
            case BTN_RESET:
                resetF7Select();
                break;
            case BTN_REFRESH:
                this.sendMsg2ResultPage(itemKey);
                this.setBtnVisible(itemKey);
                break;
            case BTN_EDIT:
            case BTN_SAVE:
                // Edit and save stop with a tip when the selected scenario, year and period are
                // archived, and the command is not forwarded.
                if (isArchived()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，数据不可编辑。", "ExtDataStandingBookPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.sendMsg2ResultPage(itemKey);
                this.setBtnVisible(itemKey);
                break;
            case BTN_EXPORT:
                this.sendMsg2ResultPage(itemKey);
                break;
            case BTN_ADJUST:
            case BTN_UPDATE:
                // Adjust and update open a separate report form rather than forwarding a command.
                this.openPage(itemKey);
                break;
            case BTN_IMPORT:
                break;
            case BTN_CLOSE:
                break;
            default:
                break;
        }
    }

    /**
     * 根据子页面选中的记录打开数据调整/更新页面
     */
    private void openPage(String itemKey){
        // Builds the report parameters from this page, then takes rows from the result page's
        // entry grid. The four dimension casts rely on checkF7MustInput having passed in
        // beforeItemClick. Adjust needs at least one selected row and keeps only rows whose
        // process is IRpt or EIRpt. Update passes the selected rows unfiltered, possibly none.
        boolean isAjust = BTN_ADJUST.equals(itemKey);
        String caption = isAjust ? ResManager.loadKDString("拓展数据台账-数据调整", "ExtDataStandingBookPlugin_8", "fi-bcm-formplugin", new Object[0]) :
                ResManager.loadKDString("拓展数据台账-数据更新", "ExtDataStandingBookPlugin_9", "fi-bcm-formplugin", new Object[0]);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_standingbook_report");
        // The report form's placement is set through XkMergeUtils with this view's app id.
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCaption(caption);
        HashMap<String, Long> f7Map = new HashMap<>(5);
        f7Map.put(SCENE, ((DynamicObject) this.getModel().getValue(SCENE)).getLong("id"));
        f7Map.put(YEAR, ((DynamicObject) this.getModel().getValue(YEAR)).getLong("id"));
        f7Map.put(PERIOD, ((DynamicObject) this.getModel().getValue(PERIOD)).getLong("id"));
        f7Map.put(CURRENCY, ((DynamicObject) this.getModel().getValue(CURRENCY)).getLong("id"));
        showParameter.setCustomParam("f7Map", f7Map);
        // Dimension numbers are serialized with the same map query sends to the result page.
        showParameter.setCustomParam("f7ValueMap", ObjectSerialUtil.toByteSerialized(getDimeF7NumberMap()));
        showParameter.setCustomParam("itemKey", itemKey);
        // Uses the extended model id cached by the last query, not the field's current value, so
        // it matches the rows on the result page.
        showParameter.setCustomParam(cache_extModelId, LongUtil.toLong(this.getView().getPageCache().get(cache_extModelId)));
        Map<String, String> pagePool = this.getPagePool(this.getPageCache());
        // Finds the result page by its form id in the page pool. Without it there are no rows to
        // read, so the action stops with an error.
        Optional<Map.Entry<String, String>> hasResultPage = pagePool.entrySet().stream().filter(e -> "bcm_standingbook_result".equals(e.getValue())).findFirst();
        if (!hasResultPage.isPresent()){
            throw new KDBizException(ResManager.loadKDString("获取查询结果失败，请重新查询后再尝试。", "ExtDataStandingBookPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        String s = hasResultPage.get().getKey();
        IFormView subView = this.getView().getView(s);
        EntryGrid entryGrid = subView.getControl("entryentity");
        // Row indexes come from the grid, and the rows come from the sub-view's entry collection
        // at those indexes.
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryentity = subView.getModel().getEntryEntity("entryentity");
        if (isAjust){
            if (selectRows.length < 1){
                this.getView().showTipNotification(ResManager.loadKDString("请选中数据记录后再执行此操作。", "ExtDataStandingBookPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<DynamicObject> dynamicObjects = new ArrayList<>(selectRows.length);
            Arrays.stream(selectRows).forEach(s1 -> dynamicObjects.add(entryentity.get(s1)));
            // 过滤掉非IRpt/EIRpt 数据
            dynamicObjects.removeIf(d -> !StringUtils.equalsAny(d.getString("process"), "IRpt","EIRpt"));
            if (dynamicObjects.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("仅支持EIRpt/IRpt过程数据调整，请选中对应记录后再执行此操作。", "ExtDataStandingBookPlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            showParameter.setCustomParam("data", ObjectSerialUtil.toByteSerialized(dynamicObjects));
        }else {
            List<DynamicObject> dynamicObjects = new ArrayList<>(selectRows.length);
            Arrays.stream(selectRows).forEach(s1 -> dynamicObjects.add(entryentity.get(s1)));
            showParameter.setCustomParam("data", ObjectSerialUtil.toByteSerialized(dynamicObjects));
        }
        this.getView().showForm(showParameter);
    }


    /**
     * 重置F7选中值
     */
    private void resetF7Select() {
        // Clears the four dimensions and the three fixed multi-selects with their cached
        // selections. The model, extended model and dynamic fields are kept.
        this.getModel().setValue(SCENE, null);
        this.getModel().setValue(YEAR, null);
        this.getModel().setValue(PERIOD, null);
        this.getModel().setValue(CURRENCY, null);
        this.getModel().setValue(ENTITY, null);
        this.getModel().setValue(PROCESS, null);
        this.getModel().setValue(AUDIT, null);
        this.getPageCache().remove(ENTITY);
        this.getPageCache().remove(PROCESS);
        this.getPageCache().remove(AUDIT);
    }

    /**
     * 检查前置F7必录
     */
    private void checkF7MustInput() {
        IDataModel model = this.getModel();
        mustInputF7.forEach(p -> {
            // Text fields hold "" when emptied, so both null and the empty string count as
            // missing. The first missing field throws and stops the checks.
            if (model.getValue(p.p1) == null || "".equals(model.getValue(p.p1))) {
                throw new KDBizException(String.format(ResManager.loadKDString("请选择“%s”。", "ExtDataStandingBookPlugin_3", "fi-bcm-formplugin", new Object[0]), p.p2));
            }
        });
    }

    /**
     * 将按钮事件转发到查询结果页
     */
    private void sendMsg2ResultPage(String itemKey){
        // The result page receives the toolbar item key as the command and carries out refresh,
        // edit, save or export itself.
        CommandParam commandParam = new CommandParam("bcm_standingbook", "bcm_standingbook_result", itemKey, "");
        sendMsg(this.getView(), commandParam);
    }

    /**
     * 设置按钮可见性
     */
    private void setBtnVisible(String itemKey){
        boolean archived = isArchived();
        // Save is shown only right after edit on an unarchived period. Any other call, including
        // query or refresh, hides it.
        this.getView().setVisible(BTN_EDIT.equals(itemKey) && !archived,BTN_SAVE);
        // Edit, adjust and update stay visible only while the selected period is not archived.
        this.getView().setVisible((!archived),BTN_EDIT, BTN_ADJUST, BTN_UPDATE);//归档后编辑按钮不可用
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case MODEL:
                // Changing the model resets the dimension F7s and clears every fixed and dynamic
                // filter together with its cache, because they belong to the old model.
                propertyChangedModelUse(dimKeys);
                removeFixedF7ValueAndCache();
                removeDynamicF7ValueAndCache();
                break;
            case ENTITY:
            case PROCESS:
            case AUDIT:
                // Typing a field empty drops its cached selection, so query no longer sends
                // members the field no longer shows.
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    getPageCache().put(key,null);
                }
                break;
            case EXT_MODEL:
                // Dynamic fields of the previous extended model are cleared before the area is
                // rebuilt or emptied for the new one.
                removeDynamicF7ValueAndCache();
                if (newValue == null || StringUtils.isEmpty(newValue.toString())){
                    this.buildAreaByExtModel(null);
                }else {
                    this.buildAreaByExtModel(((DynamicObject) newValue).getLong("id"));
                }
                break;
            default:
                break;
        }
        if (dimKeys.contains(key)) {
            // Dimension fields are also passed to propertyChangedDimUse, so this runs after the
            // switch for those keys.
            propertyChangedDimUse(key, (DynamicObject) newValue,false, true);
        }

        // Emptying a dynamic field removes its cache entry, so getDynamicF7Values no longer
        // returns it.
        if (key.startsWith(F7_)
            && (newValue == null || StringUtils.isEmpty(newValue.toString()))) {
                getPageCache().remove(key);
            }
    }

    /**
     * 根据拓展模型动态生成拓展字段
     */
    private void buildAreaByExtModel(Long id){
        // Reuses the page stored on the view, or starts a new one if none exists.
        Page page = getPage(this.getView());
        if (page == null){
            page = new Page();
        }
        Area area = page.findAreaBySign(DIM_F7);
        if (id == null || StringUtils.isEmpty(id.toString())) {
            // With no extended model, the area keeps existing but its elements are removed and the
            // page is pushed back to the view.
            if (area != null) {
                area.getElementListList().clear();
                setPage(this.getView(), page);
                page.updatePage(this.getView());
            }
            return;
        }
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(id);
        if (area == null) {
            area = new Area(DIM_F7);
        }
        collectDimElement(area, extendsModel);
        // The page is left with this single area, which replaces any areas it held before.
        page.getAreaList().clear();
        page.addArea(area);

        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * 收集拓展模型的所有维度和拓展字段，根据拓展模型动态显示在筛选条件上
     */
    private void collectDimElement(Area area, ExtendsModel extendsModel){
        // Rebuilds the area from scratch. Dimension fields come first in the model's order with
        // signs "f7_<dim>". Extended fields follow with signs "f7_<field>@@<dim>".
        area.getElementListList().clear();
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        // Extended field numbers must be unique here, because Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, String> extFieldNumber2Name = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(f -> f.getExtField().getNumber(), f -> f.getExtField().getName()));
        List<String> allExtMemNums = extendsModel.getExtFieldEntry().stream().map(e -> e.getExtField().getNumber()).collect(Collectors.toList());
        // One call resolves the dimension for every extended member. Members without a result get
        // no filter field.
        Map<String, MultiF7Results> f7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(allExtMemNums, getModelId());
        if (!dimFieldEntry.isEmpty()){
            for (DimFieldEntry fieldEntry : dimFieldEntry) {
                String name = fieldEntry.getDimension().getName();
                String number = fieldEntry.getDimension().getNumber();
                TextEditElement dimEle = new TextEditElement(name, buildF7Sign(number, false), DimEntityNumEnum.getEntieyNumByNumber(number));
                setTextElementProperty(number, dimEle);
                area.addElement(dimEle);
            }
        }

        if (!f7ValueByExtMems.isEmpty()){
            //保证前端显示与拓展模型保持一致，这里转成LinkedHashMap
            LinkedHashMap<String, MultiF7Results> sortedMap = new LinkedHashMap<>(f7ValueByExtMems.size());
            // Walks the model's field order and keeps only resolved members, so the panel order
            // follows the extended model and not the returned map.
            allExtMemNums.forEach(num -> {
                if (f7ValueByExtMems.containsKey(num)){
                    sortedMap.put(num, f7ValueByExtMems.get(num));
                }
            });
            Set<Map.Entry<String, MultiF7Results>> entries = sortedMap.entrySet();
            for (Map.Entry<String, MultiF7Results> entry : entries) {
                String name = extFieldNumber2Name.get(entry.getKey());
                String number = entry.getKey();
                // Building the sign for an extended field calls findDimNumberByExtField, which
                // reloads the extended model for each field.
                TextEditElement dimEle = new TextEditElement(name, buildF7Sign(number, true), DimEntityNumEnum.getEntieyNumByNumber(number));
                setTextElementProperty(number, dimEle);
                area.addElement(dimEle);
            }
        }

    }

    /**
     * Applies the shared look of every dynamic filter field: number, vertical label at full width,
     * left-aligned 12px text, 12% width, light background, and right and bottom margins.
     */
    private void setTextElementProperty(String number, TextEditElement dimEle){
        dimEle.setNumber(number);
        dimEle.setLabelDirection("v");
        dimEle.setLabelWidth(new LocaleString("100%"));
        dimEle.setFieldTextAlign("left");
        dimEle.setFontSize(12);
        dimEle.setWidth(new LocaleString("12%"));
        dimEle.setBackColor("#fafafa");
        Margin margin = new Margin();
        margin.setRight("30px");
        margin.setBottom("10px");
        Style style = new Style();
        style.setMargin(margin);
        dimEle.setStyle(style);
    }

    /**
     * 动态生成f7控件的sign
     * @param number 维度和拓展字段number
     * @param isLinkField 拓展字段
     * @return 小写的sign
     */
    private String buildF7Sign(String number, boolean isLinkField){
        // Lower-casing with Locale.ROOT gives locale-independent keys. Example: field "ExtA"
        // resolved to dimension "DimB" gives "f7_exta@@dimb".
        if (isLinkField){//拓展字段类型的，拼接拓展字段number和对应维度number
            String dimNumber = findDimNumberByExtField(number);
            return (F7_ + number + LINK_FIELD_SYMBOL + dimNumber).toLowerCase(Locale.ROOT);
        }
        return (F7_ + number).toLowerCase(Locale.ROOT);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Dynamic keys have no control in the form metadata, so a TextEdit is built on demand and
        // bound to this model and view. Registering this plugin as its click listener routes its
        // clicks to click and then showMulTiF7.
        if (key.startsWith(F7_)){
            TextEdit edit = new TextEdit();
            edit.setKey(e.getKey());
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }

    /**
     * 查询拓展字段数据情况
     */
    private void query() {
        try {
            // Without an extended model the query silently does nothing, and the
            // "standing_book_child" marker stays as it was.
            if (getModel().getValue(EXT_MODEL) == null) {
                return;//当前没有选中拓展模型不执行
            }

            Long id = ((DynamicObject) getModel().getValue(EXT_MODEL)).getLong("id");
            Map<String, String[]> f7ValueMap = getDimeF7NumberMap();
            FormShowParameter showParameter = new FormShowParameter();
            // The result page id comes from the page pool for the result form and is reused as the
            // marker below and as the page to show.
            String pageId = getPageIdAndCache(getPageCache(),"bcm_standingbook_result",true);
            showParameter.setPageId(pageId);
            showParameter.setFormId("bcm_standingbook_result");
            showParameter.setCustomParam(cache_extModelId, id);
            showParameter.setCustomParam("f7ValueMap", ObjectSerialUtil.toByteSerialized(f7ValueMap));//维度对应的number
            // The fixed selections are passed as the JSON strings closedCallBack cached, or null
            // when nothing was chosen. Audit trail is passed under "audit".
            showParameter.setCustomParam(ENTITY, getPageCache().get(ENTITY));
            showParameter.setCustomParam(PROCESS, getPageCache().get(PROCESS));
            showParameter.setCustomParam("audit", getPageCache().get(AUDIT));
            // Dynamic selections travel under the key "f7_", as a serialized map from each field
            // key to its cached JSON.
            showParameter.setCustomParam(F7_, ObjectSerialUtil.toByteSerialized(getDynamicF7Values()));//拓展f7 key,value 动态字段设置的值
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("result");

            // Written before showForm, so a failure while showing still leaves the marker set.
            this.getPageCache().put("standing_book_child", pageId);//用作查询后再点编辑按钮的校验
            this.getView().showForm(showParameter);
            // Cached as a string for openPage, which reads it back with LongUtil.toLong.
            this.getView().getPageCache().put(cache_extModelId, id.toString());
        } catch (Exception e) {
            log.error("standingBook query failed:",e);
            this.getView().showTipNotification(ResManager.loadKDString("查询异常，请联系管理员查看日志。", "ExtDataStandingBookPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private Map<String, String> getDynamicF7Values(){
        Map<String, String> map = new HashMap<>(8);
        // Copies every cache entry whose key starts with "f7_", i.e. the JSON written by
        // closedCallBack for dynamic fields.
        this.getView().getPageCache().getAll().forEach((key,value) -> {
            if (key.startsWith(F7_)){
                map.put(key, value);
            }
        });
        return map;
    }

    private void removeFixedF7ValueAndCache(){
        // Clears the fixed selections from both the cache and the fields, then empties the
        // extended model field.
        List<String> removeKey = Arrays.asList(ENTITY, PROCESS, AUDIT);
        this.getView().getPageCache().batchRemove(removeKey);
        removeKey.forEach(k -> getModel().setValue(k, null));

        getModel().setValue(EXT_MODEL, null);
    }
    private void removeDynamicF7ValueAndCache(){
        // Keys are collected first and removed in one batch call, after which the matching fields
        // are cleared.
        List<String> removeKey = new ArrayList<>(10);
        this.getView().getPageCache().getAll().forEach((key,value) -> {
            if (key.startsWith(F7_)){
                removeKey.add(key);
            }
        });
        if (!removeKey.isEmpty()){
            this.getView().getPageCache().batchRemove(removeKey);
            removeKey.forEach(k -> getModel().setValue(k, null));
        }
    }

    private Map<String,String[]> getDimeF7NumberMap(){
        // Keys are the capitalized dimension names, each holding a single number, e.g. "Year" to
        // one year number. Dimensions left empty are simply absent.
        HashMap<String, String[]> map = new HashMap<>();
        if (getModel().getValue(SCENE) != null)
            map.put("Scenario", new String[]{((DynamicObject) getModel().getValue(SCENE)).getString("number")});
        if (getModel().getValue(YEAR) != null)
            map.put("Year", new String[]{((DynamicObject) getModel().getValue(YEAR)).getString("number")});
        if (getModel().getValue(PERIOD) != null)
            map.put("Period", new String[]{((DynamicObject) getModel().getValue(PERIOD)).getString("number")});
        if (getModel().getValue(CURRENCY) != null)
            map.put("Currency", new String[]{((DynamicObject) getModel().getValue(CURRENCY)).getString("number")});
        return map;
    }

    /**
     * 校验情景财年期间是否已归档
     * @return true 归档
     */
    private boolean isArchived(){
        Map<String, String[]> f7ValueMap = getDimeF7NumberMap();
        // A dimension absent from the map or with an empty array becomes "", which skips the
        // archive lookup.
        String sceneNum = f7ValueMap.get("Scenario") == null || f7ValueMap.get("Scenario").length <= 0 ? "" : f7ValueMap.get("Scenario")[0];
        String yearNum = f7ValueMap.get("Year") == null || f7ValueMap.get("Year").length <= 0 ? "" : f7ValueMap.get("Year")[0];
        String periodNum = f7ValueMap.get("Period") == null || f7ValueMap.get("Period").length <= 0 ? "" : f7ValueMap.get("Period")[0];
        // Archiving is checked only when scenario, year and period are all set. Currency does not
        // take part.
        if (StringUtils.isNotEmpty(sceneNum) && StringUtils.isNotEmpty(yearNum) && StringUtils.isNotEmpty(periodNum)){
            return LockScopeServiceHelper.isExistArchiving(getModelId(), sceneNum, yearNum, periodNum);
        }
        return false; //情景、财年或期间缺失时直接返回false
    }
}
