package kd.fi.bcm.business.innertrade.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The inner trade templates (bcm_papertemplate) and the extension report templates of their seller and buyer.
 */
public class IntrTemplateHelper {

    private static final String INTR_TEMPLATE = "bcm_papertemplate";

    private IntrTemplateHelper() {
    }

    private static QFilter templateFilter(long modelId, long templateId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "=", templateId);
        return filter;
    }

    /** The template's sheet: spreadjson (client layout) and data (the serialized sheet). */
    public static DynamicObject getTemplateSpread(long modelId, long templateId) {
        return QueryServiceHelper.queryOne(INTR_TEMPLATE, "id,spreadjson,data",
                new QFilter[]{templateFilter(modelId, templateId)});
    }

    /** The template with its extends model (mergenode), seller and buyer (purchaser) extension models. */
    public static DynamicObject getTemplateInfo(long modelId, long templateId) {
        return QueryServiceHelper.queryOne(INTR_TEMPLATE,
                "id,number,name,mergenode.id,mergenode.name,seller.id,seller.name,purchaser.id,purchaser.name",
                new QFilter[]{templateFilter(modelId, templateId)});
    }

    /**
     * The report template of the extension model (bcm_templateentity.extmodel) in effect in the year and period
     * (the latest version of its group); null when there is none.
     */
    public static DynamicObject getExtTemplate(long modelId, long extModelId, long yearId, long periodId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("extmodel", "=", extModelId);
        for (DynamicObject template : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{filter})) {
            Map<Long, Long> right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId,
                    Collections.singleton(template.getLong("id")));
            Long rightId = right.get(template.getLong("id"));
            if (rightId != null) {
                return QueryServiceHelper.queryOne("bcm_templateentity", "id,number,name",
                        new QFilter[]{new QFilter("id", "=", rightId)});
            }
        }
        return null;
    }

    /** An inner trade sheet has at least the rows a new one starts with. */
    public static void repairTableRow(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        if (sheet.getMaxRowCount() < IntrConstant.TMP_INIT_ROW_COUNT) {
            sheet.getRow(IntrConstant.TMP_INIT_ROW_COUNT - 1, true);
        }
    }

    /**
     * The scope the template sets on its fields, by field number (the dimension's number, or the extended
     * field's): the dimension-field scope entries kept serialized on the template (dimfieldscope), as the scope
     * dialog returns and takes them.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, IntrTplDimScope> getDimScope(Long templateId) {
        Map<String, IntrTplDimScope> result = new HashMap<>(16);
        DynamicObject template = QueryServiceHelper.queryOne(INTR_TEMPLATE, "id,dimfieldscope",
                new QFilter[]{new QFilter("id", "=", templateId)});
        String stored = template == null ? null : template.getString("dimfieldscope");
        if (stored == null || stored.isEmpty()) {
            return result;
        }
        List<PaperTemplateDimFieldScopeEntry> entries =
                (List<PaperTemplateDimFieldScopeEntry>) kd.fi.bcm.common.util.ObjectSerialUtil
                        .deSerializedBytes(stored);
        for (PaperTemplateDimFieldScopeEntry entry : entries) {
            boolean ext = entry.getExtendFieldId() != null && entry.getExtendFieldId() != 0L;
            DynamicObject field = QueryServiceHelper.queryOne(ext ? "bcm_structofextend" : "bcm_dimension", "number",
                    new QFilter[]{new QFilter("id", "=", ext ? entry.getExtendFieldId() : entry.getDimension())});
            if (field != null) {
                result.computeIfAbsent(field.getString("number"), k -> new IntrTplDimScope())
                        .getEntries().add(entry);
            }
        }
        return result;
    }
}
