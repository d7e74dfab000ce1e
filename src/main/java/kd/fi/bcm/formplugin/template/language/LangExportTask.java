/*
 * Runs as a scheduled task that exports the multi-language entries of the selected templates to an
 * Excel file. The KEY parameter picks one of two paths: a plain export, or a path that first
 * re-extracts and saves each template's entries from its spreadsheet data and then exports them.
 * Both paths reply to the caller through feedbackCustomdata with url, message, success and KEY.
 * When the row limit is exceeded, the reply holds only a message. Any exception is logged and
 * reported through feedbackError with success "false".
 */
package kd.fi.bcm.formplugin.template.language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.ReportMultiExportTask;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 模板多语言词条导出-调度task
 */
public class LangExportTask extends AbstractTask {

    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    /**
     * Parameter key for the selected template ids, read as a List<Long>.
     */
    public static final String SELTEMPIDS = "selTempIds";
    /**
     * Used both as the incoming parameter that picks the path and as the result key that tells the
     * receiver which path produced the reply.
     */
    public static final String KEY = "KEY";
    public static final String LANGEXPORT = "LangExport";
    public static final String LANGSAVEEXPORT = "LangSaveExport";

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Any key other than LangExport, including a missing one, takes the save-and-export path.
        String key = (String) params.get(KEY);
        if (LANGEXPORT.equals(key)) {
            langexport(params);
        } else {
            lang_saveAndExport(params);
        }
    }

    /**
     * Reads the stored entries for the given templates, rejects the export if the row count
     * exceeds the configured cell limit, and otherwise builds the Excel file and returns its url.
     */
    private void langexport(Map<String, Object> params) {
        try {
            List<Long> ids = (List<Long>) params.get(SELTEMPIDS);
            Long modelId = (Long) params.get("KEY_MODEL_ID");
            // A null id list ends the task without sending any reply.
            if (ids == null) {
                return;
            }
            String tipMsg = "";
            List<DynamicObject> cellDys = SpreadLanguageService.batchGetTempMultiLangDataMap(ids);
            // 控制导出最大值
            int maxParam = ParamSettingServiceHelper.getInt(modelId, "exportSheetCellMaxLimit");
            // 每页多语导出列数 =语种个数+隐藏列（内码+sheet名称+位置） 3列隐藏列
            Set<String> localeIds = cellDys.stream().map(c -> c.getString("localeid")).collect(Collectors.toSet());
            // Each exported row takes one column per distinct locale plus three hidden columns.
            // For example, a limit of 10000 with 2 locales gives colSize 5 and maxRowSize 2000, so
            // 2001 entries are rejected. A limit of 0 rejects any non-empty result.
            int colSize = localeIds.size() + 3;
            int maxRowSize = maxParam / colSize;
            // Only a message is sent here, with no success flag.
            if (cellDys.size() > maxRowSize) {
                tipMsg = ResManager.loadKDString("导出数据量过大，请分批导出。", "TemplateListPlugin_101", "fi-bcm-formplugin");
                Map<String, Object> result = new HashMap<>(16);
                result.put("message", tipMsg);
                feedbackCustomdata(result);
                return;
            }
            List<Map<String, Object>> datas = SpreadLanguageService.buildTempMultiLangDatas(cellDys);
            //生成excel
            String url = ExcelTemplateGenerator.getExportLangExcelUrl(ResManager.loadKDString("模板多语言词条", "TemplateListPlugin_97", "fi-bcm-formplugin"), datas);
            Map<String, Object> result = new HashMap<>(16);
            result.put("url", url);
            result.put("message", tipMsg);
            result.put("success","true");
            result.put(KEY, LANGEXPORT);
            feedbackCustomdata(result);

        } catch (Exception e) {
            log.error(e);
            feedbackError(e);
        }

    }


    /**
     * Rebuilds and saves each template's language entries before exporting them. The export below
     * reads from storage, so it sees exactly what these saves wrote.
     */
    private void lang_saveAndExport(Map<String, Object> params) {
        try {
            List<Long> tmpIds = (List<Long>) params.get(SELTEMPIDS);
            Long modelId = (Long) params.get("KEY_MODEL_ID");
            if (tmpIds == null) {
                return;
            }
            // 分组
            int groupSize = 20;
            // Templates are loaded and saved 20 at a time. For example, 45 ids give the slices
            // 0–19, 20–39 and 40–44.
            for (int i = 0; i < tmpIds.size(); i += groupSize) {
                List<Long> subList = tmpIds.subList(i, Math.min(i + groupSize, tmpIds.size()));
                DynamicObject[] tmps = BusinessDataServiceHelper.load("bcm_templateentity",
                        "id,rptdata,data,modifier,modifytime", new QFilter("id", "in", subList).toArray());
                // Gathers both lists returned by getLanguageDatas for every template in the group,
                // so that each list can be saved in one call.
                Pair<List<DynamicObject>, List<DynamicObject>> languageDatas = Pair.onePair(new ArrayList<>(16), new ArrayList<>(16));
                for (DynamicObject tmp : tmps) {
                    SpreadManager data = JsonSerializerUtil.toSpreadManager(tmp.getString("data"));
                    Pair<List<DynamicObject>, List<DynamicObject>> datas = SpreadLanguageService.getLanguageDatas(data, tmp.getLong("id"));
                    languageDatas.p1.addAll(datas.p1);
                    languageDatas.p2.addAll(datas.p2);
                    SpreadManager rptData = JsonSerializerUtil.toSpreadManager(tmp.getString("rptdata"));
                    // The entries are extracted from data before it is synchronized with rptdata.
                    // Both spreadsheets are then written back to the entity as JSON so the save
                    // below persists them.
                    SpreadLanguageService.synchTmpDataAndRptData(data, rptData);
                    tmp.set("data", JsonSerializerUtil.toJson(data));
                    tmp.set("rptdata", JsonSerializerUtil.toJson(rptData));
                }
                // Each group commits in its own new transaction. If a later group fails, the
                // groups already committed stay saved, and the exception reaches the outer catch
                // and is reported through feedbackError.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        SaveServiceHelper.save(tmps);
                        SaveServiceHelper.save(languageDatas.p1.toArray(new DynamicObject[0]));
                        SaveServiceHelper.save(languageDatas.p2.toArray(new DynamicObject[0]));
                    } catch (Exception ex) {
                        // Marks the group's transaction for rollback before rethrowing, so the
                        // template rows and entries of this group are not partly saved.
                        tx.markRollback();
                        throw ex;
                    }
                }

            }
            String tipMsg = "";
            // Reads the entries back for every selected id only after all groups have been saved.
            List<DynamicObject> cellDy2s = SpreadLanguageService.batchGetTempMultiLangDataMap(tmpIds);
            // 控制导出最大值
            int maxParam = ParamSettingServiceHelper.getInt(modelId, "exportSheetCellMaxLimit");
            // 每页多语导出列数 =语种个数+隐藏列（内码+sheet名称+位置）
            Set<String> localeIds = cellDy2s.stream().map(c -> c.getString("localeid")).collect(Collectors.toSet());
            int colSize = localeIds.size() + 3;
            int maxRowSize = maxParam / colSize;
            if (cellDy2s.size() > maxRowSize) {
                tipMsg = ResManager.loadKDString("导出数据量过大，请分批导出。", "TemplateListPlugin_101", "fi-bcm-formplugin");
                Map<String, Object> result = new HashMap<>(16);
                result.put("message", tipMsg);
                feedbackCustomdata(result);
                return;
            }
            List<Map<String, Object>> data2s = SpreadLanguageService.buildTempMultiLangDatas(cellDy2s);

            String url = ExcelTemplateGenerator.getExportLangExcelUrl(ResManager.loadKDString("模板多语言词条", "TemplateListPlugin_97", "fi-bcm-formplugin"), data2s);
            Map<String, Object> result = new HashMap<>(16);
            result.put("url", url);
            result.put("message", tipMsg);
            result.put("success","true");
            result.put(KEY, LANGSAVEEXPORT);
            feedbackCustomdata(result);
        } catch (Exception e) {
            log.error(e);
            feedbackError(e);
        }
    }

    /**
     * Uses the exception's message, or its toString when the message is null, so the reply always
     * carries some text.
     */
    private void feedbackError(Exception e) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("message", e.getMessage() == null ? e.toString() : e.getMessage());
        // The list's task callback reads a reply only when it carries "success", and then shows
        // its message.
        result.put("success", "false");
        feedbackCustomdata(result);
    }

}
