package kd.fi.bcm.formplugin.logmanage;

import kd.epm.epbs.business.log.trace.TraceOpLogService;

/**
 * The operation-trace log service the consolidation log pages read, shared by them.
 */
public class BcmTraceOpLogService extends TraceOpLogService {

    private static final BcmTraceOpLogService INSTANCE = new BcmTraceOpLogService();

    private BcmTraceOpLogService() {
    }

    public static BcmTraceOpLogService getInstance() {
        return INSTANCE;
    }
}
