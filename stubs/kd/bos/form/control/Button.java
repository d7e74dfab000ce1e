// Stand-in for the host platform's button (kd.bos), written from its callers.
package kd.bos.form.control;

public class Button extends Control {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setText(String text) {
        show("text", text);
    }

}
