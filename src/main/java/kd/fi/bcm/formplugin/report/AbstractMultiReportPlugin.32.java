/*
 * Builds the dimension filters for the report shown in the currently selected tab of a
 * multi-report view, and uses them to look up the matching saved report record. commonFilterMap
 * reads the common filter JSON into a map from member-tree entity number to member id. The
 * getCurrentReportCommonParam variants turn that map into per-dimension ids, numbers or names, and
 * let the selected tab's entity replace the page value. getFilterVal and getPropertyName turn each
 * map entry into a condition on a report-entity field, and resolve the currency from the
 * organisation when the page shows EC or DC. queryReportRecord adds template, model and
 * report-type conditions and caches the single row per thread.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.record.MultiRecordImpl;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.model.IDimension;

/**
 * @description 取数视图多报表abstract父类，分装通用逻辑
 *
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
    /**
     * When true, currency ids in the filter map are used exactly as given, and the EC/DC
     * translation in queryReportRecord and getFilterVal is skipped.
     */
    private boolean isForConvert = false;
    private String filterDimensinInfo = null;
    /**
     * Parsed form of the common filter dimension info. getDefaultDimJsonObject fills it on first
     * successful read and keeps it for later calls.
     */
    private JSONObject defaultDimInfo;


    /**
     * Returns null when no tab is selected or noEntity() holds. For EC or DC currency it first
     * overwrites the currency entry of the caller's filterMap with the translated currency id, so
     * the map is changed in place. The query result is cached per thread under a key built from
     * the map contents and the select list.
     */
    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null || noEntity()) {
            return null;
        }
        if (!isForConvert) {
            // 如果是EC/DC,处理查询参数
            Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            Object process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // Without save-by-dimension, DC is treated as EC. For example, a page currency of DC
            // is replaced by EC before the organisation and process are translated.
            if (CurrencyEnum.EC.getNumber().equals(currency) ||CurrencyEnum.DC.getNumber().equals(currency)) {
                if (!getTemplateModel().isSaveByDim()) {
                    currency = CurrencyEnum.EC.getNumber();
                }
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                // The second element of the returned pair is the currency member number, which is
                // then looked up within the current model.
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) orgId, (String) process, (String) currency, 0L, 0L);
                QFilter numberFilter = new QFilter("number", "=", pair.p2);
                QFilter modelFilter = new QFilter("model.id", "=", getModelId());
                DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[] {numberFilter, modelFilter});
                filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
            }
        }
        // The cache key is built after the currency id has been written into filterMap. Lookups
        // for different organisations or currencies therefore get separate cache entries.
        return (DynamicObject) ThreadCache.get("queryReportRecord" + filterMap.toString() + select, () -> {
            QFBuilder qf = new QFBuilder();
            filterMap.entrySet().forEach(e -> {
                // For the entity, handleViewPointRange decides the source of the id. When it is
                // true, the raw map id is converted to its base member; otherwise getFilterVal
                // picks the value first, so a page field's _id can win over the map.
                if ("bcm_entitymembertree".equals(e.getKey())) {
                    boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
                    if (isInner) {
                        qf.add(getPropertyName(e.getKey()), "=", getEntityBaseMemberId(filterMap.get("bcm_entitymembertree")));
                    } else {
                        qf.add(getPropertyName(e.getKey()), "=", getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
                    }

                } else {
                    qf.add(getPropertyName(e.getKey()), "=", getFilterVal(e.getKey(), filterMap));
                }
            });
            // When the selected tab carries its own entity, a second condition on the same entity
            // property is added with the base member of the tab's entity id.
            handleEntityFilter().ifPresent(e -> {
                qf.add(getPropertyName("bcm_entitymembertree"), "=", getEntityBaseMemberId(e.getValue()));
            });
            qf.add("template.number", "=", getCurrentTabModel().getTemplateModel().getNumber());
            qf.add("model", "=", getModelId());
            qf.add(MultiRecordImpl.getReportTypeFilter(getSpreadModel()));
            // Exactly one row is expected. An empty select falls back to the default field list,
            // which includes spreadjson and currency.id.
            return QueryServiceHelper.queryOne("bcm_reportentity",
                    StringUtils.isEmpty(select)
                    ? "id,creator,createtime,reportstatus,template,spreadjson,currency.id" : select,
                    qf.toArray());
        });
    }


    /**
     * Builds a map from dimension type to the value of property filtField ("id", "number" or
     * "name") for each common filter entry. The tab's entity value replaces the page value only
     * when the entity dimension sits in the page or viewpoint domain and the tab holds an entity
     * filter. Name and parent-son handling then rewrite the entity entry.
     */
    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField, boolean isParentSon) {
        Map<String, Long> filterMap = commonFilterMap();
        Map<DimTypesEnum, Object> commonParam = new HashMap<>(3);
        // Wraps the fixed field name so that getDimNumberFromDynamic and the tab lookup read the
        // same property for every dimension.
        Supplier<String> fieldSupplier = () -> {
            return filtField;
        };
        filterMap.entrySet().forEach(e -> {
             commonParam.put(getDimTypesEnumByPropKey(e.getKey()), getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });
        // 如果是组织可以在页签上
        if (isCommonFilterInPV("bcm_entitymembertree")) {
            // 页签上选者了视角
            if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
                Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
                commonParam.put(DimTypesEnum.ENTITY, map.get(fieldSupplier.get()));
            }
        }
        // 查询父子的组织
        if(commonParam.containsKey(DimTypesEnum.ENTITY)){
            // The id used here always comes from the common filter map and not from the tab, so
            // the name and parent-son text describe the page-level organisation.
            Long orgId = filterMap.get("bcm_entitymembertree");
            //查询组织名称
            if ("name".equals(filtField)) {
                // Year and period prefer the tab's selection and fall back to the map. The
                // organisation name is resolved as effective at that year and period.
                Long yearId = getYearOrPeriodBySign("bcm_fymembertree", filterMap);
                Long periodId = getYearOrPeriodBySign("bcm_periodmembertree", filterMap);
                String orgName = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, getModelId(),yearId,periodId);
                commonParam.put(DimTypesEnum.ENTITY, orgName);
            } else if ("number".equals(filtField) && isParentSon){
                // 查询父子的文本
                IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getModelId()), PresetConstant.ENTITY_DIM, orgId);
                // The parent-son number replaces the plain number only when the node exists and
                // the text is non-empty; otherwise the ordinary number stays.
                if (node != IDNumberTreeNode.NotFoundTreeNode && StringUtils.isNotEmpty(node.getParent_SonNumber())) {
                    commonParam.put(DimTypesEnum.ENTITY, node.getParent_SonNumber());
                }
            }

        }

        return commonParam;
    }

    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        return getCurrentReportCommonParam(filtField, false);
    }


    /**
     * Same lookup by id, but keyed by member-tree entity number through DimEntityNumEnum. Every
     * value is cast to Long, so this relies on all id values being Long.
     */
    public Map<String, Long> getCurrentReportCommonParam() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("id");
        Map<String, Long> result = new HashMap<>(16);
        for (Map.Entry<DimTypesEnum,Object> entry : map.entrySet()) {
            result.put(DimEntityNumEnum.getEntieyNumByNumber(entry.getKey().getNumber()), (Long) entry.getValue());
        }
        return result;
    }


    /**
     * Returns up to two entries, "CurrentYear" and "LastYear", each holding a pair of year number
     * and member name. Each entry is added only if its member is found. With no year in the common
     * params the map is empty.
     */
    public  Map<String, Pair<String, String>> getSpecialYear() {

        Map<DimTypesEnum, Object> commonParam = getCurrentReportCommonParam("number");
        Object year = commonParam.get(DimTypesEnum.YEAR);
        HashMap<String, Pair<String, String>> specialYear = new HashMap<String, Pair<String, String>>(16);
        if(year != null) {
            String yearNum =  year.toString();
            IDNumberTreeNode fyMemberByNum = MemberReader.findFyMemberByNum(this.getCurModelNumber(), yearNum);
            if (IDNumberTreeNode.NotFoundTreeNode != fyMemberByNum) {
                specialYear.put("CurrentYear", new Pair<String, String>(yearNum, fyMemberByNum.getName()));
            }
            String lastYear = PeriodUtils.lastYear(this.getModelNumber(), yearNum);
            IDNumberTreeNode lastYearMem = MemberReader.findFyMemberByNum(this.getCurModelNumber(), lastYear);
            if (IDNumberTreeNode.NotFoundTreeNode != lastYearMem) {
                specialYear.put("LastYear", new Pair<String, String>(lastYear, lastYearMem.getName()));
            }
        }
        return specialYear;
    }


    /**
     * Precedence: the selected tab's value for sign, then the parent map. With no tab selected, or
     * when the tab has no entry for sign, the map's id is returned.
     */
    protected Long getYearOrPeriodBySign(String sign, Map<String, Long> parentCommonFilterMap) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tabInfo == null) {
            return parentCommonFilterMap.get(sign);
        }
        Map<String, Object> filterVal = tabInfo.getFilterVal(sign);
        if (filterVal == null) {
            return parentCommonFilterMap.get(sign);
        }
        return (Long) filterVal.get("id");
    }




    /**
     * Variant keyed by dimension number strings. Unlike getCurrentReportCommonParam, the tab's
     * entity overrides the page value whenever the tab holds one, with no page/viewpoint domain
     * check and no name or parent-son handling.
     */
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> {
            return filtField;
        };
        filterMap.entrySet().forEach(e -> {
             commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(), getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });
        if ((getReportTabInfoManager().getCurrSelectReportTabInfo() != null)
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(fieldSupplier.get()));
        }
        return commonParam;
    }

    /**
     * Builds an id/number pair for each dimension from two separate getDimNumberFromDynamic reads.
     * The tab's entity pair replaces the page pair whenever the tab contains an entity filter.
     */
    protected Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, Pair<Long, String>> commonParam = new HashMap<>(3);
        filterMap.entrySet().forEach(e -> {
             commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber()
                     , Pair.onePair((Long) getDimNumberFromDynamic(e.getKey(), () -> "id"), (String) getDimNumberFromDynamic(e.getKey(), () -> "number")));
        });
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), Pair.onePair((Long) map.get("id"), (String) map.get("number")));
        }
        return commonParam;
    }

    /**
     * Resolution order: first the bound page field's object, used only when the field exists, is
     * set, and the dimension is in the page or viewpoint domain. Next a query by the stored _id.
     * Last the default dimension JSON. For example, a dimension missing from both domains goes
     * straight to the JSON.
     */
    protected Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
        // 优先取页签的维度,
        boolean isCommonFilterInPV = isCommonFilterInPV(ctrlKey);
        Object val = getModel().getDataEntityType().getProperties().containsKey(ctrlKey)
                && getModel().getDataEntity().get(ctrlKey) != null && isCommonFilterInPV
                ? getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get()) : null;
        if ((val == null)) {
            // 如果不包含公共页面,mainPage可能不全,需要通过维度id动态查.
            if(isCommonFilterInPV && getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
                // Reached when the page field object is empty but its _id property exists. A query
                // miss falls back to the JSON rather than returning null.
                DynamicObject obj = queryDynamic(ctrlKey, getModel().getDataEntity().get(ctrlKey + "_id"));
                if (obj != null) {
                    val = obj.get(s.get());
                } else {
                    val = getDefaultDimInfoProp(ctrlKey, s);
                }
            } else {
                val = getDefaultDimInfoProp(ctrlKey, s);
            }
        }
        return val;
    }

    /**
     * True when the dimension mapped from ctrlKey appears among the page domain dimensions, or
     * else among the viewpoint dimensions. It is false when the spread model has no filter view.
     */
    protected boolean isCommonFilterInPV(String ctrlKey) {
        // Turns the member-tree entity number into the dimension number that the domain dimensions
        // are compared against.
        String dimNum = DimEntityNumEnum.getNumberByEntieyNum(ctrlKey);
        FilterView filter = getSpreadModel().getFilter();
        boolean isCommonFilterInPV = false;
        if (filter == null) {
            return isCommonFilterInPV;
        }
        PageDimDomain pageDomain = filter.getPageDomain();
        ViewPointDimDomain viewPointDomain = filter.getViewPointDomain();
        if (pageDomain != null) {
            for (Object item : pageDomain.getDimensions()) {
                IDimension dimension = (IDimension) item;
                if (dimNum.equals(dimension.getNumber())) {
                    isCommonFilterInPV = true;
                    break;
                }
            }
        }
        if (!isCommonFilterInPV && viewPointDomain != null) {
            for (Object item : viewPointDomain.getDimensions()) {
                IDimension dimension = (IDimension) item;
                if (dimNum.equals(dimension.getNumber())) {
                    isCommonFilterInPV = true;
                    break;
                }
            }
        }
        return isCommonFilterInPV;
    }


    /**
     * 根据key 找到 filterDimensinInfo 中对应维度的属性值.
     *
     * @param ctrlKey 属性名称 eg bcm_entitymembertree
     * @param s       取得属性id/name/...
     */
    private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
        // Returns the value stored for ctrlKey in the default dimension JSON. When that entry
        // lacks the requested property, the value is read from table ctrlKey by the entry's id.
        // When no entry matches, null is returned.
        JSONObject defaultDimInfo = getDefaultDimJsonObject();
        if (defaultDimInfo == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
            String entityNum = entry.getKey();
            if (entityNum.equals(ctrlKey)) {
                JSONObject item = (JSONObject) entry.getValue();
                // 缓存中没有该属性时,要查数据库
                if (item.get(s.get()) == null) {
                    // This database read runs only for properties absent from the JSON entry, for
                    // example when only id and number were stored and name is asked for.
                    return QueryServiceHelper.queryOne(ctrlKey, s.get(), new QFilter[] { new QFilter("id", "=",
                            item.get("id")) }).get(s.get());
                }
                return item.get(s.get());

            }
        }
        return null;
    }

    /**
     * The JSON is parsed once and then reused. If the info string is empty the field stays null,
     * and the next call reads the info again.
     */
    private JSONObject getDefaultDimJsonObject() {
        if (defaultDimInfo == null) {
            String filterDimensinInfo = getCommonFilterDimensionInfo();
            if (StringUtils.isNotEmpty(filterDimensinInfo)) {
                defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
            }
        }
        return defaultDimInfo;
    }




    /**
     * Maps the six supported member-tree entity numbers to their dimension types. Any other key
     * yields null.
     */
    protected DimTypesEnum getDimTypesEnumByPropKey(String key) {
        DimTypesEnum type = null;
        switch (key) {
            case "bcm_entitymembertree": type = DimTypesEnum.ENTITY;break;
            case "bcm_fymembertree": type = DimTypesEnum.YEAR;break;
            case "bcm_periodmembertree": type = DimTypesEnum.PERIOD;break;
            case "bcm_scenemembertree": type = DimTypesEnum.SCENARIO;break;
            case "bcm_currencymembertree": type = DimTypesEnum.CURRENCY;break;
            case "bcm_eb_versionmembertree": type = DimTypesEnum.VERSION;break;
            default:
                break;
        }
        return type;
    }


    /**
     * Holds a filter on the entity property with the selected tab's entity id. It is present only
     * when the entity dimension is in the page or viewpoint domain and the tab carries an entity
     * filter. commonFilterMap uses only the filter's value, as an organisation override.
     */
    private Optional<QFilter> handleEntityFilter() {
        QFilter entityFilter = null;
        // 如果维度组织 等于页签参数
        if (isCommonFilterInPV("bcm_entitymembertree")
                && (getReportTabInfoManager().getCurrSelectReportTabInfo() != null)
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            entityFilter = new QFilter(getPropertyName("bcm_entitymembertree"), "=", map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }

    /**
     * Returns the value to compare for key. For currency without conversion, EC (and DC on
     * templates not saved by dimension) becomes the organisation's bound currency. DC with a
     * process member is translated from the real organisation. DC without a process becomes the
     * organisation's own currency. Other cases use the generic rule at the end.
     */
    protected Object getFilterVal(String key, Map<String, Long> filterMap) {
        if ("bcm_currencymembertree".equals(key)) {
            if (isForConvert) {
                return filterMap.get(key);
            }
            Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            if (!getTemplateModel().isSaveByDim() && CurrencyEnum.DC.getNumber().equals(currency)) {
                currency = CurrencyEnum.EC.getNumber();
            }
            if (CurrencyEnum.EC.getNumber().equals(currency)) {
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                // Year and period ids are passed along here, but getCurrencyDynaObjByOrgId in this
                // class selects the currency from the organisation alone.
                DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((long) orgId, Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                return currencyDynaObj.getLong("id");
            } else {
                String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
                if (CurrencyEnum.DC.getNumber().equals(currency)) {
                    if (process != null) {
                        String cuDim = (String) TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), getRealOrgInfo().p1, process, CurrencyEnum.DC.getNumber(), 0L, 0L).p2;
                        long curid = MemberReader.findCurrencyMemberByNum(getModelNumber(), cuDim).getId();
                        return curid;
                    } else {
                        return MemberReader.findCurrencyMemberByNum(getModelNumber(),
                                MemberReader.findEntityMemberById(getModelNumber(), getRealOrgInfo().p1).getCurrency()).getId();
                    }
                }
            }
        }
        // The page field's _id wins only when the page defines the property and the dimension is
        // in the page or viewpoint domain; otherwise the id from the common filter map is used.
        return getModel().getDataEntityType().getProperties().containsKey(key) && isCommonFilterInPV(key)
                ? getModel().getDataEntity().get(key + "_id") : filterMap.get(key);
    }


    /**
     * Builds one equality filter per common filter entry, keyed by entity number, with the value
     * resolved by getFilterVal. Currency entries therefore already carry the EC/DC translation.
     */
    public Map<String, QFilter> getCommondQFilter() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, QFilter> filters = new HashMap<>(filterMap.size());
        filterMap.entrySet().forEach(e -> {
            filters.put(e.getKey(), new QFilter(getPropertyName(e.getKey()), "=", getFilterVal(e.getKey(), filterMap)));
        });
        return filters;
    }


    /**
     * Maps member-tree entity numbers to the report entity's field names; unknown keys give null.
     */
    private String getPropertyName(String key) {
        String propName = null;
        switch (key) {
            case "bcm_entitymembertree": propName = "entity";break;
            case "bcm_fymembertree": propName = "fyear";break;
            case "bcm_periodmembertree": propName = "period";break;
            case "bcm_scenemembertree": propName = "scene";break;
            case "bcm_currencymembertree": propName = "currency";break;
            case "bcm_eb_versionmembertree": propName = "version";break;
            default:
                break;
        }
        return propName;
    }


    /**
     * Parses the common filter JSON on every call into entity number → id and remembers the
     * currency number. When that number is DC, the currency id is replaced by a resolved one,
     * using the tab's entity when handleEntityFilter yields one. An empty info string gives an
     * empty map.
     */
    @Deprecated
    public Map<String, Long> commonFilterMap() {
        String filterDimensinInfo = getCommonFilterDimensionInfo();
        Map<String, Long> filterMap = new HashMap<>(3);
        String currencyNumber = "";
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                JSONObject item = (JSONObject) entry.getValue();
                filterMap.put(entityNum, item.getLong("id"));
                if ("bcm_currencymembertree".equals(entityNum)) {
                    currencyNumber = item.getString("number");
                }
            }
        }
        if (CurrencyEnum.DC.getNumber().equals(currencyNumber)) {
            Long orgId = filterMap.get("bcm_entitymembertree");
            // The lambda can only write to an effectively final holder, so the optional tab entity
            // id is captured through this recorder.
            Recorder<Object> r = new Recorder(null);
            handleEntityFilter().ifPresent(f -> {
                r.setRecord(f.getValue());
            });
            orgId = r.getRecord() == null ? orgId : (Long) r.getRecord();
            Object currency = currencyNumber;
            Object process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // With no process member, the organisation's bound currency is used. If that lookup
            // returns null, the original DC id stays in the map.
            if (process == null) {
                DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((long) orgId, filterMap.get("bcm_fymembertree"), filterMap.get("bcm_periodmembertree"));
                if (currencyDynaObj != null) {
                    filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
                }
            } else {
                // As in queryReportRecord, templates not saved by dimension translate with EC
                // instead of DC.
                if (!getTemplateModel().isSaveByDim()) {
                    currency = CurrencyEnum.EC.getNumber();
                }
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) orgId, (String) process, (String) currency, 0L, 0L);
                QFilter numberFilter = new QFilter("number", "=", pair.p2);
                QFilter modelFilter = new QFilter("model.id", "=", getModelId());
                DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[] {numberFilter, modelFilter});
                filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
            }
        }
        return filterMap;
    }

    /**
     * The cache key holds only orgId. Within one thread every later call for the same organisation
     * returns the first result, whatever fyearId and periodId are, and those two arguments are not
     * read. The currency is the member of this model whose number equals the organisation's bound
     * currency.
     */
    @Override
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long fyearId, Long periodId) {
        return (DynamicObject) ThreadCache.get("amrp.getCurrencyDynaObjByOrgId" + orgId, () -> {
            // 完全由组织主体绑定的币别决定
            IDNumberTreeNode org = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(orgId));
            QFilter modelFilter = new QFilter("model", "=", getModelId());
            QFilter numberFilter = new QFilter("number", "=", org.getCurrency());
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
                    new QFilter[] { modelFilter, numberFilter });
        });

    }
}
