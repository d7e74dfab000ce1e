/*
 * Supplies the choices of the equity elimination template screen. getProcessCombo looks up the
 * model's leaf process members whose numbers InvProcessEnum lists and passes each one it finds to
 * a caller's consumer. initLinkCreateTypeCombo puts three fixed link-creation options on the
 * form's combo. Both methods are static and keep no state, so they can be called in any order.
 */
package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;

/**
 * Choices of the equity elimination template screen (bcm_invelimtemplate).
 */
public class InvElimTemplateService {

    private InvElimTemplateService() {
    }

    /**
     * Hands the number and name of each leaf process member of the model that an equity
     * elimination template may post to (InvProcessEnum), in the enum's order.
     */
    public static void getProcessCombo(long modelId, BiConsumer<String, String> consumer) {
        // The enum's numbers serve both as the query filter and, further down, as the output
        // order, because the query alone gives no order.
        List<String> numbers = InvProcessEnum.getAllNumber();
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", numbers))
                .and(new QFilter("isleaf", "=", true));
        Map<String, String> names = new HashMap<>(numbers.size());
        // Only members that are leaves of this model reach the map.
        for (DynamicObject row : QueryServiceHelper.query("bcm_processmembertree", "number,name", new QFilter[]{filter})) {
            names.put(row.getString("number"), row.getString("name"));
        }
        // A number the enum lists but the query did not return is skipped rather than passed with
        // a null name.
        for (String number : numbers) {
            if (names.containsKey(number)) {
                consumer.accept(number, names.get(number));
            }
        }
    }

    /**
     * Fills the combo "linkcreatetype" (how the template's linked entries are made) with the
     * values of AdjustLinkCreateEnum.
     */
    public static void initLinkCreateTypeCombo(IFormView view) {
        Control control = view.getControl("linkcreatetype");
        // A form without this control, or with a control of another kind under that key, is left
        // unchanged.
        if (!(control instanceof ComboEdit)) {
            return;
        }
        // Item order sets what the user sees: common entry, then auto-created linked entries, then
        // manually created linked entries; each item's value is the enum's status.
        List<ComboItem> items = new ArrayList<>(3);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("普通分录", "InvElimTemplateService_0", "fi-bcm-business")),
                AdjustLinkCreateEnum.COMMONADJUST.getStatus()));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("自动生成联动分录", "InvElimTemplateService_1", "fi-bcm-business")),
                AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus()));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("手动生成联动分录", "InvElimTemplateService_2", "fi-bcm-business")),
                AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus()));
        ((ComboEdit) control).setComboItems(items);
    }
}
