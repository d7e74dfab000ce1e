// Stand-in for the host platform's code editor (kd.bos): its text is recorded as shown.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show("text", text);
    }
}
