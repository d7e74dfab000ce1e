// Stand-in for the host platform's client command channel (kd.bos): commands sent to the browser are recorded.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    void addAction(String action, Object params);

    void invokeControlMethod(String key, String methodName, Object... params);

    Object getViewState(String key);

    Map<String, Object> getControlMetaState(String key);
}
