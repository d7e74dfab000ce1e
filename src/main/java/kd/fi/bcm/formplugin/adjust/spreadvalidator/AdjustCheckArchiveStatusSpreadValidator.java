/*
 * Checks that no org of the adjustment entry is archived in the entry's scenario, year and period.
 * The adjustment's merge node, when set, and every Entity member on the entry lines are gathered
 * into one set; each archived org adds an error for the whole sheet (row -1) naming its number.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.cache.BcmThreadCache;

/**
 * The archive check of the entry: the merge node and the orgs of its lines must not be archived in
 * the period.
 */
public class AdjustCheckArchiveStatusSpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        // A LinkedHashSet drops duplicates, so an org that is both the merge node and a line's
        // entity, or sits on several lines, is looked up and reported once, with the merge node
        // first.
        Set<Long> orgs = new LinkedHashSet<>(4);
        // A merge id of zero is left out of the set.
        if (getAdjustModel().getMergeId() != 0L) {
            orgs.add(getAdjustModel().getMergeId());
        }
        orgs.addAll(getSpreadMemIdSetByDimNumFromCache("Entity"));
        for (Long org : orgs) {
            McStatus status = McStatus.getMcStatus(getAdjustModel().getModelId(), org, getAdjustModel().getScenarioId(),
                    getAdjustModel().getYearId(), getAdjustModel().getPeriodId());
            if (status.getArchive().isArchive()) {
                addErrorMessage(-1, String.format(ResManager.loadKDString("组织“%s”已归档，不能修改调整分录。", "AdjustCheckArchiveStatusSpreadValidator_0",
                        "fi-bcm-formplugin"), BcmThreadCache.findNodeById(getModelNum(), "Entity", org).getNumber()));
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckArchiveStatusSpreadValidator";
    }
}
