// Stand-in for the host platform's request context (kd.bos): the session's user, organisation and client from the data file's _context.
package kd.bos.context;

import java.io.Serializable;
import java.util.Map;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final Map<String, Object> ctx;

    private RequestContext(Map<String, Object> ctx) {
        this.ctx = ctx;
    }

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null || rc.ctx != standin.DataStore.get().context()) {
            rc = new RequestContext(standin.DataStore.get().context());
            CURRENT.set(rc);
        }
        return rc;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    private String text(String key, String def) {
        Object v = ctx.get(key);
        return v == null ? def : String.valueOf(v);
    }

    public String getUserId() {
        return text("userId", "0");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public String getUserName() {
        return text("userName", "");
    }

    public long getOrgId() {
        return Long.parseLong(text("orgId", "0"));
    }

    public String getAccountId() {
        return text("accountId", "");
    }

    public String getTenantId() {
        return text("tenantId", "");
    }

    public String getGlobalSessionId() {
        return text("sessionId", "");
    }

    public String getLoginIP() {
        return text("loginIP", "");
    }

    public String getTraceId() {
        return text("traceId", "");
    }

    public String getClient() {
        return text("client", "web");
    }

    public String getClientFullContextPath() {
        return text("contextPath", "");
    }

    public String getQueryString() {
        return text("queryString", "");
    }

    public Lang getLang() {
        return Lang.get();
    }

    public void setLang(Lang lang) {
        ctx.put("lang", lang.name());
    }

    /** Runs the rest of the request as the given user. */
    public void setUserId(String userId) {
        ctx.put("userId", userId);
    }
}
