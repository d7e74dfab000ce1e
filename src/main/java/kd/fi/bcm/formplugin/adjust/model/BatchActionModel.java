package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Several commands of one spread method sent in one call: the entries of all its children.
 */
public class BatchActionModel extends ActionModel {

    private static final long serialVersionUID = 1L;

    private final List<ActionModel> actions = new ArrayList<>(8);

    public BatchActionModel(String actionSign) {
        super(actionSign);
    }

    public void addSingleAction(ActionModel action) {
        actions.add(action);
    }

    /** The child of the sign, null when there is none. */
    public ActionModel searchActionBySign(String sign) {
        for (ActionModel action : actions) {
            if (action.getActionSign().equals(sign)) {
                return action;
            }
        }
        return null;
    }

    /** The block command of the sign, null when there is none. */
    public RangeActionModel searchRangeActionBySign(String sign) {
        ActionModel action = searchActionBySign(sign);
        return action instanceof RangeActionModel ? (RangeActionModel) action : null;
    }

    @Override
    public Object createInstruction() {
        List<Object> entries = new ArrayList<>(actions.size());
        for (ActionModel action : actions) {
            entries.addAll((List<?>) action.createInstruction());
        }
        return entries;
    }
}
