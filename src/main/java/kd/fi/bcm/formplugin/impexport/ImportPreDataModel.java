package kd.fi.bcm.formplugin.impexport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The base data an import refers to, loaded at once before the bills are converted: by entity and
 * column, the number of each found record with its id and its dimension; organisations by long
 * number; and the default currency member of each organisation.
 */
public class ImportPreDataModel {

    /** what a number resolves to when nothing was found: id 0, no dimension */
    public static final Pair<Long, DynamicObject> EMPTY_BASEDATA = new Pair<>(0L, null);

    private static final String ORG = "bcm_entitymembertree";

    private final long modelId;

    private final Map<String, Map<String, Map<String, Pair<Long, DynamicObject>>>> data = new HashMap<>(16);

    private final Map<Long, DynamicObject> dimensions = new HashMap<>(16);

    private final Map<String, DynamicObject> orgCurrencies = new HashMap<>(16);

    public ImportPreDataModel(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * The dimension with this id (read once), or null.
     */
    public DynamicObject getDimension(Long dimId) {
        if (dimId == null || dimId == 0L) {
            return null;
        }
        return dimensions.computeIfAbsent(dimId, MemberReader::getDimensionDynById);
    }

    public void put(String entity, String column, String number, Long id, Long dimId) {
        rowNumberAndId(entity, column).put(number, new Pair<>(id, getDimension(dimId)));
    }

    /**
     * Keeps an organisation by its long number (A!B!C).
     */
    public void putOrg(String longNumber, Long id, Long dimId) {
        put(ORG, ORG, longNumber, id, dimId);
    }

    /**
     * Number -> (id, dimension) of the records found for the entity and column.
     */
    public Map<String, Pair<Long, DynamicObject>> rowNumberAndId(String entity, String column) {
        return data.computeIfAbsent(entity, k -> new HashMap<>(8)).computeIfAbsent(column, k -> new LinkedHashMap<>(16));
    }

    /**
     * The id and dimension of the number, or EMPTY_BASEDATA when it was not found.
     */
    public Pair<Long, DynamicObject> get(String entity, String column, String number) {
        return rowNumberAndId(entity, column).getOrDefault(number, EMPTY_BASEDATA);
    }

    public DynamicObject getOrgCurrency(String orgNumber) {
        return orgCurrencies.get(orgNumber);
    }

    public void addOrgCurrency(String orgNumber, DynamicObject currency) {
        orgCurrencies.put(orgNumber, currency);
    }
}
