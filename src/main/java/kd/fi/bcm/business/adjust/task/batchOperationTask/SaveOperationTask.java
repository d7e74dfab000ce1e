package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;

/**
 * The saving of adjustment entries: an entry saved by hand becomes a manual one, but for the source
 * types it keeps (entries generated automatically, by linkage or by an equity elimination sheet).
 */
public class SaveOperationTask {

    /** The source types (sourcetype) a save by hand keeps. */
    public static final Set<Integer> NOCHANGESOURCETYPESET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ElimRptAdjSourceTypeEnum.AUTO.getValue(), ElimRptAdjSourceTypeEnum.LINK.getValue(), ElimRptAdjSourceTypeEnum.SHEETINV.getValue())));

    private SaveOperationTask() {
    }
}
