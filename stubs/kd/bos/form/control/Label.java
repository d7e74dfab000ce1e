// Stand-in for the host platform's label (kd.bos): its text is recorded as shown.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show("text", text);
    }

    public void setShow(boolean show) {
    }

    public void setCustomeStyles(String styles) {
    }
}
