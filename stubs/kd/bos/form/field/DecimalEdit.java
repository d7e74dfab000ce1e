// Stand-in for the host platform's decimal edit control (kd.bos), written from its callers.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
