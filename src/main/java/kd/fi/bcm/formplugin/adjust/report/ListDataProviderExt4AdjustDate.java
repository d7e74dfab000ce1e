package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

/**
 * The rows of the adjustment data query: each data row read with its fields, its signed amount
 * (summoney, debit less credit) worked out from its debit and credit where the list shows it.
 */
public class ListDataProviderExt4AdjustDate extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            if (row.containsProperty("summoney") && row.containsProperty("debit") && row.containsProperty("credit")) {
                row.set("summoney", nvl(row.getBigDecimal("debit")).subtract(nvl(row.getBigDecimal("credit"))));
            }
        }
        return rows;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
