/*
 * Builds the simplest spread instruction: a list with one entry, a copy of the command's
 * properties, so later addProperty calls do not change a built instruction.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A spread command of one entry: its properties.
 */
public class CommonActionModel extends ActionModel {

    private static final long serialVersionUID = 1L;

    public CommonActionModel(String actionSign) {
        super(actionSign);
    }

    @Override
    public Object createInstruction() {
        List<Map<String, Object>> entries = new ArrayList<>(1);
        entries.add(new LinkedHashMap<>(getProperties()));
        return entries;
    }
}
