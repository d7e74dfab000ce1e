/*
 * Builds a detail view of the cube values behind one member combination passed in the form's
 * custom parameters, and links a chosen row to where its value came from. afterCreateNewData turns
 * each passed member into a list of candidate members: dynamic, root or Rpt process members are
 * expanded to storable children, while other dimensions stay fixed to the passed value. It then
 * queries the cube, keeps nonzero amounts, marks rows the user lacks permission for, and shows
 * them in a child report panel. Row clicks arrive through dealMsg. The link button then opens one
 * of three views (formula trace, adjustment entry list or extension data), chosen from the row's
 * source type. Every step after the first reads page-cache entries that afterCreateNewData writes,
 * so it must run before any click is handled.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * 联查数据明细
 * 
 */
public class DataDetailPlugin extends AbstractBaseFormPlugin implements RowClickEventListener, MainPage {

    /**
     * Name of both the incoming custom parameter and the model field that shows the original
     * value; parseNumber formats it, and NO_PERM_LABEL replaces it when a passed member is outside
     * the user's permission.
     */
    public static final String REDATA = "redata";
    /**
     * Model field that receives the passed members, each as "number|name", joined with commas in
     * dimension order.
     */
    public static final String PAGE = "page";
    /**
     * Separator for row keys and "number|name" cell text; String.split treats it as a regex
     * metacharacter, so every split escapes it.
     */
    public static final String SPLIT = "|";

    public static final String BTN_REFRESH = "btn_refresh";// 刷新按钮
    public static final String BTN_LINK = "btn_link";// 联查按钮
    public static final String BTN_EXPORT = "btn_export";// 导出按钮

    public static final String LINK_SOURCE_PANEL = "advconap2";// 来源明细面板
    /**
     * Holds the selected row number as a string; dealMsg removes it on a negative row, and the
     * link button refuses to act while it is empty.
     */
    public static final String ENTRY_ROW_SELECT_CACHE = "entry_row_select_cache";// 缓存选中分录行
    public static final String ENTRY_ROW_DIM_CACHE = "entry_row_dim_cache";// 分录行对应的所有维度
    public static final String ENTRY_ROW_COL_CACHE = "entry_row_col_cache";// 分录行对应的列标识
    /**
     * When present, this map overrides the row-index lookup in getRowKey and switchDimIdMap; its
     * keys are lowercase column ids taken from the clicked entry.
     */
    public static final String ENTRY_ROW_MAP_CACHE = "entry_row_map_cache";// 点击行对应的维度成员
    /**
     * Serialized set of row keys without data permission; checkDataPerm treats a missing entry as
     * "every row permitted".
     */
    public static final String NO_PERM_ROW_CACHE = "no_perm_row_cache";// 无数据权限分录行对应的所有维度
    /**
     * Mask written into REDATA when any passed member itself lacks permission.
     */
    public static final String NO_PERM_LABEL = "******";
    
	//场景，年，主体，期间，流程，币别，审计追踪
    private static final List<String> DEFAULT_DIMS_SET = Collections.unmodifiableList(Arrays.asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.ENTITY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM, PresetConstant.AUDITTRIAL_DIM));
    /**
     * Process numbers for which openAdjustForm opens nothing, whatever the audit trail.
     */
    private static final Set<String> doNotShowHyperlink = new HashSet<>(Arrays.asList("ADJT", "SADJ", "EJET", "SEJE", "CCTotal", "CC", "PRPT","ARPT", "Rpt", "ERpt", "CT", "CSTE","SRPT","SCADJ","SCCADJ","SEIC","SEOE","SEOther","SEIT","SECF"));
    /**
     * Dimensions kept out of the "leaf member gets range VALUE_90" rule in openAdjustForm, so they
     * fall through to the later branches.
     */
    private static final Set<String> doNotIncludeSub = new HashSet<>(Arrays.asList("Account", "ChangeType", "Currency", "Process", "AuditTrail"));
    // 转化流程匹配
    private static final Map<String, String> TRANSFER_PROCESS = MapInitHelper.ofMap("SADJ", "ADJ","SCADJ","CADJ","SCCADJ","CCADJ");
    // 固定获取维度值
    private static final List<String> FIX_HEAD = Arrays.asList("process", "audittrail","entity","account","changetype","currency"); 
    /**
     * Scenario, year and period are passed as direct arguments to queryAdjustIds, so
     * checkExistAdjustData builds no QFilter for them.
     */
    private static final List<String> NOT_INCLUDE_DIM_FILTER = Arrays.asList(SysDimensionEnum.Scenario.getNumber(),SysDimensionEnum.Year.getNumber(),SysDimensionEnum.Period.getNumber());
    // 参与筛选的存储类型，逻辑汇总类型不选出来
    private static final List<String> IN_STORAGE_TYPES = Arrays.asList(StorageTypeEnum.STORAGE.getOIndex(),StorageTypeEnum.SHARE.getOIndex(),StorageTypeEnum.UNSHARE.getOIndex());

    /**
     * Called by the platform and again by the refresh button with a null event, so it must rebuild
     * everything from the custom parameters alone. Each dimension is resolved to candidate
     * members. Dimensions with at least one candidate become "selected" and appear as columns; the
     * rest stay fixed filters. The method queries the cube, builds rows and keys, computes
     * permission masks, and writes the page caches that every later click relies on.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取传参
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The key set gives every dimension number of the model; it fixes the column order and,
        // through list, the set of filters sent to the cube.
        Map<String, String> dimNumNameMap = MemberReader.getDimNumberMapNameById(getModelId());
        Set<String> otherDims = new LinkedHashSet<>(dimNumNameMap.keySet());
        List<String> list = new ArrayList<>(DEFAULT_DIMS_SET);
        // Removing the defaults from a LinkedHashSet leaves the other dimensions in model order,
        // so the result is, for example, [Scenario, Year, Entity, ..., AuditTrail, then custom
        // dims].
        DEFAULT_DIMS_SET.forEach(otherDims::remove);
        // 默认维度在前，其余维度在后
        list.addAll(otherDims);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        // 所有维度对应所有成员
        List<List<String>> dimensionValue = new ArrayList<>(10);
        List<Map<String,String>> dimNameMap = new ArrayList<>(10);
        // 对应的所有维度
        List<String> dimList = new ArrayList<>(10);
        // 所有维度组成的字符串
        StringJoiner dimSB = new StringJoiner(",");

        Map<String, Pair<String,String>> rootDimMap = new LinkedHashMap<>(10);

        // 根据传参维度和维度值设置维度数据
        for (String dim : list) {
            // An absent or malformed parameter becomes the pair (0, ""), and its member id is then
            // looked up like any other.
            Pair<Long, String> pair = transferJSONObjectToPair(customParams.get(dim));
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), MemberReader.getEntityNumberByDim(modelNum, dim),(long) pair.p1);
 
            // A member that cannot be found ends the whole method before anything is written to
            // the model, the caches or the data panel.
            if(node == IDNumberTreeNode.NotFoundTreeNode){
            	return;
            }

            //缓存的父维度信息
            rootDimMap.put(dim, Pair.onePair(node.getNumber(),node.getLongNumber()));

            List<String> dims = new ArrayList<>(10);
            // Text shown in the PAGE field, such as "E01|Entity A".
            String showValue = node.getNumber() + SPLIT + node.getName();

            dimSB.add(showValue);
            
            // Candidate number-to-name map for this dimension; its names are the fallback labels
            // when getName returns an empty string.
            Map<String,String> temp = new HashMap<>(16);
            // 流程{报表整合}特殊处理，报表整合包含多种路径
            if(SysDimensionEnum.Process.getNumber().equals(dim) && node.getNumber().equals("Rpt")){
            	// Rpt uses every descendant, not only direct children, as long as its storage type
            	// is storable, shared or unshared and its aggregation is not SKIP.
            	node.getAllChildren().stream().filter(child->IN_STORAGE_TYPES.contains(child.getStorageType().getOIndex()) && !AggOprtEnum.SKIP.name.equals(child.getAggOprt())).forEach(child->{
            		dims.add(child.getNumber());
            		temp.put(child.getNumber(), child.getName());
            	});
            // 动态成员或维度根成员，取有效子成员
            } else if(node.getStorageType() == StorageTypeEnum.DYNAMIC || node.getNumber().equals(dim)){
            	getValidChildNode(node,temp);
                matchIC(customParams, dim, temp);
                
                if(!temp.isEmpty()){
                	dims.addAll(temp.keySet());
                }
            } else if((node.getStorageType() != StorageTypeEnum.SHARE || node.getBaseTreeNode().getStorageType() != StorageTypeEnum.DYNAMIC) || node.isLeaf()){
            	 // 传参维度只按传入的维度值过滤
            // 共享成员的基成员为动态成员时，取其有效子成员
            } else {
            	// Reached only for a non-leaf shared member whose base member is dynamic; it is
            	// looked up again by number before its children are collected.
            	node = MemberReader.findMemberByNumber(getModelNumber(), dim, node.getNumber());
            	getValidChildNode(node,temp);
            	
                if(!temp.isEmpty()){
                	dims.addAll(temp.keySet());
                }
            }

            // Only dimensions with candidates are added; dimensionValue, dimList and dimNameMap
            // grow together, so index i in each refers to the same dimension.
            if(!dims.isEmpty()){
                // 流程EIRpt、ERAdj按IRpt、RAdj取数
                if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                    // The cube is queried with IRpt and RAdj; the display loop maps them back when
                    // the passed process has EIRpt or ERAdj descendants.
                    int index1 = dims.indexOf("EIRpt");
                    if (index1 >= 0) {
                        dims.set(index1,"IRpt");
                    }
                    int index2 = dims.indexOf("ERAdj");
                    if (index2 >= 0) {
                    	dims.set(index2, "RAdj");
                    }
                }

            	dimensionValue.add(dims);
            	dimList.add(dim);
                dimNameMap.add(temp);
            }
        }
        // Skipped only when no dimension was resolved at all, leaving the PAGE field untouched.
        if (dimSB.length() > 0) {
            getModel().setValue(PAGE, dimSB.toString());
        }
        String scenario = rootDimMap.get(SysDimensionEnum.Scenario.getNumber()).p1;
        String account = rootDimMap.get(SysDimensionEnum.Account.getNumber()).p1;
        String currency = rootDimMap.get(SysDimensionEnum.Currency.getNumber()).p1;
        // The scale for REDATA comes from the passed scenario, account and currency numbers; a
        // missing parameter gives an empty field.
        getModel().setValue(REDATA, customParams.get(REDATA) == null ? "" : parseNumber(customParams.get(REDATA).toString(), scenario, account, currency));
        Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
        // 取别名 dim1-dim10 ---> AUDITTRAIL , 根据别名取相对维度值
        Map<String, String> mapToDim = new HashMap<>(16);
        // Inverts the dimension-to-field mapping so that an alias such as "dim3" can be resolved
        // back to its dimension number.
        dimensionNumMapped.forEach((key, val) -> {String s = mapToDim.put(val, key);});

        // One field name per selected dimension, in dimList order; this order must match the order
        // of the key parts built from the cube rows.
        List<String> appears = dimList.stream().map(dimensionNumMapped::get).collect(Collectors.toList());
        // 列名
        List<String> colNames =new ArrayList<>(10);
        // 列对应的标识
        List<String> colNums =new ArrayList<>(10);
        // Lists only the dimension columns, without "source" or "data", so dealMsg can read
        // exactly these fields from a clicked entry.
        List<String> colNumCache =new ArrayList<>(10);
        // The source column is added first and only when the cube has the source measure; the row
        // data below follows the same rule so columns and cells stay aligned.
        if(isShowDataSource()) {
            colNames.add(ResManager.loadKDString("来源类型","DataDetailPlugin_14","fi-bcm-formplugin", new Object[0]));
            colNums.add("source");
        }
        colNames.add(ResManager.loadKDString("数据","DataDetailPlugin_15","fi-bcm-formplugin", new Object[0]));
        colNums.add("data");
        appears.forEach(appear->{
            // Alias columns are named after the dimension they map to and keyed by its lowercase
            // number.
            if(appear.startsWith("dim")){// 取中文名称
                colNames.add(dimNumNameMap.get(mapToDim.get(appear)));
                colNums.add(mapToDim.get(appear) == null?null:mapToDim.get(appear).toLowerCase());
                colNumCache.add(mapToDim.get(appear) == null?null:mapToDim.get(appear).toLowerCase());
            }else{// 原值
                // Non-alias names that match no system dimension are shown as they stand.
                SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByLowerCaseNumber(appear);
                if(dimensionEnum == null){
                    colNames.add(appear);
                }else{
                    colNames.add(MemberReader.getDimensionNameById(MemberReader
                            .getDimensionIdByNum(getModelId(),dimensionEnum.getNumber())));
                }
                colNums.add(appear);
                colNumCache.add(appear);
            }

        });
        // 明细数据 和 对应的维度信息
        List<List<Object>> dataList = new ArrayList<>(10);
        // 对应的维度信息
        List<Map<String, String>> rowList = new ArrayList<>(10);
        // 无权限的行
        Set<String> noPermKeys = new HashSet<>(16);
        // 是否包含动态流程
        boolean appearDynProcess = isAppearDynProcess(dimList, transferJSONObjectToPair(customParams.get(SysDimensionEnum.Process.getNumber())));
        // 是否是模型管理员
        boolean modelManage = MemberPermHelper.isModelAdmin(getModelId());
        // For each selected dimension, the candidate numbers the user lacks permission for; filled
        // only for non-administrators.
        Map<String,Set<String>> noPermMap = new HashMap<>(16);
        // Set when a passed member lacks permission but none of those dimensions is selected, so
        // the restriction cannot be tied to a row and every row counts as unpermitted.
        boolean bothNoPerm = false;
        if(!modelManage){
            PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
            Set<String> parentNoPerm = new HashSet<>(16);
            // Checks each passed member itself, not its children. A hit masks REDATA and feeds the
            // bothNoPerm decision.
            for(Map.Entry<String, Pair<String, String>> entry : rootDimMap.entrySet()){
                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(entry.getKey());
                Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(), entry.getKey());
                Set<String> nums = permissionService.matchNoPermMembersByNum(dimensionId, entityNum, Collections.singleton(entry.getValue().p1));
                if(!nums.isEmpty()){
                    parentNoPerm.add(entry.getKey());
                }
            }

            if(!parentNoPerm.isEmpty()){
                getModel().setValue(REDATA, NO_PERM_LABEL);
            }

            for(int i = 0; i < dimList.size(); i++){
                String dim = dimList.get(i);
                List<String> mems = dimensionValue.get(i);
                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dim);
                Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(), dim);
                Set<String> nums = permissionService.matchNoPermMembersByNum(dimensionId, entityNum, mems);
                noPermMap.put(dim,nums);
            }

            // Example: if Account is forbidden at the passed level and Account is not selected
            // (only Entity is), bothNoPerm becomes true; if Account is selected, the check is left
            // to the per-member noPermMap instead.
            if(!parentNoPerm.isEmpty() && dimList.stream().noneMatch(parentNoPerm::contains)){
                bothNoPerm = true;
            }
        }

        // With no selected dimension, no query runs and the panel is shown with no rows.
        if(!dimensionValue.isEmpty()) {
            MDResultSet olapData = getOlapData(modelNum, list, dimList, dimensionValue);
            Map<String, Object> moneyMap = new LinkedHashMap<>(16);
            Map<String, Object> sourceMap = new HashMap<>(16);
            Map<String, String> rowSourceMap = new HashMap<>(16);
            // Each cube row becomes a key made of its selected-dimension values in dimList order.
            // For example, dims [Entity, Account] with values E01 and A100 give "E01|A100". The
            // same layout is rebuilt by getRowKey.
            while (olapData.next()) {
                StringJoiner key = new StringJoiner(SPLIT);
                Map<String, String> dimMap = new HashMap<>(16);
                boolean noPerm = false;
                // When bothNoPerm is set, dimension values are not read; the key stays empty and
                // the empty key is recorded as unpermitted.
                if (!bothNoPerm) {
                    for (String dim : dimList) {
                        key.add(olapData.getString(dim));
                        dimMap.put(dim, olapData.getString(dim));
                        if(!modelManage && noPermMap.containsKey(dim) && noPermMap.get(dim).contains(olapData.getString(dim))){
                            noPerm = true;
                        }
                    }
                }
                if(bothNoPerm || noPerm){
                    noPermKeys.add(key.toString());
                }

                // A money value that cannot be parsed is only logged; the row is then dropped like
                // a zero or null amount.
                String money = olapData.getString(FacTabFieldDefEnum.FIELD_MONEY.getField());
                if(money != null) {
                    BigDecimal bigDecimal = null;
                    try{// 金额无法解析时仅记录日志
                        bigDecimal = new BigDecimal(money);
                    } catch (Exception exp){
                        log.info("linkdetail：" + money);
                    }
                    // Only nonzero amounts produce a row. rowList therefore receives one dimension
                    // map per nonzero cube row, in read order, and getRowKey indexes into it.
                    if(bigDecimal != null
                            && BigDecimal.ZERO.compareTo(bigDecimal) != 0) {
                        moneyMap.put(key.toString(), new BigDecimal(money));
                        if (isShowDataSource()) {
                            sourceMap.put(key.toString(), olapData.getString(FacTabFieldDefEnum.FIELD_SOURCE.getField()));
                        }
                        rowList.add(dimMap);
                    }
                }
            }
            if (!moneyMap.isEmpty()) {
                // Position of Process among the selected dimensions, or -1; used to apply the
                // display swap to the right cell.
                int processIndex = dimList.indexOf(SysDimensionEnum.Process.getNumber());
                // The source column is filled only if at least one row recorded a source;
                // otherwise no source cell is added.
                boolean setSource = sourceMap.isEmpty() ? false : true;
                for (Map.Entry<String, Object> entry : moneyMap.entrySet()) {
                    List<Object> data = new ArrayList<>(10);
                    String key = entry.getKey();
                    String[] split = key.split("\\|");
                    // String.split drops trailing empty parts, so a key such as "E01|" splits to
                    // one part; when dimList has two dimensions, that row is skipped.
                    if(split.length == dimList.size()){
                        if (setSource) {
                            // A missing or null source becomes 0 before getName is called; the
                            // same string is kept per key for showSourceInfo and
                            // showSourceInfoPanel.
                            Object o = sourceMap.getOrDefault(key, 0L);
                            if (o == null) {
                                o = 0L;
                            }
                            data.add(OlapSourceEnum.getName(Long.valueOf(o.toString())));
                            rowSourceMap.put(key, o.toString());
                        }

                        data.add(entry.getValue());
                        // 流程是否动态成员
                        for (int j = 0; j < dimList.size(); j++) {
                            // Reverses the earlier swap, so a row read as IRpt is shown as
                            // "EIRpt|name" and matches the member the user passed.
                            if (processIndex == j && appearDynProcess) {
                                String process = split[j];
                                // 匹配流程名称
                                if ("IRpt".equals(process)) {
                                    process = "EIRpt";
                                } else if ("RAdj".equals(process)) {
                                    process = "ERAdj";
                                }
                                String name = getName(modelNum, dimList.get(j), process, rootDimMap);

                                data.add(process + SPLIT + name);
                            } else {
                                // getName returns "name-aggregation" or an empty string; in the
                                // empty case the name gathered during expansion is used, so an
                                // unknown member shows as "number|".
                                String name = getName(modelNum, dimList.get(j), split[j], rootDimMap);
                                Map<String, String> nameMap = dimNameMap.get(j);

                                name = StringUtils.isEmpty(name) ? nameMap.getOrDefault(split[j],"") : name;
                                data.add(split[j] + SPLIT + name);
                            }

                        }
                        dataList.add(data);
                    }
                }
                // 缓存所有的维度，用于点击排列区时的显示
                getView().getPageCache().put("selectDim", toByteSerialized(dimList));
                // 缓存所有的来源类型，用于点击排列区时的显示
                getView().getPageCache().put("keySourceMap", toByteSerialized(rowSourceMap));
            }
        }

        // 缓存维度详细信息
        getPageCache().put(ENTRY_ROW_DIM_CACHE, toByteSerialized(rowList));
        // The unpermitted keys are passed to the data panel as well as cached, so both sides can
        // mask the same rows.
        showDetailDataInfoPanel(dataList, colNames, colNums, noPermKeys);
        // 缓存没有权限的行
        if(!noPermKeys.isEmpty()){
            getPageCache().put(NO_PERM_ROW_CACHE, toByteSerialized(noPermKeys));
        }

        // The source-detail panel is hidden unless the model parameter isOpenLinkSource is on.
        if(!ConfigServiceHelper.getBoolParam(getModelId(),"isOpenLinkSource")){
            getView().setVisible(false,LINK_SOURCE_PANEL);
        }

        getPageCache().put(ENTRY_ROW_COL_CACHE, toByteSerialized(colNumCache));
    }

    /**
     * 匹配内部交易维度
     * @param customParams
     * @param dim
     * @param iCMap
     */
    private void matchIC(Map<String, Object> customParams, String dim, Map<String, String> iCMap) {
        // Applies only to the InterCompany dimension. It rebuilds the range of the passed IC
        // member for the passed scenario, year and period, then keeps only candidates inside that
        // range. Any exception is logged and leaves the candidate map unfiltered.
        try {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim)) {
                long sceneId = transferJSONObjectToPair(customParams.get(DimTypesEnum.SCENARIO.getNumber())).p1;
                long yearId = transferJSONObjectToPair(customParams.get(DimTypesEnum.YEAR.getNumber())).p1;
                long periodId = transferJSONObjectToPair(customParams.get(DimTypesEnum.PERIOD.getNumber())).p1;
                long icId = transferJSONObjectToPair(customParams.get(DimTypesEnum.INTERCOMPANY.getNumber())).p1;
                String icNumber = transferJSONObjectToPair(customParams.get(DimTypesEnum.INTERCOMPANY.getNumber())).p2;

                VersionParam param = new VersionParam(getModelId(), sceneId, yearId, periodId);
                Set<String> icValidNums = new HashSet<>(16);
                new MembRangeItem("bcm_icmembertree", icId, icNumber, RangeEnum.VALUE_90, false, getModelId())
                        .matchItem4Ic(param, item-> icValidNums.add(item.getNumber()));
                // Intersection in place: candidates outside the IC range are removed from the map
                // the caller passed in, which also removes them from its name fallback.
                iCMap.keySet().retainAll(icValidNums);
            }
        } catch (Exception ex) {
            log.error(ex);
        }

    }

    /**
     * Recursively fills temp with number-to-name entries. A leaf adds itself if it has a storable
     * type and is not SKIP. A shared non-leaf child is replaced by its base member's children, and
     * a dynamic child is replaced by its own children. Any other qualifying child is added as it
     * is, without descending. Example: a root with a dynamic child D whose leaves are L1 and L2
     * yields {L1, L2}, but not D.
     */
    private void getValidChildNode(IDNumberTreeNode node,Map<String,String> temp){
    	if(node.isLeaf()) {
    		if(IN_STORAGE_TYPES.contains(node.getStorageType().getOIndex()) && !AggOprtEnum.SKIP.name.equals(node.getAggOprt())) {
            	temp.put(node.getNumber(), node.getName());
        	}
    		
    		return;
    	}

        for(IDNumberTreeNode child : node.getChildren()){
            // 参与筛选的存储类型且不跳过汇总
            if (IN_STORAGE_TYPES.contains(child.getStorageType().getOIndex())&& !AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
            	// 非叶子的共享成员，取其基成员的子成员
                if(child.isShare() && !child.isLeaf()){
                    for(IDNumberTreeNode childChild : child.getBaseTreeNode().getChildren()){
                    	getValidChildNode(childChild, temp);
                    }
                }else{
                	temp.put(child.getNumber(), child.getName());
                }
            } else if (child.getStorageType() == StorageTypeEnum.DYNAMIC && !AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
            	for(IDNumberTreeNode childChild : child.getChildren()){
                	getValidChildNode(childChild, temp);
                }
            }
        }
    }

    /**
     * 是否包含动态流程
     * @param dimList 维度列表
     * @param processPair 流程维度值
     * @return 是/否
     */
    private boolean isAppearDynProcess(List<String> dimList, Pair<Long, String> processPair) {
        // 是否包含动态流程
        if(dimList.contains(SysDimensionEnum.Process.getNumber())){
            // Looks up the passed process by id; any descendant numbered EIRpt or ERAdj makes the
            // result true.
            IDNumberTreeNode processNode = MemberReader.findProcessMemberById(getModelNumber(),processPair.p1);
            return processNode.getAllChildren().stream().anyMatch(child-> child.getNumber().equals("EIRpt") || child.getNumber().equals("ERAdj"));
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Refresh rebuilds the data, resets the source panel (row -1 passes no dimension map) and
        // tells the data panel to clear its selection. Link checks the cached selection and
        // permission before opening a source view. Export is handled by the data panel itself.
        String itemKey = evt.getItemKey();
        if (BTN_REFRESH.equals(itemKey)) {// 查询明细数据
            afterCreateNewData(null);
            // 是否展示日志详情
            showSourceInfoPanel(-1);

            // 通知明细数据节点的panel清除缓存
            CommandParam com = new CommandParam("bcm_sourcedetail", "bcm_sourcedetail_data", "clearSelection");
            sendMsg(getView(), com);

        } else if (BTN_LINK.equals(itemKey)) {// 联查来源信息
            // 点击打开日志详情的时候关闭上次详情panel里得form
            closeLastForm();

            // 根据排列区的选中行，展示来源信息
            String rowCache = getPageCache().get(ENTRY_ROW_SELECT_CACHE);
            if (StringUtils.isEmpty(rowCache)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条明细数据行。","DataDetailPlugin_10","fi-bcm-formplugin", new Object[0]));
            } else {
                // The cached row is the number the data panel sent, which getRowKey reads as
                // 1-based into the cached row list.
                int row = Integer.parseInt(rowCache);
                // 判断是否有无数据权限
                StringJoiner key = getRowKey(row);
                // Uses the same key layout that was used to fill the unpermitted set, so a masked
                // row is refused here.
                boolean havePerm = checkDataPerm(key);
                if(!havePerm){
                    getView().showTipNotification(ResManager.loadKDString("选中行无数据权限，无法联查。","DataDetailPlugin_16","fi-bcm-formplugin", new Object[0]));
                    return;
                }

                if (!showSourceInfo(row)) {
                    //当前选中行无联查记录
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中行无联查记录。","DataDetailPlugin_11","fi-bcm-formplugin", new Object[0]));
                }
            }
        } else if (BTN_EXPORT.equals(itemKey)) {
            CommandParam com = new CommandParam("bcm_sourcedetail", "bcm_sourcedetail_data", "export");
            sendMsg(getView(), com);
        }
    }

    /*
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars route their buttons through itemClick.
        addItemClickListeners("toolbarap");
        addItemClickListeners("advcontoolbarap1");
    }

    /**
     * 关闭上次详情panel里得form
     */
    private void closeLastForm() {
        // lastPageId is set by openAdjustForm and showFormulaSource; closing the view and removing
        // the id stops the next link from closing a page that is already gone.
        String pageId = getPageCache().get("lastPageId");
        IFormView childView = getView().getView(pageId);
        if (StringUtils.isNotEmpty(pageId) && childView != null) {
            childView.close();
            getView().sendFormAction(childView);
            getPageCache().remove("lastPageId");
        }
    }
    
    @Override
	public long getModelId(){
		// Every member and permission lookup in this plugin depends on the "model" custom
		// parameter.
		return (long) getFormCustomParam("model");
	}

	@Override
	public String getModelNumber(){
		return MemberReader.findModelNumberById(getFormCustomParam("model"));
	}

    /**
     * 展示日志详情
     * @param row 选中行
     * @return 联查成功/失败
     */
    private boolean showSourceInfo(int row) {
        // Picks the source view from the row's recorded source type. If no type is known, it tries
        // a formula trace, then adjustment entries, then extension data, stopping at the first
        // that applies. F1 and I1 go to the formula trace, J1 to adjustments, and X1 to extension
        // data only if that exists. The return value tells itemClick whether to show the "no link
        // record" tip.
        boolean newForm = false;
        Map<String, String> rowSourceMap = (Map) deSerializedBytes(getView().getPageCache().get("keySourceMap"));

        StringJoiner key = getRowKey(row);

        // Rows without a recorded source default to "0"; if the enum lookup then yields null, the
        // fallback chain is used.
        String sourceType = rowSourceMap.getOrDefault(key.toString(), "0");
        OlapSourceEnum enumByType = OlapSourceEnum.getSourceEnumByType(Integer.parseInt(sourceType));
        Map<String, String> dimMap = getRowDimMap(row);
        Map<String, Long> dimIdMap = getRowDimIdMap(row);
        // The extension-data checks use a dimension string built from the full member map.
        String dimStr = LinkExtDataUtil.getTotalDimStr(dimMap, getModelId());
        // 没有来源类型时，先尝试公式来源
        if(enumByType == null){
            newForm = showFormulaSource(dimMap, dimIdMap);

            // 没有公式，检查是否存在调整分录
            if (!newForm && checkExistAdjustData(dimMap, dimIdMap)) {// 跳转调整数据打开分录A子页面
                openAdjustForm(dimMap, dimIdMap);
                newForm = true;
            } else if(!newForm && LinkExtDataUtil.existExtData(dimStr,getModelId(), false)){// 存在扩展数据，跳转A1和R1来源
                FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(this.getView(), getModelId(),dimMap,dimStr);
                getView().showForm(parameter);
                newForm = true;
            }
        }else{
            // Types other than F1, I1, J1 and X1 leave newForm false, so the user gets the "no
            // link record" tip.
            switch(enumByType){
                case F1:
                case I1:
                    newForm = showFormulaSource(dimMap, dimIdMap);
                    break;
                case J1:
                    // 分录A跳转调整分录
                    openAdjustForm(dimMap, dimIdMap);
                    newForm = true;
                    break;
                case X1:
                    if(LinkExtDataUtil.existExtData(dimStr,getModelId(),true)){
                        // 扩展来源X1,跳转X1和R1来源
                        FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(this.getView(), getModelId(),dimMap,dimStr);
                        getView().showForm(parameter);
                        newForm = true;
                    }
                    break;
                default:
                    break;
            }
        }

        return newForm;
    }

    /**
     * 获取唯一的行标识
     * @param row 行号
     * @return row标识
     */
    private StringJoiner getRowKey(int row) {
        // Rebuilds a row key in selected-dimension order so it matches the keys of the unpermitted
        // set and of keySourceMap. Values come from the clicked entry when ENTRY_ROW_MAP_CACHE
        // exists, otherwise from the cached row list at row - 1. The result is empty when no rows
        // were cached.
        List<String> selectDim = (List) deSerializedBytes(getView().getPageCache().get("selectDim"));

        List<Map<String, String>> rowDims = (List) deSerializedBytes(getPageCache().get(ENTRY_ROW_DIM_CACHE));

        StringJoiner key = new StringJoiner(SPLIT);
        if (rowDims != null && !rowDims.isEmpty()) {
            Map<String, String> dimMap;
            String cache = getPageCache().get(ENTRY_ROW_MAP_CACHE);
            if(StringUtils.isNotEmpty(cache)){
                dimMap = (Map) deSerializedBytes(cache);
            }else {
                dimMap = rowDims.get(row - 1);
            }
            for (String select : selectDim) {
                String val = dimMap.get(select);
                // Entry-map keys are lowercase column ids, so a dimension number such as "Entity"
                // is retried as "entity".
                if (val == null) {
                    // 按小写编码再取一次
                    val = dimMap.get(select.toLowerCase());
                }
                key.add(val);
            }
        }

        return key;
    }

    /**
     * 获取是否存在调整分录数据
     * @param dimMap 维度信息
     * @param dimIdMap id维度信息
     * @return 是否存在调整分录
     */
    private boolean checkExistAdjustData(Map<String, String> dimMap, Map<String, Long> dimIdMap) {
        // Builds one filter per dimension except scenario, year and period. Entity matches olaporg
        // by number. Process matches by id, or matches both RAdj and ERAdj when either is the
        // row's process. Other dimensions match their mapped field by member id, and dimensions
        // without a mapping are skipped. Any matching adjustment id means adjustments exist.
        Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
        Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
        Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
        List<QFilter> filters = new ArrayList<>(10);
        // 判断是否存在调整分录
        Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            if (!NOT_INCLUDE_DIM_FILTER.contains(entry.getKey())) {
                QFilter qFilter = null;

                if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                    qFilter = new QFilter("olaporg", "=", entry.getValue());
                } else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
                    // RAdj and ERAdj are treated as one process here, so a row shown under either
                    // finds entries stored under both.
                    if (dimMap.get(SysDimensionEnum.Process.getNumber()).equals("RAdj") || dimMap.get(SysDimensionEnum.Process.getNumber()).equals("ERAdj")) {
                        Long rAdj = MemberReader.findProcessMemberByNum(getModelNumber(), "RAdj").getId();
                        Long erAdj = MemberReader.findProcessMemberByNum(getModelNumber(), "ERAdj").getId();
                        qFilter = new QFilter("process", "in", Arrays.asList(rAdj, erAdj));
                    } else {
                        qFilter = new QFilter("process", "=", dimIdMap.get(SysDimensionEnum.Process.getNumber()));
                    }
                } else if (dimensionNumMapped.get(entry.getKey()) != null) {
                    qFilter = new QFilter(dimensionNumMapped.get(entry.getKey()), "=", dimIdMap.get(entry.getKey()));
                }

                if (qFilter != null) {
                    filters.add(qFilter);
                }
            }
        }

        return !AdjustQueryServiceHelper.queryAdjustIds(getModelId(), scenario, year, period, null, filters).isEmpty();
    }

    /**
     * 打开调整日志界面
     *
     * @param dimMap   维度信息
     * @param dimIdMap id维度信息
     */
    private void openAdjustForm(Map<String, String> dimMap, Map<String, Long> dimIdMap) {
        // 流程过滤
        String processNum = dimMap.get(SysDimensionEnum.Process.getNumber());
        String auditNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(), processNum);
        if (!doNotShowHyperlink.contains(processNum) && (!"EJE".equals(processNum) || processNode.isLeaf()) && auditNum != null) {
            // 关闭弹窗
            this.closeLastForm();
            // 判断是否是录入调整分录 只有分录调整的流程和审计要显示超链
            Long auditId = dimIdMap.get(SysDimensionEnum.AuditTrail.getNumber());
            DynamicObjectCollection query = QueryServiceHelper.query(
                    MemberReader.getEntityNumberByDim(getModelNumber(), SysDimensionEnum.AuditTrail.getNumber()),
                    "datasource",
                    new QFBuilder("id", "=", auditId).toArray());
            // 且账户为叶子节点才显示连接
            IDNumberTreeNode accountNode = MemberReader.findMemberByNumber(getModelNumber(), SysDimensionEnum.Account.getNumber(), dimMap.get(SysDimensionEnum.Account.getNumber()));
            // It also needs the audit trail's datasource to be entry adjustment and the account to
            // be a leaf; otherwise nothing opens and no tip is shown.
            if (query.isEmpty() || !DataSourceEnum.ENTRYADJUSTMENT.getOIndex().equals(query.get(0).getString("datasource")) || !accountNode.isLeaf()) {
            	return;
            }
            // 是否打开
            if (!BcmFunPermissionHelper.isHasModelFuncPermToPage(getModelId(), "bcm_rptadjustquery_list")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("无调整抵销分录查询列表的功能权限，无法使用该功能。",
                        		"DataTracePlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setCustomParam("datatrace", 1);
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
            Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
            showParameter.setCustomParam("year", year);
            showParameter.setCustomParam("yearName", MemberReader.findFyMemberById(getModelId(), year).getName());
            showParameter.setCustomParam("yearScope", "10");
            Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
            showParameter.setCustomParam("period", period);
            showParameter.setCustomParam("periodName", MemberReader.findPeriodMemberById(getModelId(), period).getName());
            showParameter.setCustomParam("periodScope", "10");
            Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
            showParameter.setCustomParam("scenario", scenario);
            showParameter.setCustomParam("scenarioName", MemberReader.findScenaMemberById(getModelId(), scenario).getName());
            showParameter.setCustomParam("scenarioScope", "10");

            // 合并信息
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), dimIdMap.get(SysDimensionEnum.Entity.getNumber()));
            // The consolidation scheme is read from the row's entity member property cslscheme.id.
            showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));
            // Sets an id, name and scope parameter for every dimension. The branch order matters.
            // An entity keeps the default scope and passes its number, plus the parent id for
            // related processes. A leaf outside doNotIncludeSub gets VALUE_90. Process reaches its
            // own branch because it is in doNotIncludeSub. Any other dimension outside FIX_HEAD
            // gets VALUE_90, and audit trail ADJE gets "30".
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            	String scope  = "10";
                String dimNum = entry.getKey().toLowerCase();
                IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), MemberReader.getEntityNumberByDim(getModelNumber(),entry.getKey()), dimIdMap.get(entry.getKey()));
                if(SysDimensionEnum.Entity.getNumber().equals(entry.getKey())){
                    // 关联流程时取上级主体
                    if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
                        showParameter.setCustomParam("mergeId", entityNode.getParent().getId());
                    }
                    showParameter.setCustomParam(dimNum + "Number",entry.getValue());
                }else if(!doNotIncludeSub.contains(entry.getKey()) && node.isLeaf()){
                    // 科目，币别，变动类型，流程，审计追踪以外维度的叶子成员
            		scope  = Integer.toString(RangeEnum.VALUE_90.getValue());
                }else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {// 流程
                    if (TRANSFER_PROCESS.containsKey(entry.getKey())) {
                    	showParameter.setCustomParam(dimNum + "Number",TRANSFER_PROCESS.get(entry.getKey()));
                    }
                    // EJE流程下的录入调整类审计追踪
                    String audiNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
                    // EJE combined with one of these four audit trails (compared
                    // case-insensitively) switches the process scope to "30".
                    if ("EJE".equalsIgnoreCase(entry.getValue()) && (  "ADJE".equalsIgnoreCase(audiNum)
                            || "ManualJournal".equalsIgnoreCase(audiNum)
                            || "AutoJournal".equalsIgnoreCase(audiNum)
                            || "LinkageJournal".equalsIgnoreCase(audiNum))) {
                    	scope  = "30";
                    }

                    if ("ADJT".equalsIgnoreCase(entry.getValue())) {
                    	showParameter.setCustomParam("specialAdjt",true);
                    }
                }else if(!FIX_HEAD.contains(dimNum)) {
                	scope  = Integer.toString(RangeEnum.VALUE_90.getValue());
                }else if (SysDimensionEnum.AuditTrail.getNumber().equals(entry.getKey()) && "ADJE".equals(entry.getValue())){
                    scope  = "30";
                }
                // Parameter names are the lowercase dimension number, with "Name" and "Scope"
                // suffixes, for example "account", "accountName" and "accountScope".
                showParameter.setCustomParam(entry.getKey().toLowerCase(),dimIdMap.get(entry.getKey()));
                showParameter.setCustomParam(entry.getKey().toLowerCase() + "Name", node.getName());
                showParameter.setCustomParam(entry.getKey().toLowerCase() + "Scope", scope);
            }

            // 只查询已生效的调整分录
            showParameter.setCustomParam("status", "3");

            // 设置基本参数
            showParameter.setBillFormId("bcm_rptadjustdata");
            showParameter.setFormId("bcm_rptadjustquery_edit");
            showParameter.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "DataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));
            // A fresh page id is stored as lastPageId so the next link click closes this list
            // first.
            String pageId = UUID.randomUUID().toString();
            showParameter.setPageId(pageId);
            // Marks the list to open as a new tab of the main page for the current app.
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
            this.getView().showForm(showParameter);
            getPageCache().put("lastPageId", pageId);
        }
    }

    /**
     * Empty override; all display happens in afterCreateNewData and dealMsg.
     */
    @Override
    public void afterBindData(EventObject e) {
    }

    /**
     * 公式来源
     *
     * @param dimMap 维度信息
     * @param dimIdMap id维度信息
     * @return 是否成功
     */
    private boolean showFormulaSource(Map<String, String> dimMap, Map<String, Long> dimIdMap) {
        // Looks up the formula trace for the row's member numbers; with no trace it returns false
        // so showSourceInfo can try the next source. Otherwise the link page opens and its id is
        // kept for closeLastForm.
        DataTrace2FromService service = new DataTrace2FromService(getModelId(), 0L);
        DataTraceFrom dtf = service.queryDataTraceFrom(dimMap);
        if (dtf == null) {
            return false;
        }
        LinkQueryService linkService = new LinkQueryService(getModelId(), getView());
        Map<String, Object> commParam = collectCommonParams(dimMap.get("Entity"), dimMap.get("Year"), dimMap.get("Period"), dimMap);
        // Dimension ids are merged into the same map, so the link service receives numbers, member
        // map and ids together.
        commParam.putAll(dimIdMap);
        String lastPageId = linkService.link(dtf, dimMap, true, commParam);
        this.getPageCache().put("lastPageId", lastPageId);
        return true;
    }

    /**
     * 收集联查公共参数
     */
    private Map<String, Object> collectCommonParams(String org, String yearNum, String periodNum,Map<String, String> memberMap) {
        // Org, fiscal year and period are passed as member numbers, while model is the id.
        Map<String, Object> commParam = new HashMap<>(16);
        commParam.put("org", org);
        commParam.put("fy", yearNum);
        commParam.put("period", periodNum);
        commParam.put("model", getModelId());
        // 维度的成员信息
        commParam.put("memberMap",memberMap);
        return commParam;
    }

    /**
     * get数据原值
     *
     * @param modelNum
     * @param allDims
     * @param selectDims
     * @param result
     * @return
     */
    protected MDResultSet getOlapData(String modelNum, List<String> allDims, List<String> selectDims, List<List<String>> result) {
        // Builds the cube query. The money measure is always added, and the source measure only
        // when the cube has it. For each model dimension that is not selected, the filter is its
        // passed number: process with the EIRpt/ERAdj swap, entity as both its number and its
        // parent-son number. A selected dimension is filtered by its candidate list. A non-system
        // dimension with more than 5000 candidates uses a lazy set-membership filter instead.
        SQLBuilder sql = new SQLBuilder(modelNum);
        // 原值
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        if(isShowDataSource()){
            sql.addMeasures(FacTabFieldDefEnum.FIELD_SOURCE.getField());
        }

        sql.addSelectField(selectDims.toArray(new String[0]));
        Map<String, Object> dimMap = getView().getFormShowParameter().getCustomParams();
        for (String dim : allDims) {
            Pair<Long, String> pair = transferJSONObjectToPair(dimMap.get(dim));
            int index = selectDims.indexOf(dim);
            if (index < 0) {
                String value = pair.p2;
                if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                    // 转化成模板流程
                    value = switchProcess(value);
                }
                // 主体同时按父子编码过滤
                if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, pair.p1);
                    // An entity is matched by its own number or its parent-son number, so values
                    // stored under either form are returned.
                    sql.addFilter(dim, new String[]{value,node.getParent_SonNumber()});
                } else {
                    sql.addFilter(dim, new String[]{value});
                }
            } else {
                DynamicObject dimDyn = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(getModelId(), dim));
                // 非系统维度成员过多时改用延迟过滤
                boolean issysdimension = null != dimDyn
                        ? dimDyn.getBoolean("issysdimension")
                        : true;
                if (!issysdimension && result.get(index).size() > 5000) {
                    Set<String> vs = new HashSet<>(result.get(index));
                    // The intersection cast makes the method reference serializable; the HashSet
                    // gives constant-time membership checks for large candidate lists.
                    sql.addLazyFilter(dim, (ISqlLazyFilter & Serializable) vs::contains);
                } else {
                    sql.addFilter(dim, result.get(index).toArray(new String[0]));
                }
            }
        }

        return OlapServiceHelper.queryData(sql, true);
    }

    /**
     * 是否显示来源类型列
     */
    private boolean isShowDataSource(){
        // Checked against the cube on each call, and called from several places, so the column
        // layout, the query measures and the row cells all follow the same answer.
        return OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(getModelId()), FacTabFieldDefEnum.FIELD_SOURCE.getField());
    }

    /**
     * Maps EIRpt to IRpt and ERAdj to RAdj; any other value, including null, is returned
     * unchanged.
     */
    private String switchProcess(String process) {
        String res = process;
        if ("EIRpt".equals(process)) {
            res = "IRpt";
        } else if ("ERAdj".equals(process)) {
            res = "RAdj";
        }
        return res;
    }

    /**
     * 把 data 转成 pair
     *
     * @param pairObject 传参
     * @return pair
     */
    private Pair<Long, String> transferJSONObjectToPair(Object pairObject) {
        // Reads a {p1, p2} JSON object into a pair of id and number. Any other input (null, a
        // non-JSON value, missing keys) gives (0, ""). A p1 of any type other than Long, such as
        // Integer, becomes 0, and a non-string p2 becomes "".
        Pair<Long, String> pair = Pair.onePair(0L, "");
        if (pairObject instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) pairObject;
            if (jsonObject.containsKey("p1") && jsonObject.containsKey("p2")) {
                long p1 = 0L;
                String p2 = "";
                if (jsonObject.get("p1") instanceof Long) {
                    p1 = (long) jsonObject.get("p1");
                }
                if (jsonObject.get("p2") instanceof String) {
                    p2 = (String) jsonObject.get("p2");
                }
                pair = Pair.onePair(p1, p2);
            }
        }
        return pair;
    }

    /**
     * 联查来源信息概述面板
     *
     * @param row 选中行
     */
    private void showSourceInfoPanel(int row) {
        // Shows the source summary inside flexpanelap3. A negative row opens it without
        // parameters, which resets it. Otherwise it passes the row's member map, a noPerm flag and
        // a source type. With no recorded type, that is R1 when extension data exists, else null;
        // a recorded X1 is sent as R1.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_sourcedetail_panel");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap3");
        if (row >= 0) {
            Map<String, String> dimMap = getRowDimMap(row);
            formShowParameter.setCustomParam("dimMap", dimMap);
            Map<String, String> rowSourceMap = (Map) deSerializedBytes(getView().getPageCache().get("keySourceMap"));
            StringJoiner key = getRowKey(row);
            // 判断是否有无数据权限
            boolean havePerm = checkDataPerm(key);
            if(!havePerm){
                formShowParameter.setCustomParam("noPerm", Boolean.TRUE);
            }
            String sourceType = rowSourceMap.get(key.toString());
            if (sourceType == null) {
                String dimStr = LinkExtDataUtil.getTotalDimStr(dimMap, getModelId());
                if(LinkExtDataUtil.existExtData(dimStr,getModelId(),false)){
                    sourceType = String.valueOf(OlapSourceEnum.R1.getType());
                }
            }else if(String.valueOf(OlapSourceEnum.X1.getType()).equals(sourceType)){
                // X1来源类型按R1展示
                sourceType = String.valueOf(OlapSourceEnum.R1.getType());
            }

            // sourceType may be null here when the row has no recorded source and no extension
            // data.
            formShowParameter.setCustomParam("sourceType", sourceType);
            formShowParameter.setCustomParam("model", getModelId());
        }

        getView().showForm(formShowParameter);
    }

    /**
     * 判断该行是否有无数据权限
     * @param key 明细数据行唯一标识
     * @return 有/无 无数据权限
     */
    private boolean checkDataPerm(StringJoiner key){
        // True when no unpermitted set was cached, or when the key is not in it.
        String permCache = getPageCache().get(NO_PERM_ROW_CACHE);
        if(StringUtils.isNotEmpty(permCache)){
            Set<String> keys = (Set) deSerializedBytes(permCache);
            return !keys.contains(key.toString());
        }else{
            return true;
        }
    }

    /**
     * 打开明细数据面板
     * @param rows 数据
     * @param colsNames 列名
     * @param colNums 列标识
     */
    private void showDetailDataInfoPanel(List<List<Object>> rows, List<String> colsNames, List<String> colNums, Set<String> noPerm) {
        // Opens the data report inside flexpanelap4 with rows, column names, column ids and
        // unpermitted keys as parameters. Row cells follow the column ids: optional source, then
        // data, then one "number|name" per selected dimension.
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.setFormId("bcm_sourcedetail_data");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap4");
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("rows", rows);
        formShowParameter.setCustomParam("colNames", colsNames);
        formShowParameter.setCustomParam("colNums", colNums);
        formShowParameter.setCustomParam("noPermData", noPerm);
        // The data panel's page id is resolved through getPageIdAndCache and stored under
        // "showDetailDataInfoPanel".
        String childCache = getPageIdAndCache(getPageCache(), "bcm_sourcedetail_data");
        formShowParameter.setPageId(childCache);
        getPageCache().put("showDetailDataInfoPanel", childCache);
        getView().showForm(formShowParameter);
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Handles row clicks sent by the data panel. The first parameter is the row number. An
        // optional second parameter is the clicked entry, from which each dimension column's text
        // is cut at the first separator, for example "E01|Entity A" becomes "E01". A negative row
        // clears the selection; otherwise the row is stored and the source summary is refreshed.
        String operation = com.getOperation();
        if ("entryRowClick".equals(operation)) {
            int row = (int) com.getParam().get(0);
            if(com.getParam().size() == 2 && com.getParam().get(1) != null){
                // 通过行点击获取列信息
                List<String> cols = (List) deSerializedBytes(getPageCache().get(ENTRY_ROW_COL_CACHE));
                Map<String, String> dimMap = new HashMap<>(16);
                DynamicObject dyn = (DynamicObject) com.getParam().get(1);
                for(String col : cols){
                    // The separator is escaped with a backslash because String.split takes a
                    // regex.
                    dimMap.put(col,dyn.getString(col).split("\\" + SPLIT)[0]);
                }
                getPageCache().put(ENTRY_ROW_MAP_CACHE, toByteSerialized(dimMap));
            }
            if (row < 0) {
                getPageCache().remove(ENTRY_ROW_SELECT_CACHE);
            } else {
                getPageCache().put(ENTRY_ROW_SELECT_CACHE, String.valueOf(row));

                // 是否展示日志详情
                showSourceInfoPanel(row);
            }
        }
    }

    /**
     * 获取所有维度的id
     *
     * @param row 选中行
     * @return 所有维度id信息
     */
    private Map<String, Long> getRowDimIdMap(int row) {
        // Builds a dimension-id map for every model dimension. A selected dimension takes its
        // number from the row and resolves it to an id. A fixed dimension takes the passed id,
        // except Process, which is re-resolved from its swapped number so that EIRpt yields the
        // IRpt id. A negative row gives an empty map.
        if (row < 0) {
            return Collections.emptyMap();
        }
        // 保存所有的维度
        List<String> selectDim = (List) deSerializedBytes(getView().getPageCache().get("selectDim"));
        Set<String> allDim = MemberReader.getDimNumberMapNameById(getModelId()).keySet();

        Map<String, Long> dimIdMap = new HashMap<>(16);
        // Maps each selected dimension to its position; a missing dimension gets -1 and is treated
        // as fixed.
        Map<String, Integer> dimIndexMap = selectDim.stream().collect(Collectors.toMap(k -> k, selectDim::indexOf));
        for (String dim : allDim) {
            Integer index = dimIndexMap.getOrDefault(dim, -1);
            if (index < 0) {
                // 没有选中维度，通过前端传参获取维度信息
                Pair<Long, String> pair = transferJSONObjectToPair(getView().getFormShowParameter().getCustomParams().get(dim));
                String memNum = pair.p2;
                dimIdMap.put(dim, pair.p1);

                if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                    memNum = switchProcess(memNum);
                    dimIdMap.put(dim, MemberReader.findProcessMemberByNum(getModelNumber(), memNum).getId());
                }
            } else {
                // 通过选中行获取该维度值
                String memNum = switchDimIdMap(row, dim);

                dimIdMap.put(dim, MemberReader.findMemberByNumber(getModelNumber(), dim, memNum).getId());
            }
        }

        return dimIdMap;
    }

    /**
     * Returns the member number of a dimension for the row. The clicked-entry map, read by
     * lowercase key, takes priority over the cached row list at row - 1. Process values are
     * swapped to their query form.
     */
    private String switchDimIdMap(int row, String dim) {
        List<Map<String, String>> rowDims = (List) deSerializedBytes(getPageCache().get(ENTRY_ROW_DIM_CACHE));

        String cache = getPageCache().get(ENTRY_ROW_MAP_CACHE);
        if(StringUtils.isNotEmpty(cache)){
            Map<String, String> map = (Map) deSerializedBytes(cache);
            if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                return switchProcess(map.get(dim.toLowerCase()));
            } else {
                return map.get(dim.toLowerCase());
            }
        }

        Map<String, String> dimMap = rowDims.get(row - 1);
        String memNum;
        if (SysDimensionEnum.Process.getNumber().equals(dim)) {
            memNum = switchProcess(dimMap.get(dim));
        } else {
            memNum = dimMap.get(dim);
        }
        return memNum;
    }

    /**
     * 获取所有维度的number
     *
     * @param row 选中行
     * @return 所有维度编码信息
     */
    private Map<String, String> getRowDimMap(int row) {
        // Same approach as getRowDimIdMap but returns member numbers, in model dimension order.
        // For related processes, Entity is then replaced by the parent-son number of the passed
        // entity, matching how getOlapData filtered it.
        if (row < 0) {
            return Collections.emptyMap();
        }
        // 保存所有的维度
        List<String> selectDim = (List) deSerializedBytes(getView().getPageCache().get("selectDim"));
        Set<String> allDim = MemberReader.getDimNumberMapNameById(getModelId()).keySet();

        Map<String, String> dimMap = new LinkedHashMap<>(16);

        Map<String, Integer> dimIndexMap = selectDim.stream().collect(Collectors.toMap(k -> k, selectDim::indexOf));
        for (String dim : allDim) {
            Integer index = dimIndexMap.getOrDefault(dim, -1);
            if (index < 0) {
                // 没有选中维度，通过前端传参获取维度信息
                Pair<Long, String> pair = transferJSONObjectToPair(getView().getFormShowParameter().getCustomParams().get(dim));
                String memNum = pair.p2;
                dimMap.put(dim, memNum);

                if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                    memNum = switchProcess(memNum);
                    dimMap.put(dim, memNum);
                }
            } else {
                // 通过选中行获取该维度值
                String memNum = switchDimIdMap(row,dim);
                dimMap.put(dim, memNum);
            }
        }

        // 关联流程
        if(OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))){
            Pair<Long, String> pair = transferJSONObjectToPair(getView().getFormShowParameter().getCustomParams().get(SysDimensionEnum.Entity.getNumber()));
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), pair.p1);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), node.getParent_SonNumber());
        }
        return dimMap;
    }

    /**
     * 格式化原值
     *
     * @param value 原值
     * @param scenario 场景
     * @param account 科目
     * @param currency 币别
     * @return 格式化后原值
     */
    public String parseNumber(String value, String scenario, String account, String currency) {
        // Non-numeric input is returned unchanged. Otherwise the currency scale sets the number of
        // fraction zeros. For example, scale 2 gives the pattern ",###,##0.00", so "1234567.891"
        // becomes "1,234,567.89".
        if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            Integer scale = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), scenario, currency, account);
            // 按币别精度补齐小数位
            StringBuilder pattern = new StringBuilder(",###,##0.");
            for (int i = 0; i < scale; i++) {
                pattern.append("0");
            }
            DecimalFormat df = new DecimalFormat(pattern.toString());
            return df.format(bd);
        } else {
            return value;
        }
    }

    /**
     * 根据维度成员编码获取维度成员名称
     */
    protected String getName(String modelNumber, String dimNumber, String memberNumber, Map<String, Pair<String, String>> root) {
    	// Returns "name-description" for a found member, "name-" when its aggregation is not
    	// recognised, and "" when the member is missing; the caller relies on that empty string to
    	// fall back to its own name map.
    	IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        boolean notFound = null == memberNode || IDNumberTreeNode.NotFoundTreeNode == memberNode;
        AggOprtEnum aggoprt = notFound ? null : AggOprtEnum.getAggOprtEnumBynameNoThrow(memberNode.getAggOprt());
        return notFound ? "" : memberNode.getName() + "-" + (null != aggoprt ? aggoprt.getDescription() : "");
    }
}
