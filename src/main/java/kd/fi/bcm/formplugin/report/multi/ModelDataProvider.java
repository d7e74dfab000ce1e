/*
 * Builds the cached model for one report tab by deciding where its style JSON, serialized sheet
 * data and SpreadManager come from. For a REPORT tab it first reads the saved report row and
 * rewrites its alternate float records. When the org has a my-template, it also reworks the style
 * JSON against that report's SpreadManager. If no style JSON results, dealString derives
 * everything from the template, either switching to the my-template content or merging collected
 * formulas and locks. query4Cache passes the results to ReportTabModel together with the negation
 * of dealString's isFromTemplateModel flag.
 */
package kd.fi.bcm.formplugin.report.multi;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.sdk.annotation.SdkDeprecated;

public class ModelDataProvider {


    /**
     * These keys name dealString's result entries and are read back in query4Cache.
     */
    public static final String SPREADJSON = "spreadjson";
    public static final String DATA = "data";

    public ReportTabModel query4Cache(ReportTabInfo tab, IPageCache cache) {
        ReportTabModel item = new ReportTabModel(tab.getTabKey(), cache);
        TemplateModel template = getTemplateModel(tab.getTemplateId());
        String spreadSerial = null, spreadJson = null;
        // 读取具体数据
        SpreadManager sm = null;
        boolean isFromTemplateModel = false;
        String orgid = tab.getOrg();
        // Only REPORT tabs look for a saved report row. Every other model type goes straight to
        // the template path below.
        if (ReportModelTypeEnum.REPORT == tab.getModelType()) {
            // Loads the bcm_reportentity row whose id is the tab's report id converted to long.
            // The DataSet is closed by try-with-resources.
            try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_reportentity", "spreadjson,data",
                    new QFilter("id", "=", ConvertUtil.convertObjToLong(tab.getReportId())).toArray(), null)) {
                // If there is no row, or the row has an empty spreadjson, spreadJson stays null
                // and the template path below runs.
                if (ds.hasNext()) {
                    Row row = ds.next();
                    if (StringUtils.isNotEmpty(row.getString("spreadjson"))) {
                        // After float-record handling, p1 becomes the serialized sheet data and p2
                        // becomes the style JSON.
                        Pair<String, String> tuple = AutoFloatUtil.dealAlternateFloatRecord(template, row.getString("data"), row.getString("spreadjson"));
                        spreadSerial = tuple.p1;
                        spreadJson = tuple.p2;
                        if (StringUtils.isNotEmpty(spreadSerial)) {
                            sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                        }
                        // Long.parseLong throws NumberFormatException if the tab's org is null or
                        // not numeric.
                        Pair<Long, Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(template.getModelId(), Long.parseLong(orgid), template.getId());
                        // 单个体现我的模板的单位
                        long mytempalteOrgId = individuationOrgAndTemplate.p1;
                        // 单个体现我的模板的模板
                        long mytmpId = individuationOrgAndTemplate.p2;
                        DynamicObject orgTmp = MyTemplateUtil.getMyTemplate(template.getModelId(), mytempalteOrgId, mytmpId);
                        String dealJson = null;
                        if (orgTmp != null) {
                            if (!StringUtils.isEmpty(spreadJson)) {
                                // Parses only if the step above did not already build it.
                                if (sm == null) {
                                    sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                                }
                                dealJson = TempFormulaUtil.dealSpreadJson(sm, spreadJson);
                            }
                        }
                        // There are three outcomes. An empty spreadJson takes the template's
                        // report JSON. If a my-template exists, dealJson is used. Otherwise the
                        // float-processed spreadJson stays. dealJson is assigned whenever it is
                        // chosen, because it is chosen only when spreadJson is non-empty.
                        spreadJson = !StringUtils.isEmpty(spreadJson) ? orgTmp == null ? spreadJson : dealJson : template.getRptSpreadJson();
                    }
                }
            }
        }
        // Covers non-REPORT tabs, a missing report row, and any report path that ended with empty
        // JSON. In those cases spreadSerial and sm from the report path are replaced.
        if (StringUtils.isEmpty(spreadJson)) {
            Map<String, Object> stringMap = dealString(template, orgid);
            spreadJson = (String) stringMap.get(SPREADJSON);
            spreadSerial = (String) stringMap.get(DATA);
            sm = (SpreadManager) stringMap.get("sm");
            // The flag travels through the map as a string, so it is parsed back here.
            isFromTemplateModel = Boolean.parseBoolean((String) stringMap.get("isFromTemplateModel"));
        }
        // The last argument is true on the report path, where isFromTemplateModel stays false. It
        // is also true whenever dealString reworked the template content.
        item.initReportTabModel(spreadJson, spreadSerial, sm, !isFromTemplateModel);
        item.setTemplateModel(template);
        return item;
    }

    /**
     * 处理json
     */
    public static Map<String, Object> dealString(TemplateModel template, String orgid) {
        Map<String, Object> map = new HashMap<>(8);
        SpreadManager sm = null;
        String spreadJson = template.getRptSpreadJson();
        // Prefers the template's report data and falls back to its base data when that is empty.
        String spreadSerial = StringUtils.isNotEmpty(template.getRptData()) ? template
                .getRptData() : template.getData();
        // Stays true unless the my-template branch runs or collected formulas are merged. The
        // isSupportNewMytemplate-only branch leaves it true.
        boolean isFromTemplateModel = true;
// 单个体现我的模板的组织和模板
        Pair<Long, Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(template.getModelId(), Long.parseLong(orgid), template.getId());
        // 单个体现我的模板的单位
        long mytempalteOrgId = individuationOrgAndTemplate.p1;
        // 单个体现我的模板的模板
        long mytmpId = individuationOrgAndTemplate.p2;
        DynamicObject orgTmp = MyTemplateUtil.getMyTemplate(template.getModelId(), mytempalteOrgId, mytmpId);
        // Branch order decides the source: an org my-template wins over save-by-dim, which wins
        // over the isSupportNewMytemplate model setting.
        if (orgTmp != null) {
            // With no stored data, my-template formulas and locks are laid onto the template's own
            // sheet. Otherwise the my-template's stored JSON and data replace the template's
            // outright.
            if (StringUtils.isEmpty(orgTmp.getString("data"))) {
                sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                // 加载我的模板模板公式和锁定区域
                List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(), mytmpId, mytempalteOrgId, true);
                // Passes the name of sheet 0 together with the loaded cells.
                spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
            } else {
                spreadJson = orgTmp.getString("spreadjson");
                spreadSerial = orgTmp.getString("data");
                sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
            }
            // Runs after both sub-branches. Re-serializing sm keeps spreadSerial in step with the
            // SpreadManager.
            spreadJson = TempFormulaUtil.removeAccFormula(sm, spreadJson);
            spreadSerial = JsonSerializerUtil.toJson(sm);
            isFromTemplateModel = false;
        } else if (template.isSaveByDim()) {
            sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
            if (ConfigServiceHelper.getBoolParam(Long.valueOf(template.getModelId()),"isSupportNewMytemplate")) {
                List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(), mytmpId, mytempalteOrgId, true);
                spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
            }
            Table table = TempFormulaUtil.collectFormulas(template, sm, Long.parseLong(orgid));
            // A null table leaves spreadJson unchanged and isFromTemplateModel true. From the
            // returned map, only the spreadjson entry is used.
            if (table != null) {
                Map<String, String> managerAndSpreadJson = TempFormulaUtil.dealSpreadManagerAndSpreadJson(table, sm, spreadJson);
                spreadJson = managerAndSpreadJson.get(SPREADJSON);
                isFromTemplateModel = false;
            }
            // Re-serialized from sm whether or not a table was found.
            spreadSerial = JsonSerializerUtil.toJson(sm);
        }else if(ConfigServiceHelper.getBoolParam(Long.valueOf(template.getModelId()),"isSupportNewMytemplate")){
            sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
            // 加载我的模板模板公式和锁定区域
            List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(), mytmpId, mytempalteOrgId, true);
            spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
            spreadSerial = JsonSerializerUtil.toJson(sm);
        }
        // When no branch applies, sm is null and both strings are the template's own.
        map.put(SPREADJSON, spreadJson);
        map.put(DATA, spreadSerial);
        map.put("sm", sm);
        map.put("isFromTemplateModel", Boolean.toString(isFromTemplateModel));
        return map;
    }

    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds, Long modelId) {
        return TemplateUtil.batchGetTemplateModel(templateIds, modelId, true);
    }

    /**
     * Delegates to TemplateUtil; query4Cache uses it to load the tab's template.
     */
    @SdkDeprecated
    public static TemplateModel getTemplateModel(Object templateId) {
        return TemplateUtil.getTemplateModel(templateId);
    }
}
