// Stand-in for the host platform's client session (kd.bos), written from its callers.
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private String mainPageId;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return standin.Session.view(pageId);
    }

    public void putMainPageId(String pageId, String mainPageId) {
        this.mainPageId = mainPageId;
    }
}
