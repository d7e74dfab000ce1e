package kd.fi.bcm.business.adjust.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/**
 * The business types of adjustment entries as the model shows them.
 */
public class AdjustBusinessTypeUtil {

    private AdjustBusinessTypeUtil() {
    }

    /**
     * Business type (BusinessTypeEnum name) -> the name the model shows for it (parameter CM005, else
     * the type's own name).
     */
    public static Map<String, String> getBizType(long modelId) {
        Map<String, String> names = new LinkedHashMap<>(16);
        for (Pair<LocaleString, String> type : AdjustModelUtil.getBussinessType(modelId, false)) {
            names.put(type.p2, type.p1 == null ? type.p2 : type.p1.toString());
        }
        return names;
    }

    /**
     * The business types of the model as combo items (shown name, type), for a detail org only
     * those it may take (see AdjustModelUtil.getBussinessType); withEmpty puts an empty item first.
     */
    public static List<ComboItem> getConfigCM005ComboEditList(long modelId, boolean isLeaf, boolean withEmpty) {
        List<ComboItem> items = new ArrayList<>(16);
        if (withEmpty) {
            items.add(new ComboItem(new LocaleString(""), ""));
        }
        for (Pair<LocaleString, String> type : AdjustModelUtil.getBussinessType(modelId, isLeaf)) {
            items.add(new ComboItem(type.p1, type.p2));
        }
        return items;
    }
}
