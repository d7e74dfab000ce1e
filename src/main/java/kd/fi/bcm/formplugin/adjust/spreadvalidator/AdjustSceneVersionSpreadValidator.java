package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;

/**
 * The scenario version check of the entry's lines: a line whose org is locked by a quoting scenario
 * in the period may not be changed.
 */
public class AdjustSceneVersionSpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        iterator(row -> {
            Long org = getRowDimDataFromCache(row).get("Entity");
            if (org != null && MergeControlHelper.isQuoteLocked(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(),
                    getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), org)) {
                addErrorMessage(row, AdjustSceneVersionValidator.packErrorMsg(BcmThreadCache.findNodeById(getModelNum(), "Entity", org).getNumber(),
                        getCtx().getFyNum(), getCtx().getPeriodNum()));
            }
        });
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustSceneVersionSpreadValidator";
    }
}
