package kd.fi.bcm.common.papertemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant.ExceptEnum;

/**
 * The applicable scenarios of a template (rows of scenariomeb, scenarioscope, isexcept) as the screens
 * show them and hand them to the scenario picker.
 */
public final class PaperTemplateSceneSettingHelper {

    private PaperTemplateSceneSettingHelper() {
    }

    /**
     * The text of the rows (each as formateDisplay gives it, joined by ",") and the picker's items, one map
     * of id, scope and isexcept per row. A row holds the member as a reference or as the columns
     * scenariomeb.id, scenariomeb.number and scenariomeb.name of a query.
     */
    public static Pair<String, List<Map<String, Object>>> getItemAndNameByDyn(DynamicObjectCollection rows) {
        StringJoiner text = new StringJoiner(",");
        List<Map<String, Object>> items = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long id;
            String number;
            String name;
            Object member = row.get("scenariomeb");
            if (member instanceof DynamicObject) {
                id = ((DynamicObject) member).getLong("id");
                number = ((DynamicObject) member).getString("number");
                name = ((DynamicObject) member).getString("name");
            } else {
                id = row.getLong("scenariomeb.id");
                number = row.getString("scenariomeb.number");
                name = row.getString("scenariomeb.name");
            }
            String scope = row.getString("scenarioscope");
            String except = row.getString("isexcept");
            text.add(formateDisplay(number, name, scope, except));
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", id);
            item.put("scope", scope);
            item.put("isexcept", except);
            items.add(item);
        }
        return Pair.onePair(text.toString(), items);
    }

    /**
     * One scenario range as shown: "number name", the scope's name in brackets unless the member stands
     * alone (scope 10), led by "except " for an excepted range.
     */
    public static String formateDisplay(String number, String name, String scope, String isexcept) {
        StringBuilder text = new StringBuilder();
        if (ExceptEnum.EXCEPT.getCode().equals(isexcept)) {
            text.append(ResManager.loadKDString("例外：", "PaperTemplateSceneSettingHelper_0", "fi-bcm-common"));
        }
        text.append(number).append(' ').append(name);
        if (scope != null && !scope.trim().isEmpty()) {
            RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope.trim()));
            if (range != null && range != RangeEnum.VALUE_10) {
                text.append('(').append(range.getName()).append(')');
            }
        }
        return text.toString();
    }
}
