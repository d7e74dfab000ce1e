/*
 * Finds pairs of check templates in one model that may check the same data for the same
 * organizations. checkTmplDuplicate loads the model's templates and their organization
 * assignments. It narrows each template's candidates to those that CheckHelper.filterScenario
 * returns and whose assigned organizations overlap, then asks checkSameDims which entry pairs of
 * the two templates agree on period and dimensions. getOrgs expands one assignment into
 * organization members and memoizes the result in a map that the caller owns and passes to every
 * call. The result maps each matching entry pair to the organization numbers both templates share.
 */
package kd.fi.bcm.formplugin.check.assign;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.check.CheckHelper;

import org.apache.commons.collections.CollectionUtils;

public class CheckTmplDuplicateHelper {

    /**
     * Returns an insertion-ordered multimap, and a null model id yields an empty one. A key
     * repeated with the same organization number holds that number once.
     */
    public static Multimap<TmplPairKey, String> checkTmplDuplicate(Long modelId){
        Multimap<TmplPairKey, String> result = LinkedHashMultimap.create();
        if (modelId==null){
            return result;
        }

        // The entity cache is cleared first so that the following loadFromCache rebuilds the
        // templates, including the entry rows that checkSameDims reads, instead of reusing cached
        // ones.
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
        Map<Object, DynamicObject> tmplMap = BusinessDataServiceHelper.loadFromCache("bcm_checktmpl",new QFilter[]{new QFilter("model.id","=",modelId)}
        );
        QFBuilder qf = new QFBuilder();
        qf.add("model","=",modelId);
        qf.add("template.id","in",tmplMap.keySet());
        DynamicObjectCollection docs = QueryServiceHelper
                .query("bcm_checktmplassignentry"
                        , "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range"
                        , qf.toArray());
        // A template with no assignment has no key in this map, and the getOrDefault calls below
        // treat it as having no organizations.
        Map<Long, List<DynamicObject>> assignMap = docs.stream().collect(Collectors.groupingBy(e -> e.getLong("template.id")));

        Map<DynamicObject, Set<DynamicObject>> compareMap = new HashMap<>(16);

        // Both caches live for this one call and are shared by every getOrgs and filterScenario
        // call, so an organization range is resolved once however many templates use it.
        Map<String, Set<SimpleItem>> orgMembRangeItemCache = new HashMap<>(16);
        Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);

        for (Map.Entry<Object, DynamicObject> tempEntry : tmplMap.entrySet()) {
            Long tempId = LongUtil.toLong2(tempEntry.getKey());
            DynamicObject tmplDyn = tempEntry.getValue();
            Set<String> cOrgNums = new HashSet<>(16);
            assignMap.getOrDefault(tempId,new ArrayList<>(16)).forEach(d1->cOrgNums.addAll(getOrgs(modelId,d1,orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet())));
            Set<Long> sameScenarioTmpls = CheckHelper.filterScenario(modelId, tmplDyn, tmplMap.values(),membRangeItemCache);
            Set<Long> needToCompareId = new HashSet<>(16);
            // Candidates come from templates sharing the scenario. The template's own assignments
            // are skipped, and a candidate is kept only if its organizations intersect cOrgNums,
            // so a template without assignments gets no candidates.
            Set<DynamicObject> assignCol = docs.stream().filter(e -> sameScenarioTmpls.contains(e.getLong("template.id"))).collect(Collectors.toSet());
            for (DynamicObject d : assignCol) {
                long tid = d.getLong("template.id");
                if(tempId.equals(tid)){
                    continue;
                }
                Set<String> dOrgNums = getOrgs(modelId, d,orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet());
                if(!CollectionUtils.containsAny(cOrgNums, dOrgNums)){
                    continue;
                }
                needToCompareId.add(tid);
            }
            Set<DynamicObject> tmps = tmplMap.values().stream().filter(tm -> needToCompareId.contains(tm.getLong("id"))).collect(Collectors.toSet());
            compareMap.put(tmplDyn,tmps);
        }

        // sameKey holds id-only keys whose seq is "0". Because keys compare as unordered pairs,
        // once A has been checked against B, the pair B against A is skipped.
        Set<TmplPairKey> sameKey = new HashSet<>(16);
        // Year and period ids are read once here and reused for every pair that is checked.
        List<Long> allYearIds = DimensionServiceHelper.getYearIdsByModel(modelId);
        Set<Long> allPeriodIds = MemberReader.getAllNodeFromCache("bcm_periodmembertree", modelId).keySet();

        for (Map.Entry<DynamicObject, Set<DynamicObject>> kv : compareMap.entrySet()) {
            for (DynamicObject tmpl2 : kv.getValue()) {
                TmplPairKey pairKey = new TmplPairKey(kv.getKey().getString("id"), "0", tmpl2.getString("id"), "0");
                if (!sameKey.add(pairKey)){
                    continue;
                }
                Pair<Boolean, List<TmplPairKey>> checked = checkSameDims(modelId, kv.getKey(), tmpl2,allYearIds,allPeriodIds);
                // Only templates whose dimensions match are tested for common organizations. Their
                // organization sets are rebuilt from the memoized ranges and intersected.
                if (checked.p1){
                    Set<String> T1OrgNums = new HashSet<>(16);
                    assignMap.getOrDefault(kv.getKey().getLong("id"),new ArrayList<>(16)).forEach(d1->T1OrgNums.addAll(getOrgs(modelId,d1,orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet())));
                    Set<String> T2OrgNums = new HashSet<>(16);
                    assignMap.getOrDefault(tmpl2.getLong("id"),new ArrayList<>(16)).forEach(d1->T2OrgNums.addAll(getOrgs(modelId,d1,orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet())));
                    T1OrgNums.retainAll(T2OrgNums);
                    // Each matching entry pair gets the shared organization numbers. When there
                    // are none, putAll adds nothing, so the pair is left out of the result.
                    checked.p2.forEach(k-> result.putAll(k,T1OrgNums));
                }
            }
        }

        return result;

    }

    /**
     * Returns false with a null list when the periods differ, so callers read the list only when
     * the flag is true. Otherwise the flag is true exactly when at least one entry pair passes.
     */
    public static Pair<Boolean, List<TmplPairKey>> checkSameDims(Long modelId, DynamicObject tmpl1, DynamicObject tmpl2, List<Long> allYearIds, Set<Long> allPeriodIds) {
        DynamicObjectCollection entries1 = tmpl1.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entries2 = tmpl2.getDynamicObjectCollection("entryentity");

        if (!CheckHelper.checkPeriod(tmpl1, tmpl2, allYearIds, allPeriodIds)) {
            return Pair.onePair(false,null);
        }
        boolean result = false;
        List<TmplPairKey> pairKeys = new ArrayList<>(16);
        // Every entry of tmpl1 is tested against every entry of tmpl2. Each pair that passes all
        // checks adds one key carrying both seq values.
        for (DynamicObject entry1 : entries1) {
            for (DynamicObject entry2 : entries2) {
                // An entry pair is skipped when checkDiffitem reports true or when any of the
                // change type, company, account or detail scope checks fails. The checks run in
                // this order and stop at the first one that decides.
                if (CheckHelper.checkDiffitem(entry1, entry2)
                        || !CheckHelper.checkDim(entry1, entry2, "changetype")
                        || !CheckHelper.checkDim(entry1, entry2, "mycompany")
                        || !CheckHelper.checkAccount(entry1, entry2)
                        || !CheckHelper.checkDetailscope(entry1, entry2, modelId)
                ){
                    continue;
                }
                result=true;
                pairKeys.add(new TmplPairKey(tmpl1.getString("id"),entry1.getString("seq"),tmpl2.getString("id"),entry2.getString("seq")));
            }
        }

        return Pair.onePair (result,pairKeys);
    }

    /**
     * Null input yields a new empty set. Any other result is the set stored in the cache, so
     * callers only read it.
     */
    public static Set<SimpleItem> getOrgs(Long modelId,DynamicObject org,Map<String,Set<SimpleItem>> orgMembRangeItemCache){
        if (org==null){
            return new HashSet<>(16);
        }
        boolean isCustom;
        long mId;
        String mnumber;
        // A non-zero property value id makes the range start from that value as a custom member.
        // Otherwise the range starts from the entity.
        if (org.getLong("propertyvalue.id")!= 0L){
            isCustom=true;
            mId = org.getLong("propertyvalue.id");
            mnumber = org.getString("propertyvalue.number");
        }else {
            isCustom = false;
            mId = org.getLong("entity.id");
            mnumber = org.getString("entity.number");
        }
        RangeEnum range = RangeEnum.getRangeByVal(org.getInt("range"));
        MembRangeItem item = new MembRangeItem("bcm_entitymembertree",mId,mnumber,range,isCustom,modelId);
        // The generated key identifies the range, so matchItems runs once per distinct key across
        // the whole call.
        String key = item.genKey("");
        return orgMembRangeItemCache.computeIfAbsent(key, v -> {
            Set<SimpleItem> orgIds = new HashSet<>(16);
            item.matchItems(orgIds::add);
            return orgIds;
        });
    }
}
