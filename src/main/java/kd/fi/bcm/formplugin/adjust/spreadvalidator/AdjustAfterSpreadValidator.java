package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the entry lines of the spread (rows below the header that are neither separator lines nor
 * empty); reports nothing.
 */
public class AdjustAfterSpreadValidator extends AbstractSpreadValidator {

    private final List<Integer> effectRows = new ArrayList<>(16);

    @Override
    protected void beforeValidate() {
        effectRows.clear();
    }

    @Override
    protected void dealValidate() {
        iterator(effectRows::add);
    }

    @Override
    protected String getValidatorKey() {
        return "after";
    }

    public List<Integer> getEffectRows() {
        return new ArrayList<>(effectRows);
    }
}
