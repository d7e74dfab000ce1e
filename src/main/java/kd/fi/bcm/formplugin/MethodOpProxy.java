/*
 * Runs a page operation given as a ResultBox supplier between startWatch and infoEnd of the shared
 * watch logger. The infoEnd line carries the operation item, app, model, the source class's simple
 * name and the outcome, and it is written in a finally block, so it appears even when the
 * operation throws.
 */
package kd.fi.bcm.formplugin;

import java.util.function.Supplier;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Runs one operation of a page (a flow stage commit, approval, send back...) and logs it with its
 * app, model, page class, outcome and time spent.
 */
public class MethodOpProxy {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, MethodOpProxy.class);

    private final String appId;

    private final String modelNum;

    private final Class<?> sourceClass;

    private final String opItem;

    private MethodOpProxy(String appId, String modelNum, Class<?> sourceClass, String opItem) {
        this.appId = appId;
        this.modelNum = modelNum;
        this.sourceClass = sourceClass;
        this.opItem = opItem;
    }

    public static MethodOpProxy createInstance(String appId, String modelNum, Class<?> sourceClass, String opItem) {
        return new MethodOpProxy(appId, modelNum, sourceClass, opItem);
    }

    public ResultBox executeWithResult(Supplier<ResultBox> operation) {
        log.startWatch();
        // Stays "fail" when the operation throws, so the logged line still reports a failure while
        // the exception propagates to the caller.
        String outcome = "fail";
        try {
            ResultBox result = operation.get();
            // A null result, or one whose isSuccess is false, counts as a failure; the result is
            // returned unchanged either way.
            outcome = result != null && result.isSuccess() ? "success" : "fail";
            return result;
        } finally {
            log.infoEnd(String.format("op[%s] app[%s] model[%s] source[%s]: %s", opItem, appId, modelNum,
                    sourceClass.getSimpleName(), outcome));
        }
    }
}
