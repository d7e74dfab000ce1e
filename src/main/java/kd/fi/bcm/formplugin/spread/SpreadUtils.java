/*
 * Static helpers for a spreadsheet form. The F7 lookup overloads turn the text typed in a cell
 * into name/number filters, add optional model, dimension, permission and detail filters, and
 * query id, number and name. They then push those rows back to the client spread control through
 * "setLookupData", keyed by the requesting cell's r and c. Other helpers build entity and
 * intercompany filters from the common scenario, year and period, clear cell change flags, and
 * find the last filled row. The rest drop locked cell updates and pack repeated string cell values
 * into a dictionary. No mutable state is shared; the fields are constants and a logger.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @desc: spread Util
 */
public class SpreadUtils {
    private static final String NUMBER = "number";
    /**
     * Chunk size for the dictionary built by zipUpdataValueData: each inner list holds at most
     * this many distinct texts, and dc restarts at 0 for each new chunk.
     */
    private static final int dicSize = 100;
    private static final Log log = LogFactory.getLog(SpreadUtils.class);

    public SpreadUtils(){
    }

    /**
     * Convenience overload that passes needShare as false and needPerm as true, so the
     * write-permission filter from getPermissonFilter is always requested.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, LookUpDataArgs args, long modelId, QFilter filtdetail, String yearNum, String periodId, String sceneId){
        spreadF7lookUpData(clientViewProxy, spreadKey,entityNum, dimNum,args,modelId,filtdetail,yearNum,periodId,false, sceneId, true);
    }

    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, LookUpDataArgs args, long modelId, QFilter filtdetail, String yearNum, String periodId,boolean needShare, String sceneId, boolean needPerm){
        ORM orm = ORM.create();
        // A global boolean setting picks the text search: when true, one "ftlike" filter matches
        // the trimmed input against name and number together. Otherwise a like filter on name OR
        // number is used, with the input wrapped by the args' left and right parts.
        boolean isUseFtlike = ConfigServiceHelper.getGlobalBoolParam("isUseFtlike");
        QFilter nameAndNumberfilter = new QFilter("1", "ftlike", "name,number#"+args.getValue().trim());
        QFilter filtname = new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filtnumber = new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        if(!isUseFtlike){
            nameAndNumberfilter = filtname.or(filtnumber);
        }
        QFilter filtmodel = new QFilter("model", "=", modelId);
        QFilter filtdim = new QFilter("dimension.number", "=", dimNum);
        // Page size defaults to 20 rows and is replaced by the args' count end when that is set.
        int top = 20;
        if (StringUtils.isNotBlank(args.getCountEnd())) {
            top = args.getCountEnd();
        }

        DataSet ds;
        // When needPerm is false the permission filter stays null, as it also does when
        // getPermissonFilter returns null for the model.
        QFilter filtpermisson = needPerm ? getPermissonFilter(entityNum, dimNum, modelId) : null;
        // Fetch types and reclass parameters are queried with only the text and detail filters,
        // skipping model, permission and dimension, and always with a page size of 20 even if the
        // args asked for more.
        if("bcm_fetchtype".equals(entityNum) || "bcm_reclassparam".equals(entityNum) ){
            top = 20;
            ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name",
                    new QFilter[] {nameAndNumberfilter,filtdetail}, "number",
                    top);
        }else{
            ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name",
                    new QFilter[] {nameAndNumberfilter,filtmodel,filtpermisson,filtdetail,filtdim}, "number",
                    top);
        }

        // The count start is treated as one-based: a count start of 1 reads from row offset 0, a
        // count start of 21 with top 20 reads rows 20 to 39 of the number-ordered result.
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1,
                top);
        // Merge-structure filtering only happens when both year and period are given, the entity
        // is the entity member tree, and a scene id is present. The scene and period ids are
        // parsed as longs, so non-numeric text throws NumberFormatException. The filter call
        // receives the already fetched page, so it works on at most top rows.
        if(StringUtils.isNotBlank(yearNum) && StringUtils.isNotBlank(periodId)){
             if("bcm_entitymembertree".equals(entityNum) ){
                 if (StringUtils.isNotEmpty(sceneId)) {
                     FilterOrgStructParam param = new FilterOrgStructParam(modelId, Long.parseLong(sceneId), yearNum,Long.parseLong(periodId));
                     EntityVersioningUtil.filterOrgsByMergeStruct(param, queryCollection);
                 }
            }
            else if("bcm_accountmembertree".equals(entityNum)){
            }
        }

        // The client payload is {data: [[id, number, name], ...], r, c}, with r and c copied from
        // the lookup args so the control knows which cell asked.
        Map<String,Object> data = new HashMap<>();
        List<Object> arrs = new ArrayList<>();
        for (DynamicObject dynamicObject : queryCollection) {
            List<Object> arr = new ArrayList<>();
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString("number"));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }
        data.put("data",arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        clientViewProxy.invokeControlMethod(spreadKey, "setLookupData", new Object[]{data});
    }

    /**
     * Overload without model, dimension, permission or merge-structure handling: only the caller's
     * detail filter and the typed-text filter restrict the query, paged the same way as the full
     * variant.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, LookUpDataArgs args, QFilter filtdetail){
        ORM orm = ORM.create();
        boolean isUseFtlike = ConfigServiceHelper.getGlobalBoolParam("isUseFtlike");
        QFilter nameAndNumberfilter = new QFilter("1", "ftlike", "name,number#"+args.getValue().trim());
        QFilter filtname = new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filtnumber = new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        if(!isUseFtlike){
            nameAndNumberfilter = filtname.or(filtnumber);
        }
        int top = 20;
        if (StringUtils.isNotBlank(args.getCountEnd())) {
            top = args.getCountEnd();
        }
        DataSet ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name",
                new QFilter[] {filtdetail,nameAndNumberfilter}, "number",
                top);

        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1,
               top);
        Map<String,Object> data = new HashMap<>();
        List<Object> arrs = new ArrayList<>();
        for (DynamicObject dynamicObject : queryCollection) {
            List<Object> arr = new ArrayList<>();
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString("number"));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }
        data.put("data",arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        clientViewProxy.invokeControlMethod(spreadKey, "setLookupData", new Object[]{data});

    }
    /**
     * 实体维统计分析表数据查询公司F7过滤条件（统计分析表录数据选择公司F7过滤权限公司）
     * @param sm
     * @param member
     * @param datas
     * @param modelId
     * @return
     */
    public static QFilter getFilter_Entity(SpreadManager sm, FilterDimMember member, Map<DimTypesEnum, Object> datas, long modelId) {
        // Stays null when the dimension is not the entity dimension or when scenario, year or
        // period is not in the common filter, so callers get no restriction in those cases.
        QFilter filter = null;
        try {
            Dimension dim = member.getDimension();
            if (DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber())
                    // 公共维不能设置单个周期
                    && sm.getFilter().isInCommonFilter(DimTypesEnum.SCENARIO.getNumber())
                    && sm.getFilter().isInCommonFilter(DimTypesEnum.YEAR.getNumber())
                    && sm.getFilter().isInCommonFilter(DimTypesEnum.PERIOD.getNumber())) {
                // Collects the ids of every member within the given member's scope; matchItems
                // calls the consumer once per matching item.
                Set<Long> orgIds = new HashSet<>(16);
                MembRangeItem item = new MembRangeItem(
                        DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
                        member.getId(),
                        member.getNumber(),
                        member.getScope(),
                        false,
                        modelId);

                item.matchItems(c-> {
                    orgIds.add(c.getId());
                });


                // Scenario, year and period are read from the map and cast to String. A value of
                // another type throws ClassCastException, which the catch below turns into a null
                // result.
                DynamicObjectCollection orgMergeStruct = FloatDataProvider.getOrgMergeStruct(
                        (String) datas.get(DimTypesEnum.SCENARIO),
                        (String) datas.get(DimTypesEnum.YEAR),
                        (String) datas.get(DimTypesEnum.PERIOD),
                        modelId,
                        orgIds);
                // The result is an "id in" filter over the organisations found in the merge
                // structure. If that structure holds none of the scoped organisations, the set is
                // empty.
                Set<Long> ids = (Set)orgMergeStruct.stream().map(o-> o.getLong("id")).collect(Collectors.toSet());
                filter = new QFilter("id", "in", ids);
            }
        }catch (Exception e){
            // Any exception is only logged at debug level, using the first cause trimmed to 50,
            // and the method then returns null.
            log.debug(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,50));
        }
        // 只要出现异常就返货null
        return filter;
    }


    /**
     * 查询当前公司的合并范围
     * @param modelId
     * @param book
     * @param commonMap
     * @return
     */
    public static QFilter getFilter_ICEntity(long modelId, SpreadManager book, Member member, Map<DimTypesEnum, Object> commonMap) {

        // Same gate as getFilter_Entity but for the intercompany dimension: without scenario, year
        // and period all in the common filter the result is null.
        QFilter filter = null;
        try {
            Dimension dim = member.getDimension();
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getNumber())
                    //公共维不能设置单个周期
                    && book.getFilter().isInCommonFilter(DimTypesEnum.SCENARIO.getNumber())
                    && book.getFilter().isInCommonFilter(DimTypesEnum.YEAR.getNumber())
                    && book.getFilter().isInCommonFilter(DimTypesEnum.PERIOD.getNumber())) {
                String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber());
                // Common values are converted to long ids here through LongUtil, unlike the entity
                // variant, which passes them on as strings.
                long scenarioId = LongUtil.toLong(commonMap.get(DimTypesEnum.SCENARIO));
                long yearId = LongUtil.toLong(commonMap.get(DimTypesEnum.YEAR));
                long periodId = LongUtil.toLong(commonMap.get(DimTypesEnum.PERIOD));
                IDNumberTreeNode icMember = MemberReader.findMemberById(modelId, entityNumber, member.getId());
                MembRangeItem item = new MembRangeItem(
                        entityNumber,
                        icMember.getId(),
                        icMember.getLongNumber(),
                        icMember.getNumber(),
                        member.getScope(), false, modelId);
                VersionParam param = new VersionParam(modelId, scenarioId, yearId, periodId);

                // The invalid intercompany members are computed for the model, scenario, year and
                // period. An empty set yields null, meaning no exclusion; otherwise the filter
                // excludes those ids.
                Set<Long> invalidIC = item.getInvalidIC(param);
                if (invalidIC.isEmpty()) {
                    return null;
                }
                filter = new QFilter("id", "not in", invalidIC);
            }
        } catch (Exception e) {
            // As in the entity variant, failures are logged at debug level and produce a null
            // filter.
            log.debug(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,50));
        }
        // 只要出现异常就返货null
        return filter;
    }


    /**
     * For the entity member tree, rows whose isexchangerate equals "1" are left out. Year, period
     * and scene are passed as null, so the merge-structure step in the full overload never runs
     * from here.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, LookUpDataArgs args,long modelId) {
        QFilter filtdetail = null;
        if("bcm_entitymembertree".equals(entityNum)) {
            filtdetail = new QFilter("isexchangerate", "!=", "1");
        }
        spreadF7lookUpData(clientViewProxy, spreadKey, entityNum, dimNum, args, modelId, filtdetail,null,null,null);
    }

    /**
     * 实现查询值再控制
     */
    public static QFilter getPermissonFilter(String entityName, String dimNum, Object modelid) {
        // The contains check uses the passed object as is, so it matches only when the list holds
        // an element equal to it in both type and value. A hit returns null, and no permission
        // restriction is added.
        if (MemberPermHelper.getLimitedModelListByUser().contains(modelid))
            return null;
        // A null model id becomes 0; any other value is parsed from its string form, so
        // non-numeric text throws NumberFormatException.
        long modelId = modelid != null ? Long.parseLong(modelid.toString()) : 0l;
        long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        // Builds the write-permission filter on the "id" field for the dimension looked up by
        // number in this model.
        QFilter permissonFilter = PermissionServiceImpl.getInstance(modelId).getWritePermFilter(dimensionId,
                DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id");
        return  permissonFilter;
    }

    /**
     *  更新spread 的未改变状态集合了 （一般当重新打开模板，或者保存模板或者重新加载模板的时候调用，来维持改变状态的正确性）
     *  只对数据域生效
     * @param book
     */
    public static void updateCellOnUnchangeState(Book book) {
        // Defaults to clearing change flags only on cells in the md data domain.
        updateCellOnUnchangeState(book, true);
    }


    /**
     * Walks every cell of every sheet. When isOnlyMdDomain is false, each cell's change flag is
     * cleared; when true, only cells in the md data domain are cleared.
     */
    public static void updateCellOnUnchangeState(Book book, boolean isOnlyMdDomain) {
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell->{
                if (isOnlyMdDomain ? cell.isMdDataDomain() : true) {
                    cell.setChangeVal(false);
                }
            });
        }
    }

    /**
     * 根据成员属性和成员过滤出属性值成员
     *
     * @param property  属性
     * @param membProps 过滤成员组件
     * @param dim       维度
     * @return
     */
    @SdkDeprecated
    public static DynamicObjectCollection queryMemberByMembProperty(CustomProperty property, List<MembProperty> membProps, Dimension dim) {
        // Wraps the single property in a list; see the list overload for how members are resolved.
        return queryMemberByMembProperty(Collections.singletonList(property), membProps, dim);
    }

    /**
     * 根据成员属性和成员过滤出属性值成员
     *
     * @param property  属性
     * @param membProps 过滤成员组件
     * @param dim       维度
     * @return
     */
    @SdkDeprecated
    public static DynamicObjectCollection queryMemberByMembProperty(List<CustomProperty> property, List<MembProperty> membProps, Dimension dim) {
        // The property list must be non-empty: the data entity number comes from its first
        // element, so an empty list throws IndexOutOfBoundsException.
        List<Object> pids = new ArrayList<>();
        property.forEach(e -> pids.add(e.getId()));
        DynamicObjectCollection propertyDy = QueryServiceHelper.query(property.get(0).getDataEntityNumber(), "propertyn", new QFilter[]{new QFilter("id", "in", pids)});
        Set<Long> set = new HashSet<>();
        QFilter qf = new QFilter("id", "=", dim.getId());
        // The model id is found from the dimension record and passed as a string to the range
        // lookup below.
        DynamicObject dymodel = QueryServiceHelper.queryOne("bcm_dimension", "model.id", new QFilter[]{qf});
        String modelid = String.valueOf(dymodel.get("model.id"));
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        // Each member-property filter adds the property-value ids reached from its id under its
        // scope, so duplicates across filters collapse in the set.
        for (MembProperty p : membProps) {
            int range = p.getScope();
            Long valueid = p.getId();
            set.addAll(ddsl.chooseMethodByRange("bcm_definedpropertyvalue", range, valueid, modelid, "parentid", DetailTypeEnum.OTHERS));
        }
        DynamicObjectCollection members = null;
        // Tries each property's "propertyn" field in query order and stops at the first one that
        // yields members. If no value ids were collected the result is null. If every field yields
        // nothing, the last empty result is returned.
        for (int i = 0; i < propertyDy.size(); i++) {
            if (!set.isEmpty()) {
                members = QueryServiceHelper.query(dim.getMemberEntityNumber(), "id,name,number", new QFilter[]{new QFilter(propertyDy.get(i).getString("propertyn"), "in", set)});
                if (null != members && members.size() > 0) {
                    break;
                }
            }
        }
        return members;
    }

    /**
     * The area must be in "from:to" form; without a colon, splitArr[1] throws
     * ArrayIndexOutOfBoundsException. Element 1 of each converted position is passed as the first
     * pair of range bounds and element 0 as the second.
     */
    public static void cleanCellInfoBySpecifiedArea(Sheet sheet, String area, Consumer<Cell> cellConsumer) {
        String[] splitArr = area.split(":");
        int[] from = ExcelUtils.pos2XY(splitArr[0]);
        int[] end = ExcelUtils.pos2XY(splitArr[1]);
        sheet.iteratorRangeCells(from[1], end[1], from[0], end[0], cellConsumer);
    }

    /**
     * 返回当前sheet的数据大小（获取有值的最大行）
     * @param sheet sheet
     * @param first 起始行数
     * @return 数量
     */
    public static int getMaxNotNullRow(Sheet sheet, int first) {
        // When first exceeds the sheet's row count, or equals it, first is returned unchanged.
        int max = sheet.getMaxRowCount();
        if (first > max) {
            return first;
        }
        // Scans from the last row down to first and returns the count up to the first row found
        // holding a non-empty value. With 10 rows, first 2 and row index 6 as the lowest filled
        // row reached, it returns 7. If every scanned row is empty, max ends at first and first is
        // returned.
        for (int i = max -1; i >= first; i--) {
            sheet.getRow(i);
            boolean notallnull = sheet.getRow(i).stream()
                    .anyMatch(c -> null != c.getValue() && StringUtils.isNotEmpty(c.getValue().toString()));
            if (notallnull) {
                return  i + 1;
            }
            max = i;
        }
        return max;
    }

    /**
     * 移除已锁定的单元格/不刷新公式单元格
     * @param originalDataList updateValueData
     * @return 移除后是否还有修改单元格的数据
     */
    public static boolean removeLockCellUpdateValueData(List<LinkedHashMap<String, Object>> originalDataList) {
        // Null or empty input returns false without changing anything.
        if (CollectionUtil.isEmpty(originalDataList)) {
            return false;
        }
        // "l":1移除
        originalDataList.removeIf(cellData -> "1".equals(cellData.getOrDefault("l", "0").toString()));
        // Entries whose "l" is "1" have already been removed in place from the caller's list. The
        // result is true only if some remaining entry still carries an "l" key, whatever its
        // value.
        return originalDataList.stream().anyMatch(cellData -> cellData.containsKey("l"));
    }

    /**
     * 字符压缩
     * @param originalData 原数据
     * @return Pair<List < Map < String, Object>>, Map < String, Object>> pair.p1<移除v为string>|pair.p2<压缩数据>
     */
    public static Pair<List<Map<String,Object>>, Map<String,Object>> zipUpdataValueData (List<Map<String,Object>> originalData) {
        // Empty input gives an empty list and an empty map.
        if (CollectionUtils.isEmpty(originalData)) {
            return new Pair<>(Collections.emptyList(), Collections.emptyMap());
        }
        List<Map<String,Object>> dealData = new ArrayList<>(originalData.size());
        List<Map<String,Object>> notDealData = new ArrayList<>(originalData.size());
        // Only entries whose "v" is a String are packed; all others, including null values, are
        // returned unchanged in the pair's first element.
        for (Map<String, Object> datum : originalData) {
            if (datum.get("v") instanceof String) {
                dealData.add(datum);
            } else {
                notDealData.add(datum);
            }
        }
        // When nothing is a string, the second element is an empty map rather than a map with
        // empty dic and cells.
        if (CollectionUtils.isEmpty(dealData)) {
            return new Pair<>(notDealData, Collections.emptyMap());
        }
        // Counts each distinct text and orders texts by count, most frequent first, so common
        // texts get the lowest dictionary positions. Texts with equal counts have no fixed
        // relative order.
        Map<String, Integer> textFrequencyMap =dealData.stream().map(datum -> datum.get("v").toString())
                .collect(Collectors.groupingBy(text -> text, Collectors.summingInt(text -> 1)));
        List<String> sortTextList = textFrequencyMap.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(Map.Entry::getKey).collect(Collectors.toCollection(ArrayList::new));

        Map<String, Pair<Integer, Integer>> dicPos = new HashMap<>(sortTextList.size());
        int dr = 0;
        int dc = 0;
        List<List<String>> dicList = new ArrayList<>(sortTextList.size() / dicSize + 1);
        List<String> dicChildList = new ArrayList<>(dicSize);
        // Texts are placed in chunks of dicSize. dr is the chunk index and dc the position inside
        // it: dc reaches 100 as a chunk fills, and dc %= dicSize brings it back to 0. With 250
        // distinct texts the chunks hold 100, 100 and 50, and the 150th text lands at dr 1, dc 49.
        for (String text : sortTextList) {
            if (dicChildList.size() == dicSize) {
                dicList.add(dicChildList);
                dicChildList = new ArrayList<>(dicSize);
                dr++;
                dc %= dicSize;
            }
            dicChildList.add(text);
            dicPos.put(text, new Pair<>(dr, dc));
            dc++;
        }
        // The last, partly filled chunk is added here, since the loop only adds chunks once they
        // reach dicSize.
        if (!dicChildList.isEmpty()) {
            dicList.add(dicChildList);
        }
        List<Map<String,Object>> cellList = new ArrayList<>();
        // Each string cell is rewritten as {r, c, dr, dc}, pointing into the dictionary instead of
        // carrying its text. Cell order follows the input order.
        for (Map<String, Object> originalDatum : dealData) {
            String value = originalDatum.get("v").toString();
            if (dicPos.containsKey(value)) {
                Pair<Integer, Integer> pair = dicPos.get(value);
                HashMap<String, Object> valueMap = new HashMap<>();
                valueMap.put("r",originalDatum.get("r"));
                valueMap.put("c", originalDatum.get("c"));
                valueMap.put("dr", pair.p1);
                valueMap.put("dc", pair.p2);
                cellList.add(valueMap);
            }
        }
        // The packed form is {dic: list of text chunks, cells: list of position records}, returned
        // as the pair's second element.
        Map<String, Object> zipData = new HashMap<>(2);
        zipData.put("dic", dicList);
        zipData.put("cells", cellList);
        return new Pair<>(notDealData, zipData);
    }

}
