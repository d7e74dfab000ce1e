/*
 * Builds ReportListContext objects from the values currently chosen on a ReportListPlugin form and
 * holds the template and organization ids picked by a saved filter scheme. When constructed with
 * isNeedFilterScheme and a filled "screenlist" field, FilterSchemeModel loads the scheme once.
 * getSelectTemplateIdByFilter and getSelectOrgIdByFilter then copy its ids into the provider's
 * sets on first use and return those cached sets afterwards. The getReportListContext methods
 * return null unless every field they need is filled, and they store each context they build in
 * the context field. getReportListCurrentSize sums report counts over organizations, and
 * getDecreaseOrgIds picks organizations whose effective change record has a decrease type.
 */
package kd.fi.bcm.formplugin.report.context;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.formplugin.report.ReportListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 提供上下文，属于辅助类，不能涉及太多业务，否则无法独立存在
 */
public class ReportListContextProvider {

    /**
     * model, cslscheme, scenario, year, period and currency below serve as field keys for
     * plugin.getValue, and several of them are also the map keys in ReportListContext.getF7Num.
     */
    public static final String reportlistcontext = "reportlistcontext";
    //组织架构
    public static final String model = "model";
    //方案
    public static final String cslscheme = "cslscheme";
    //组织
    public static final String entity = "entity";
    //场景
    public static final String scenario = "scenario";
    //年度
    public static final String year = "year";
    //期间
    public static final String period = "period";
    //币别
    public static final String currency = "currency";
    //reportlist 插件
    public transient ReportListPlugin plugin;

    private static final String cache_treeorg = "cache_treeentity";

    /**
     * 筛选出的模板id
     */
    public Set<Long> selectTempIds = new HashSet<>(16);

    /**
     * 表单筛选的组织id
     */
    public Set<Long> selectOrgIds = new HashSet<>(16);

    /**
     * Null when no scheme was requested or none was chosen, which isNeedSchemeFilter and isNeedTip
     * both test.
     */
    public ReportListContextProvider.FilterSchemeModel filterSchemeModel;

    /**
     * Holds the last context successfully built by any getReportListContext method, including the
     * import variant; a null return leaves the earlier value in place.
     */
    public ReportListContext context;

    private static final String ORG_CURR = "org_curr";

    /**
     * An empty "screenlist" returns early with filterSchemeModel still null, so the provider then
     * behaves as if no scheme filter was wanted.
     */
    public ReportListContextProvider(ReportListPlugin plugin, boolean isNeedFilterScheme) {
        this.plugin = plugin;
        if (isNeedFilterScheme) {
            Long planId = 0L;
            if (plugin.getValue("screenlist") == null) {
                return;
            }
            planId = ((DynamicObject) plugin.getValue("screenlist")).getLong("id");
            filterSchemeModel = new ReportListContextProvider.FilterSchemeModel(planId);
        }
    }

    /**
     * Leaves plugin and filterSchemeModel null, so only the methods that take their inputs as
     * arguments are usable.
     */
    public ReportListContextProvider() {

    }

    /**
     * Templates are read with getSelectTemplates(false) only after all six fields are found
     * filled; if any field is empty, null is returned and context is not touched.
     */
    public ReportListContext getReportListContext(ReportListPlugin plugin) {
        DynamicObject modelDy = (DynamicObject) plugin.getValue(model);
        DynamicObject scenceDy = (DynamicObject) plugin.getValue(scenario);
        DynamicObject yearDy = (DynamicObject) plugin.getValue(year);
        DynamicObject periodDy = (DynamicObject) plugin.getValue(period);
        DynamicObject cyDy = (DynamicObject) plugin.getValue(currency);
        DynamicObject cslSchemeDy = (DynamicObject) plugin.getValue(cslscheme);

        if (modelDy != null && scenceDy!= null && yearDy!= null &&  periodDy!= null && cyDy!= null && cslSchemeDy!= null) {
            DynamicObject[] templates = plugin.getSelectTemplates(false);

            context = new ReportListContext(modelDy.getLong("id"), cslSchemeDy.getLong("id"), scenceDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"),
                    cyDy.getLong("id"), templates);
            context.setScenarioDy(scenceDy);
            context.setYearDy(yearDy);
            context.setPeriodDy(periodDy);
            context.setCyDy(cyDy);
            return context;
        }
        return null;

    }
    /**
     * Same checks as the method above, but templates are fetched only when needTemp is set;
     * otherwise the context's templates stay null and getSelectPKs receives null.
     */
    public ReportListContext getReportListContext(ReportListPlugin plugin, boolean needTemp) {
        DynamicObject modelDy = (DynamicObject) plugin.getValue(model);
        DynamicObject scenceDy = (DynamicObject) plugin.getValue(scenario);
        DynamicObject yearDy = (DynamicObject) plugin.getValue(year);
        DynamicObject periodDy = (DynamicObject) plugin.getValue(period);
        DynamicObject cyDy = (DynamicObject) plugin.getValue(currency);
        DynamicObject cslSchemeDy = (DynamicObject) plugin.getValue(cslscheme);

        if (modelDy != null && scenceDy!= null && yearDy!= null &&  periodDy!= null && cyDy!= null && cslSchemeDy!= null) {

            context = new ReportListContext(modelDy.getLong("id"), cslSchemeDy.getLong("id"), scenceDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"),
                    cyDy.getLong("id"));
            context.setScenarioDy(scenceDy);
            context.setYearDy(yearDy);
            context.setPeriodDy(periodDy);
            context.setCyDy(cyDy);

            if (needTemp) {
                DynamicObject[] templates = plugin.getSelectTemplates( false);
                context.setTemplates(templates);
            }

            return context;
        }
        return null;

    }

    /**
     * 获取情况表导入用的context
     * @param plugin
     * @return
     */
    public ReportListContext getReportListContextForHBLImport(ReportListPlugin plugin) {
        // Reads only model, scenario, year and period, and uses the four-id constructor, so the
        // returned context has cslSchemeId and cyId at 0 and no currency object.
        DynamicObject modelDy = (DynamicObject) plugin.getValue(model);
        DynamicObject sceneDy = (DynamicObject) plugin.getValue(scenario);
        DynamicObject yearDy = (DynamicObject) plugin.getValue(year);
        DynamicObject periodDy = (DynamicObject) plugin.getValue(period);

        if (modelDy != null && sceneDy!= null && yearDy!= null &&  periodDy!= null) {
            context = new ReportListContext(modelDy.getLong("id"), sceneDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"));
            context.setScenarioDy(sceneDy);
            context.setYearDy(yearDy);
            context.setPeriodDy(periodDy);
            return context;
        }
        return null;

    }

    /**
     * 获取当前有效组织模板
     * @param modelid 模型id
     * @param sceneid 场景id
     * @param yearid 年id
     * @param periodid 期间id
     * @param cyid 币别id
     * @param orgids 组织ids
     * @param tmpids 模板ids
     * @param isFromReportWeave 是否从单据平台来
     * @return
     */
    public int getReportListCurrentSize(long modelid, long sceneid, long yearid, long periodid, long cyid,
        List<Long> orgids, List<Long> tmpids, boolean isFromReportWeave, boolean isOrgTab) {
        RightVersionTemplateParams params =
            new RightVersionTemplateParams(modelid, sceneid, yearid, periodid, cyid, false);
        //如果是从单据平台过来，获取全部
        params.setQuery(!isFromReportWeave);

        // A null or empty tmpids sets no template restriction on the query parameters.
        if (CollectionUtils.isNotEmpty(tmpids)) {
            params.setTemplateIds(tmpids.stream().collect(Collectors.toSet()));
        }

        int sum = 0;
        // A null or empty orgids skips the count query entirely and returns 0.
        if (CollectionUtils.isNotEmpty(orgids)) {
            params.setOrgIds(orgids.stream().collect(Collectors.toSet()));
            // Adds getAllReportCount from each entry of the returned map; entries with counts 3
            // and 5 give a sum of 8.
            for (Map.Entry<Long, ReportEditStatus> entry : TemplateUtil.getCommitReportCount(params).entrySet()) {
                    sum += entry.getValue().getAllReportCount();
            }
        }

        return sum;
    }

    public boolean isNeedTip() {
        if (filterSchemeModel != null) {
            return filterSchemeModel.needTips;
        }
        return false;
    }

    /**
     * The scheme's ids are copied in only while the set is empty, so later calls return the same
     * live set, and changes callers make to it persist; a scheme with no templates is re-read on
     * each call, adding nothing.
     */
    public Set<Long> getSelectTemplateIdByFilter() {
        if (!selectTempIds.isEmpty()) {
            return selectTempIds;
        }
        if (filterSchemeModel != null) {
            selectTempIds.addAll(filterSchemeModel.tempIds);
        }
        return selectTempIds;
    }

    public boolean isNeedSchemeFilter() {
        return filterSchemeModel != null;
    }

    /**
     * Follows the same lazy copy as getSelectTemplateIdByFilter, using the scheme's organization
     * ids.
     */
    public Set<Long> getSelectOrgIdByFilter() {
        if (!selectOrgIds.isEmpty()) {
            return selectOrgIds;
        }
        if (filterSchemeModel != null) {
            selectOrgIds.addAll(filterSchemeModel.orgIds);
        }
        return selectOrgIds;
    }

    /**
     * Loads everything in its constructor from the plan id; the lists are later read by the
     * provider's filter getters.
     */
    public static class FilterSchemeModel {
        public List<Long> tempIds = new ArrayList<>(16);
        public List<Long> orgIds = new ArrayList<>(16);
        //表单目录的id
        public List<Long> tempCatalogIds = new ArrayList<>(16);
        //筛选方案
        public DynamicObject plan;
        public long planId = 0L;
        public boolean needTips = false;

        public FilterSchemeModel(long planId) {
            this.planId = planId;
            // The map must hold lists under "check", "orgIds", "catalogIds" and "templateNums";
            // the first element of "check" is unboxed into needTips.
            Map<String, List> planInfo = DataCollectUtil.datacollectscreenById(planId);
            needTips = (Boolean)planInfo.get("check").get(0);
            orgIds.addAll(planInfo.get("orgIds"));
            tempCatalogIds.addAll(planInfo.get("catalogIds"));
            List<String> templateNums = planInfo.get("templateNums");

            // Template numbers are turned into ids through bcm_templateentity, so numbers with no
            // matching row drop out, and tempIds is replaced by a new list.
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id, number",
                    new QFilter[] {new QFilter("number", "in", templateNums)});
            tempIds = doc.stream().map(t->t.getLong("id")).collect(Collectors.toList());


            // With no named templates, every template in the chosen catalogs is taken; otherwise
            // only named templates inside those catalogs stay, so named {10, 11} and catalog
            // templates {11, 12} leave {11}.
            if (!tempCatalogIds.isEmpty()) {
                DynamicObjectCollection temps = QueryServiceHelper.query("bcm_templateentity", "id, number",
                        new QFilter[] {new QFilter("templatecatalog", "in", tempCatalogIds)});
                if (tempIds.isEmpty()) {
                    tempIds.addAll(temps.stream().map(t->t.getLong("id")).collect(Collectors.toList()));
                } else {
                    //剥离根据目录选中的表单
                    tempIds.retainAll(temps.stream().map(t->t.getLong("id")).collect(Collectors.toList()));
                }
            }
        }
    }

    /**
     * 获取减资组织
     * @param param
     * @param orgIds
     * @param modelId
     * @return
     */
    public static Set<Long> getDecreaseOrgIds(FilterOrgStructParam param, Set<Long> orgIds, long modelId) {

        // Sized to the input so that every organization fitting in is the largest possible case.
        Set<Long> result = new HashSet<>(orgIds.size());
        // The effective-record table read next is taken from param after this call.
        EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, orgIds);
        // 获取生效信息
        Table<String, Long, EntityBizRecord> effRecordDictionary = param.getEffRecordDictionary();
        // No effective records means no organization can qualify, so an empty set is returned.
        if (effRecordDictionary == null || effRecordDictionary.isEmpty()) {
            return result;
        }
        Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(modelId);
        // Keeps the numbers of the model's change types whose change() equals the Decrease index.
        Set<String> decreaseTypes = bizChanges.values()
                .stream()
                .filter(m -> ChangeEnum.Decrease.getIndex().equals(m.change()))
                .map(ChangeTypeModel::number)
                .collect(Collectors.toSet());

        // Walks every row and cell of the table, adding the cell's Long key when its record's
        // change type is a decrease type; a key found in several rows is added once.
        for (Map.Entry<String, Map<Long, EntityBizRecord>> row : effRecordDictionary.rowMap().entrySet()) {
            for (Map.Entry<Long, EntityBizRecord> cell : row.getValue().entrySet()) {
                if (decreaseTypes.contains(cell.getValue().getChangType())) {
                    result.add(cell.getKey());
                }
            }
        }
        return result;
    }

}
