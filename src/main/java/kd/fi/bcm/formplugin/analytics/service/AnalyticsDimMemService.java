/*
 * Builds the member lists for the row and column dimensions of a multidimensional analysis view.
 * getAllDimMemberInfo expands each configured dimension's member string through getDimInfoFromDB,
 * which applies range matching, optional permission filtering through filterPermMems, and ordering
 * from bcm_memberorder through sortIDNumberTreeNodes. It then removes relative Year and Period
 * members and, for the entity dimension, organisations returned by getDisableOrg. Results are kept
 * in ThreadCache under "rowdimmember" and "coldimmember"; the disabled-organisation list is kept
 * in the page cache under "disableorgIds". removeOrgCache must run before getDisableOrg so that
 * the thread-cached entity ids are current and the old page-cache list is dropped.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 *
 * 多维分析成员信息service
 */
public class AnalyticsDimMemService {

    /**
     * Single shared instance; volatile so that a thread reading it outside the lock sees a fully
     * constructed object in the double-checked locking below.
     */
    private static volatile AnalyticsDimMemService analyticsDimMemService = null;
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AnalyticsDimMemService.class);
    private AnalyticsDimMemService(){

    }
    /**
     * Creates the instance lazily. The second null check inside the lock stops two threads that
     * both passed the outer check from each creating an instance.
     */
    public static AnalyticsDimMemService getAnalyticsDimMemService(){
        if(analyticsDimMemService == null){
            synchronized (AnalyticsDimMemService.class) {
                if(analyticsDimMemService == null){
                    analyticsDimMemService = new AnalyticsDimMemService();
                }
            }
        }
        return analyticsDimMemService;
    }

    /**
     * Puts the given entity member ids in ThreadCache as "gadmiorgids" and drops the page-cache
     * "disableorgIds" entry. The next getDisableOrg call therefore recomputes from these ids
     * instead of returning a list built for an earlier set.
     */
    public static void removeOrgCache(IPageCache pageCache, List<IDNumberTreeNode> res) {
        List<Long> orgIds = new ArrayList<>(res.size());
        for (IDNumberTreeNode org : res) {
            orgIds.add(org.getId());
        }
        ThreadCache.put("gadmiorgids", orgIds);
        pageCache.remove("disableorgIds");
    }

    //成员排序

    public static List<IDNumberTreeNode> sortIDNumberTreeNodes(long modelId, String dimNum, List<IDNumberTreeNode> res) {
        // Lists with zero or one node are returned as they are, because there is nothing to order.
        if (res.size() > 1) {
            Long cslschemeId = null;
            if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
                // The consolidation scheme id is read from the first node only. A non-null value
                // makes the lookup below use member id strings instead of member numbers as keys.
                cslschemeId = (Long)res.get(0).getProperty("cslscheme.id");
            }
            Map<String, Integer> number2seq = getMemberSort(modelId, dimNum,cslschemeId);
            if(!number2seq.isEmpty()){
                // True only for the entity dimension when the first node carried a scheme id. This
                // must match the key type getMemberSort used to build number2seq.
                boolean isEntity = cslschemeId != null;
                if (DimTypesEnum.ACCOUNT.getNumber().equals(dimNum) || DimensionUtil.isUserDefinedDim(dimNum)) {
                    // Nodes missing from number2seq get a null sequence, and nullsLast puts them
                    // at the end; the sort is stable, so they keep their input order. With seq
                    // {A:2,B:1}, input [A,C,B] becomes [B,A,C]. For account and user-defined
                    // dimensions, later nodes whose number repeats are also dropped, keeping the
                    // first one after sorting.
                    res = res.stream().sorted(Comparator.comparing(e -> number2seq.get(isEntity ? e.getId().toString():e.getNumber()), Comparator.nullsLast(Integer::compareTo)))
                            .filter(distinctByKey(e -> e.getNumber())).collect(Collectors.toList());
                } else {
                    // Other dimensions are only reordered; nodes with repeated numbers are kept.
                    res = res.stream().sorted(Comparator.comparing(e -> number2seq.get(isEntity ? e.getId().toString():e.getNumber()), Comparator.nullsLast(Integer::compareTo))).collect(Collectors.toList());
                }
            }
        }
        return res;
    }

    /**
     *  过滤掉无数据源的行列成员
     * @param exitDataMap
     * @param result
     * @param isRow
     */
    @SuppressWarnings("unchecked")
    public void filterNoDataRCMember(Map<String,Set<String>> exitDataMap, List<IDNumberTreeNode>[] result, boolean isRow) {
        // When the data map is empty, no filtering is done. The cached value becomes a fresh array
        // of the same length whose entries are all null.
        if (!exitDataMap.isEmpty()) {
            for (List<IDNumberTreeNode> nodes : result) {
                // A null list ends the method at once, so later lists are not filtered and the
                // thread cache is not updated.
                if(nodes==null)
                    return;
                Iterator<IDNumberTreeNode> iterator = nodes.iterator();
                while (iterator.hasNext()) {
                    IDNumberTreeNode treeNode = iterator.next();
                    String dimNum = treeNode.getDimNumber();
                    // The first currency node ends filtering of the current list. It and all
                    // following nodes of that list are kept, and the loop moves on to the next
                    // list.
                    if (DimTypesEnum.CURRENCY.getNumber().equals(dimNum)) {
                        break;
                    }
                    Set<String> dimMems = exitDataMap.get(dimNum);
                    // A dimension with no entry, or with an empty set, is not filtered. Otherwise
                    // a node is removed unless its number is in the set.
                    if (CollectionUtils.isNotEmpty(dimMems) && !dimMems.contains(treeNode.getNumber())) {
                        // Entity nodes are also kept when their parent_son number is in the set.
                        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && dimMems.contains(treeNode.getParent_SonNumber())) {
                            continue;
                        }
                        iterator.remove();
                    }
                }
            }
        }else{
            result = new List[result.length];
        }
        // Replaces the cached array, so a later getAllDimMemberInfo call for the same side in this
        // thread returns this filtered result instead of rebuilding it.
        ThreadCache.remove(isRow ? "rowdimmember" : "coldimmember");
        ThreadCache.put(isRow ? "rowdimmember" : "coldimmember", result);
    }

    /**
     * Removes both cached arrays so that the next getAllDimMemberInfo call rebuilds them.
     */
    public static void clearRowColMemberThreadCache() {
        ThreadCache.remove("rowdimmember");
        ThreadCache.remove("coldimmember");
    }

    /**
     * 获取成员序号
     * @return 成员序号 - 缓存
     */
    public static Map<String,Integer> getMemberSort(long modelId, String dimnum,Long cslschemeId) {
        // The cache key joins model id, dimension number and scheme id with "|". For model 100,
        // dimension "Account" and no scheme, the key is "100|Account|". The supplier runs only on
        // a miss in the current thread, and it calls
        // DimMemberSortUtil.compareTimeOfChangeAndRefresh before reading bcm_memberorder.
        return (Map<String,Integer>)ThreadCache.get(String.join("|", Long.toString(modelId),dimnum,(cslschemeId!=null?cslschemeId.toString():"")), ()-> {
            Map<String, Integer> number2seq = new HashMap<>(16);
            DimMemberSortUtil.compareTimeOfChangeAndRefresh(modelId,cslschemeId, MemberReader.getDimensionIdByNum(modelId, dimnum));
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("membertype", "=", DimEntityNumEnum.getEntieyNumByNumber(dimnum));
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_memberorder", "memberid,number,dseq", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(dys)) {
                // Keys are member ids when a scheme id is given, and numbers otherwise; when a key
                // repeats, the first dseq is kept. An empty query leaves an empty map, and
                // sortIDNumberTreeNodes then keeps the input order.
                number2seq = dys.stream().collect(Collectors.toMap(
                        d -> cslschemeId != null ? d.getString("memberid") : d.getString("number"), d -> d.getInt("dseq"),(v1, v2) -> v1));
            }
            return number2seq;
        });
    }

    /**
     * Maps the row/column flag to the field names that hold the dimension and the member string in
     * each row of dimList.
     */
    public List<IDNumberTreeNode>[] getAllDimMemberInfo(DynamicObjectCollection dimList, boolean isRow, long modelId, IPageCache pageCache,IFormView formView) {
        String dimIdName = isRow ? "rowdimid":"columndimid";
        String memIdName = isRow ? "rowmenberid":"columnmenberid";
        return getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, pageCache,formView);
    }

    public List<IDNumberTreeNode>[] getAllDimMemberInfo(DynamicObjectCollection dimList, String dimIdName, String memIdName, long modelId, IPageCache pageCache,IFormView formView){
        // The result is cached per thread under "rowdimmember" when dimIdName is "rowdimid" and
        // under "coldimmember" for any other name. Once cached, later calls in the same thread get
        // that array whatever their arguments.
        return (List<IDNumberTreeNode>[])ThreadCache.get(dimIdName.equals("rowdimid")?"rowdimmember":"coldimmember", () -> {
            List<IDNumberTreeNode>[] result = new List[dimList.size()];
            // When set, "yearAndPeriod" holds a serialized map from dimension number to member id.
            // Its Year and Period ids go into a VersionParam with 0 as the second argument, which
            // getDimInfoFromDB uses only for intercompany ranges.
            String mrptAndYearAndPeriod = pageCache.get("yearAndPeriod");
            boolean yearAndPeriodInPage = StringUtils.isNotEmpty(mrptAndYearAndPeriod);
            VersionParam versionParam = null;
            if(yearAndPeriodInPage) {
                Map<String, Long> dimNums2MemId = (Map<String, Long>)ObjectSerialUtil.deSerializedBytes(mrptAndYearAndPeriod);
                versionParam = new VersionParam(modelId, 0L, dimNums2MemId.get("Year"), dimNums2MemId.get("Period"));
            }
            // The permission flag is read once and applied to every dimension.
            boolean filterPerm = isFilterPerm(formView);
            for (int i = 0; i < result.length; i++) {
                String dimnum = dimList.get(i).getDynamicObject(dimIdName).getString("number");
                // Copied into a new ArrayList so that filterYearAndPeriod and the stream below
                // always work on a mutable list of their own.
                List<IDNumberTreeNode> res = new ArrayList<>(getNewDimInfoFromDB(dimList, i, dimIdName, memIdName,modelId,versionParam,filterPerm));
                List<Long> disableOrg = null;
                // removeOrgCache has to come before getDisableOrg: it publishes this dimension's
                // entity ids to the thread cache and clears the previously stored disabled list.
                if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
                    removeOrgCache(pageCache, res);
                    disableOrg = getDisableOrg(formView, pageCache, modelId,null);
                }
                // Year and Period drop their relative members; Entity drops disabled
                // organisations. disableOrg is non-null only in the entity case, which is the only
                // case that reads it.
                if (DimTypesEnum.YEAR.getNumber().equals(dimnum) || DimTypesEnum.PERIOD.getNumber().equals(dimnum) || DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
                    filterYearAndPeriod(res, dimnum, disableOrg);
                }
                if(DimTypesEnum.ENTITY.getNumber().equals(dimnum)&&yearAndPeriodInPage){
                    if (res.size() > 1) {
                        // When year and period come from the page, entity nodes that repeat a
                        // parent_son number are reduced to their first occurrence.
                        res = res.stream().filter(distinctByKey(e -> e.getParent_SonNumber())).collect(Collectors.toList());
                    }
                }
                result[i] = res;
            }
            return result;
        });
    }

    /**
     * Returns the form's "filterperm" value. A non-Boolean value, or any exception while reading
     * it, gives false, so members are then not filtered by permission.
     */
    private boolean isFilterPerm(IFormView formView) {
        try {
            Object filterPerm = formView.getModel().getValue("filterperm");
            return filterPerm instanceof Boolean ? (Boolean) filterPerm : false;
        } catch (Exception e) {
            log.error(e);
            return false;
        }
    }

    /**
     * Builds a stateful predicate with its own map, so duplicate removal is scoped to the one
     * stream that uses it. putIfAbsent returns null only the first time a key is seen.
     * ConcurrentHashMap rejects null keys, so a key extractor returning null throws.
     */
    private static <T>Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Removes nodes in place. The index is decremented after each removal so that the node shifted
     * into slot i is still examined.
     */
    private void filterYearAndPeriod(List<IDNumberTreeNode> res,String dimnum,List<Long> disableOrg) {
        if(DimTypesEnum.YEAR.getNumber().equals(dimnum)){
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode no = res.get(i);
                // Relative year members are removed by number; for example, [2023, CurrentYear,
                // LastYear] leaves [2023].
                if("LastYear".equals(no.getNumber())||"CurrentYear".equals(no.getNumber())){
                    res.remove(no);
                    i--;
                }
            }
        }
        if(DimTypesEnum.PERIOD.getNumber().equals(dimnum)){
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode no = res.get(i);
                if("LastPeriod".equals(no.getNumber())||"CurrentPeriod".equals(no.getNumber())){
                    res.remove(no);
                    i--;
                }
            }
        }
        if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode no = res.get(i);
                // Requires a non-null disableOrg when the dimension is Entity. Nodes are matched
                // by id.
                if (disableOrg.contains(no.getId())) {
                    res.remove(no);
                    i--;
                }
            }
        }
    }

    /**
     * Returns the page-cached list when there is one. Otherwise the list is computed and cached. A
     * null solutionSerial means the analysis solution is read from the view and page cache.
     */
    public List<Long> getDisableOrg(IFormView view, IPageCache pageCache, long modelId,String solutionSerial){
        String disorg = pageCache.get("disableorgIds");
        if(StringUtils.isNotEmpty(disorg)){
            return (List<Long>)ObjectSerialUtil.deSerializedBytes(disorg);
        }
        Map<String, Object> yearPeriodMap = getYearPeriodMap(view, pageCache, modelId,solutionSerial);
        List<Long> idList = new ArrayList<>(16);
        // The list is computed only when year, period and scenario are all page dimensions and
        // both year and period are leaf members; otherwise an empty list is cached.
        if ((boolean)yearPeriodMap.get("isInPageDim")) {
            List<Long> orgids = new ArrayList<>();
            // Organisation ids come from the entity page dimensions when there are any. Otherwise
            // they come from the ids put in the thread cache by removeOrgCache, and otherwise the
            // list is empty.
            if (yearPeriodMap.containsKey("orgids")) {
                orgids = (List<Long>) yearPeriodMap.get("orgids");
            } else if (ThreadCache.exists("gadmiorgids")) {
                orgids = (List<Long>) ThreadCache.get("gadmiorgids");
            }
            // The ids returned for the scenario, year number and period form the base of the
            // result; they are then subtracted from the candidates.
            idList = EntityVersioningUtil.getOrgsByVersion(modelId, LongUtil.toLong(yearPeriodMap.get("sceneId")), yearPeriodMap.get("year").toString(), LongUtil.toLong(yearPeriodMap.get("periodId")), orgids);
            String selectFields = "id,name,number,parent,storagetype,longnumber,level,dseq,isleaf";
            orgids.removeAll(idList);
            if(!orgids.isEmpty()) {
                QFilter qFilter = new QFilter("id","in", orgids);
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",selectFields,qFilter.toArray());
                // Remaining candidates are loaded from bcm_entitymembertree and passed to
                // dealNoMergeOrgList with the year id, not the year number. Ids not present in
                // orgs afterwards, whether never found or dropped by that call, are added to the
                // result.
                OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, LongUtil.toLong(yearPeriodMap.get("sceneId")), LongUtil.toLong(yearPeriodMap.get("yearId")), LongUtil.toLong(yearPeriodMap.get("periodId")));
                orgids.removeAll(orgs.stream().map(org->org.getLong("id")).collect(Collectors.toList()));
                idList.addAll(orgids);
            }
        }
        // Cached even when empty, so later calls skip the computation until removeOrgCache clears
        // the entry.
        pageCache.put("disableorgIds",ObjectSerialUtil.toByteSerialized(idList));
        return idList;
    }

    /**
     * A non-null solutionSerial replaces the solution looked up from the view. The lookup still
     * runs first.
     */
    public Map<String, Object> getYearPeriodMap(IFormView view, IPageCache pageCache, long modelId,String solutionSerial){
        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
        if(solutionSerial != null){
            so = (DynamicObject) ObjectSerialUtil.deSerializedBytes(solutionSerial);
        }
        DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Each value stays null when its dimension is not among the page dimensions.
        String yearNum = null, yearId = null,periodNum = null,periodId = null,sceneId = null;
        List<Long> orgids = new ArrayList<>();
        List<String> pageDimNumberList = new ArrayList<>(16);
        for(DynamicObject pageDim : pageDimList){
            DynamicObject dim = pageDim.getDynamicObject("dimid");
            pageDimNumberList.add(dim.getString("number"));
            if(DimTypesEnum.YEAR.getNumber().equals(dim.getString("number"))){
                yearId = pageDim.getString("menberid");
                // The year and period ids are turned into member numbers for the leaf checks
                // below; the year number is what getDisableOrg passes to versioning.
                IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum,LongUtil.toLong(yearId));
                yearNum = yearNode.getNumber();
            }else if(DimTypesEnum.PERIOD.getNumber().equals(dim.getString("number"))){
                periodId = pageDim.getString("menberid");
                IDNumberTreeNode yearNode = MemberReader.findPeriodMemberById(modelNum,LongUtil.toLong(periodId));
                periodNum = yearNode.getNumber();
            } else if(DimTypesEnum.SCENARIO.getNumber().equals(dim.getString("number"))){
                sceneId = pageDim.getString("menberid");
            }else if(DimTypesEnum.ENTITY.getNumber().equals(dim.getString("number"))){
                // Every entity page dimension adds its member id.
                orgids.add(pageDim.getLong("menberid"));
            }
        }
        // All three dimensions must be page dimensions. A year counts as a leaf unless it is
        // "Year" or "AllYear", and a period unless it is "Period" or "M_YearTotal"; isInPageDim
        // holds only when all these conditions are met.
        boolean isInPageDim = pageDimNumberList.contains(DimTypesEnum.YEAR.getNumber()) && pageDimNumberList.contains(DimTypesEnum.PERIOD.getNumber()) && pageDimNumberList.contains(DimTypesEnum.SCENARIO.getNumber());
        boolean isYearLeaf = !("Year".equals(yearNum) || "AllYear".equals(yearNum));
        boolean isPeriodLeaf = !("Period".equals(periodNum) || "M_YearTotal".equals(periodNum));
        Map<String, Object> yearPeriodInfo = new HashMap<>(4);
        yearPeriodInfo.put("year", yearNum);
        yearPeriodInfo.put("yearId", yearId);
        yearPeriodInfo.put("periodId", periodId);
        yearPeriodInfo.put("sceneId", sceneId);
        yearPeriodInfo.put("periodNum", periodNum);
        yearPeriodInfo.put("isInPageDim", isInPageDim && isYearLeaf && isPeriodLeaf);
        // The "orgids" key is left out when there is no entity page dimension, so getDisableOrg
        // falls back to the thread-cached ids.
        if (!orgids.isEmpty()) {
            yearPeriodInfo.put("orgids", orgids);
        }
        return yearPeriodInfo;
    }

    /**
     * Reads the dimension number and member string from row i and delegates.
     */
    private List<IDNumberTreeNode> getNewDimInfoFromDB(DynamicObjectCollection newRowDimList, int i, String rowdimid, String rowmenberid, long modelId, VersionParam versionParam,boolean isFilterPerm) {
        DynamicObject dimObj = newRowDimList.get(i);
        DynamicObject dim = dimObj.getDynamicObject(rowdimid);
        String mem = dimObj.getString(rowmenberid);
        String dimNum = dim.getString("number");
        return getDimInfoFromDB(rowdimid, modelId, versionParam,isFilterPerm,mem,dimNum);
    }

    /**
     * 获取行列维度下的成员
     * @param rowdimid 维度字段名
     * @param modelId 模型ID
     * @param versionParam 版本参数
     * @param isFilterPerm 是否过滤权限
     * @param mem 成员串
     * @param dimNum 维度编码
     * @return
     */
    public static List<IDNumberTreeNode> getDimInfoFromDB(String rowdimid, long modelId,
                                                              VersionParam versionParam, boolean isFilterPerm, String mem, String dimNum) {
        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        List<IDNumberTreeNode> resultCol = new ArrayList<>(16);
        // An empty member string selects every cached member of the dimension, ordered by
        // sortIDNumberTreeNodes.
        if (mem.length() == 0) {
            List<IDNumberTreeNode> singRangeList = new ArrayList<>(16);
            singRangeList.addAll(MemberReader.getAllNodeFromCache(entityNum, modelId).values());
            resultCol.addAll(sortIDNumberTreeNodes(modelId, dimNum, singRangeList));
        } else {
            // row dimension or column dimension
            if ("rowdimid".equals(rowdimid) || "columndimid".equals(rowdimid)) {
                // Entries are comma-separated, each as "id;range[;isProp[;schemeId]]". For
                // example, "123" gives root 123 with range 10, "123;2" gives range 2, and
                // "123;2;isProp;55" gives a custom range 2 with scheme 55.
                String[] memList = mem.split(",");
                for (int j = 0; j < memList.length; j++) {
                    String[] temMem = memList[j].split(";");
                    if (temMem.length >= 1) {
                        boolean isCustom = temMem.length >= 3 && temMem[2].equals("isProp");
                        // The scheme id is 0 unless an entry has exactly four parts.
                        Long clsId = temMem.length == 4 ? LongUtil.toLong(temMem[3]) : 0;
                        int rangeId;
                        if (isCustom) {
                            // 后面需要有2个值，temMem[1]表示父层级/子层级，temMem[2]表示已定义/自定义，即 var value = id + ";" + level + ";isProp";
                            rangeId = Integer.parseInt(temMem[1]);
                        } else {
                            rangeId = 10;
                            if (temMem.length > 1) {
                                rangeId = Integer.parseInt(temMem[1]);
                            }
                        }
                        long rootMemId = Long.parseLong(temMem[0]);
                        IDNumberTreeNode rootNode = MemberReader.findMemberById(modelId,entityNum,rootMemId);
                        // Roots not found in the member cache are skipped without adding anything.
                        if (rootNode != IDNumberTreeNode.NotFoundTreeNode) {
                            // Keyed by id and insertion-ordered, so matches repeated within one
                            // entry collapse to one node in match order. Nodes matched by
                            // different entries can still repeat in resultCol.
                            Map<Long,IDNumberTreeNode> num2singRangeMap = new LinkedHashMap<>(16);
                            MembRangeItem item = new MembRangeItem(entityNum, rootMemId, null, rangeId,isCustom, modelId);
                            // A scheme is set only for the entity tree and only when it is
                            // non-zero.
                            if("bcm_entitymembertree".equals(entityNum) && clsId != 0){
                                item.setSchemeId(clsId);
                            }
                            // Intercompany members are matched with the version data when year and
                            // period come from the page; every other case uses plain range
                            // matching.
                            if(versionParam != null && DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum)){
                                item.matchItem4Ic(versionParam, c -> collectMem(modelId, entityNum, c.getId(), num2singRangeMap));
                            }else {
                                item.matchItems(c -> collectMem(modelId, entityNum, c.getId(), num2singRangeMap));
                            }
                            if (isFilterPerm) {
                                filterPermMems(modelId, dimNum, num2singRangeMap);
                            }
                            if (MapUtils.isNotEmpty(num2singRangeMap)) {
                                // Each entry is sorted on its own before being appended, so
                                // resultCol is grouped by entry in input order.
                                resultCol.addAll(sortIDNumberTreeNodes(modelId, dimNum, new ArrayList<>(num2singRangeMap.values())));
                            }
                        }
                    }
                }
            } else {
                // For any other field name, mem is a plain comma-separated id list with no range
                // expansion.
                Map<Long,IDNumberTreeNode> num2singRangeMap = new LinkedHashMap<>(16);
                for(String idStr : mem.split(",")){
                    IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, entityNum, Long.parseLong(idStr));
                    if(treeNode != IDNumberTreeNode.NotFoundTreeNode){
                        num2singRangeMap.put(treeNode.getId(),treeNode);
                    }
                }
                if(isFilterPerm){
                    filterPermMems(modelId,  dimNum, num2singRangeMap);
                }
                if (MapUtils.isNotEmpty(num2singRangeMap)) {
                    resultCol.addAll(sortIDNumberTreeNodes(modelId, dimNum, new ArrayList<>(num2singRangeMap.values())));
                }
            }
            // When nothing survives, the member whose number equals the dimension number is used.
            // An explicit selection therefore never returns an empty list if that top member
            // exists.
            if(resultCol.isEmpty()){
                String modelNum = MemberReader.findModelNumberById(modelId);
                IDNumberTreeNode topNode = MemberReader.findMemberByNumber(modelNum, dimNum, dimNum);
                if(topNode != IDNumberTreeNode.NotFoundTreeNode){
                    resultCol.add(topNode);
                }
            }
        }
        return resultCol;
    }

    /**
     * 根据权限过滤无权限成员
     * @param modelId 模型
     * @param dimNum 维度编码
     * @param id2singRangeMap 成员id :IDNumberTreeNode
     */
    public static void filterPermMems(long modelId, String dimNum, Map<Long,IDNumberTreeNode> id2singRangeMap){
        // Does nothing for an empty map, a zero model id or an empty dimension number.
        if(MapUtils.isEmpty(id2singRangeMap) || modelId == 0 || StringUtils.isEmpty(dimNum)){
            return;
        }
        try {
            // Administrators keep every member.
            boolean admin = PermissionServiceImpl.getInstance(modelId).isAdmin();
            if (admin) {
                return;
            }
            Long entityDimId = MemberReader.getDimensionIdByNum(modelId,dimNum);
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            Set<String> numbs = new HashSet<>(16);
            Map<String,IDNumberTreeNode> num2singRangeMap = new HashMap<>(id2singRangeMap.size());
            Map<Long,String> id2Nums = new HashMap<>(id2singRangeMap.size());
            // The numbers of the nodes and of their direct children are sent together, so the
            // permission result also covers the children used in the parent rule below.
            for(IDNumberTreeNode node : id2singRangeMap.values()){
                numbs.add(node.getNumber());
                if(CollectionUtils.isNotEmpty(node.getChildren())){
                    for(IDNumberTreeNode child : node.getChildren()){
                        numbs.add(child.getNumber());
                    }
                }
                num2singRangeMap.put(node.getNumber(),node);
                id2Nums.put(node.getId(),node.getNumber());
            }
            Set<String> noPermNumbers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(entityDimId, entityNum, numbs);
            if (CollectionUtils.isNotEmpty(noPermNumbers)) {
                List<String> noPermNums = new ArrayList<>(noPermNumbers);
                for (String noPermNumber : noPermNums) {
                    IDNumberTreeNode node = num2singRangeMap.get(noPermNumber);
                    // A denied number is removed when its node is unknown, is a leaf, or has no
                    // children. A denied parent stays while any direct child is permitted. With
                    // parent P and children A and B, denying {P,A} keeps P, while denying {P,A,B}
                    // removes it.
                    if(node == null || node.isLeaf()) {
                        num2singRangeMap.remove(noPermNumber);
                    }else {
                        List<IDNumberTreeNode> children = node.getChildren();
                        if(CollectionUtils.isEmpty(children)) {
                            num2singRangeMap.remove(noPermNumber);
                            continue;
                        }
                        List<String> childNums = children.stream().map(e -> e.getNumber()).collect(Collectors.toList());
                        if (noPermNums.containsAll(childNums)) {
                            num2singRangeMap.remove(noPermNumber);
                        }
                    }
                }
            }
            // Survivors are mapped back by id. Nodes whose number has left num2singRangeMap are
            // removed from the caller's map, which is the output of this method.
            Set<Long> delIds = new HashSet<>(16);
            for(Map.Entry<Long,IDNumberTreeNode> entry : id2singRangeMap.entrySet()){
                if(!num2singRangeMap.containsKey(id2Nums.get(entry.getKey()))){
                    delIds.add(entry.getKey());
                }
            }
            for(Long delId : delIds){
                id2singRangeMap.remove(delId);
            }
        }catch(Exception e){
            log.error(e);
        }
    }

    /**
     * Appends the member when it is found in the cache; unknown ids are ignored.
     */
    private static void collectMem(long modelId, String entityNum, Long c, List<IDNumberTreeNode> singRangeList) {
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, entityNum, c);
        if(treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            singRangeList.add(treeNode);
        }
    }

    /**
     * Puts the member by id, so repeated matches of one id collapse. With a LinkedHashMap the node
     * keeps the position of its first insertion.
     */
    private static void collectMem(long modelId, String entityNum, Long c, Map<Long, IDNumberTreeNode> singRangeList) {
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, entityNum, c);
        if(treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            singRangeList.put(treeNode.getId(), treeNode);
        }
    }

    @SuppressWarnings("unchecked")
    public List<String> getRowColDimNumberList(IFormView view, IPageCache pageCache) {
        // On a cache miss, the list is built from the solution's row dimensions followed by its
        // column dimensions and stored in the view's page cache; on a hit it is deserialized.
        String rowColDimNumberListSerial = pageCache.get("rowColDimNumberList");
        List<String> rowColDimNumberList;
        if(rowColDimNumberListSerial == null){
            DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
            rowColDimNumberList = new ArrayList<>(10);
           DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");
            for(DynamicObject obj : rowDimList){
                DynamicObject dim = obj.getDynamicObject("rowdimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            for(DynamicObject obj : colDimList){
                DynamicObject dim = obj.getDynamicObject("columndimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            view.getPageCache().put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        }else{
            rowColDimNumberList = (List<String>)ObjectSerialUtil.deSerializedBytes(rowColDimNumberListSerial);
        }
        return rowColDimNumberList;
    }

    /**
     * Rows without a dimension are left out of the number and name lists. rowDimSize and
     * colDimSize still count all rows, so they can exceed what each side adds to the lists.
     */
    public void buildRowColDimNumberList(IPageCache pageCache, DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList) {
        List<String> rowColDimNumberList = new ArrayList<>(16);
        List<String> rowColDimNameList = new ArrayList<>(16);
        for(DynamicObject obj : rowDimList){
            DynamicObject dim = obj.getDynamicObject("rowdimid");
            if (Objects.nonNull(dim)) {
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
            }
        }
        for(DynamicObject obj : colDimList){
            DynamicObject dim = obj.getDynamicObject("columndimid");
            if (Objects.nonNull(dim)) {
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
            }
        }
        pageCache.put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        pageCache.put("rowColDimNameList", ObjectSerialUtil.toByteSerialized(rowColDimNameList));
        pageCache.put("rowDimSize", rowDimList.size() + "");
        pageCache.put("colDimSize", colDimList.size() + "");
    }
}
