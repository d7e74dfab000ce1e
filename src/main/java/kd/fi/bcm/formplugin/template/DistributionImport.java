/*
 * Runs in two stages. validateBillData resolves each row's template and organisation numbers
 * within the model named in the import options, and replaces the numbers with ids.
 * batchInsertDBOpt then keeps only the records whose template, organisation and member range match
 * neither a stored record nor one already kept from this batch. It saves them and refreshes the
 * status and cache for what was saved.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * Import of template distribution records (bcm_distributionentity) from the distribution page: each row gives a
 * template and an organisation by number, the member range and the effect way. Saved as the page's distribution
 * saves them: records already there are skipped, each record is copied to the other versions of its template, the
 * templates' task status is refreshed and the model's distribution cache dropped.
 */
public class DistributionImport extends AbsCommonImport {

    private long getModelId() {
        // Every lookup and each saved record's model use this import option.
        return LongUtil.toLong(ctx.getOption().get("BcmModelId"));
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        String templateNumber = ImportHelper.getImportBillProp(bill, "template.number").toString();
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id",
                new QFilter("model", "=", getModelId()).and("number", "=", templateNumber).toArray());
        if (template == null) {
            return Optional.of(String.format(ResManager.loadKDString("模板“%s”不存在。", "DistributionImport_1",
                    "fi-bcm-formplugin", new Object[0]), templateNumber));
        }
        String orgNumber = ImportHelper.getImportBillProp(bill, "entity.number").toString();
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,copyfrom",
                new QFilter("model", "=", getModelId()).and("number", "=", orgNumber).toArray());
        if (org == null) {
            return Optional.of(String.format(ResManager.loadKDString("组织“%s”不存在。", "DistributionImport_2",
                    "fi-bcm-formplugin", new Object[0]), orgNumber));
        }
        // Ids replace the numbers so buildInsertDynamicObject gets references; textname carries
        // the organisation's name.
        bill.getData().put("template", template.getLong("id"));
        // a shared org is distributed as its source org
        bill.getData().put("entity", org.getLong("copyfrom") != 0L ? org.getLong("copyfrom") : org.getLong("id"));
        bill.getData().put("textname", org.getString("name"));
        return Optional.empty();
    }

    @Override
    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        long modelId = getModelId();
        // The stored records are read once for the whole batch.
        DynamicObjectCollection stored = QueryServiceHelper.query("bcm_distributionentity",
                "entity,template,memrangdecombo", new QFilter("model", "=", modelId).toArray());
        List<DynamicObject> dlist = new ArrayList<>(billDataList.size());
        for (DynamicObject record : buildInsertDynamicObject(billDataList)) {
            record.set("model", modelId);
            // Member ranges are compared as text, so two nulls match as "null"; checking dlist as
            // well keeps only the first of identical rows in the file.
            boolean same = Stream.concat(stored.stream(), dlist.stream()).anyMatch(old -> old.getLong("template") == record.getLong("template")
                    && old.getLong("entity") == record.getLong("entity")
                    && String.valueOf(old.get("memrangdecombo")).equals(String.valueOf(record.get("memrangdecombo"))));
            if (!same) {
                dlist.add(record);
            }
        }
        // Nothing new means no save, no status refresh and no cache removal.
        if (dlist.isEmpty()) {
            return;
        }
        // Runs before toArray, so whatever copyVersionDistribute leaves in dlist is saved with the
        // imported records.
        new DistributionPlugin().copyVersionDistribute(dlist);
        DynamicObject[] records = dlist.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(records);
        // One template id per saved record, repeats included.
        Long[] templateIds = new Long[records.length];
        for (int i = 0; i < records.length; i++) {
            templateIds[i] = records[i].getLong("template");
        }
        MyTaskStatusHelper.refreshTaskStatusRecord4TempleteID(templateIds);
        AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelId));
    }
}
