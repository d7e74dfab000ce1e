package kd.fi.bcm.formplugin.dimension.batchimp.helper;

/**
 * The settings of the dimension import running on the current thread, registered by the import
 * before its validators and handlers run.
 */
public class ImportContextHolder {

    private static final ThreadLocal<DimensionImportContext> CONTEXT = new ThreadLocal<>();

    private ImportContextHolder() {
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
