package kd.fi.bcm.formplugin.taskmanage.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Texts of the task cards and task pages.
 */
public class TaskCardHelper {

    private TaskCardHelper() {
    }

    /**
     * The name the model gives a dimension, found by its key (the dimension number, in any case);
     * the number itself when the model has no such dimension.
     */
    public static String getDimTitle(Long modelId, String dimKey) {
        SysDimensionEnum sysDim = SysDimensionEnum.getEnumByNumberIgnoreCase(dimKey);
        String number = sysDim == null ? dimKey : sysDim.getNumber();
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "name",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return dimension == null ? number : dimension.getString("name");
    }
}
