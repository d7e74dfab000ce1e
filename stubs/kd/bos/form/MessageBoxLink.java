// Stand-in for the host platform's message box link (kd.bos), written from its callers.
package kd.bos.form;

public class MessageBoxLink {
    private String value;
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
