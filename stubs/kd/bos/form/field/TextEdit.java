// Stand-in for the host platform's text edit control (kd.bos), written from its callers.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    public void hideTips() {
    }
}
