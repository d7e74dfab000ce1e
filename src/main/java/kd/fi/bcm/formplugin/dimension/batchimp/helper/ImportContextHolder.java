package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * The settings of the dimension import running on the current thread, registered by the import
 * before its validators and handlers run.
 */
public class ImportContextHolder {

    private static final ThreadLocal<DimensionImportContext> CONTEXT = new ThreadLocal<>();

    private static final ThreadLocal<Boolean> DRY_RUN = new ThreadLocal<>();

    /** the rows of the import waiting to be saved */
    private static final ThreadLocal<List<ImportBillData>> WAITING = new ThreadLocal<>();

    /** ids of the stored members the import wrote over */
    private static final ThreadLocal<Set<Long>> OVERRIDE_IDS = new ThreadLocal<>();

    private ImportContextHolder() {
    }

    /** Whether the import on this thread is a dry run (checks only, nothing stored). */
    public static boolean isDryRun() {
        return Boolean.TRUE.equals(DRY_RUN.get());
    }

    public static void setDryRun(boolean isDryRun) {
        DRY_RUN.set(isDryRun);
    }

    public static void setAllWaitingImportData(List<ImportBillData> rows) {
        WAITING.set(new ArrayList<>(rows));
    }

    public static List<ImportBillData> getAllWaitingImportData() {
        List<ImportBillData> rows = WAITING.get();
        return rows == null ? Collections.emptyList() : rows;
    }

    public static void addBatchOverrideMemberIds(Collection<Long> memberIds) {
        if (OVERRIDE_IDS.get() == null) {
            OVERRIDE_IDS.set(new LinkedHashSet<>(16));
        }
        OVERRIDE_IDS.get().addAll(memberIds);
    }

    /** Forgets the import of this thread once it is done. */
    public static void clear() {
        CONTEXT.remove();
        DRY_RUN.remove();
        WAITING.remove();
        OVERRIDE_IDS.remove();
    }

    public static void setImportContext(DimensionImportContext context) {
        CONTEXT.set(context);
    }

    public static DimensionImportContext getImportContext() {
        return CONTEXT.get();
    }

    public static long getModelId() {
        return getImportContext().getImportModel().getLong("id");
    }

    public static String getEntityName() {
        return getImportContext().getEntityName();
    }

    public static ImportOperateType getImportType() {
        return getImportContext().getImportType();
    }
}
