/*
 * Carries the inputs of one multi-report export as a serializable holder: export entries per
 * report, selected data ids per organization, report metadata by id, organization objects by id,
 * organization ids and the page the export came from. The constructor fills all of these but not
 * orgInfo or size. getSize sums the sheet counts of the export entries on first use and caches the
 * total.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;

public class TempReportInfo implements Serializable {

    private static final long serialVersionUID = -8791670158792394253L;

    // 要导出的报表信息
    private List<ReportExportInfo> exportInfos;

    // 要导出的数据id
    private Map<Long, Set<Long>> allocaMap; // orgid=>set<allocaid>

    // 所有需要导出的报表id->报表元数据
    private Map<Object, DynamicObject> allTemps;

    private Map<Long, DynamicObject> id2OrgDys;

    private List<String> orgIds;
    private ReportMultiExportService.OrgInfo orgInfo;
    // 导出的页签数量，取各报表页签数之和
    private int size;
    private ExportPageSourceEnum pageSourceEnum;

    public TempReportInfo() {
    }

    public TempReportInfo(List<ReportExportInfo> exportInfos, Map<Long, Set<Long>> allocaMap,
                          Map<Object, DynamicObject> allTemps, Map<Long, DynamicObject> id2OrgDys,
                          List<String> orgIds, ExportPageSourceEnum pageSourceEnum) {
        this.exportInfos = exportInfos;
        this.allocaMap = allocaMap;
        this.allTemps = allTemps;
        this.id2OrgDys = id2OrgDys;
        this.orgIds = orgIds;
        this.pageSourceEnum = pageSourceEnum;
    }

    /**
     * A null source, e.g. after the no-arg constructor, is replaced by DEFAULT and stored, so
     * later calls return the same value.
     */
    public ExportPageSourceEnum getIsFromPage() {
        if (pageSourceEnum == null) {
            pageSourceEnum = ExportPageSourceEnum.DEFAULT;
        }
        return pageSourceEnum;
    }

    public ReportMultiExportService.OrgInfo getOrgInfo() {
        return orgInfo;
    }

    public void setOrgInfo(ReportMultiExportService.OrgInfo orgInfo) {
        this.orgInfo = orgInfo;
    }

    public void setIsFromPage(ExportPageSourceEnum pageSourceEnum) {
        this.pageSourceEnum = pageSourceEnum;
    }

    public List<ReportExportInfo> getExportInfos() {
        return exportInfos;
    }

    public void setExportInfos(List<ReportExportInfo> exportInfos) {
        this.exportInfos = exportInfos;
    }

    public Map<Long, Set<Long>> getAllocaMap() {
        return allocaMap;
    }

    public void setAllocaMap(Map<Long, Set<Long>> allocaMap) {
        this.allocaMap = allocaMap;
    }

    public Map<Object, DynamicObject> getAllTemps() {
        return allTemps;
    }

    public void setAllTemps(Map<Object, DynamicObject> allTemps) {
        this.allTemps = allTemps;
    }

    public Map<Long, DynamicObject> getId2OrgDys() {
        return id2OrgDys;
    }

    public void setId2OrgDys(Map<Long, DynamicObject> id2OrgDys) {
        this.id2OrgDys = id2OrgDys;
    }

    public List<String> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }

    /**
     * Uses 0 to mean "not yet computed": the first call adds each entry's getSheetSize, e.g.
     * reports with 3 and 2 sheets give 5, and keeps the total. A true total of 0 is recomputed on
     * every call, and exportInfos must be non-null whenever size is 0. Replacing exportInfos later
     * does not refresh a cached total unless setSize(0) is called first.
     */
    public int getSize() {
        if (size != 0) {
            return size;
        }
        for (ReportExportInfo exportInfo : exportInfos) {
            size += exportInfo.getSheetSize();
        }
        return size ;
    }

    /**
     * getSize returns a nonzero value set here without summing.
     */
    public void setSize(int size) {
        this.size = size;
    }
}
