// Stand-in for the host platform's rich text editor (kd.bos), written from its callers.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show("text", text);
    }
}
