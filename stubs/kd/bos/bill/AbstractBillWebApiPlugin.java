// Stand-in for the host platform's web API plugin base (kd.bos), written from its callers.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin {
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        return r;
    }
}
