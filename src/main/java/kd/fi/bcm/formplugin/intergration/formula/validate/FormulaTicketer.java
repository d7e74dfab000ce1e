package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a formula guide is handed to build and check a formula of a model: the formula's number,
 * its parameters and the items (e.g. members) its parameters may take.
 */
public class FormulaTicketer<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String formulaNumber;

    private final long modelId;

    private final List<String> params;

    private final List<T> items = new ArrayList<>(16);

    /** The parameters are their names, or the formula's definition maps holding each name as "number". */
    public FormulaTicketer(String formulaNumber, long modelId, List<?> params) {
        this.formulaNumber = formulaNumber;
        this.modelId = modelId;
        this.params = new ArrayList<>(params.size());
        for (Object p : params) {
            this.params.add(String.valueOf(p instanceof Map ? ((Map<?, ?>) p).get("number") : p));
        }
    }

    public String getFormulaNumber() {
        return formulaNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public List<String> getParams() {
        return params;
    }

    public List<T> getItems() {
        return items;
    }

    public void addItem(T item) {
        items.add(item);
    }
}
