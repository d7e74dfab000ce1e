package kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Tells the user, after a member is saved, which of the properties the cube computes with
 * (storage type, aggregation, data type) were changed on the page, so that the data is
 * recalculated.
 */
public class PropertyChangeTips {

    private static final String CACHE_KEY = "PropertyChangeTips_origin";

    private PropertyChangeTips() {
    }

    private static Map<String, String> watched() {
        Map<String, String> props = new LinkedHashMap<>(4);
        props.put("storagetype", ResManager.loadKDString("存储类型", "PropertyChangeTips_0", "fi-bcm-formplugin", new Object[0]));
        props.put("aggoprt", ResManager.loadKDString("聚合算法", "PropertyChangeTips_1", "fi-bcm-formplugin", new Object[0]));
        props.put("datatype", ResManager.loadKDString("数据类型", "PropertyChangeTips_2", "fi-bcm-formplugin", new Object[0]));
        return props;
    }

    private static Map<String, String> snapshot(IDataModel model) {
        Map<String, String> values = new LinkedHashMap<>(4);
        for (String key : watched().keySet()) {
            Object value = model.getValue(key);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            values.put(key, value == null ? null : value.toString());
        }
        return values;
    }

    /**
     * Keeps the values the member was opened with.
     */
    public static void afterOpenPage(IDataModel model, IFormView view) {
        view.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(snapshot(model)));
    }

    /**
     * After a save: names the watched properties whose values differ from those the page was
     * opened (or last saved) with, then keeps the saved values.
     */
    public static void afterSave(IDataModel model, IFormView view) {
        String origin = view.getPageCache().get(CACHE_KEY);
        Map<String, String> now = snapshot(model);
        view.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(now));
        if (origin == null) {
            return;
        }
        Map<String, Object> before = SerializationUtils.fromJsonString(origin, Map.class);
        List<String> changed = new ArrayList<>(3);
        watched().forEach((key, name) -> {
            Object old = before.get(key);
            if (!Objects.equals(old == null ? null : old.toString(), now.get(key))) {
                changed.add(name);
            }
        });
        if (!changed.isEmpty()) {
            view.showTipNotification(String.format(ResManager.loadKDString("成员的%s已修改，请重新计算相关数据。",
                    "PropertyChangeTips_3", "fi-bcm-formplugin", new Object[0]), String.join("、", changed)));
        }
    }
}
