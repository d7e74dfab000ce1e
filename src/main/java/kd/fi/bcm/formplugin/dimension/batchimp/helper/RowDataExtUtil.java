/*
 * Keeps per-row facts found during the checks, such as the existing member, parent, consolidation
 * schemes, enum value, defined properties and the associated member. They sit in a shared map
 * keyed by the row object, so later assembly steps can read them without looking them up again.
 * Values are stored untyped under string keys, and each getter casts back to the type its setter
 * put in. An entry lives only while the row object is still referenced elsewhere.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * What the checks of a dimension import find out about a row (the existing member, its parent,
 * schemes, resolved values...), kept beside the row for the steps that build the member.
 */
public class RowDataExtUtil {

    /**
     * These are the keys of the per-row map. Each getter reads the same key its matching setter
     * writes.
     */
    public static final String EXISTING_RECORD = "existingRecord";
    public static final String PARENT = "parent";
    public static final String ID = "id";
    public static final String VALUE = "value";
    public static final String DEFINED_PROPS = "definedProps";
    public static final String CSLSCHEME = "cslscheme";
    public static final String BELONG_CSLSCHEME = "belongscheme";
    public static final String ASSO_DY = "assoDy";

    /**
     * WeakHashMap drops a row's facts once nothing else refers to the row. The synchronized
     * wrapper guards each single call, but the inner per-row HashMap is not synchronized.
     */
    private static final Map<ImportBillData, Map<String, Object>> EXT = Collections.synchronizedMap(new WeakHashMap<>(256));

    private RowDataExtUtil() {
    }

    public static void addExtObject(ImportBillData bill, Object value, String key) {
        // The per-row map is created on the first fact stored for that row. Storing the same key
        // again replaces the old value.
        EXT.computeIfAbsent(bill, b -> new HashMap<>(8)).put(key, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T getExt(ImportBillData bill, String key) {
        Map<String, Object> ext = EXT.get(bill);
        // The cast is unchecked. A value of another type under the key fails with
        // ClassCastException where the caller assigns it, not here.
        return ext == null ? null : (T) ext.get(key);
    }

    public static Optional<DynamicObject> getExistingRecord(ImportBillData bill) {
        return Optional.ofNullable(getExt(bill, EXISTING_RECORD));
    }

    public static Optional<DynamicObject> getParent(ImportBillData bill) {
        return Optional.ofNullable(getExt(bill, PARENT));
    }

    /**
     * The member id of the row: the existing member's, else one new id kept for the row.
     */
    public static long getId(ImportBillData bill) {
        // The existing member's id wins over any generated id, so an override row always reuses
        // the stored member's id.
        Optional<DynamicObject> existing = getExistingRecord(bill);
        if (existing.isPresent()) {
            return existing.get().getLong("id");
        }
        // The generated id is saved on the row, so repeated calls for one new row return the same
        // id. Example: the first call makes and stores an id, and the second call reads that same
        // id back.
        Long id = getExt(bill, ID);
        if (id == null) {
            id = GlobalIdUtil.genGlobalLongId();
            addExtObject(bill, id, ID);
        }
        return id;
    }

    public static boolean isIdValid(ImportBillData bill) {
        Optional<DynamicObject> existing = getExistingRecord(bill);
        // Unlike getId, this never generates an id. A new row is therefore reported invalid until
        // getId has been called for it, and a stored id of 0 also counts as invalid.
        Long id = existing.map(dy -> dy.getLong("id")).orElse(getExt(bill, ID));
        return id != null && id != 0L;
    }

    /**
     * The value resolved for the row's enum item.
     */
    public static Object getValue(ImportBillData bill) {
        return getExt(bill, VALUE);
    }

    /**
     * Defined properties of the row: property number -> (column sequence, value id).
     */
    public static Map<String, Pair<Integer, Long>> getDefinedProps(ImportBillData bill) {
        Map<String, Pair<Integer, Long>> props = getExt(bill, DEFINED_PROPS);
        // A row with no defined properties gets an empty, immutable map, so callers can iterate
        // without a null check.
        return props == null ? Collections.emptyMap() : props;
    }

    public static void addCslScheme(ImportBillData bill, DynamicObject cslScheme) {
        addExtObject(bill, cslScheme, CSLSCHEME);
    }

    public static Optional<DynamicObject> getCslScheme(ImportBillData bill) {
        return Optional.ofNullable(getExt(bill, CSLSCHEME));
    }

    public static Optional<DynamicObject> getBelongCslScheme(ImportBillData bill) {
        return Optional.ofNullable(getExt(bill, BELONG_CSLSCHEME));
    }

    public static void addBelongCslScheme(ImportBillData bill, DynamicObject cslScheme) {
        addExtObject(bill, cslScheme, BELONG_CSLSCHEME);
    }

    public static void addAssoDy(ImportBillData bill, DynamicObject assoMember) {
        addExtObject(bill, assoMember, ASSO_DY);
    }

    public static Optional<DynamicObject> getAssoDy(ImportBillData bill) {
        return Optional.ofNullable(getExt(bill, ASSO_DY));
    }
}
