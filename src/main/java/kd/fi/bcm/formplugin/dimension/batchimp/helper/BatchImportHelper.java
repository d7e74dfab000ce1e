package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;

/**
 * Checks of the rows of batch imports.
 */
public class BatchImportHelper {

    /** The date formats an imported date may take, tried in this order. */
    public static final String[] IMPORT_DATE_FORMATS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};

    private BatchImportHelper() {
    }

    /**
     * The row's value of the field (an object with its number) looked up by number: a missing
     * number or one not among the candidates is logged for the row and gives null; a found one is
     * handed to the extra check and returned.
     */
    public static DynamicObject doCheckNumberThenGet(List<ImportLogger.ImportLog> rowLogs, JSONObject data, String field,
            String fieldName, Map<String, DynamicObject> candidates, Consumer<DynamicObject> check) {
        Object value = data.get(field);
        String number = value instanceof JSONObject ? ((JSONObject) value).getString("number") : value == null ? null : value.toString();
        if (number == null || number.trim().isEmpty()) {
            rowLogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“%s”不能为空。", "BatchImportHelper_0",
                    "fi-bcm-formplugin"), fieldName)));
            return null;
        }
        DynamicObject found = candidates == null ? null : candidates.get(number.trim());
        if (found == null) {
            rowLogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("%1$s“%2$s”不存在。", "BatchImportHelper_1",
                    "fi-bcm-formplugin"), fieldName, number)));
            return null;
        }
        check.accept(found);
        return found;
    }

    /**
     * How the import treats its rows: the import-type option (importtype) of the import, else of the context.
     */
    public static ImportOperateType getImportOperateType(Map<String, Object> option, ImportContext ctx) {
        Object type = option == null ? null : option.get("importtype");
        if (type == null && ctx != null && ctx.getOption() != null) {
            type = ctx.getOption().get("importtype");
        }
        return ImportOperateType.codeOf(type == null ? null : type.toString());
    }
}
