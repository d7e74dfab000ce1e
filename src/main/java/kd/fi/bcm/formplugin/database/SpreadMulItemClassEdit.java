package kd.fi.bcm.formplugin.database;

import kd.bos.form.field.ItemClassEdit;

/**
 * The form's hidden multi-dictionary F7 field, used to pick a member for a spreadsheet cell: it
 * takes the key, view, model and field of the wrapped field, so a click opens that field's pick
 * list with the filter and listeners set on this one.
 */
public class SpreadMulItemClassEdit extends ItemClassEdit {

    public SpreadMulItemClassEdit(ItemClassEdit edit) {
        setKey(edit.getKey());
        setView(edit.getView());
        setModel(edit.getModel());
        setFieldKey(edit.getFieldKey());
    }
}
