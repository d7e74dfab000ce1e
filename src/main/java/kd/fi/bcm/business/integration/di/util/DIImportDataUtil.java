/*
 * Turns the members chosen for a run into filters of source rows. The chosen members are looked up
 * in the model, and each dimension mapping of the scheme is matched to them through its target
 * dimensions. For each match, the member mappings onto that member give the source member numbers,
 * grouped by source field into DimMappingFilter objects keyed by target dimension number.
 */
package kd.fi.bcm.business.integration.di.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Helpers of the import of a data integration scheme.
 */
public class DIImportDataUtil {

    private DIImportDataUtil() {
    }

    /**
     * The filters of the source rows for the chosen org, scenario, year, period and currency (0: none), by target
     * dimension number: for each of the scheme's dimension mappings onto the dimension, the source members that its
     * member mappings (bcm_isgroupmap) map onto the chosen member, by source field.
     */
    public static Map<String, List<DimMappingFilter>> getParamMap(DynamicObject scheme, Long modelId, Long sceneId,
            Long fyId, Long periodId, Long currencyId, Long orgId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, IDNumberTreeNode> chosen = new LinkedHashMap<>(8);
        // Only entity, scenario, year, period and currency take part; target dimensions of any
        // other type find no member and are skipped.
        chosen.put(DimTypesEnum.ENTITY.getNumber(), MemberReader.findEntityMemberById(modelNumber, orgId));
        chosen.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader.findScenaMemberById(modelNumber, sceneId));
        chosen.put(DimTypesEnum.YEAR.getNumber(), MemberReader.findFyMemberById(modelNumber, fyId));
        chosen.put(DimTypesEnum.PERIOD.getNumber(), MemberReader.findPeriodMemberById(modelNumber, periodId));
        // A null or zero currency leaves the currency out, so mappings onto the currency dimension
        // give no filter.
        if (currencyId != null && currencyId != 0L) {
            chosen.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findCurrencyMemberById(modelNumber, currencyId));
        }
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "number,isdimmaptargentry.tagdimension", new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id"))});
        Map<String, List<DimMappingFilter>> paramMap = new LinkedHashMap<>(8);
        for (DynamicObject dimMap : dimMaps) {
            for (DynamicObject target : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
                DynamicObject tagDim = target.getDynamicObject("tagdimension");
                IDNumberTreeNode member = tagDim == null ? null : chosen.get(tagDim.getString("number"));
                if (member == null) {
                    continue;
                }
                // Several dimension mappings onto the same dimension add to one list; a mapping
                // with no hit still creates the key with an empty list.
                paramMap.computeIfAbsent(tagDim.getString("number"), k -> new ArrayList<>(4))
                        .addAll(getFilters(dimMap.getLong("id"), tagDim.getString("number"), member.getNumber()));
            }
        }
        return paramMap;
    }

    /** The source members of the member mappings of a dimension mapping onto the target member, by source field. */
    private static List<DimMappingFilter> getFilters(long dimMapId, String tagDimNumber, String tagMemberNumber) {
        Map<String, List<String>> srcMembers = new LinkedHashMap<>(4);
        for (DynamicObject groupMap : BusinessDataServiceHelper.load("bcm_isgroupmap",
                "isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmembnumber",
                new QFilter[]{new QFilter("dimmapid", "=", dimMapId)})) {
            // All member mappings of the dimension mapping are read, whatever their srctype; one
            // hits when any of its targets has exactly the chosen member number.
            boolean hit = groupMap.getDynamicObjectCollection("isgrouptargmapentry").stream()
                    .anyMatch(t -> tagMemberNumber.equals(t.getString("tarmembnumber")));
            if (!hit) {
                continue;
            }
            for (DynamicObject src : groupMap.getDynamicObjectCollection("isgroupsrcmapentry")) {
                DynamicObject srcDim = BusinessDataServiceHelper.loadSingleFromCache(src.getLong("srcdimension"),
                        "bcm_isbaseentlist");
                // Source members gather by source field number in first-seen order, duplicates
                // kept: G1 mapping ACC 1001 and G2 mapping ACC 1002, both onto E01, give one
                // filter ACC [1001, 1002] for E01.
                srcMembers.computeIfAbsent(srcDim.getString("number"), k -> new ArrayList<>(4))
                        .add(src.getString("srcmembnumber"));
            }
        }
        List<DimMappingFilter> filters = new ArrayList<>(srcMembers.size());
        srcMembers.forEach((field, members) -> filters.add(new DimMappingFilter(tagDimNumber, tagMemberNumber, field, members)));
        return filters;
    }
}
