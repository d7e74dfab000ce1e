// Stand-in for the host platform's client command channel (kd.bos): each command is recorded as shown.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final String formId;
    private final Map<String, Object> viewStates = new HashMap<>();

    public ClientViewProxy(String formId) {
        this.formId = formId;
    }

    @Override
    public void addAction(String action, Object params) {
        standin.Shown.add(formId, "client action " + action, standin.Shown.text(params));
    }

    public void insertRow(String key, Integer row, java.util.List<Object> values) {
        standin.Shown.add(formId, "client insert row " + key + "[" + row + "]", values);
    }

    public void removeAction(String action) {
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... params) {
        standin.Shown.add(formId, "client call " + key + "." + methodName, standin.Shown.text(params));
    }

    @Override
    public Object getViewState(String key) {
        return viewStates.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getControlMetaState(String key) {
        Object state = viewStates.get(key);
        return state instanceof Map ? (Map<String, Object>) state : new HashMap<>();
    }
}
