package kd.fi.bcm.business.epm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.url.UrlService;

/**
 * Links that open reports in the EPM desktop client (kdepm:// protocol): the client gets the
 * server, tenant, account and user of the session, the app and model, and the report data, as
 * Base64 JSON.
 */
public class EPMUtils {

    private EPMUtils() {
    }

    public static String getEPMUrl(String appType, long modelId, JSONObject reportObject) {
        RequestContext ctx = RequestContext.get();
        JSONObject param = new JSONObject();
        param.put("Server", ctx.getClientFullContextPath());
        param.put("TenantId", ctx.getTenantId());
        param.put("AccountId", ctx.getAccountId());
        param.put("UserId", ctx.getUserId());
        param.put("AppType", appType);
        param.put("ModelId", modelId);
        param.put("Report", reportObject);
        return "kdepm://open?param=" + Base64.getUrlEncoder().encodeToString(param.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The full URL of the logo that the desktop client shows at its top left: the module's logo image on this server. */
    public static String getLeftTopLogoImg() {
        return UrlService.getImageFullUrl("/images/pc/other/bcm_logo.png");
    }
}
