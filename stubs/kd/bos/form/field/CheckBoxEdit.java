// Stand-in for the host platform's check box edit control (kd.bos), written from its callers.
package kd.bos.form.field;

public class CheckBoxEdit extends FieldEdit {
}
