package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.ArrayList;
import java.util.List;

/**
 * What a check before a model transfer found: the messages of the failed checks, in their order.
 */
public class ModelCheckInfo {

    private final List<String> errors = new ArrayList<>(4);

    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
    }
}
