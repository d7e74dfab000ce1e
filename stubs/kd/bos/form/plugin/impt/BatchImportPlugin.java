// Stand-in for the host platform's batch import plugin base (kd.bos): the import steps as overridable hooks.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;
    protected String entityName;
    protected MainEntityType mainEntityType;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> params) {
        this.ctx = ctx;
        return this;
    }

    protected String getDefaultImportType() {
        return "new";
    }

    protected int getBatchImportSize() {
        return 100;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Each bill's data becomes a record of the entity in the store. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        for (ImportBillData d : rowdatas) {
            // a reference's column key ("model.number") is no field: its nested value ("model": {"number": ...}) is stored
            Map<String, Object> row = new LinkedHashMap<>(standin.DataStore.castMap(d.getData()));
            row.keySet().removeIf(k -> k.indexOf('.') > 0);
            standin.DataStore.get().put(entityName, row);
        }
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        return r;
    }

    protected void afterImport() {
    }

    /** The fields an override import may match existing records on, offered to the user: the number. */
    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>(Collections.singletonList(
                new ComboItem(new LocaleString("编码"), "number")));
    }

    protected MainEntityType buildMainEntityType(com.alibaba.fastjson.JSONObject config) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
