/*
 * Runs a multi-organization query on extended data as a batched report: queryBatchBy turns the
 * selected organizations into one batch row per org number, and query runs once per batch. query
 * gathers the batch's org ids and the chosen dimension members, and buildQueryCommand turns them
 * into an EdQueryComInfo, dropping columns the user has hidden in the grid. query then runs the
 * command, stores the row count in ThreadCache under "amount", and renames columns to the list's
 * field keys. When there is no entity and no selection left, it returns a query on "bcm_ext"
 * filtered by "1 != 1".
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataQueryFactory;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: extend data report listdataplugin
 *
 */
public class ExtendDataRptListDataPlugin  extends AbstractReportListDataPlugin {

    /**
     * Used only to log query failures before they are rethrown as a business exception.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtendDataRptListDataPlugin.class);

    public static final String MODEL = "model";
    public static final String MUL_ENTITY = "mulentity";
    public static final String MUL_SCENARIO = "mulscenario";
    public static final String MUL_YEAR = "mulyear";
    public static final String MUL_PERIOD = "mulperiod";
    public static final String MUL_CURRENCY = "mulcurrency";
    public static final String PROCESS_F7 = "process";
    public static final String AUDITTRAIL_F7 = "audittrail";
    /**
     * Suffix for the scenario, year, period and currency columns, such as year_fix. Both the
     * renamed result columns and the grid's hide settings use these suffixed keys.
     */
    public static final String FIX = "_fix";
    /**
     * The four system dimensions whose columns get the FIX suffix and are selected only while that
     * suffixed column is visible.
     */
    private  static final List<String> DIM_KEYS = Lists.newArrayList(
            SysDimensionEnum.Scenario.getSign(), SysDimensionEnum.Year.getSign(),
            SysDimensionEnum.Period.getSign(), SysDimensionEnum.Currency.getSign()
    );

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        Map<String, Object> dim2Members = (Map<String, Object>)customParam.get("dim2Mems");
        Map<Long, String> orgs = (Map<Long, String>) dim2Members.get(ExtendDataRptListDataPlugin.MUL_ENTITY);
        // Groups org ids by org number and joins them with commas. For example, {101→"A", 102→"A",
        // 103→"B"} becomes {"A":"101,102", "B":"103"}, so each distinct number becomes one batch
        // row.
        Map<String, String> numbers = orgs.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue,
                Collectors.mapping(entry -> entry.getKey().toString(), Collectors.joining(","))));
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("orgNumber", DateType.StringType),new Field("orgIds", DateType.StringType)});
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        numbers.forEach((k,v) -> dataSetBuilder.append(new Object[]{k,v}));
        return dataSetBuilder.build();
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // Only the first QFilter of the report filter is passed on to the query; any others are
        // ignored.
        List<QFilter> qFilters = reportQueryParam.getFilter().getQFilters();
        QFilter commonFilter = null;
        if (qFilters.size() > 0) {
            commonFilter = qFilters.get(0);
        }
        //模型信息
        String modelNumber = ((DynamicObject)customParam.get(MODEL)).getString("shownumber");
        long modelId = ((DynamicObject)customParam.get(MODEL)).getLong("id");
        List<String> entities = new ArrayList<>(10);
        Map<String, List<Long>> entityNumMap = new HashMap<>(16);
        Map<String, Object> dim2Mems = (Map<String, Object>)customParam.get("dim2Mems");
        List<Row> currentBatchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
        // Splits each batch row's comma-joined ids. The split ids are added as strings to
        // entities, and as Longs under the org number in entityNumMap, deduplicated through a set
        // first.
        currentBatchRows.forEach(row -> {
            entities.addAll(Arrays.asList(row.getString("orgIds").split(",")));
            List<Long> ids = entityNumMap.computeIfAbsent(row.getString("orgNumber"), value -> new ArrayList<>(10));
            ids.addAll(Arrays.stream(row.getString("orgIds").split(",")).map(Long::valueOf).collect(Collectors.toSet()));
        });
        List<String> scenarios = (List)dim2Mems.get(MUL_SCENARIO);
        List<String> years = (List)dim2Mems.get(MUL_YEAR);
        List<String> periods = (List)dim2Mems.get(MUL_PERIOD);
        List<String> currencies = (List)dim2Mems.get(MUL_CURRENCY);
        String processNumber = (String)dim2Mems.get(PROCESS_F7);
        String auditNumber = (String)dim2Mems.get(AUDITTRAIL_F7);
        // The values in dim2Mems must be present. Each scenario, year, period and currency list is
        // turned into an array, so a missing list fails here.
        EdQueryComInfo edQueryComInfo = buildQueryCommand(reportQueryParam, modelId,modelNumber,entities,processNumber,scenarios,years,periods,currencies,auditNumber,entityNumMap);
        // buildQueryCommand sets dimselects or extselects only when the list is non-empty. Both
        // are null only when every selectable column is hidden.
        if(!entities.isEmpty() && (edQueryComInfo.getDimselects() != null || edQueryComInfo.getExtselects() != null)){
            if(commonFilter != null){ // 设置参数
                edQueryComInfo.setCustomFilter(commonFilter);
            }

            edQueryComInfo.setMultiOrg(true);
            try (DataSet rows =
                         ExtDataQueryFactory.getQueryService(edQueryComInfo).queryNewDataSet(edQueryComInfo)){
                // The row count is taken from a copy, and the copy is closed after counting, so
                // the final select is built on rows, not on the counted copy.
                DataSet res = rows.copy();
                RowMeta rowMeta = res.getRowMeta();
                // The old count is removed first, so a stale value from an earlier batch on the
                // same thread is never left behind. A result with no fields or no rows stores 0.
                ThreadCache.remove("amount");
                if(rowMeta.getFields().length > 0 && !res.isEmpty()) {
                    int count = 0;
                    for (Row re : res) {count++;}
                    ThreadCache.put("amount", count);
                } else {
                    ThreadCache.put("amount", 0);
                }

                StringJoiner stringJoiner = new StringJoiner(",");
                // Renames result aliases to the list's field keys. For example, entity, year, org
                // and ext1 become "entity src_entity,year year_fix,org,ext1".
                for (Field field : rowMeta.getFields()) {
                    if (field.getAlias().equals("entity")) {
                        stringJoiner.add("entity src_entity");
                    } else if (field.getAlias().equals("org")) {
                        stringJoiner.add("org");
                    } else if (DIM_KEYS.contains(field.getAlias())) {
                        stringJoiner.add(field.getAlias() + " " + field.getAlias() + FIX);
                    } else {
                        stringJoiner.add(field.getAlias());
                    }
                }
                res.close();
                return rows.select(stringJoiner.toString());
            } catch (Exception e){
                log.error(e);
                // Any exception from the query or renaming is logged and replaced by a localized
                // business exception, so the caller never sees the original exception type.
                throw new KDBizException(ResManager.loadKDString("模型查询出现异常。", "ExtendDataRptListDataPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // The entity chosen for the empty result depends on the group type: bcm_extenddata for
        // COMMON groups, bcm_extenddata_bus otherwise.
        String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
        return QueryServiceHelper.queryDataSet("bcm_ext", extendEntity, "id", new QFilter("1", "!=", 1).toArray(), null);
    }

    /**
     * Adds filters for the fixed dimensions, then works out the extended-field and dimension
     * selections. Any column hidden in the user's grid config is left out of both selections.
     */
    private EdQueryComInfo buildQueryCommand(ReportQueryParam reportQueryParam, long modelId, String modelShowNum,List<String> entities,String processNumber,List<String> scenarios,List<String> years,List<String> periods,List<String> currencies,String auditNumber,Map<String, List<Long>> entityNumMap) {
        ExtendsModel extendsModel = (ExtendsModel)reportQueryParam.getCustomParam().get("extendsModel");
        EdQueryComInfo queryComInfo = new EdQueryComInfo(modelShowNum,extendsModel.getExtendsGroupNumber(),extendsModel.getNumber());
        // Each org id string is resolved to its entity member number within the model. The filter
        // uses member numbers, not ids.
        queryComInfo.addDimFilter(DimTypesEnum.ENTITY.getNumber(),entities.stream().map(ent -> MemberReader.findEntityMemberById(modelId,LongUtil.toLong(ent)).getNumber()).toArray(String[]::new));
        queryComInfo.addDimFilter(DimTypesEnum.SCENARIO.getNumber(), scenarios.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.YEAR.getNumber(), years.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.PERIOD.getNumber(), periods.toArray(new String[0]));
        // Process and audit trail each filter on exactly one member number, taken from the F7
        // values.
        queryComInfo.addDimFilter(DimTypesEnum.PROCESS.getNumber(), new String[]{processNumber});
        queryComInfo.addDimFilter(DimTypesEnum.CURRENCY.getNumber(), currencies.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{auditNumber});
        queryComInfo.setMulOrgNumMap(entityNumMap);

        //  获取显示添加组中隐藏数据所在的列
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Reads the current user's column settings for the list control "reportlistap" on form
        // "bcm_dataqueryanalytics". Only the hidden flag is used.
        List<GridConfigurationRow> gridConfigs = gridConfigDAO.getGridConfig("bcm_dataqueryanalytics", "reportlistap");
        Set<String> hideFields = new HashSet<>();
        if (CollectionUtils.isNotEmpty(gridConfigs)) {
            // 筛选出 hide 为 true 的项
            for (GridConfigurationRow gridConfig : gridConfigs) {
                String fieldKey = gridConfig.getFieldKey();
                boolean hide = gridConfig.isHide();
                if (hide) {
                    hideFields.add(fieldKey);
                }
            }
        }
        //  如果列表中隐藏列不为空则设置各维度都需要获取，因为要求合计
        if (!hideFields.isEmpty()) {
            queryComInfo.setNeedSum(true);
        }

        // Maps each extended field number to its mapped column name. If a number repeats, the last
        // mapping wins.
        Map<String, String> fieldToColumn = new HashMap<>(8);
        extendsModel.getExtFieldEntry().stream().forEach(ext -> {
            String s = fieldToColumn.put(ext.getExtField().getNumber(),ext.getExtField().getMapped());
        });
        if (!fieldToColumn.isEmpty()) {
            List<String> extList = new ArrayList<>(fieldToColumn.keySet());
            if (!hideFields.isEmpty()) {
                // Drops extended fields whose mapped column is hidden. For example, field "amt"
                // mapped to hidden column "col3" is not selected.
                extList.removeIf(ext -> hideFields.contains(fieldToColumn.get(ext)));
            }
            if (!extList.isEmpty()) {
                queryComInfo.setExtselects(extList.toArray(new String[0]));
            }
        }

        // Builds the selection in this order: the model's own dimension fields, then the four
        // system dimensions unless their _fix column is hidden, then org, then entity unless
        // src_entity is hidden. modifydate is always added last.
        List<String> dimList = extendsModel.getDimFieldEntry().stream().map(ext -> ext.getDimension().getNumber()).collect(Collectors.toList());
        for (String dimKey : DIM_KEYS) {
            if (!hideFields.contains(dimKey + FIX)) {
                SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByLowerCaseNumber(dimKey);
                if (dimEnum != null) {
                    dimList.add(dimEnum.getNumber());
                }
            }
        }
        if (!hideFields.contains("org")) {
            dimList.add("org");
        }
        if (!hideFields.contains("src_entity")) {
            dimList.add(DimTypesEnum.ENTITY.getNumber());
        }
        dimList.add("modifydate");
        // 去掉列表中隐藏的维度
        if (CollectionUtils.isNotEmpty(dimList)) {
            Map<String, String> dimFieldMapped = getDimFieldMapped(reportQueryParam);
            // A second pass removes a dimension when the field key it maps to through the model's
            // dimension mapping is hidden.
            dimList.removeIf(dim -> hideFields.contains(dimFieldMapped.get(dim)));
            if (!dimList.isEmpty()) {
                queryComInfo.setDimselects(dimList.toArray(new String[0]));
            }
        }
        return queryComInfo;
    }


    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Passes the columns through unchanged.
        return super.getColumns(columns);
    }

    /**
     * 获取模型下各维度的字段映射，未设置映射时取系统维度标识
     */
    private Map<String, String> getDimFieldMapped(ReportQueryParam reportQueryParam) {
        long modelId = ((DynamicObject)reportQueryParam.getCustomParam().get(MODEL)).getLong("id");
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        QFilter filter = new QFilter("model", "=", modelId);
        // Loads every dimension of the model as number→fieldmapped. Collectors.toMap throws an
        // IllegalStateException if two dimensions share a number.
        Map<String, String> dimsLoadMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_dimension", "number, fieldmapped", new QFilter[]{filter}))
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("fieldmapped")));
        dimsLoadMap.forEach((k,v) -> {
            String mapped = v;
            // An empty mapping falls back to the sign of the system dimension with that number.
            // This assumes the number belongs to a SysDimensionEnum constant.
            if (StringUtils.isEmpty(v)) {
                mapped = SysDimensionEnum.getEnumByNumber(k).getSign();
            }
            fieldMapped.put(k, mapped);
        });
        return fieldMapped;
    }
}
