/*
 * Decides whether the report sheet selected by a dimension map is shown read-only. The constructor
 * records the plugin, the dimension map, the org currency and several mode flags. checkIsOnlyRead
 * applies its rules in a fixed order and returns at the first rule that matches. The last rules
 * map the process and audit-trail filter members through associated-member tables and check them
 * against data-source settings and EffectCombChecker. The static checkCWP runs only the
 * associated-member mapping and the CWP check for one org, using a thread cache key per model and
 * org.
 */
package kd.fi.bcm.formplugin.report.style;

import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;

/**
 * 锁定页签判断
 */
public class LockSheetLogic {
    public static final String LOCKSHEET = "locksheet";
    private AbstractMultiReportPlugin plugin;
    /**
     * Maps dimension types to the members selected in the dimension grid. The lock check reads ids
     * from it through toString.
     */
    private Map<DimTypesEnum, Object> map;
    private DynamicObject orgCurrency;
    private boolean isLeaf;
    private boolean isView;
    private boolean isCSTE;
    private boolean isCwpAdj;

    /**
     * 锁定判断
     *
     * @param plugin
     * @param map    维度grid
     * @param isLeaf
     * @param isCWP
     * @param isCSTE
     */
    public LockSheetLogic(AbstractMultiReportPlugin plugin,
    		Map<DimTypesEnum, Object> map,
    		DynamicObject orgCurrency,
            boolean isLeaf, boolean isCSTE, boolean isCWP, boolean isView, boolean isCwpAdj) {
        // The isCWP argument is not stored, so it has no effect on the result.
        this.plugin = plugin;
        this.map = map;
        this.orgCurrency = orgCurrency;
        this.isLeaf = isLeaf;
        this.isCSTE = isCSTE;
        this.isView=isView;
        this.isCwpAdj = isCwpAdj;
    }

    /**
     * 判断页签的权限
     *
     * @return
     */
    public boolean checkIsOnlyRead () {
        // Without an org currency the sheet is always read-only, before any other rule is tried.
        if (orgCurrency == null) {
            return true;
        }
        //展示模式，模板只读，锁定框架操作都只读
        if (isView) {
            return true;
        }
        if (plugin.getTemplateModel().getIsOnlyRead()) {
            return true;
        }
        // The quote lock is checked only when scenario, year, period and entity are all present in
        // the map.
        if (map.containsKey(DimTypesEnum.SCENARIO) && map.containsKey(DimTypesEnum.YEAR) && map.containsKey(DimTypesEnum.PERIOD) && map.containsKey(DimTypesEnum.ENTITY)) {
            // Each id is parsed from the value's toString, so a non-numeric entry throws
            // NumberFormatException.
            boolean quoteLocked = MergeControlHelper.isQuoteLocked(plugin.getModelId(), Long.valueOf(map.get(DimTypesEnum.SCENARIO).toString()),
                    Long.valueOf(map.get(DimTypesEnum.YEAR).toString()), Long.valueOf(map.get(DimTypesEnum.PERIOD).toString()), Long.valueOf(map.get(DimTypesEnum.ENTITY).toString()));
            if (quoteLocked) {
                return true;
            }
        }
        //权限设置部分
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(plugin.getModelId());
        String bpNum = SpreadMemUtil.getMemFromFilter(plugin.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        String atNum = SpreadMemUtil.getMemFromFilter(plugin.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        // When isCwpAdj is set, the sheet is editable as long as the currency, view, template and
        // quote-lock rules above did not lock it. None of the process or audit-trail rules below
        // are applied.
        if(isCwpAdj){
            return false;
        }
        // checkCWP caches its org-excluding table under its own key per model and org, so the two
        // methods do not read each other's table.
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel", () -> {
            return AssoStorageMemUtil.getAllAssoMembers(plugin.getModelId());
        });
        // Replaces the filter member with the member it is associated with, so all later checks
        // use the mapped number.
        if (assoMembs.contains(DimTypesEnum.PROCESS.getNumber(), bpNum)) {
            bpNum = assoMembs.get(DimTypesEnum.PROCESS.getNumber(), bpNum);
        }
        if (assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(), atNum)) {
            atNum = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(), atNum);
        }


        DynamicObjectCollection atdoc = ReportContextProvider.getDataSourceAT(plugin.getModelId());
        // Collects the audit-trail numbers whose datasource text contains "1". CSTE mode uses
        // these as the input members.
        List<String> inputaATNums = atdoc.stream()
        .filter(d -> d.getString("datasource").contains("1"))
                .map(m -> m.getString("number"))
                .collect(Collectors.toList());
        // Collects the audit-trail members whose datasource contains the table-adjustment index.
        // They are used only by the RAdj rule.
        List<String> adjATNums = atdoc.stream()
                .filter(d -> d.getString("datasource").contains(DataSourceEnum.TABLEADJUSTMENT.getOIndex()))
                .map(m -> m.getString("number"))
                .collect(Collectors.toList());

        DynamicObjectCollection bpdoc = ReportContextProvider.getDataSourceBp(plugin.getModelId());
        List<String> inputBPNums = bpdoc.stream()
        .filter(d -> d.getString("datasource").contains("1"))
                .map(m -> m.getString("number"))
                .collect(Collectors.toList());


        //CSTE部分
        if (isCSTE) {
            // In CSTE mode the sheet is writable only when the process is an input member and
            // either the audit trail is an input member or the model has no audit-trail dimension.
            // The rules after this block are never reached in CSTE mode.
            if (inputBPNums.contains(bpNum) && (inputaATNums.contains(atNum) || !existAuditTrailDimension)) {
                return false;
            }
            return true;
        }

        if ("RAdj".equals(bpNum) && (adjATNums.contains(atNum) || !existAuditTrailDimension)) {//合并调整只建立在，合并调整所有维度的成员的笛卡尔积上
            return false;
        }

        // A single checker is built per call and reused by every rule that follows.
        EffectCombChecker ecc = new EffectCombChecker(plugin.getModelId());
        if (ecc.checkCWP(bpNum, atNum)) {
            return false;
        }
        // 在报表上编辑 需要解锁WP
        if ("rpt".equalsIgnoreCase(plugin.getBizAppId()) && ecc.checkWPforRpt(bpNum, atNum)) {
            return false;
        }
        // Outside ERAdj, an audit trail that is listed among the checker's CWP audit-trail numbers
        // locks the sheet, unless one of the CWP rules above has already allowed editing.
        if (bpNum != null && !"ERAdj".equals(bpNum) && existAuditTrailDimension && ecc.getAtCWPNums().contains(atNum)){
            return true;
        }
        // 采集页面，打开副本，锁定可录入页签；
        if (bpNum != null && ecc.checkBpCanWrite(isLeaf, bpNum) && (!existAuditTrailDimension || ecc.checkAtCanWrite(atNum))) {
            return false;
        }
        // 这里全局审计和分析模式只写的页面的权限很类似。都是即不锁住了也不能写。返回true目前是为了在全局审计那里当作要增加只读灰度的一个点，方便组织修正。
        // 如果全局审计其实是需要一个三态的权限结果的，方便在这里做业务上的标记，或者在初始化做轮次哪些操作？
        if (!StringUtils.isEmpty(bpNum) && !StringUtils.isEmpty(atNum)) {
            return true;
        }
        // Reached when the process or the audit trail is empty and no earlier rule applied, so the
        // sheet stays editable.
        return false;
    }
    /**
     * Uses the same mapping as the instance method, but excludes the given org. The cache key
     * holds the model id and the org, so each pair builds its own table once per thread.
     */
    public static boolean checkCWP(long modelId, String pbNum, String atNum, String org){
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModelExcludeOrg_" + modelId + "_" + org, () -> {
            return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(MemberReader.findModelNumberById(modelId), org);
        });
        if (assoMembs.contains(DimTypesEnum.PROCESS.getNumber(), pbNum)) {
            pbNum = assoMembs.get(DimTypesEnum.PROCESS.getNumber(), pbNum);
        }
        if (assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(), atNum)) {
            atNum = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(), atNum);
        }
        return new EffectCombChecker(modelId).checkCWP(pbNum,atNum);
    }

}
