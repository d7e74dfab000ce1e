/*
 * Reads one organisation's type "0" lock rows for a scenario, year, period and currency, then
 * hands them to MultiDimLockScope, which does the member matching.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the data locks (bcm_lockscope, type "0") set for an organisation in a scenario, year,
 * period and currency; with the lock dimensions' fields of the model they form a MultiDimLockScope.
 */
public class MultiDimLockService {

    /**
     * The instance holds no state, so every caller can share it.
     */
    private static final MultiDimLockService INSTANCE = new MultiDimLockService();

    private MultiDimLockService() {
    }

    public static MultiDimLockService getInstance() {
        return INSTANCE;
    }

    public MultiDimLockScope queryMultiDimLockScopeByNumber(long modelId, String orgNum, String sceneNum, String yearNum,
            String periodNum, String currencyNum) {
        Map<String, String> dim2Field = DataLockHelper.getLockDimNumber2FiledMappings(modelId);
        // Selects the fields MultiDimLockScope reads (id, name, stage), plus one field per lock
        // dimension for its member comparisons.
        StringBuilder fields = new StringBuilder("id,name,currency,stage");
        dim2Field.values().forEach(f -> fields.append(',').append(f));
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_lockscope", fields.toString(), new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("entity", "=", orgNum), new QFilter("scene", "=", sceneNum),
                new QFilter("year", "=", yearNum), new QFilter("period", "=", periodNum), new QFilter("type", "=", "0")});
        // A blank currency locks every currency, so it is kept. For currencyNum "CNY", rows with
        // "" or "CNY" stay and "USD" is dropped; a null currencyNum drops every non-blank row.
        rows.removeIf(r -> r.getString("currency") != null && !r.getString("currency").isEmpty() && !r.getString("currency").equals(currencyNum));
        return new MultiDimLockScope(dim2Field, rows);
    }
}
