package kd.fi.bcm.business.integration.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * Connections to the source systems of dimension mappings.
 */
public class DimMappingHelper {

    private static final int HTTP_CONN_TIMEOUT = 3000;
    private static final int HTTP_READ_TIMEOUT = 10000;

    private DimMappingHelper() {
    }

    /**
     * Logs in to a data center (bcm_tdp_datacenter: address, datasource = account, appid, password) as the user
     * with the phone number and password: an app token first, then the user's access token, which is returned.
     * A refused login throws with the server's message.
     */
    public static String getLoginTokenWithPass(String phoneNumber, String password, DynamicObject dataCenter) {
        String address = dataCenter.getString("address");
        String accountId = dataCenter.getString("datasource");
        Map<String, String> header = new HashMap<>(2);
        header.put("Content-Type", "application/json");
        try {
            Map<String, Object> app = new HashMap<>(4);
            app.put("appId", dataCenter.getString("appid"));
            app.put("appSecuret", dataCenter.getString("password"));
            app.put("accountId", accountId);
            app.put("language", "zh_CN");
            String appToken = (String) data(HttpClientUtils.postjson(address + "/api/getAppToken.do", header,
                    JacksonUtils.toJson(app), HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT)).get("app_token");
            Map<String, Object> user = new HashMap<>(5);
            user.put("user", phoneNumber);
            user.put("password", password);
            user.put("apptoken", appToken);
            user.put("accountId", accountId);
            user.put("logintype", "2");
            return (String) data(HttpClientUtils.postjson(address + "/api/login.do", header,
                    JacksonUtils.toJson(user), HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT)).get("access_token");
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(String response) {
        Map<String, Object> body = JacksonUtils.fromJson(response, Map.class);
        if ("success".equals(body.get("state"))) {
            return (Map<String, Object>) body.get("data");
        }
        throw new KDBizException((String) body.get("errorMsg"));
    }
}
