// Stand-in for the host platform's multi-choice drop-down edit (kd.bos), written from its callers.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
