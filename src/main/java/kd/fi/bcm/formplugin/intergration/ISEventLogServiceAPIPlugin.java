/*
 * Open API service that records a trace log for a report API call. doCustomService checks the
 * current user's permission on bcm_isschemecollectlist2 in the CM app and, only when that check
 * returns 1, passes the request parameters to IntegrationServiceHelper.writeLog. Any outcome,
 * including an exception, is returned as an ApiResult with a success flag and a message.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.common.AppEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;

/**
 *  提供openapi的服务类
 */
public class ISEventLogServiceAPIPlugin extends AbstractBillWebApiPlugin {

  public ApiResult doCustomService(Map<String, Object> params) {
    ApiResult result = new ApiResult();
    try {
      int isHasPerm = BcmBasePluginUtil.checkPermission(RequestContext.get().getCurrUserId(), 0L, AppEnum.CM.getId(), "bcm_isschemecollectlist2", "1T8/1A25NK8=");
      // Any value other than 1 is treated as missing integration permission, and nothing is
      // logged.
      if(isHasPerm == 1) {
        IntegrationServiceHelper.writeLog(params);
        result.setSuccess(true);
        result.setMessage(ResManager.loadKDString("调用报表OpenAPI，日志追踪记录成功。", "ISEventLogServiceAPIPlugin_0", "fi-bcm-formplugin", new Object[0]));
      }else {
        result.setSuccess(false);
        result.setMessage(ResManager.loadKDString("无集成功能权限，请先分配权限。", "ISEventLogServiceAPIPlugin_1", "fi-bcm-formplugin", new Object[0]));
      }
      result.setData(null);
    } catch (Exception e) {
      result.setSuccess(false);
      result.setErrorCode(e.getMessage());
      result.setMessage(ThrowableHelper.toString(e));
    }
    return result;
  }
}
