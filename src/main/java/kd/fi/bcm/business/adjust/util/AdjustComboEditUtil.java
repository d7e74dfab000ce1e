package kd.fi.bcm.business.adjust.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.BalanceTypeEnum;

/**
 * The choices of the combo fields of adjustment entries.
 */
public class AdjustComboEditUtil {

    private AdjustComboEditUtil() {
    }

    /**
     * Offers the balance types; an entry that may post to base orgs can't be required to balance.
     */
    public static void rebuildBalanceTypeComboItemList(ComboEdit comboEdit, Boolean isBaseAccessible) {
        List<ComboItem> items = new ArrayList<>(2);
        for (BalanceTypeEnum type : BalanceTypeEnum.values()) {
            if (!(Boolean.TRUE.equals(isBaseAccessible) && type == BalanceTypeEnum.BALANCE)) {
                items.add(new ComboItem(new LocaleString(type.getName()), String.valueOf(type.getIndex())));
            }
        }
        comboEdit.setComboItems(items);
    }
}
