package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Runs the checks added for an operation on an adjustment's spread, once each, and hands their
 * errors to the error catcher; the entry lines found by an AdjustAfterSpreadValidator are kept as
 * the effect rows.
 */
public class AdjustSpreadValidatorExecute {

    private AdjustErrorCatcher errorCatcher;
    private AdjustOperationContext ctx;
    private AdjustModel adjustModel;
    private Sheet sheet;
    private String operationKey;
    private final List<AbstractSpreadValidator> validators = new ArrayList<>(8);
    private List<Integer> effectRows;

    public AdjustSpreadValidatorExecute(AdjustErrorCatcher errorCatcher, AdjustOperationContext ctx, AdjustModel adjustModel, Sheet sheet) {
        this.errorCatcher = errorCatcher;
        this.ctx = ctx;
        this.adjustModel = adjustModel;
        this.sheet = sheet;
    }

    protected void reset(AdjustErrorCatcher errorCatcher, AdjustOperationContext ctx, AdjustModel adjustModel, Sheet sheet) {
        this.errorCatcher = errorCatcher;
        this.ctx = ctx;
        this.adjustModel = adjustModel;
        this.sheet = sheet;
    }

    public void addValidator(AbstractSpreadValidator validator) {
        validators.add(validator);
    }

    /** The operation (toolbar item) the checks run for. */
    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    /** The entry lines of the last run, null when it had no AdjustAfterSpreadValidator. */
    public List<Integer> getEffectRows() {
        return effectRows;
    }

    /**
     * Runs the added checks in the order added, then forgets them (each operation adds its own).
     */
    public void excute() {
        effectRows = null;
        for (AbstractSpreadValidator validator : validators) {
            validator.init(ctx, adjustModel, sheet, operationKey);
            for (Map.Entry<Integer, String> error : validator.validate()) {
                errorCatcher.collectErrorMsg(error.getKey(), error.getValue());
            }
            if (validator instanceof AdjustAfterSpreadValidator) {
                effectRows = ((AdjustAfterSpreadValidator) validator).getEffectRows();
            }
        }
        validators.clear();
    }
}
