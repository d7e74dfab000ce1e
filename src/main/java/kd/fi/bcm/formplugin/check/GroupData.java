/*
 * Holds one group of check rows together with the group's differences. abbaData keeps the rows as
 * pairs and allData keeps them as a flat list, and getData returns the pairs when isAbba is true
 * and the flat list otherwise.
 */
package kd.fi.bcm.formplugin.check;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

public class GroupData {
    private List<Pair<DynamicObject,DynamicObject>> abbaData;
    private List<DynamicObject> allData;
    private BigDecimal groupDiff;
    private BigDecimal ocGroupDiff;
    private Boolean isAbba;
    private Map<Long, Set<Long>> checkEntryIdMap;

    /**
     * The pair is split on construction, with p1 becoming groupDiff and p2 becoming ocGroupDiff;
     * the lists and map are stored as passed.
     */
    public GroupData(List<Pair<DynamicObject,DynamicObject>> abbaData, List<DynamicObject> data, Pair<BigDecimal,BigDecimal> groupDiff,
                     Boolean isAbba, Map<Long, Set<Long>> checkEntryIdMap) {
        this.abbaData = abbaData;
        this.allData = data;
        this.groupDiff = groupDiff.p1;
        this.ocGroupDiff = groupDiff.p2;
        this.isAbba = isAbba;
        this.checkEntryIdMap = checkEntryIdMap;
    }

    public List<Pair<DynamicObject,DynamicObject>> getAbbaData() {
        return abbaData;
    }

    public void setAbbaData(List<Pair<DynamicObject,DynamicObject>> abbaData) {
        this.abbaData = abbaData;
    }

    public List<DynamicObject> getAllData() {
        return allData;
    }

    public void setAllData(List<DynamicObject> allData) {
        this.allData = allData;
    }

    public BigDecimal getGroupDiff() {
        return groupDiff;
    }

    public void setGroupDiff(BigDecimal groupDiff) {
        this.groupDiff = groupDiff;
    }

    public Boolean getAbba() {
        return isAbba;
    }

    public void setAbba(Boolean abba) {
        isAbba = abba;
    }

    public Map<Long, Set<Long>> getCheckEntryIdMap() {
        return checkEntryIdMap;
    }

    /**
     * Returns a raw List whose elements are pairs or DynamicObjects depending on isAbba, so
     * callers must check getAbba to know which they get.
     */
    public List getData() {
        return getAbba() ? getAbbaData() : getAllData();
    }

    public BigDecimal getOcGroupDiff() {
        return ocGroupDiff;
    }
}
