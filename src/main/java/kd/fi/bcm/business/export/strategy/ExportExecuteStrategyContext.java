package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

/**
 * Runs an export through the strategy set for it.
 */
public class ExportExecuteStrategyContext {

    private IExportStrategy export;

    public ExportExecuteStrategyContext() {
    }

    public ExportExecuteStrategyContext(IExportStrategy export) {
        this.export = export;
    }

    public void setExport(IExportStrategy export) {
        this.export = export;
    }

    /** The URL of the file the strategy wrote. */
    public String export(String appId, Long id, String entityId, String entityName, Map<String, Object> params) throws IOException {
        return export.export(appId, id, entityId, entityName, params);
    }
}
