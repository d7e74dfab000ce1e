/*
 * Works through the AbsCommonImport hooks. getOverrideFieldsConfig and getDefaultKeyFields offer
 * model and number as the match key. validateBillData can reject a row with a message, and
 * getDbOld finds a stored template for a row. buildInsertDynamicObject and
 * buildUpdateDynamicObject share fill to turn rows into templates. Validation and fill resolve
 * things the same way: the model by show number, the catalog within the model, and the scenario
 * and detail members through MemberReader. fill reads the model and catalog without null checks,
 * so it expects rows that validateBillData accepted.
 */
package kd.fi.bcm.formplugin.check;

import java.util.List;
import java.util.Optional;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * The import of reconciliation templates (bcm_checktmpl) that the template list starts on the host's import page
 * (CheckTmplListPlugin.importCheckTmpl). A row names its model by show number, the template number and name, its
 * catalog (templatecatalog.number, a catalog of the model) and its scenario (scenario.number); it matches a stored
 * template by model and number, and is added or written over by the import type. Its entry rows (entryentity: the
 * side "dc" and the detail scope rows "detailscope", each of them a dimension by number, the member as the template
 * export writes it, "sign@@member number", and its range, "scope") are the template's check rows; a template written
 * over takes the file's rows in place of its own when the file gives any.
 */
public class CheckTmplBatchImportPlugin extends AbsCommonImport {

    /**
     * Used both as property path prefixes and as key field names, so getDefaultKeyFields yields
     * "model,number".
     */
    private static final String FIELD_MODEL = "model";

    private static final String FIELD_NUMBER = "number";

    /**
     * The fields a user may pick to match file rows against stored templates. Labels come from
     * resources, and the values are the field names.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        return Lists.newArrayList(
                new ComboItem(ResManager.getLocaleString("体系", "CheckTmplBatchImportPlugin_1", "fi-bcm-formplugin"), FIELD_MODEL),
                new ComboItem(ResManager.getLocaleString("模板编码", "CheckTmplBatchImportPlugin_2", "fi-bcm-formplugin"), FIELD_NUMBER));
    }

    /**
     * Default match: a row meets a stored template with the same model and number, the same pair
     * getDbOld queries.
     */
    @Override
    public String getDefaultKeyFields() {
        return FIELD_MODEL + "," + FIELD_NUMBER;
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        // The checks run in a fixed order (model, number, catalog, scenario, then every detail
        // member), and the first failure is the row's only message.
        String modelShowNumber = ImportHelper.getImportBillProp(bill, FIELD_MODEL + ".shownumber").toString();
        Long modelId = getModelId(bill);
        // getModelId gives null both for an unknown show number and when the lookup throws, so
        // both cases are reported as a missing model.
        if (modelId == null) {
            return Optional.of(String.format(ResManager.loadKDString("系统中不存在导入编码为“%s”的体系。", "CheckTmplBatchImportPlugin_3",
                    "fi-bcm-formplugin"), modelShowNumber));
        }
        if (ImportHelper.getImportBillProp(bill, FIELD_NUMBER).toString().isEmpty()) {
            return Optional.of(ResManager.loadKDString("模板编码不能为空。", "CheckTmplBatchImportPlugin_27", "fi-bcm-formplugin"));
        }
        String catalogNumber = ImportHelper.getImportBillProp(bill, "templatecatalog.number").toString();
        // The catalog must belong to this row's model, so the same catalog number under another
        // model does not count.
        if (getCatalog(modelId, catalogNumber) == null) {
            return Optional.of(String.format(ResManager.loadKDString("模板分类编码“%s”不存在。", "CheckTmplBatchImportPlugin_4",
                    "fi-bcm-formplugin"), catalogNumber));
        }
        String sceneNumber = ImportHelper.getImportBillProp(bill, "scenario.number").toString();
        // An empty scenario passes. fill then leaves the scenario unset on a new template and
        // unchanged on an overwritten one. A given scenario must exist in the model's Scenario
        // dimension.
        if (!sceneNumber.isEmpty() && MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Scenario", sceneNumber)
                == IDNumberTreeNode.NotFoundTreeNode) {
            return Optional.of(String.format(ResManager.loadKDString("情景编码“%s”不存在。", "CheckTmplBatchImportPlugin_5",
                    "fi-bcm-formplugin"), sceneNumber));
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Every detail scope row of every entry row is checked. A row with no dimension, or with a
        // sign lacking "@@", counts as not found. For example, sign "1@@1001" looks up member
        // 1001, while sign "1" fails.
        for (JSONObject detail : details(bill)) {
            String dimNumber = detail.getString("dimension");
            String memberNumber = memberNumber(detail);
            if (memberNode(modelNumber, dimNumber, memberNumber) == IDNumberTreeNode.NotFoundTreeNode) {
                return Optional.of(String.format(ResManager.loadKDString("维度“%1$s”中不存在编码为“%2$s”的成员。", "CheckTmplBatchImportPlugin_65",
                        "fi-bcm-formplugin"), dimNumber, memberNumber));
            }
        }
        return Optional.empty();
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // A row whose model does not resolve has no stored match.
        Long modelId = getModelId(rowData);
        if (modelId == null) {
            return Optional.empty();
        }
        // Only the id is read here.
        DynamicObject old = BusinessDataServiceHelper.loadSingle("bcm_checktmpl", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", ImportHelper.getImportBillProp(rowData, FIELD_NUMBER).toString())});
        return Optional.ofNullable(old);
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] records = new DynamicObject[billDataList.size()];
        for (int i = 0; i < records.length; i++) {
            // A new template takes its id from the row's data.
            records[i] = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl");
            records[i].set("id", billDataList.get(i).getData().get("id"));
            fill(records[i], billDataList.get(i));
        }
        return records;
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] records = new DynamicObject[billDataList.size()];
        for (int i = 0; i < records.length; i++) {
            // The overwritten template is loaded whole by the id in the row's data, so fields fill
            // does not set keep their stored values.
            records[i] = BusinessDataServiceHelper.loadSingle(billDataList.get(i).getData().get("id"), "bcm_checktmpl");
            fill(records[i], billDataList.get(i));
        }
        return records;
    }

    /** The row's model, number, name, catalog and scenario on the template, and its entry rows. */
    private void fill(DynamicObject tmpl, ImportBillData bill) {
        // getModelId returns a Long that is unboxed here, so the row's model must resolve, as
        // validateBillData requires.
        long modelId = getModelId(bill);
        tmpl.set("model", modelId);
        tmpl.set("number", ImportHelper.getImportBillProp(bill, FIELD_NUMBER).toString());
        tmpl.set("name", ImportHelper.getImportBillProp(bill, "name").toString());
        // getCatalog is used without a null check, relying on the catalog check in
        // validateBillData.
        tmpl.set("templatecatalog", getCatalog(modelId, ImportHelper.getImportBillProp(bill, "templatecatalog.number").toString()).getLong("id"));
        String sceneNumber = ImportHelper.getImportBillProp(bill, "scenario.number").toString();
        if (!sceneNumber.isEmpty()) {
            tmpl.set("scenario", MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Scenario", sceneNumber).getId());
        }
        JSONArray entries = bill.getData().getJSONArray("entryentity");
        // With no entry rows in the file, fill returns before touching entryentity, so an
        // overwritten template keeps its stored check rows.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        DynamicObjectCollection rows = tmpl.getDynamicObjectCollection("entryentity");
        // Stored rows are cleared so the file's rows replace them rather than add to them. seq
        // counts from 1 in file order, for entry rows and for scope rows alike.
        rows.clear();
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            DynamicObject row = rows.addNew();
            row.set("seq", i + 1);
            row.set("dc", entry.getString("dc"));
            JSONArray details = entry.getJSONArray("detailscope");
            DynamicObjectCollection scope = row.getDynamicObjectCollection("detailscope");
            for (int j = 0; details != null && j < details.size(); j++) {
                JSONObject detail = details.getJSONObject(j);
                String dimNumber = detail.getString("dimension");
                DynamicObject scopeRow = scope.addNew();
                scopeRow.set("seq", j + 1);
                // Only the part before "@@" is kept as the sign. For example, "1@@1001" stores
                // sign "1", and member 1001 is resolved below.
                scopeRow.set("sign", detail.getString("sign").split("@@")[0]);
                // An unknown dimension number gives a null id.
                scopeRow.set("dimension", getDimensionId(modelId, dimNumber));
                scopeRow.set("memberid", memberNode(modelNumber, dimNumber, memberNumber(detail)).getId());
                // A row with no scope in the file still gets a range, the value "10".
                scopeRow.set("scope", detail.getString("scope") == null ? "10" : detail.getString("scope"));
            }
        }
    }

    /** The detail scope rows of all entry rows of the bill. */
    private static List<JSONObject> details(ImportBillData bill) {
        // Flattens the detail scope rows of all entry rows and skips entries without detailscope,
        // so validation walks the same rows fill writes.
        List<JSONObject> details = Lists.newArrayList();
        JSONArray entries = bill.getData().getJSONArray("entryentity");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONArray scope = entries.getJSONObject(i).getJSONArray("detailscope");
            for (int j = 0; scope != null && j < scope.size(); j++) {
                details.add(scope.getJSONObject(j));
            }
        }
        return details;
    }

    /** The member number of a detail scope row: the part of its sign after "@@", as the template export writes it. */
    private static String memberNumber(JSONObject detail) {
        // Everything after the first "@@" is the member, so "a@@b@@c" gives "b@@c". A null sign,
        // or one without "@@", gives an empty string.
        String sign = detail.getString("sign");
        return sign == null || !sign.contains("@@") ? "" : sign.substring(sign.indexOf("@@") + 2);
    }

    private static IDNumberTreeNode memberNode(String modelNumber, String dimNumber, String memberNumber) {
        // A missing dimension or empty member returns the not-found node without a MemberReader
        // lookup. validateBillData tests for that node, so the row is reported rather than looked
        // up.
        if (dimNumber == null || memberNumber.isEmpty()) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        return MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
    }

    private static Long getDimensionId(long modelId, String number) {
        // Null when the model has no dimension with this number.
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", number)});
        return dimension == null ? null : dimension.getLong("id");
    }

    private static DynamicObject getCatalog(long modelId, String number) {
        // Scoped to the model. Null when no catalog matches, which validateBillData reports.
        return QueryServiceHelper.queryOne("bcm_checktmplcatalog", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", number)});
    }

    private static Long getModelId(ImportBillData bill) {
        String modelShowNumber = ImportHelper.getImportBillProp(bill, FIELD_MODEL + ".shownumber").toString();
        // Any RuntimeException from the lookups is caught and turned into null, reported as an
        // unknown model rather than propagated.
        try {
            String modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
            // A show number that maps to no model number gives null without a lookup by an empty
            // number.
            return modelNumber == null || modelNumber.isEmpty() ? null : MemberReader.findModelIdByNum(modelNumber);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
