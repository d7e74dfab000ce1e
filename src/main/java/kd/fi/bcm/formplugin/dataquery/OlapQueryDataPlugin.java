/*
 * Drives a multidimensional query page: once a model is chosen, it builds one multi-select member
 * field per dimension of that model and collects member ranges through modal selection forms. It
 * then either runs the query into a result tab, calls a chosen cube function whose text goes to
 * the info area, or exports the result grid to an Excel file. Each field's selected range is a
 * DimensionScope kept in a map keyed by field sign, serialized into the page cache under
 * f7MapCACHEKEY. Every handler that changes a range deserializes the map, mutates it and writes it
 * back, so that map must exist (built by createMutiF7) before the fields, reset, query or close
 * callbacks use it.
 */
package kd.fi.bcm.formplugin.dataquery;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.intergration.util.EADataPushUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description：多维主界面插件
 */
public class OlapQueryDataPlugin extends MainQueryPlugin implements AfterF7SelectListener {
    /**
     * Dimension numbers whose generated member field is marked must-input in createMutiF7.
     */
    private final static List<String> MUSTINPUT = Arrays.asList("Entity","Account","Scenario","Year","Period");
    private static final String ISMANAGER = "ISMANAGER";
    private static final String PARENTFORMID = "parentFormId";

    /**
     * Page-cache key of the serialized map from field sign to DimensionScope; read and rewritten
     * by click, closedCallBack, resetOlapPage, beforePropertyChanged and the query button.
     */
    private static final String f7MapCACHEKEY = "f7MapCacheKey";
    /**
     * Prefix of every generated dimension field key: the sign is this prefix plus the lower-cased
     * dimension number, e.g. "Entity" gives "mutilentity".
     */
    private static final String SING_PREFIX = "mutil";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("toolbarap");
        addClickListeners("excute");
        // Dimensions come from the cached list, so only dimensions already cached when listeners
        // are registered get a click listener on their generated field.
        getAllDimensions().stream().forEach(dimension -> {
            addClickListeners(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH));
        });

    }
    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // Only the model picker is adjusted: it receives ISMANAGER, worked out from the
        // application type and the parent form id, which stays empty when the page was opened
        // without a parentFormId custom parameter.
        if ("model".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String billFormId = "";
            if (getView() != null && getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
                billFormId = (String) getView().getFormShowParameter().getCustomParam(PARENTFORMID);
            }
            ApplicationTypeEnum sign = ModelUtil.queryApp(getView());
            showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(sign, billFormId));

        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // A null input value means nothing was picked, so the view keeps its current value;
        // otherwise the picked object is copied from the editor's own model into the view model
        // and the field is redrawn.
        if (evt.getInputValue() != null) {
            BasedataEdit source = (BasedataEdit) evt.getSource();
            String f7Name = source.getFieldKey();
            DynamicObject org = source.getModel().getDataEntity().getDynamicObject(f7Name);
            this.getView().getModel().setValue(f7Name, org);
            this.getView().updateView(f7Name);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the function combo with the two lock-scope queries and the factor query;
        // getFunctionResult sends every other value, including "getFactors", through the
        // custom-function branch.
        ComboEdit edit=(ComboEdit) this.getControl("function");
        if(edit != null){
            List<ComboItem> items=new ArrayList<>();
            items.add(new ComboItem( new LocaleString(ResManager.loadKDString("查询因子", "OlapQueryDataPlugin_0",
                    "fi-bcm-formplugin", new Object[0])),"getFactors"));
            items.add(new ComboItem( new LocaleString(ResManager.loadKDString("查询锁定范围名称", "OlapQueryDataPlugin_8",
                    "fi-bcm-formplugin", new Object[0])),"getCubeDataLockRuleNames"));
            items.add(new ComboItem( new LocaleString(ResManager.loadKDString("查询锁定范围明细", "OlapQueryDataPlugin_9",
                    "fi-bcm-formplugin", new Object[0])),"getCubeDataLockRule"));
            edit.setComboItems(items);
        }
        // Starts with the condition area and the measure options folded and hidden; they open only
        // after createF7Area has built the dimension fields.
        foldConditonAdv(false);
        //结果区折叠
        AdvContainer containerResult = (AdvContainer)this.getControl("advconap1");
        containerResult.setCollapse(true);
        // A model id passed by the caller wins; a missing or zero one falls back to the user's
        // remembered model, and when both are absent or zero no fields are built.
        Object modelId = this.getView().getFormShowParameter().getCustomParam("model_id");
        if( modelId == null || modelId.equals(0)){
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model");
        }
        if( modelId != null && !modelId.equals(0)){
            this.getModel().setValue("model", modelId);
            // The fields must exist before KEY_MODEL_ID is cached so later handlers find both the
            // page and the scope map in place.
            createF7Area();
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The execute button checks model and function before calling, and returns so the
        // member-field handling below never runs for it.
        if ("excute".equals(key)) {
            if (getModel().getValue("model") == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "OlapQueryDataPlugin_1",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (getModel().getValue("function") == null) {
                getView().showTipNotification(ResManager.loadKDString("“方法”不能为空。", "OlapQueryDataPlugin_11",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            setMsg(getFunctionResult());
            return;
        }
        //多选f7 打开成员选择
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(key);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                String number = ((TextEditElement) c).getNumber();
                DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getModelId(), number);
                //非公司维度使用统一的成员选择列表
                FormShowParameter para = new FormShowParameter();
                // Intercompany gets its own selection form; all other dimensions share the base
                // multi-member form, told which dimension by its dseq.
                if (number.equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                    para.setFormId("bcm_mulmemberf7_tem_ic");
                }else {
                    para.setFormId("bcm_mulmemberf7base_tem");
                }
                para.getOpenStyle().setShowType(ShowType.Modal);
                getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                Map<String, Object> params = new HashMap<>();
                params.put("dimension", dim.getInt("dseq") + "");
                params.put("sign", key);

                // Hands the selection form the members currently held for this sign, taken from
                // the cached scope map and serialized to JSON under the sign itself.
                params.put(key, SerializationUtils.toJsonString(((Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY))).get(key).getdimMembers()));

                para.setCustomParams(params);
                para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ConvertDiffRangePlugin_11",
                        "fi-bcm-formplugin", new Object[0]), dim.getString("name")));

                // The sign is the callback action id, which lets closedCallBack find the same
                // element and scope when the form closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                para.setCloseCallBack(closeCallBack);
                this.getView().showForm(para);

            }
        }

    }
    //功能查询 锁定范围等
    private String getFunctionResult() {
        // Reads the parameter and function texts; lock-scope names need no parameter, while the
        // detail query and every custom function reject a blank one with a business exception
        // before calling the OLAP service.
        String param = getModel().getValue("param").toString();
        String function = getModel().getValue("function").toString();
        String result = null;
        switch (function) {
            case "getCubeDataLockRuleNames":
                //查询锁定范围名称
                result = OlapServiceHelper.queryLockScope(getModelNumber());
                break;
            case "getCubeDataLockRule":
                //查询锁定范围明细
                if (StringUtils.isBlank(param)) {
                    throw new KDBizException(ResManager.loadKDString("参数不能为空。", "OlapQueryDataPlugin_10",
                            "fi-bcm-formplugin", new Object[0]));
                }
                result = OlapServiceHelper.queryLockScopeDetail(getModelNumber(),param);
                break;
            default:
                if (StringUtils.isBlank(param)) {
                    throw new KDBizException(ResManager.loadKDString("参数不能为空。", "OlapQueryDataPlugin_10",
                            "fi-bcm-formplugin", new Object[0]));
                }
                result = OlapServiceHelper.excuteCustomFunction(getModelNumber(),function,param);
                break;
        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "model":
                // Clearing the model is refused: the old value is written back and a tip shown. A
                // new value rebuilds every dimension field, and the user's model choice is saved
                // in both cases.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null) {
                    this.setValue("model", e.getChangeSet()[0].getOldValue());
                    getView().showTipNotification(ResManager.loadKDString("请填写体系值。", "OlapQueryDataPlugin_2",
                            "fi-bcm-formplugin", new Object[0]));
                }else{
                    createF7Area();
                }
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), String.valueOf(getModelId()));
                break;
            case "measures":
                String measures = (String)this.getModel().getValue("measures");
                // The check is a substring test on the measures value, so a value containing the
                // lock or source field forces exclusion of dynamic data on and locks the checkbox;
                // any other value unlocks it without changing its value.
                if(measures != null && (measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())||measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField()))) {
                    this.getModel().setValue("excludedynadata", true);
                    this.getView().setEnable(false,new String[]{"excludedynadata"});
                }else {
                    this.getView().setEnable(true,new String[]{"excludedynadata"});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the model's dimensions in dseq order as number and name pairs, caches them, builds one
     * field per dimension, opens the condition area and then clears all ranges; the reset depends
     * on the scope map createMutiF7 has just written.
     */
    private void createF7Area(){
        QFilter qFilter=new QFilter("model", "=", getModelId());
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_dimension", "number,name", new QFilter[]{qFilter}, "dseq asc");

        List<Pair<String, String>> dimensions = new ArrayList<>(10);
        cols.forEach(p -> dimensions.add(Pair.onePair(p.getString("number"), p.getString("name"))));

        autoInCache("dimensions", dimensions);

        createMutiF7("flex_scrcondition", dimensions);

        foldConditonAdv(true);

        resetOlapPage();
    }


    /**
     * Builds one text element per dimension, labelled with the dimension name and keyed by its
     * sign, with an empty DimensionScope for the same sign; the whole scope map is serialized in
     * one go after the loop, so every sign starts empty.
     */
    private void createMutiF7(String areaidentity, List<Pair<String, String>> dimensions) {
        Area area = new Area(areaidentity);
        Map<String, String> sign2DimNumber = new HashMap<>(8);
        Map<String, DimensionScope> f7DimModels = new HashMap<>(8);
        long modelId = getModelId();
        SchemeContext schemeContext = new SchemeContext(modelId);
        dimensions.stream().forEach(p -> {
            String sign = SING_PREFIX + p.p1.toLowerCase(Locale.ENGLISH);
            f7DimModels.put(sign,new DimensionScope(String.valueOf(modelId), schemeContext.getDimensionByNumber(p.p1)));
            sign2DimNumber.put(sign, p.p1);
            TextEditElement element = new TextEditElement(p.p2, sign, DimensionServiceHelper.getDimMembEntityNumByDimNum(p.p1));
            Style style = element.getStyle();
            Margin margin = new Margin();
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            // Entity, Account, Scenario, Year and Period are matched by exact dimension number, so
            // their fields are flagged must-input.
            if (MUSTINPUT.contains(p.p1)){
                element.setMustInput(true);
            }
            element.setNumber(p.p1);
            area.addElement(element);
        });

        getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        Page page = new Page();
        page.addArea(area);
        // The page is stored for the view before it is rendered, since click and closedCallBack
        // look elements up through getPage.
        setPage(getView(), page);
        page.updatePage(this.getView());

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_query"://查询
            // Query and refresh share one path that builds a fresh parameter map from the current
            // member ranges and opens a new result tab.
            case "btn_refresh":
                 {
                    if (getValue("model") == null) {
                        throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "OlapQueryDataPlugin_1",
                                "fi-bcm-formplugin", new Object[0]));
                    }
                    long modelId = getModelId();
                    List<Pair<String, String>> dimensions = getAllDimensions();
                    //获得体系下所有的维度信息，用于维度下成员的查询
                    Map<String, DynamicObject> dimDyMaps = MemberReader.getDimDyoByModelId(modelId);
                    Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
                    // A one-element array stands in for a boolean the lambda below can set, since
                    // captured locals must be effectively final.
                    final boolean[] flag = {Boolean.FALSE};
                    // Keys are "number=name" per dimension and values are the resolved member
                    // numbers; two dimensions giving the same key would make toMap throw
                    // IllegalStateException.
                    Map<String, Object> paramValues = dimensions.stream().collect(Collectors.toMap(dimension -> String.format("%s=%s", dimension.p1, dimension.p2), dimension -> {
                        Set<String> numbers = f7DimModels.get(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH)).getResolveScopes();

                        Set<Long> ids= f7DimModels.get(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH)).getResolveScopeIds();
                        // The permission filter runs only for dimensions with selected members,
                        // and it drops unpermitted members from the ids and numbers it is given;
                        // any removal raises the flag for the tip below.
                        if(CollectionUtils.isNotEmpty(numbers) && filterNoPermMembers(ids, numbers, dimDyMaps, dimension.p1,modelId)) {
                            flag[0] = Boolean.TRUE;
                        }
                        //添加公司的父级公司的筛选， 后台由于公司无法判断父子级的关系， 所以需要传递父子级关系
                        if ("Entity".equals(dimension.p1)) {
                            QFilter qf = new QFilter("model", "=", modelId);
                            qf.and(new QFilter("parent.number", "in", numbers)
                                    .or("number", "in", numbers));
                            qf.and("status", "!=", StatusEnum.TempSave.toString());//增加去掉暂存状态
                            QueryServiceHelper.query("bcm_entitymembertree", "parent.number, number", qf.toArray())
                                    .forEach(e -> {
                                        String parNumber=e.getString("parent.number");
                                        if (StringUtils.isNotEmpty(parNumber)) {
                                            numbers.add(e.getString("parent.number") + "_" + e.getString("number"));
                                        }
                                    });
                        }
                        return numbers;
                    }));
                    if (flag[0]) {
                        getView().showTipNotification(ResManager.loadKDString("已过滤无权限的下级成员。", "OlapQueryDataPlugin_7",
                                "fi-bcm-formplugin", new Object[0]));
                    }

                    //如果“业务单位”中选择部分或全部公司，且“主表选项”中选择了科目含义“DC”或“EC“，后台自动增加“金额“栏位的”主表单位“中的“公允货币”或“企业合并货币”为查询条件
                    replaceDCAndECOfOrgs(paramValues,modelId);

                    //把模型也添加到参数中
                    paramValues.put("model", getModelNumber());
                    // Fixed option keys are added after the dimension keys; dimensionKey keeps the
                    // dimension numbers in the cached order.
                    paramValues.put("excludeDynaData",getModel().getValue("excludedynadata"));
                    paramValues.put("includeCalType",getModel().getValue("includecaltype"));
                    paramValues.put("excludeNullData",getModel().getValue("excludeNullData"));
                    paramValues.put("measures",getModel().getValue("measures"));
                    List<String> dimensionKey=new ArrayList<>(10);
                    dimensions.forEach(p->{
                        dimensionKey.add(p.p1);
                    });
                    paramValues.put("dimensionKey",dimensionKey);
                    // Clears the previous OLAP run first; the new tab key is the hash of a random
                    // UUID, so repeated queries get distinct tabs, and the tab manager is cached
                    // again so export can find the latest tab.
                    getQueryDataTabManger().resetOlapExcute(getView());
                    getQueryDataTabManger().addOlapQueryDataTabInfo(String.valueOf(UUID.randomUUID().hashCode()), ResManager.loadKDString("多维查询结果", "OlapQueryDataPlugin_3",
                            "fi-bcm-formplugin", new Object[0]), paramValues).showTabView(getView());

                    cacheQueryDataTabManger();
                    //查询完成  结果区展开
                    AdvContainer container = (AdvContainer)this.getControl("advconap1");
                    container.setCollapse(false);
                    break;
                }
            case "btn_reset": {//重设

                // Reset needs a model because resetOlapPage reads the dimensions and the scope map
                // that exist only after a model was chosen.
                Object model = getModel().getValue("model");
                if (Objects.isNull(model)) {
                    getView().showTipNotification(ResManager.loadKDString("请填写体系值。", "OlapQueryDataPlugin_2",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                resetOlapPage();
                break;
            }
            case "btn_export":
                getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7",
                        "fi-bcm-formplugin", new Object[0])));
                // The finally block removes the loading mask on every path, including the "run a
                // query first" and "no data" exceptions.
                try {
                    if (getQueryDataTabManger().getQueryDataTabs() == null) {
                        throw new KDBizException(ResManager.loadKDString("请先执行查询", "OlapQueryDataPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    }

                    // The export reads the latest result tab's own view: its entry rows supply the
                    // data and its cached column names, which are both the header texts and the
                    // property names read from each row.
                    String resultPageId = getQueryDataTabManger().getQueryDataTabs().getTabKey();

                    IFormView resultView = getView().getMainView().getView(resultPageId);
                    IDataModel resultModel = resultView.getModel();

                    String colNameCache = resultView.getPageCache().get("colNames");
                    if (StringUtil.isEmptyString(colNameCache)) {
                        throw new KDBizException(ResManager.loadKDString("请先执行查询", "OlapQueryDataPlugin_5", "fi-bcm-formplugin", new Object[0]));

                    }

                    List<String> colName = (List<String>) ObjectSerialUtil.deSerializedBytes(colNameCache);
                    DynamicObjectCollection exportData = resultModel.getEntryEntity("entryentity");

                    String url = handleExportData(exportData, colName);

                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
                        // Downloads only when a non-empty file url came back, then records the
                        // export in the multi-language operation log.
                        this.downloadFile(url, "bcm_query_mainpage", "47150e89000000ac");
                    }

                    //打印日志
                    OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("查询多维数据", "OlapQueryDataPlugin_12",
                            "fi-bcm-formplugin", "queryOlapData");

                    OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("导出成功", "OlapQueryDataPlugin_13",
                            "fi-bcm-formplugin", null);

                    writeMultiLangLog(opName, opDes);
                } finally {
                    getView().hideLoading();
                }
                break;
            default:
                break;
        }
    }

    //过滤没有权限的成员
    private boolean filterNoPermMembers(Set<Long> ids, Set<String> numbers, Map<String, DynamicObject> dimDyMaps, String dimNum, long modelId) {
        // Resolves the dimension's id and member entity, then keeps only cached members whose id
        // is among the selected ids; if any selected id is missing from the cache the sizes differ
        // and the query stops with an exception.
        DynamicObject dynamicObject = dimDyMaps.get(dimNum);
        if (dynamicObject == null) throw new KDBizException("the dimension is not found");
        long dimId = dynamicObject.getLong("id");
        String entityName = dynamicObject.getString("membermodel");
        List<IDNumberTreeNode> members = MemberReader.getAllNodeFromCache(entityName, modelId).values().stream().filter(x -> ids.contains(x.getId())).collect(Collectors.toList());
        Map<Long, String> id2Nums = members.stream().collect(Collectors.toMap(x -> x.getId(), y -> y.getNumber()));
        if (id2Nums.size() != ids.size()) throw new KDBizException("the member ids size not equal numbers size");
        // The parent-to-child map covers only the selected members and is handed to the permission
        // check for each member.
        Map<Long, List<Long>> relationMap = buildPCRelation(members);
        int formerSize = ids.size();
        delNoPermMember(id2Nums, relationMap, ids, numbers, modelId, dimId);
        // Returns true when at least one id was removed, e.g. five selected ids with two denied
        // leaves three and gives true.
        if (ids.size() != formerSize) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void delNoPermMember(Map<Long, String> id2Nums, Map<Long, List<Long>> relationMap, Set<Long> ids, Set<String> numbers, long modelId, long dimId) {
        // Admins skip the check entirely and keep every member.
        PermissionService service = PermissionServiceImpl.getInstance(modelId);
        if (service.isAdmin()){
            return;
        }
        Iterator<Map.Entry<Long, String>> iterator = id2Nums.entrySet().iterator();
        // Removing through the iterator keeps the walk over id2Nums valid while denied members are
        // also dropped from the caller's ids and numbers sets.
        while (iterator.hasNext()) {
            Map.Entry<Long, String> next = iterator.next();
            Long memId = next.getKey();
            String memNum = next.getValue();
            if (!service.memberCanShow(dimId, memId, relationMap)) {
                iterator.remove();
                ids.remove(memId);
                numbers.remove(memNum);
            }
        }
    }



    /**
     * Groups children under their parent id; members without a parent or whose parent was not
     * found are roots and add no entry, so parents are keyed even when they were not selected.
     */
    private Map<Long,  List<Long>> buildPCRelation(List<IDNumberTreeNode> members) {
        Map<Long, List<Long>> relationMap = new HashMap<>();
        members.forEach(p -> {
            long id = p.getId();
            IDNumberTreeNode parent = p.getParent();
            if(parent == null || parent == IDNumberTreeNode.NotFoundTreeNode) {
                return;
            }

            long parentId = parent.getId();
            if(relationMap.get(parentId) != null){
                relationMap.get(parentId).add(id);
            }else{
                List<Long> children =new ArrayList<>();
                children.add(id);
                relationMap.put(parentId,children);
            }
        });

        return relationMap;
    }




    /**
     * True opens the condition area, shows the measure options, resets exclusion of dynamic data
     * to false and rebuilds the measures combo; false only collapses and hides them.
     */
    private void foldConditonAdv(boolean flag) {
        AdvContainer containerCondition = (AdvContainer)this.getControl("advconap");
        if (flag) {
            containerCondition.setCollapse(false);
            this.getView().setVisible(true, new String[] {"measures","excludedynadata", "includecaltype", "excludenulldata"});
            this.getModel().setValue("excludedynadata", false);
            setCombo();
        } else {
            containerCondition.setCollapse(true);
            this.getView().setVisible(false, new String[] {"measures","excludedynadata", "includecaltype", "excludenulldata"});
        }
    }

    private void setCombo() {
        // Offers only measure fields the OLAP service accepts for this model's number, makes the
        // combo required and preselects the money field.
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("measures");
        List<ComboItem> items = new ArrayList<>(16);
        for (FacTabFieldDefEnum m : FacTabFieldDefEnum.values()) {
            String field = m.getField();
            if(OlapServiceHelper.checkMeasure(modelNum,field)) {
                items.add(new ComboItem(new LocaleString(field), field));
            }
        }
        comboEdit.setComboItems(items);
        comboEdit.setMustInput(true);
        this.getModel().setValue("measures", FacTabFieldDefEnum.FIELD_MONEY.getField());
    }




    @Override
    protected void setMsg(String msg) {
        this.setValue("infomationtextarea", msg);
    }

    /**
     * Clears every dimension field between beginInit and endInit, then empties each cached
     * DimensionScope and writes the map back so the shown fields and the cached ranges both end
     * empty.
     */
    @Override
    public void resetOlapPage() {
        super.resetOlapPage();
        getModel().beginInit();
        getAllDimensions().stream().forEach(dimension -> {
            setValue(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH), null);
        });

        getModel().endInit();
        // Assumes the scope map is already cached, which createF7Area guarantees by building the
        // fields before calling this.
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
        f7DimModels.forEach((k,v) ->{
            v.clear();
        });
        getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        this.getView().updateView("flex_scrcondition");
    }


    /**
     * Returns the dimension pairs cached under "dimensions", or an empty list when nothing is
     * cached yet, such as before any model is chosen.
     */
    private List<Pair<String, String>> getAllDimensions() {
        List<Pair<String, String>> dimensions = new ArrayList<>(10);
        String dimensionCache = queryDataTabMangerCache.get("dimensions");
        if (StringUtils.isNotEmpty(dimensionCache)) {
            dimensions = (List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(dimensionCache);
        }
        return dimensions;
    }

    @Override
    public void beforeBindData(EventObject e) {
		// With SQL hidden the page switches to the first tab without navigation; otherwise a login
		// check form opens first and its result arrives in closedCallBack.
		if (isHideSql()) {
			hideSqlTabAndOlapItem();
		} else {
			showLoginView();
		}
	}

    /**
     * 隐藏多维模式
     */
	private void hideSqlTabAndOlapItem() {
		this.getModel().setValue("combofield", "0");
		this.getView().setVisible(false, new String[] {"olapmethod"});
		// Passes hideNav through a control-metadata update so the tab strip loses its navigation
		// before tabpageap1 is activated.
		this.getView().updateControlMetadata("tabap", new HashMap<String, Object>(16) {
			{
				put("hideNav", true);
			}
		});
		Tab tab = (Tab) this.getControl("tabap");
		tab.activeTab("tabpageap1");
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);

        String key = cb.getActionId();
        // A callback whose action id matches a member field comes from the member selection form;
        // anything else is the login check opened with the "status" action id.
        Element c = getPage(getView()) == null ? null : getPage(getView()).findElementBySign(key);
        if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            // No returned rows and no "okbtn" thread-cache entry means the form was dismissed, so
            // the current range is kept unchanged.
            if (doc == null && ThreadCache.get("okbtn") == null) return;
            Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
            DimensionScope dimScope = f7DimModels.get(key);
            dimScope.clear();
            // Otherwise the range is rebuilt from scratch: no rows clears the field, and each
            // returned row adds its member id from column 4 with the scope type from column 5, the
            // field showing the scope's text.
            if (doc == null || doc.size() == 0) {
                getModel().setValue(key, "");
            } else {
                for (DynamicObject dyn : doc) {
                    long id = dyn.getLong(4);
                    int scope = dyn.getInt(5);
                    dimScope.addDimeMemRange(id, scope);
                    getModel().setValue(key, dimScope.toString());
                }


            }
            // The modified map is written back, since the deserialized copy is what was changed.
            getPageCache().put(f7MapCACHEKEY,  toByteSerialized(f7DimModels));


        } else {
            Map<String, String> map = (Map<String, String>) cb.getReturnData();
            // A status of "ok" selects mode "0"; any other result, including a missing map, closes
            // this page.
            if (map != null && "ok".equals(map.get("status"))) {
                this.getModel().setValue("combofield", "0");
            } else {
                getView().close();
            }
        }
    }

    /**
     * Opens the login check modally; its result comes back to closedCallBack under the action id
     * "status".
     */
    public void showLoginView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_query_checklogin");
        showParameter.setCloseCallBack(new CloseCallBack(this, "status"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    public String handleExportData(DynamicObjectCollection toExportData, List<String> headerList) {
        // Empty or null data stops the export with a business exception before any workbook is
        // created.
        if (toExportData == null || toExportData.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据", "OlapQueryDataPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
        }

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
            // Header cells use a centered, thin-bordered style with colour index zero for fill and
            // bottom border; data cells use a plain left-aligned style.
            short s = 0;
            headerStyle.setFillForegroundColor(s);
            headerStyle.setBottomBorderColor(s);
            headerStyle.setLocked(true);

            XSSFSheet xssfSheet = workBook.createSheet();
            int rowNum = 0;

            // Row 0 holds the headers in list order, so column i of every data row matches header
            // i.
            XSSFRow headerRow1 = xssfSheet.createRow(rowNum);

            for (int i = 0; i < headerList.size(); i++) {
                XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headerList.get(i));
                cell.setCellStyle(headerStyle);
            }

            rowNum++;
            // Each entry becomes one sheet row starting at row 1, with its values read by header
            // name and written as text.
            for (DynamicObject rowData : toExportData) {
                List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                for (int i = 0; i < headerList.size(); i++) {
                    row.add(rowData.get(headerList.get(i)));
                }
                XSSFRow xssfRow = xssfSheet.createRow(rowNum);
                for (int j = 0; j < row.size(); j++) {
                    XSSFCell cell = xssfRow.createCell(j);
                    cell.setCellValue((String) row.get(j));
                    cell.setCellStyle(style);

                }
                ++rowNum;
            }

            // The workbook is written to a file whose url is returned, and try-with-resources
            // closes it; an IOException becomes a system-error KDException.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("查询结果", "SqlQueryResultPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * Runs for every property change; an empty or null new value removes the page-cache entry
     * under that field name and replaces that field's scope with a fresh one.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();

        //清理f7的时候，重置维度成员范围为空
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            getPageCache().remove(name);

            String f7Map=getPageCache().get(f7MapCACHEKEY);
            if(StringUtils.isNotEmpty(f7Map)) {
                Map<String, DimensionScope> stringDimensionScopeMap = (Map<String, DimensionScope>) deSerializedBytes(f7Map);
                long modelId = this.getModelId();
                SchemeContext schemeContext = new SchemeContext(modelId);
                // Drops the five characters of the "mutil" prefix, leaving the lower-cased
                // dimension number the sign was built from, e.g. "mutilentity" gives "entity".
                String entitySign = name.substring(5);
                stringDimensionScopeMap.put(name,new DimensionScope(String.valueOf(modelId), schemeContext.getDimensionByNumber(entitySign)));
                getPageCache().put(f7MapCACHEKEY, toByteSerialized(stringDimensionScopeMap));
            }
        }
    }

    //替换attribute中公司下的公允货币或者企业合并货币
    private void replaceDCAndECOfOrgs(Map<String, Object> resultMap, long modelId) {
        // Keys are "number=name", so each dimension is located by a substring match on the key and
        // the first match is used; any missing piece ends the method without changes.
        if(resultMap == null || resultMap.size() == 0 || modelId == 0L ) return;
        Set<String> dimKeys = resultMap.keySet();
        Optional<String> curKeyOp = dimKeys.stream().filter(x -> x.contains("Currency")).findFirst();
        if(!curKeyOp.isPresent()) return;
        Object curNumsObj = resultMap.get(curKeyOp.get());
        if(curNumsObj == null) return;

        Set<String> curNums = (Set<String>) curNumsObj;
        if(curNums.size() == 0) return;
        // Acts only when the selected currencies include DC or EC.
        if(!curNums.contains("DC") && !curNums.contains("EC")) return;

        Optional<String> entKeyOp = dimKeys.stream().filter(x -> x.contains("Entity")).findFirst();
        if(!entKeyOp.isPresent()) return;
        Object entNumsObj = resultMap.get(entKeyOp.get());
        if(entNumsObj == null) return;

        Optional<String> proKeyOp = dimKeys.stream().filter(x -> x.contains("Process")).findFirst();
        if(!proKeyOp.isPresent())return;
        Object proNumsObj = resultMap.get(proKeyOp.get());
        Set<String> proNums;
        // An empty or missing Process selection is widened to every process member number cached
        // for the model before the currencies are analysed against the selected entities.
        if(proNumsObj == null || ((Set<String>)proNumsObj).size() == 0) {
            proNums = MemberReader.getAllNodeFromCache("bcm_processmembertree", modelId).values().stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        }else {
            proNums = (Set<String>)proNumsObj;
        }
        Set<String> entNums = (Set<String>)entNumsObj;
        EADataPushUtil.analysisDCAndECCurrency(modelId, entNums, proNums, curNums);
    }

}
