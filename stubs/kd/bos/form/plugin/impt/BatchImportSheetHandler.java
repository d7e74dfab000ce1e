// Stand-in for the host platform's batch import sheet reader (kd.bos), written from its callers.
package kd.bos.form.plugin.impt;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler;

public class BatchImportSheetHandler extends SheetHandler {
    protected final ImportContext ctx;
    protected final MainEntityType mainEntityType;
    protected final String url;

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, HeartBeat heartbeat) {
        this(ctx, mainEntityType, url, null, heartbeat);
    }

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, Map<String, Object> option,
            HeartBeat heartbeat) {
        this.ctx = ctx;
        this.mainEntityType = mainEntityType;
        this.url = url;
    }
}
