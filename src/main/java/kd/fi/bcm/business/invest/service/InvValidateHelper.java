package kd.fi.bcm.business.invest.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A list of checks of a shareholding row (made by an InvShareholdingValidator): each gives the
 * reason the row fails it, or null.
 */
public class InvValidateHelper<T extends DynamicObject> {

    private final InvShareholdingValidator<T> validator;

    private final List<Function<T, String>> checks = new ArrayList<>(8);

    public InvValidateHelper(InvShareholdingValidator<T> validator) {
        this.validator = validator;
    }

    /** Adds the check the supplier makes (made once, so a check may remember the rows it saw). */
    public InvValidateHelper<T> add(Supplier<Function<T, String>> check) {
        checks.add(check.get());
        return this;
    }

    /** The reasons the row fails, in the order of the checks; empty when it passes. */
    public List<String> doValidate(T row) {
        List<String> reasons = new ArrayList<>(2);
        for (Function<T, String> check : checks) {
            String reason = check.apply(row);
            if (reason != null) {
                reasons.add(reason);
            }
        }
        return reasons;
    }

    public InvShareholdingValidator<T> getValidator() {
        return validator;
    }
}
