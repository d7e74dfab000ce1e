package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.BalanceTypeEnum;

/**
 * The check of the model's parameter CM003: when it is on, every group of the entry's lines must
 * balance (debit equal to credit) before the entry is saved, whatever the entry's balance type.
 */
public class AdjustCheckCM003SpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        long modelId = getAdjustModel().getModelId();
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM003")) {
            return;
        }
        List<Integer> rows = new ArrayList<>(16);
        iterator(rows::add);
        AdjustBalanceCheckService service = new AdjustBalanceCheckService(modelId);
        service.getNonBalanceDataWithInfo(BalanceTypeEnum.BALANCE,
                service.checkAdjustBalance(false, getAdjustModel(), getEffectiveSheet(), rows)).forEach(info -> addErrorMessage(-1, info));
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckCM003SpreadValidator";
    }
}
