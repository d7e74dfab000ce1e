package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Adds columns to the check report layouts (bcm_checktmpllayout: one per model and user, its
 * entryentity lines columnnumber, isshow, sortorder) of a model. The shown and the hidden columns
 * are each numbered by sortorder from 0.
 */
final class CheckLayoutColumns {

    private static final String LAYOUT = "bcm_checktmpllayout";

    private CheckLayoutColumns() {
    }

    /**
     * Adds the column to every layout of the model that lacks it, shown or hidden, right after the
     * last of the given columns in the same area, or at the end of the area when none is there.
     */
    static void addColumn(long modelId, String column, boolean show, String... after) {
        List<String> previous = Arrays.asList(after);
        List<DynamicObject> changed = new ArrayList<>(8);
        for (DynamicObject layout : BusinessDataServiceHelper.load(LAYOUT, "id,entryentity",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            DynamicObjectCollection lines = layout.getDynamicObjectCollection("entryentity");
            if (lines.stream().anyMatch(line -> column.equals(line.getString("columnnumber")))) {
                continue;
            }
            List<DynamicObject> area = lines.stream().filter(line -> line.getBoolean("isshow") == show)
                    .sorted(Comparator.comparingInt(line -> line.getInt("sortorder"))).collect(Collectors.toList());
            int index = area.size();
            for (int i = 0; i < area.size(); i++) {
                if (previous.contains(area.get(i).getString("columnnumber"))) {
                    index = i + 1;
                }
            }
            DynamicObject line = lines.addNew();
            line.set("columnnumber", column);
            line.set("isshow", show);
            area.add(index, line);
            for (int i = 0; i < area.size(); i++) {
                area.get(i).set("sortorder", i);
            }
            changed.add(layout);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
