// Stand-in for the host platform's item class type edit (kd.bos), written from its callers.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
