// Stand-in for the host platform's large text edit (kd.bos), written from its callers.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
}
