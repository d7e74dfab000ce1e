/*
 * Deletes a batch of report templates of one model together with the records in other entities
 * that point at them, then clears the caches that hold them. The only public entry,
 * deleteTemplates, opens one transaction and calls the private helpers in a fixed order: dependent
 * records first, then the templates, then more dependents and caches. Helpers receive the same
 * model id and template id list. Most delete through the ORM helpers by filter, but some run raw
 * SQL on the "bcm" route. Any failure rolls the whole batch back and is reported through the
 * caller's OperationResult instead of being thrown.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;

public class TemplateDeleteUtil {
    private static final String TEMPLATE = "template";
    private static final String MODEL = "model";

    /**
     * Application key passed to ResManager.loadKDString when the localized error message is looked
     * up.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";


    /**
     * Every step runs inside TX.required(), so it joins a transaction the caller already has or
     * starts a new one. Errors are caught here and reported in operationResult, so a caller must
     * inspect that result to learn whether anything was deleted.
     */
    public static void deleteTemplates( Long modelId, List<Object> templateIds, List<String> successNums,  OperationResult operationResult){
        try (TXHandle tx = TX.required()) {
            try {
                QFilter filter1 = new QFilter(MODEL, "=", modelId);
                QFilter filter2 = new QFilter("id", "in", templateIds.toArray());
                QFilter[] filters = {filter1, filter2};
                // Id, number and group are read before anything is deleted, because
                // deleteChkReportByTemplate later needs the groups of templates that
                // deleteTemplate will already have removed.
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_templateentity", "id,number,group", filters);

                // 采集顺序
                deleteDataCollectOrder(modelId, templateIds);
                // 业务规则
                deleteBizRuleByTemplate(templateIds);
                // 我的模板
                NewMyTemplateUtil.clearAllMytemplateRecords(modelId, templateIds);
                // 分发
                deleteDistributionAboutTemplate(modelId, templateIds);
                // 自定义转换
                deleteUserDefCvtFormulaByTemplate(modelId, templateIds);
                // 勾稽
                deleteChkReportByTemplate(modelId, templateIds, dynamicObjectCollection);
                // 分页选择
                deletePageSelectByTemplate(templateIds);
                // 辅助模型参照
                deleteExtendModelRef(modelId, templateIds);
                // 循环体
                deleteTemplateDisCt(modelId, templateIds);

                // 模板
                deleteTemplate(templateIds);
                // The model's template cache is cleared right after the rows are gone, so later
                // readers do not get the deleted templates back from the cache.
                TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, templateIds.toArray());

                //调整中心连接表格数据
                deleteAdjustLinkTemplateData(modelId, templateIds);

                // These two entities are filtered only by template.id, without the model condition
                // the other steps add.
                deleteTemplateRptDataSet("bcm_reportdata_custseting", new QFilter[]{new QFilter("template.id", "in",templateIds)});
                deleteTemplateBeginPeriods("bcm_beginperioddims", new QFilter[]{new QFilter("template.id","in",templateIds)});
                // Start periods are matched on both model and template, so rows of another model
                // that share a template id stay.
                DeleteServiceHelper.delete("bcm_temp_startperiod", new QFilter[]{new QFilter("model","=",modelId).and("template","in",templateIds)});
                DeleteServiceHelper.delete("bcm_templanguage", new QFilter[]{new QFilter(TEMPLATE,"in",templateIds)});

                //删除附件
                deleteAttachFiles(modelId, templateIds);
                //删除追溯配置
                deleteRedireceSets(modelId, templateIds);

                //清除辅助浮动缓存
                AutoFloatUtil.clearTemplateAlternateFloatCache(modelId, templateIds.toArray());
            } catch (Throwable e) {
                // Marking rollback undoes every delete and update made so far in this call,
                // including the raw SQL statements, because they run inside the same transaction
                // handle.
                tx.markRollback();
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                // The cause's message is placed into the localized text, so the user sees the
                // underlying error after the generic prefix.
                operateErrorInfo.setMessage(ResManager.loadKDString("删除失败:%s。",
                        "TemplateListPlugin_58", FI_BCM_FORMPLUGIN, e.getMessage()));
                operationResult.addErrorInfo(operateErrorInfo);
            }
        }

    }

    /**
     * Template sources are found first so that their ids can select both the source rows and the
     * target rows tied to them by the "source" field. When no source exists, nothing is deleted.
     */
    private static void deleteRedireceSets(Long modelId, List<Object> templateIds){
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.add(TEMPLATE, "in", templateIds);

        DynamicObjectCollection sourceCollection = QueryServiceHelper.query("bcm_templatesource", "id",qfBuilder.toArray());
        if(!sourceCollection.isEmpty()){
            Object[] ids = sourceCollection.stream().map(v -> v.get("id")).toArray();
            BusinessDataWriter.delete("bcm_templatesource", new QFilter("id", "in", ids).toArray());
            // Targets are removed by their parent source id, so they go in the same pass as their
            // sources.
            BusinessDataWriter.delete("bcm_templatetarget", new QFilter("source", "in", ids).toArray());
        }
    }
    /*
    删除关联的附件
   **/
    private static void deleteAttachFiles(Long modelId, List<Object> templateIds) {
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.add(TEMPLATE, "in", templateIds);
        // Only note records whose attachment type is "2" are chosen. Other note records of these
        // templates are kept.
        qfBuilder.add("attachmenttype", "=", "2");

        List<Long> ids = QueryServiceHelper.query("bcm_chknoteinfo", "id", qfBuilder.toArray()).stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        if(!ids.isEmpty()){
            DeleteServiceHelper.delete("bcm_chknoteinfo", new QFilter("id", "in",ids).toArray());
            // Attachment rows are matched by the ids of the note records collected above, so each
            // attachment goes with its note.
            DeleteServiceHelper.delete("bcm_chkattachment", new QFilter("noteinfo", "in",ids).toArray());
        }
    }

    private static void deleteAdjustLinkTemplateData(Long modelId, List<Object> templateIds) {
        // Linkage rows are kept but have their template reference set to 0 instead of being
        // deleted. Ids are turned into strings and de-duplicated, then written directly into the
        // IN list, for example ids 5, 5, 9 give "in (5,9)".
        String sql=String.format("update t_bcm_linkageentry set ftemplateid = 0 where ftemplateid in (%s)",
                String.join(",",templateIds.stream().map(Object::toString).distinct().toArray(String[]::new)));
        DB.execute(BCMConstant.DBROUTE, sql);
        // The raw update bypasses the ORM, so the cached linkage mapping entities are cleared to
        // make the next read load the changed column.
        SaveServiceHelper.clearDataEntityCache("bcm_linkagemapping");

    }

    /**
     * Passes the given entity name and filters unchanged to DeleteServiceHelper.delete.
     */
    private static void deleteTemplateRptDataSet(String formReportdata, QFilter[] in) {
        DeleteServiceHelper.delete(formReportdata, in);
    }

    /**
     * Same pass-through as deleteTemplateRptDataSet, used here for the begin-period dimension
     * entity.
     */
    private static void deleteTemplateBeginPeriods(String formReportdata, QFilter[] in) {
        DeleteServiceHelper.delete(formReportdata, in);
    }

    //删除循环体
    private static void deleteTemplateDisCt(Long modelId, List<Object> templateIds) {
        QFilter qFilter=new QFilter(MODEL, "=",modelId);
        qFilter.and(TEMPLATE, "in",templateIds);
        DeleteServiceHelper.delete("bcm_tempdiscycletable", qFilter.toArray());
    }

    // 删除关联的辅助模型参照数据
    private static void deleteExtendModelRef(Long modelId, List<Object> templateIds) {
        QFilter qFilter=new QFilter(MODEL, "=",modelId);
        qFilter.and(TEMPLATE, "in",templateIds);
        DeleteServiceHelper.delete("bcm_extmodelref", qFilter.toArray());

    }

    // 删除关联的勾稽公式
    private static void deleteChkReportSettingByTemplate(Long modelId, List<Object> templateIds, DynamicObjectCollection dynamicObjectCollection) {
        // For each template number, finds check formula settings whose left or right formula text
        // contains the quoted token "@TMP.<number>". For template "T01" a formula holding
        // "\"@TMP.T01\"" matches. Matching ids and all numbers are collected, then the settings
        // and their check reports are deleted.
        List<Long> idList = new ArrayList<>(12);
        List<String> numberList = new ArrayList<>(12);
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        for (DynamicObject object : dynamicObjectCollection) {
            String number = object.getString("number");
            QFilter filter2 = new QFilter("rformulatemp", "like", "%\"@TMP." + number + "\"%")
                    .or(new QFilter("lformulatemp", "like", "%\"@TMP." + number + "\"%"));
            QFilter[] filters = {filter1, filter2};

            DynamicObjectCollection ids = QueryServiceHelper.query("bcm_chkformulasetting", "id,number", filters);

            for (DynamicObject id : ids) {
                idList.add(id.getLong("id"));
            }
            numberList.add(number);
        }

        // 删除勾稽设置
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_chkformulasetting"), idList.toArray());

        // 删除勾稽报告
        QFilter filter2 = new QFilter("chkformula", "in", idList.toArray());
        QFilter[] filters = {filter1, filter2};
        DeleteServiceHelper.delete("bcm_chkreport", filters);

        //删除勾稽设置明细中的相关记录
        QFilter filter3 = new QFilter("number", "in", numberList.toArray());
        // Templates with the same numbers and versionnumber 1.0 are looked up, and their ids are
        // appended to the caller's templateIds list, which this method therefore changes.
        QFilter filter4 = new QFilter("versionnumber", "=", 1.0);
        QFilter[] filter = {filter1, filter3,filter4};
        DynamicObjectCollection templateIdList = QueryServiceHelper.query("bcm_templateentity", "id,number", filter);
        templateIdList.forEach(dy -> {
            templateIds.add(dy.getLong("id"));
        });
        // 拼接sql
        SQLBuilder4RDB sql = new SQLBuilder4RDB();
        // The entry rows are deleted by fbasedataid, using the enlarged id list joined with commas
        // into the SQL text.
        sql.append("DELETE FROM t_bcm_chkformulaentry where fbasedataid in (").append(Joiner.on(",").join(templateIds)).append(")");
        DBRoute BCM_DB_Router = DBRoute.of("bcm");
        DB.execute(BCM_DB_Router, sql.toString());
    }


    // 删除关联的分页选择
    private static void deletePageSelectByTemplate(List<Object> templateIds) {
        // Template ids arrive as plain objects and are converted to Long before filtering the page
        // selection rows.
        QFilter filter = new QFilter(TEMPLATE, "in", ConvertUtil.convertObjsToLongs(templateIds));
        BusinessDataWriter.delete("bcm_pageselect", new QFilter[]{filter});
    }

    // 删除模板关联的勾稽公式明细，停用相关勾稽公式并删除对应的勾稽报告
    private static void deleteChkReportByTemplate(Long modelId , List<Object> templateIds, DynamicObjectCollection dynamicObjectCollection) {
        // Works in three stages: find template groups that lose every template in this batch, find
        // check formula settings tied to those groups, then remove the matching entries and
        // disable settings left with no entry outside those groups.
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        Set<Long> groupList = new HashSet<>(12);
        for (DynamicObject object : dynamicObjectCollection) {
            groupList.add(object.getLong("group"));
        }
        QFilter filter2 = new QFilter("group", "in", groupList.toArray());
        DynamicObjectCollection templateCollection = QueryServiceHelper.query("bcm_templateentity", "id,versionnumber,group,number,effectivedate,expiringdate", new QFilter[]{filter1, filter2});
        // A group stays in the set only when all its templates are being deleted. Example: group 7
        // holds templates 1 and 2. Deleting [1] drops group 7 from the set. Deleting [1, 2] keeps
        // it.
        for (DynamicObject template : templateCollection) {
            if (!templateIds.contains(template.get("id"))) {
                groupList.remove(template.getLong("group"));
            }
        }
        QFilter filter3 = new QFilter("multitemplate.fbasedataid.group", "in", groupList.toArray());
        QFilter[] filter = {filter1, filter3};
        // The query returns one row per multitemplate entry, so one setting id can show up several
        // times, once for each template it references.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate,multitemplate.fbasedataid,multitemplate.pkid", filter);
        Set<Long> ids = new HashSet<>(doc.size());
        Set<Long> pkIds = new HashSet<>(doc.size());
        Set<Long> needDeleteChkFormulaSettingId = new HashSet<>(doc.size());
        Map<Long, List<Long>> chkFormulaSettingMap = new HashMap<>(doc.size());
        // Builds, for each setting id, the list of referenced template ids that fall in the fully
        // deleted groups, along with every matching entry pkid. Both branches end with the id
        // appended to that setting's list.
        doc.forEach(dy -> {
            Long id = dy.getLong("id");
            ids.add(id);
            pkIds.add(dy.getLong("multitemplate.pkid"));
            List<Long> idList = new ArrayList<>(12);
            if (chkFormulaSettingMap.containsKey(id)) {
                idList = chkFormulaSettingMap.get(id);
                idList.add(dy.getLong("multitemplate.fbasedataid"));
                chkFormulaSettingMap.put(dy.getLong("id"), idList);
            } else {
                idList.add(dy.getLong("multitemplate.fbasedataid"));
                chkFormulaSettingMap.put(dy.getLong("id"), idList);
            }
        });
        if(!ids.isEmpty()){
            QFilter filter4 = new QFilter("id", "in", ids.toArray());
            QFilter[] filters = {filter1, filter4};

            // The same settings are read again without the group filter, so every entry each
            // setting holds is seen.
            DynamicObjectCollection docC = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid,multitemplate.pkid", filters);
            needDeleteChkFormulaSettingId.addAll(ids); // 需要删除的
            docC.forEach(dy -> {
                Long id = dy.getLong("id");
                Long baseDataId = dy.getLong("multitemplate.fbasedataid");
                List<Long> baseDataIdList = chkFormulaSettingMap.get(id);
                // If any entry points to a template outside the collected list, the setting keeps
                // other templates and is not disabled. Example: setting 10 lists templates 1 and
                // 3. Only 1 was collected, so 10 is removed from the set.
                if (!baseDataIdList.contains(baseDataId)) {
                    needDeleteChkFormulaSettingId.remove(id);
                }
            });
        }
        if (!pkIds.isEmpty()) {
            // 拼接sql
            SQLBuilder4RDB sql = new SQLBuilder4RDB();
            // Only the entries that pointed into the deleted groups are removed, by their pkid.
            // Settings that still reference other templates keep those entries.
            sql.append("DELETE FROM t_bcm_chkformulaentry where fpkid in (").append(Joiner.on(",").join(pkIds)).append(")");
            DBRoute BCM_DB_Router = DBRoute.of("bcm");
            DB.execute(BCM_DB_Router, sql.toString());
        }
        if (!needDeleteChkFormulaSettingId.isEmpty()) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "in", needDeleteChkFormulaSettingId);
            DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_chkformulasetting", "status,modifier", qfBuilder.toArray());
            for (DynamicObject dy : dos) {
                // Settings are disabled instead of deleted, and the current user id from the
                // request context is recorded as the modifier.
                dy.set("status", CHKFormulaStatusEnum.disable.getIndex());
                dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            }
            SaveServiceHelper.save(dos);
            // 删除对应的勾稽报告
            QFilter filter5 = new QFilter("chkformula", "in", needDeleteChkFormulaSettingId.toArray());
            QFilter[] qf = {filter1, filter5};
            // Reports are removed only for the settings that were disabled. Settings that keep
            // other templates keep their reports.
            DeleteServiceHelper.delete("bcm_chkreport", qf);
        }


    }

    private static void deleteDataCollectOrder(Long modelId, List<Object> templateIds) {
        QFilter filter = new QFilter(TEMPLATE, "in", ConvertUtil.convertObjsToLongs(templateIds));
        filter.and(new QFilter(MODEL, "=", modelId));
        BusinessDataWriter.delete("bcm_datacollectorder", new QFilter[]{filter});
    }

    private static void deleteBizRuleByTemplate(List<Object> templateIds) {
        QFilter filter = new QFilter(TEMPLATE, "in", ConvertUtil.convertObjsToLongs(templateIds));
        BusinessDataWriter.delete("bcm_brallocateentity", new QFilter[]{filter});
    }



    /*
     * 删除关联模板
     */
    private static void deleteTemplate(List<Object> templateIds) {
        // Loads the template entity type from metadata and deletes the templates by primary key.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_templateentity"),
                templateIds.toArray());
    }

    /*
     * 删除相关分发记录
     */
    private static void deleteDistributionAboutTemplate(Long modelId, List<Object> templateIds) {
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter(TEMPLATE, "in", templateIds.toArray());
        QFilter[] filters = new QFilter[] { filter1, filter2 };
        List<String> recordIds = new ArrayList<>();
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_distributionentity", "id",
                filters);
        // Distribution ids are gathered as strings. When the query finds none, an empty id array
        // is still passed to the delete call.
        if ((collection != null) && (!collection.isEmpty())) {
            for (DynamicObject obj : collection) {
                recordIds.add(obj.get("id").toString());
            }
        }
        // Deletes the distribution records by primary key through the entity type, not by filter.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_distributionentity"),
                recordIds.toArray());
    }


    /**
     * 根据模板删除自定义转换公式
     */
    private static void deleteUserDefCvtFormulaByTemplate(Long modelId, List<Object> templateIds) {
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter(TEMPLATE, "in", templateIds.toArray());
        QFilter[] filters = new QFilter[] { filter1, filter2 };
        // Custom conversion formulas are removed by model and template in a single filtered
        // delete.
        DeleteServiceHelper.delete("bcm_userdefcvtformula", filters);
    }
}
