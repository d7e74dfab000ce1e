/*
 * Works out the check settings and page members that the chosen report templates bring with them.
 * The template rows come from datas under the report template module's index. Type module returns
 * the derived rows for the single module asked for by index. A save type returns all of datas with
 * the derived rows merged in: save1 adds check settings and members, save2 adds only members, and
 * save3 adds neither. Each derived row is a map of tarid, tarnumber and tarname, and member rows
 * also carry range, dimension and origin.
 */
package kd.fi.bcm.business.erp.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;

/**
 * Works out the rows a two-tier ERP module needs because of the rows chosen in the modules before
 * it: the check settings that check the chosen report templates, and the page members of the chosen
 * report templates (with their member range). Params: type ("module", or "save" + 1..3), model,
 * index (type module), datas (JSON: the target rows by module index). Feedback: result (JSON).
 */
public class TwoTierERPTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Any value other than module takes the save branch, where the text after the first four
        // characters must parse as a number.
        String type = String.valueOf(params.get("type"));
        long modelId = Long.parseLong(String.valueOf(params.get("model")));
        // datas maps each module index, as text, to that module's rows, given either as a list or
        // as a JSON string; rows() accepts both.
        Map<String, Object> datas = SerializationUtils.fromJsonString(String.valueOf(params.get("datas")), Map.class);
        // Only the chosen report templates drive the derivation. Rows of other modules are just
        // carried along in the save branch.
        List<Map<String, Object>> templates = rows(datas.get(String.valueOf(ERPModuleEnum.REPORT_TEMPLATE.getIndex())));
        Map<String, Object> feedback = new HashMap<>(2);
        if ("module".equals(type)) {
            int index = Integer.parseInt(String.valueOf(params.get("index")));
            List<Map<String, Object>> result = new ArrayList<>(10);
            // An index of any other module gives an empty list.
            if (index == ERPModuleEnum.CHK_SETTING.getIndex()) {
                result = getChkSettings(modelId, templates);
            } else if (index == ERPModuleEnum.DIM_MEMBER.getIndex()) {
                result = getTemplateMembers(modelId, templates);
            }
            feedback.put("result", SerializationUtils.toJsonString(result));
        } else {
            // For example, with save2 the test 2 <= 1 fails, so check settings stay as given,
            // while 2 <= 2 holds, so template members are merged. save0 or a negative number acts
            // like save1.
            int saveType = Integer.parseInt(type.substring("save".length()));
            // The copy keeps insertion order, so the modules come back in the order they arrived.
            Map<String, Object> result = new LinkedHashMap<>(datas);
            if (saveType <= 1) {
                merge(result, ERPModuleEnum.CHK_SETTING, getChkSettings(modelId, templates));
            }
            if (saveType <= 2) {
                merge(result, ERPModuleEnum.DIM_MEMBER, getTemplateMembers(modelId, templates));
            }
            feedback.put("result", SerializationUtils.toJsonString(result));
        }
        feedbackCustomdata(feedback);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object json) {
        // A missing module and an empty string both give an empty list.
        if (json == null) {
            return new ArrayList<>(0);
        }
        if (json instanceof List) {
            // A list is cast and returned as it is, not copied.
            return (List<Map<String, Object>>) json;
        }
        String text = json.toString();
        return text.isEmpty() ? new ArrayList<>(0) : SerializationUtils.fromJsonStringToList(text, Map.class);
    }

    /** Adds the needed rows the module's rows don't hold yet (by id, for members by id and range). */
    private static void merge(Map<String, Object> result, ERPModuleEnum module, List<Map<String, Object>> needed) {
        String key = String.valueOf(module.getIndex());
        // The rows are copied so that appending does not change the list that rows() may have
        // taken straight from datas.
        List<Map<String, Object>> rows = new ArrayList<>(rows(result.get(key)));
        Set<String> keys = new HashSet<>(16);
        for (Map<String, Object> row : rows) {
            // Rows already chosen are keyed first, so a needed row that is already present is not
            // added again, and the chosen row keeps its own values.
            keys.add(rowKey(module, row));
        }
        for (Map<String, Object> row : needed) {
            // add returns false for a key already seen, which also drops duplicates within needed.
            if (keys.add(rowKey(module, row))) {
                rows.add(row);
            }
        }
        result.put(key, rows);
    }

    private static String rowKey(ERPModuleEnum module, Map<String, Object> row) {
        // A member can be needed with different ranges, so its key adds tarrange; for example,
        // tarid 7 with range 1 gives the key 7,1. Other modules key on tarid alone. Both sides go
        // through string conversion, so a tarid held as a number and one held as text give the
        // same key.
        return module == ERPModuleEnum.DIM_MEMBER ? row.get("tarid") + "," + row.get("tarrange") : String.valueOf(row.get("tarid"));
    }

    private static List<Long> ids(List<Map<String, Object>> rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // Every row must carry a tarid that parses as a long, or parseLong throws.
            ids.add(Long.parseLong(String.valueOf(row.get("tarid"))));
        }
        return ids;
    }

    /** The check settings of the model that check one of the report templates. */
    private static List<Map<String, Object>> getChkSettings(long modelId, List<Map<String, Object>> templates) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        // With no templates, no query is run at all.
        if (templates.isEmpty()) {
            return result;
        }
        List<String> numbers = new ArrayList<>(templates.size());
        // Settings are looked up by template number, so the ids are turned into numbers first. Ids
        // with no matching template drop out here.
        QueryServiceHelper.query("bcm_templateentity", "number", new QFilter("id", "in", ids(templates)).toArray())
                .forEach(t -> numbers.add(t.getString("number")));
        List<Long> settingIds = ChkCheckServiceHelper.getFormulaSettingIdsByNum(numbers, modelId);
        // Returning early avoids an in filter on an empty id list.
        if (settingIds.isEmpty()) {
            return result;
        }
        // Sorted by number, each row holds just tarid, tarnumber and tarname.
        for (DynamicObject setting : QueryServiceHelper.query("bcm_chkformulasetting", "id,number,name",
                new QFilter("id", "in", settingIds).toArray(), "number")) {
            Map<String, Object> row = new LinkedHashMap<>(4);
            row.put("tarid", setting.getLong("id"));
            row.put("tarnumber", setting.getString("number"));
            row.put("tarname", setting.getString("name"));
            result.add(row);
        }
        return result;
    }

    /** The page members of the report templates, each with its member range. */
    private static List<Map<String, Object>> getTemplateMembers(long modelId, List<Map<String, Object>> templates) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        if (templates.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> dims = new HashMap<>(16);
        // The model's dimensions are read once by id, so each page entry can find its dimension
        // and the entity its members are kept in (membermodel).
        QueryServiceHelper.query("bcm_dimension", "id,number,membermodel", new QFilter("model", "=", modelId).toArray())
                .forEach(d -> dims.put(d.getLong("id"), d));
        Set<String> keys = new HashSet<>(16);
        // Selecting entry fields gives one result row per page member entry of each template.
        for (DynamicObject page : QueryServiceHelper.query("bcm_templateentity",
                "pagemembentry.pagedimension,pagemembentry.pagemembid,pagemembentry.membbound",
                new QFilter("id", "in", ids(templates)).toArray())) {
            DynamicObject dim = dims.get(page.getLong("pagemembentry.pagedimension"));
            long memberId = page.getLong("pagemembentry.pagemembid");
            // Entries whose dimension is not one of this model's, or that have no member, are
            // skipped.
            if (dim == null || memberId == 0L) {
                continue;
            }
            // Each entry runs its own query against its dimension's member entity.
            DynamicObject member = QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,number,name",
                    new QFilter("id", "=", memberId).toArray());
            // The range is kept as text so it matches the tarrange of chosen rows in merge.
            String range = String.valueOf(page.getInt("pagemembentry.membbound"));
            // A member already added with the same range, from this template or another, is
            // skipped, while another range gives another row. For example, member 5 with ranges 0
            // and 1 gives two rows, keyed 5,0 and 5,1. A member that is not found never takes a
            // key.
            if (member == null || !keys.add(memberId + "," + range)) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>(8);
            row.put("tarid", memberId);
            row.put("tarnumber", member.getString("number"));
            row.put("tarname", member.getString("name"));
            // No data type is derived here, so it is left empty.
            row.put("tardatatype", "");
            row.put("tarrange", range);
            row.put("tardim", dim.getString("number"));
            // This marks the row as brought in by a report template.
            row.put("tarfrom", TwoTierERPHelper.FROM_TEMPLATE);
            result.add(row);
        }
        return result;
    }
}
