// Stand-in for the host platform's list user settings (kd.bos), written from its callers.
package kd.bos.mvc.list;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A user's settings of a list (rows per page), kept for the session. */
public class ListUserConfig {
    private static final Map<String, ListUserConfig> STORED = new ConcurrentHashMap<>();
    private String billFormId;
    private int pageRows = 20;

    public static ListUserConfig retrieve(String billFormId) {
        ListUserConfig c = STORED.get(billFormId);
        if (c == null) {
            c = new ListUserConfig();
            c.billFormId = billFormId;
        }
        return c;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public void store(String billFormId) {
        this.billFormId = billFormId;
        STORED.put(billFormId, this);
    }
}
