/*
 * Answers queries against consolidation report data. doQueryAndTrace turns a filter of dimensions
 * and members into an OLAP query, and returns each matching cell with its member path, money
 * value, display names and the dimensions whose members are dynamically stored. traceDataDetail
 * passes a cell's coordinates to DataDetailQueryUtil, and queryModelList lists models through a
 * controller reached by reflection. In doQueryAndTrace the filter map is reshaped in a fixed
 * order: list merge, trace-dimension expansion, template lookup, then preset-dimension conversion.
 * That same map then drives both the query and the per-row showDim and description text. The class
 * holds no state besides the logger, so calls are independent.
 */
package kd.fi.bcm.api.report;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.formplugin.ai.vector.utils.DataDetailQueryUtil;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 合并报表AI大模型数据查询服务类
 */
public class CmAiDataQueryService {
    private static final Log logger = LogFactory.getLog(CmAiDataQueryService.class);

    /**
     * 执行查询并追溯
     * <p>
     * 根据维度+成员组合查询条件，通过 OlapServiceHelper 查询数据
     *
     * @param params 请求参数，包含 modelNumber（或 modelShowNumber）、templateNumber、traceDim、data
     * @return 元素为 {@code {"path": {"modelNumber": "xxx", "data": {...}}, "traceDims": [...], "showDim": {...}, "value": "123", "description": "..."}} 的集合
     */
    public List<Map<String, Object>> doQueryAndTrace(Map<String, Object> params) {
        // Returns an empty list, never null, when no model can be resolved, the filter is empty,
        // the OLAP query throws or it yields no result set. When data arrives as a list, the
        // caller's params map is changed in place.
        String modelNumber = getModelNumber(params);
        if (StringUtils.isBlank(modelNumber)) {
            return Collections.emptyList();
        }

        Object dataObject = params.get("data");
        // A list of single-cell maps is merged into one member set per dimension, e.g. [{Entity:
        // A, Year: Y1}, {Entity: B}] becomes {Entity: {A, B}, Year: {Y1}}. The pairing of members
        // within one input map is lost, so the query covers every combination.
        if (dataObject instanceof List) {
            List<Map<String, String>> originDataMapList = (List<Map<String, String>>) dataObject;
            Map<String, Set<String>> dataMap = Maps.newHashMapWithExpectedSize(originDataMapList.size());
            for (Map<String, String> originDataMap : originDataMapList) {
                for (Map.Entry<String, String> originDataMapEntry : originDataMap.entrySet()) {
                    dataMap.computeIfAbsent(originDataMapEntry.getKey(), v -> new HashSet<>(1))
                            .add(originDataMapEntry.getValue());
                }
            }
            // Written back so the cast below sees a map for both input shapes.
            params.put("data", dataMap);
        }

        Map<String, Object> dataObj = (Map<String, Object>) params.get("data");
        if (MapUtils.isEmpty(dataObj)) {
            return Collections.emptyList();
        }

        // ============ traceDim父成员展开 ============
        // 传递了traceDim（追溯维度）时，将其父成员展开为下级成员
        final String traceDim = params.get("traceDim") != null ? params.get("traceDim").toString() : null;
        // The trace dimension must also be a filter key; otherwise nothing is expanded.
        if (StringUtils.isNotBlank(traceDim) && dataObj.containsKey(traceDim)) {
            Set<String> parentMembers = getMemberSet(dataObj, traceDim);
            if (parentMembers != null && !parentMembers.isEmpty()) {
                Set<String> childMembers = new HashSet<>();
                for (String parentMemberNumber : parentMembers) {
                    IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(modelNumber, traceDim,
                            parentMemberNumber);
                    // A parent that is not found in the model contributes no children.
                    if (parentNode != null && parentNode != IDNumberTreeNode.NotFoundTreeNode) {
                        List<IDNumberTreeNode> children = parentNode.getChildren();
                        if (children != null && !children.isEmpty()) {
                            for (IDNumberTreeNode child : children) {
                                childMembers.add(child.getNumber());
                            }
                        }
                    }
                }
                // The collected children replace the whole member set. With {P, L}, where P has
                // children C1 and C2 and L is a leaf, the filter becomes {C1, C2} and L drops out.
                // If no parent has children, the original members stay.
                if (!childMembers.isEmpty()) {
                    dataObj.put(traceDim, childMembers);
                }
            }
        }
        // ============ traceDim展开结束 ============

        // ============ 查询模板：获取行列维度配置 ============
        // 根据 templateNumber 查询 bcm_templateentity，从 templateModel 获取模板配置的行列维度
        final String templateNumber = params.get("templateNumber") != null ? params.get("templateNumber").toString()
                : null;
        Set<String> rowColDimNumbers = Collections.emptySet();
        Map<String, String> dimNumberToNameMap = Collections.emptyMap();
        // Without a template number, or when the template is not found, both collections stay
        // empty. showDim then holds only multi-member filter dimensions, names fall back to
        // dimension numbers, and description becomes a comma list of member names.
        if (StringUtils.isNotBlank(templateNumber)) {
            // The template lookup is scoped to the resolved model's id, so a template with the
            // same number in another model is not matched.
            long modelId = MemberReader.findModelIdByNum(modelNumber);
            // 直接通过 number 查询 bcm_templateentity，获取模板ID
            DynamicObject templateObj = QueryServiceHelper.queryOne("bcm_templateentity", "id",
                    new QFilter[] { new QFilter("number", "=", templateNumber), new QFilter("model", "=", modelId) });
            if (templateObj != null) {
                long templateId = templateObj.getLong("id");
                TemplateModel template = TemplateUtil.getTemplateModel(templateId );
                if (template != null) {
                    rowColDimNumbers = getRowColDimNumbers(template);
                    // 构建维度编码到名称的映射
                    long templateModelId = template.getModelId();
                    // Names are loaded for every dimension of the template's model; they serve as
                    // showDim keys and as traceDims names.
                    DynamicObjectCollection dimensionCol = QueryServiceHelper.query(
                            "bcm_dimension", "number,name",
                            new QFilter[] { new QFilter("model.id", "=", templateModelId) }
                    );
                    dimNumberToNameMap = new LinkedHashMap<>();
                    for (DynamicObject dim : dimensionCol) {
                        dimNumberToNameMap.put(dim.getString("number"), dim.getString("name"));
                    }
                }
            }
        }
        // ============ 模板查询结束 ============

        // ============ 转换预设维度成员 + 构建查询 ============
        convertPresetDimMembers(dataObj, modelNumber);

        // The builder reads dataObj only after convertPresetDimMembers has rewritten the process,
        // entity and currency members in place.
        SQLBuilder sqlBuilder = new SQLBuilder(modelNumber);

        // 组合维度和成员组成筛选条件，维度键名为维度编码
        // 添加select字段：查询结果中需要返回哪些维度列
        for (Map.Entry<String, Object> entry : dataObj.entrySet()) {
            String dimNumber = entry.getKey();
            // Every filter key is also selected, so each result row carries a member for each
            // filtered dimension, which is what path.data, showDim and description read.
            sqlBuilder.addSelectField(dimNumber);
            Object value = entry.getValue();
            if (value instanceof String) { // 单个成员
                sqlBuilder.addFilter(dimNumber, (String) value);
            } else {
                // Sets from the earlier steps land here. A value that flattens to nothing, such as
                // an empty set or a number, leaves the dimension selected but unfiltered.
                Set<String> memberNumbers = flattenToStringSet(value); // 多个成员以数组传入
                if (!memberNumbers.isEmpty()) {
                    sqlBuilder.addFilter(dimNumber, memberNumbers.toArray(new String[0]));
                }
            }
        }
        // 添加金额度量字段
        sqlBuilder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

        // 限制最多返回1000条
        sqlBuilder.setTop(1000);

        MDResultSet resultSet;
        try {
            // Any query failure is logged and reported as an empty result rather than thrown.
            resultSet = OlapServiceHelper.queryData(sqlBuilder);
        } catch (Exception e) {
            logger.error("doQueryAndTrace queryData error", e);
            return Collections.emptyList();
        }
        if (resultSet == null) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> resultList = new ArrayList<>(8);
        // The order of the select fields fixes the key order of each path.data map and of the
        // description segments.
        String [] selectFields = sqlBuilder.getSelectField();
        // traceDims 在所有行之间共享，只放在第一个元素中，后续行发现的动态维度也会加入其中
        List<Map<String, String>> sharedTraceDimList = new ArrayList<>();
        // 记录已标记为动态成员的维度，避免重复
        Set<String> confirmedTraceDimNumbers = new HashSet<>();
        while (resultSet.next()) {
            Map<String, Object> valueObjectMap = new LinkedHashMap<>(8);

            // dimAndMemberMap：维度编码到成员编码
            Map<String, String> dimAndMemberMap = new LinkedHashMap<>(selectFields.length);
            for (String dimNumber : selectFields) {
                String memberNumber = resultSet.getString(dimNumber);
                dimAndMemberMap.put(dimNumber, memberNumber);
            }

            // path
            Map<String, Object> pathMap = new LinkedHashMap<>(3);
            pathMap.put("modelNumber", modelNumber);
            pathMap.put("data", dimAndMemberMap);
            valueObjectMap.put("path", pathMap);

            // 遍历每个维度-成员对，检查成员是否为动态存储类型
            for (Map.Entry<String, String> dimEntry : dimAndMemberMap.entrySet()) {
                String dimNum = dimEntry.getKey();
                // A dimension is reported once: after one dynamic member is seen, later rows skip
                // the storage-type lookup for that dimension.
                if (confirmedTraceDimNumbers.contains(dimNum)) {
                    continue;
                }
                String memNum = dimEntry.getValue();
                // MemberReader decides per member whether its storage type is dynamic. The
                // dimension name falls back to the number when no template supplied names.
                if (MemberReader.isDynamicStorageType(modelNumber, dimNum, memNum) && confirmedTraceDimNumbers.add(dimNum)) {
                    Map<String, String> traceDimItem = new LinkedHashMap<>(2);
                    traceDimItem.put("dimNumber", dimNum);
                    traceDimItem.put("dimName", dimNumberToNameMap.getOrDefault(dimNum, dimNum));
                    sharedTraceDimList.add(traceDimItem);
                }
            }
            // 只有第一条数据才带上 traceDims
            if (resultList.isEmpty()) {
                // The same list object goes only into the first element, so dimensions found
                // dynamic in later rows still appear there once the loop ends. The other elements
                // have no traceDims key.
                valueObjectMap.put("traceDims", sharedTraceDimList);
            }

            // showDim：维度名称到成员名称
            Map<String, String> showDimMap = new LinkedHashMap<>();

            // 优先用模板的行列维度
            if (!rowColDimNumbers.isEmpty()) {
                // showDim is keyed by dimension name, not number; blank or unknown members are
                // left out.
                for (Map.Entry<String, String> dimEntry : dimAndMemberMap.entrySet()) {
                    String dimNum = dimEntry.getKey();
                    if (!rowColDimNumbers.contains(dimNum)) {
                        continue;
                    }
                    String memNum = dimEntry.getValue();
                    if (StringUtils.isBlank(memNum)) {
                        continue;
                    }
                    String dimName = dimNumberToNameMap.getOrDefault(dimNum, dimNum);
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNum, memNum);
                    if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                        showDimMap.put(dimName, node.getName());
                    }
                }
            }

            // 填充「非模板行列维度」但用户有多成员过滤的维度
            for (Map.Entry<String, Object> dataEntry : dataObj.entrySet()) {
                String dimNum = dataEntry.getKey();
                String dimName = dimNumberToNameMap.getOrDefault(dimNum, dimNum);
                // Checked by name because showDimMap keys are names, so a dimension already shown
                // from the template is not repeated.
                if (showDimMap.containsKey(dimName)) {
                    continue; // 模板行列维度已展示，跳过
                }
                Set<String> filterMembers = flattenToStringSet(dataEntry.getValue());
                // Only a dimension filtered on more than one member is added. A single-member
                // filter gives the same member on every row.
                if (filterMembers.size() > 1) {
                    String memNum = dimAndMemberMap.get(dimNum);
                    if (StringUtils.isBlank(memNum)) {
                        continue;
                    }
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNum, memNum);
                    if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                        showDimMap.put(dimName, node.getName());
                    }
                }
            }
            valueObjectMap.put("showDim", showDimMap);

            // value
            Object moneyValue = resultSet.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
            // A missing money value is reported as the string "0"; a present value goes through
            // toString without formatting.
            valueObjectMap.put("value", moneyValue != null ? moneyValue.toString() : "0");

            // description（优先使用模板行列维度 + 用户多成员过滤维度）
            valueObjectMap.put("description", buildDescription(dimAndMemberMap, modelNumber, rowColDimNumbers, dimNumberToNameMap, dataObj));
            resultList.add(valueObjectMap);
        }
        return resultList;
    }

    /**
     * 追溯数据明细
     *
     * @param params 请求参数，包含modelNumber和data
     * @return DataDetailQueryUtil 构建的返回结果
     */
    public Map<String, Object> traceDataDetail(Map<String, Object> params) {
        // 1. 校验入参
        if (params == null) {
            // Each missing input raises IllegalArgumentException with a localized message, instead
            // of returning an empty result as doQueryAndTrace does.
            throw new IllegalArgumentException(ResManager.loadKDString("params 不能为空", "CmAiDataQueryService_1", "fi-bcm-formplugin"));
        }

        // 2. 解析 modelNumber
        String modelNumber = (String) params.get("modelNumber");
        if (StringUtils.isBlank(modelNumber)) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数 modelNumber 不能为空", "CmAiDataQueryService_2", "fi-bcm-formplugin"));
        }

        // 3. 解析 data（查询条件）
        Map<String, Object> customParams = (Map<String, Object>) params.get("data");
        // data must be a map of dimension conditions; it is passed unchanged into
        // DataDetailQueryParam.
        if (customParams == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数 data 不能为空", "CmAiDataQueryService_3", "fi-bcm-formplugin"));
        }

        // 4. 构建参数
        DataDetailQueryUtil.DataDetailQueryParam queryParam =
                new DataDetailQueryUtil.DataDetailQueryParam(modelNumber, customParams);

        // 5. 调用 DataDetailQueryUtil 进行查询
        return DataDetailQueryUtil.buildDataResult(queryParam);
    }

    /**
     * 根据 modelNumber 或 modelShowNumber 获取模型编码
     */
    private String getModelNumber(Map<String, Object> params) {
        // 优先 modelNumber，兼容 modelnumber（大小写变体）
        Object modelNumberObj = params.get("modelNumber");
        // The lower-case key is read only when modelNumber is absent. A present but blank
        // modelNumber goes straight to the modelShowNumber lookup.
        if (modelNumberObj == null) {
            modelNumberObj = params.get("modelnumber");
        }
        String modelNumber = modelNumberObj != null ? modelNumberObj.toString() : null;
        if (StringUtils.isNotBlank(modelNumber)) {
            return modelNumber;
        }
        // 其次 modelShowNumber -> 查找 modelNumber
        String modelShowNumber = params.get("modelShowNumber") != null ? params.get("modelShowNumber").toString()
                : null;
        if (StringUtils.isNotBlank(modelShowNumber)) {
            // Whatever MemberReader returns for the show number is passed back; doQueryAndTrace
            // returns an empty list when it is blank.
            return MemberReader.findModelNumberByShowNum(modelShowNumber);
        }
        return null;
    }

    /**
     * 构建 description 字段：有模板行列维度时使用行列维度及多成员过滤维度，否则所有维度成员名称逗号拼接
     */
    private String buildDescription(Map<String, String> dimAndMemberMap, String modelNumber,
                                    Set<String> rowColDimNumbers, Map<String, String> dimNumberToNameMap,
                                    Map<String, Object> dataObj) {
        // Example with a template: Entity and Account are on its rows and columns with members
        // named HQ and Cash, and Year has a two-member filter whose row member is FY. The result
        // is Entity：HQ；Account：Cash；Year：FY；, using dimension names where known.
        StringBuilder sb = new StringBuilder();
        // 记录已添加的维度，避免模板行列维度和多成员过滤维度重复
        Set<String> addedDimNumbers = new HashSet<>();

        // 1. 模板行列维度优先
        if (!rowColDimNumbers.isEmpty()) {
            // Iterates in select-field order, so segments follow the query's dimension order
            // rather than the template layout.
            for (Map.Entry<String, String> entry : dimAndMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                if (!rowColDimNumbers.contains(dimNumber)) {
                    continue;
                }
                String memberNumber = entry.getValue();
                if (StringUtils.isBlank(memberNumber)) {
                    continue;
                }
                String dimName = dimNumberToNameMap.getOrDefault(dimNumber, dimNumber);
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    sb.append(dimName).append("：").append(node.getName()).append("；");
                    // Only dimensions actually written are recorded. A row or column dimension
                    // whose member is not found can still be tried again in step 2 if it had
                    // several filter members.
                    addedDimNumbers.add(dimNumber);
                }
            }

            // 2. 用户多成员过滤的维度
            for (Map.Entry<String, Object> dataEntry : dataObj.entrySet()) {
                String dimNumber = dataEntry.getKey();
                // Unlike showDim, the skip test here compares dimension numbers.
                if (addedDimNumbers.contains(dimNumber)) {
                    continue;
                }
                Set<String> filterMembers = flattenToStringSet(dataEntry.getValue());
                if (filterMembers.size() > 1) {
                    String memberNumber = dimAndMemberMap.get(dimNumber);
                    if (StringUtils.isBlank(memberNumber)) {
                        continue;
                    }
                    String dimName = dimNumberToNameMap.getOrDefault(dimNumber, dimNumber);
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
                    if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                        sb.append(dimName).append("：").append(node.getName()).append("；");
                    }
                }
            }
        } else {
            // 无模板时：取所有维度成员名称逗号拼接
            for (Map.Entry<String, String> entry : dimAndMemberMap.entrySet()) {
                // Without a template, the text is member names only, e.g. "HQ, Cash, FY", with no
                // dimension names.
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();
                if (StringUtils.isBlank(memberNumber)) {
                    continue;
                }
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(node.getName());
                }
            }
        }
        return sb.toString();
    }

    /**
     * 转换预设维度（流程 Process、实体 Entity、币种 Currency）成员
     * <p>
     * 1) 流程成员：{@link TransMemberUtil#toNEProcess}
     * 2) 含折算币种时，实体成员 + 币种成员：{@link TransMemberUtil#getTransOrgAndCurbyOrgId}
     *
     * @param dataObj    维度-成员 键值对（可能被修改）
     * @param modelNumber 模型编码
     */
    private void convertPresetDimMembers(Map<String, Object> dataObj, String modelNumber) {
        // Dimension numbers come from DimTypesEnum, so filter keys must use these same numbers for
        // the conversion to apply.
        final String processDimNumber = DimTypesEnum.PROCESS.getNumber();
        final String entityDimNumber = DimTypesEnum.ENTITY.getNumber();
        final String currencyDimNumber = DimTypesEnum.CURRENCY.getNumber();

        // 1) 流程维度
        Set<String> processMembers = getMemberSet(dataObj, processDimNumber);
        if (processMembers != null && !processMembers.isEmpty()) {
            // getMemberSet returns a fresh set, so the converted set must be put back for the
            // query to see it.
            TransMemberUtil.toNEProcess(processMembers);
            dataObj.put(processDimNumber, processMembers);
        }

        // 2) 实体+币种
        Set<String> currencyMembers = getMemberSet(dataObj, currencyDimNumber);
        Set<String> entityMembers = getMemberSet(dataObj, entityDimNumber);
        // Conversion needs both entity and currency members; otherwise both filters stay as given.
        if (currencyMembers == null || entityMembers == null || currencyMembers.isEmpty() || entityMembers.isEmpty()) {
            return;
        }
        boolean hasTransCurrency = false; // 是否有折算币种
        for (String cur : currencyMembers) {
            if (CurrencyTool.isTransCurrency(cur)) {
                hasTransCurrency = true;
                break;
            }
        }
        // If no requested currency is a translation currency, the entity and currency filters are
        // left untouched.
        if (!hasTransCurrency) {
            return;
        }
        // 折算币种按组织转换为对应的实体和币种成员
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        // Only one process member is handed to the translation lookup: the first from the set's
        // iterator. With several members, which one that is follows HashSet iteration order.
        String bpNum = (processMembers != null && !processMembers.isEmpty())
                ? processMembers.iterator().next() : null;
        Set<String> newEntityMembers = new HashSet<>();
        Set<String> newCurrencyMembers = new HashSet<>();
        for (String orgMember : entityMembers) {
            IDNumberTreeNode orgNode = MemberReader.findMemberByNumber(modelNumber, entityDimNumber, orgMember);
            // An entity unknown to the model is kept together with all requested currencies.
            if (orgNode == null || orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                newEntityMembers.add(orgMember);
                newCurrencyMembers.addAll(currencyMembers);
                continue;
            }
            for (String curMember : currencyMembers) {
                if (CurrencyTool.isTransCurrency(curMember)) {
                    // Example: entity E with a plain currency X and a translation currency T gives
                    // entities {E, E'} and currencies {X, T'} when the lookup returns (E', T'). A
                    // null result adds nothing for that currency.
                    Pair<String, String> result = TransMemberUtil.getTransOrgAndCurbyOrgId(orgNode, modelId, bpNum, curMember);
                    if (result != null) {
                        newEntityMembers.add(result.p1);
                        newCurrencyMembers.add(result.p2);
                    }
                } else {
                    newEntityMembers.add(orgMember);
                    newCurrencyMembers.add(curMember);
                }
            }
        }
        // The two sets are stored separately, so the query filters every entity against every
        // currency, not only the pairs built above. If every lookup returned null, both sets are
        // empty and those dimensions end up unfiltered.
        dataObj.put(entityDimNumber, newEntityMembers);
        dataObj.put(currencyDimNumber, newCurrencyMembers);
    }

    // 返回维度成员的新集合，无成员时返回 null
    private Set<String> getMemberSet(Map<String, Object> dataObj, String dimNumber) {
        // Returns a new set on each call, never the stored value itself. It returns null both when
        // the key is absent and when its value flattens to no strings.
        Object value = dataObj.get(dimNumber);
        if (value == null) {
            return null;
        }
        Set<String> result = flattenToStringSet(value);
        return result.isEmpty() ? null : result;
    }

    /**
     * Collects strings from nested iterables recursively, e.g. ["A", ["B", "A"]] gives {A, B}.
     * Anything else, such as a number or a map, contributes nothing.
     */
    private Set<String> flattenToStringSet(Object value) {
        Set<String> result = new HashSet<>();
        if (value instanceof String) {
            result.add((String) value);
        } else if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                result.addAll(flattenToStringSet(item));
            }
        }
        return result;
    }

    /**
     * 反射调用 ModelController 获取模型列表
     *
     * @param params 参数（appNum、checkPerm）
     * @return 模型列表
     */
    public List<Map<String, Object>> queryModelList(Map<String, Object> params) {
        // The parameter, controller and result types are resolved by name on each call, so this
        // class has no compile-time reference to them.
        try {
            // 1. 构建 ModelQueryParam
            Class<?> paramClass = Class.forName("kd.fi.bcm.webapi.dimension.model.ModelQueryParam");
            Object paramObj = paramClass.newInstance();
            Method setAppNum = paramClass.getMethod("setAppNum", String.class);
            Method setCheckPerm = paramClass.getMethod("setCheckPerm", String.class);
            // With params, appNum defaults to cm and checkPerm to 1. With null params, checkPerm
            // is 0 rather than that default.
            if (params != null) {
                setAppNum.invoke(paramObj,
                        String.valueOf(params.getOrDefault("appNum", "cm")));
                setCheckPerm.invoke(paramObj,
                        String.valueOf(params.getOrDefault("checkPerm", "1")));
            } else {
                setAppNum.invoke(paramObj, "cm");
                setCheckPerm.invoke(paramObj, "0");
            }

            // 2. 调用 ModelController.queryModelList
            Class<?> controllerClass = Class.forName("kd.fi.bcm.webapi.dimension.controller.ModelController");
            Object controllerObj = controllerClass.newInstance();
            Method queryModelList = controllerClass.getMethod("queryModelList", paramClass);
            Object resultObj = queryModelList.invoke(controllerObj, paramObj);

            // 3. 解析返回结果
            Method isStatus = resultObj.getClass().getMethod("isStatus");
            boolean status = (boolean) isStatus.invoke(resultObj);
            // A failed status becomes a RuntimeException carrying the error code and message,
            // which the catch below wraps once more.
            if (!status) {
                Method getErrorCode = resultObj.getClass().getMethod("getErrorCode");
                Method getMessage = resultObj.getClass().getMethod("getMessage");
                throw new RuntimeException(getErrorCode.invoke(resultObj) + ": " + getMessage.invoke(resultObj));
            }

            Method getData = resultObj.getClass().getMethod("getData");
            List<?> dataList = (List<?>) getData.invoke(resultObj);

            // 4. 转换模型列表
            List<Map<String, Object>> resultList = new ArrayList<>();
            if (dataList != null && !dataList.isEmpty()) {
                // Getters are taken from the first element's class and reused for all elements, so
                // every element must be of that class or invoke throws.
                Method getModelId = dataList.get(0).getClass().getMethod("getModelId");
                Method getNumber = dataList.get(0).getClass().getMethod("getNumber");
                Method getName = dataList.get(0).getClass().getMethod("getName");
                Method getShowNumber = dataList.get(0).getClass().getMethod("getShowNumber");
                Method getNameMap = dataList.get(0).getClass().getMethod("getNameMap");
                for (Object model : dataList) {
                    Map<String, Object> map = new LinkedHashMap<>(5);
                    map.put("modelId", getModelId.invoke(model));
                    map.put("number", getNumber.invoke(model));
                    map.put("name", getName.invoke(model));
                    map.put("showNumber", getShowNumber.invoke(model));
                    map.put("nameMap", getNameMap.invoke(model));
                    resultList.add(map);
                }
            }
            return resultList;
        } catch (Exception ex) {
            // Every failure, reflective or from the controller, is logged and rethrown as a
            // RuntimeException that keeps the cause.
            logger.error("queryModelList reflect invoke error", ex);
            throw new RuntimeException("queryModelList error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 获取模板行列上的维度编码集合
     */
    private Set<String> getRowColDimNumbers(TemplateModel template) {
        // Collects dimension numbers from all row and column areas of the template layout. The
        // report data is tried first, then the template data, and rankDim is used only when both
        // are blank.
        Set<String> dimNumbers = new HashSet<>();
        String rptData = template.getRptData();
        if (StringUtils.isBlank(rptData)) {
            rptData = template.getData();
        }
        if (StringUtils.isBlank(rptData)) {
            // 回退：使用 rankDim
            List<DynamicObject> rankDims = template.getRankDim();
            if (rankDims != null) {
                for (DynamicObject dimObj : rankDims) {
                    dimNumbers.add(dimObj.getString("number"));
                }
            }
            return dimNumbers;
        }
        try {
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(rptData);
            if (sm != null && sm.getAreaManager() != null) {
                for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
                    RowDimDomain rowDimDomain = sm.getAreaManager().getRowDimDoman(posInfo);
                    if (rowDimDomain != null && rowDimDomain.getDimensions() != null) {
                        for (IDimension dim : rowDimDomain.getDimensions()) {
                            dimNumbers.add(dim.getNumber());
                        }
                    }
                    ColumnDimDomain colDimDomain = sm.getAreaManager().getColDimDomain(posInfo);
                    if (colDimDomain != null && colDimDomain.getDimensions() != null) {
                        for (IDimension dim : colDimDomain.getDimensions()) {
                            dimNumbers.add(dim.getNumber());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is logged and the numbers gathered so far are returned, possibly
            // none. An empty set makes doQueryAndTrace behave as if there were no template.
            logger.error("getRowColDimNumbers error", e);
        }
        return dimNumbers;
    }

}
