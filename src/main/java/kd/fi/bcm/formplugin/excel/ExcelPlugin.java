/*
 * Entry point for the Excel add-in's web API calls. Each request runs the license check and then
 * the model permission check. It then marks the operation context for EPM and dispatches to
 * ExcelDispatcher by method name. It can also gzip the result. Any failure is caught and returned
 * inside the same ApiResponseModel with success set to false, so callers always receive a result
 * object.
 */
package kd.fi.bcm.formplugin.excel;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper;

/**
 * Excel Plugin.
 */
public class ExcelPlugin extends AbstractBillWebApiPlugin {

    /**
     * One of several spellings of the model id key accepted by checkCMModelPerm.
     */
    private static final String PARAM_MODELID = "ModelId";

    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExcelPlugin.class);

    @Override
    public ApiResult doCustomService(final Map<String, Object> params) {
        ApiResult result = new ApiResult();
        ApiResponseModel response = new ApiResponseModel();
        Object backData;
        try {
            // check license
            this.checkLicense(params);
            // check model
            this.checkModel(params);
            // excel 插件调用时传递特定的单据标识
            CustOperationContexts.setCustFormIdForEPM();
            backData = ExcelDispatcher.getInstance().invoke(params);
            // 报体压缩
            backData = this.compress(params, backData);
        } catch (KDBizException e) {
            response.setSuccess(false);
            backData = e.getMessage();
        } catch (Exception e) {
            response.setSuccess(false);
            backData = "errorMessage:" + ThrowableHelper.toString(e);
            logger.error(ThrowableHelper.toString(e));
        }
        response.setBackData(backData);
        result.setData(response);
        return result;
    }

    /**
     * check return license status
     * @param params
     */
    private void checkLicense(final Map<String, Object> params) {
        String methodName = (String) params.get(ExcelConstant.METHOD_NAME);
        // The license-query methods are exempt so the client can learn the license state even
        // without a license.
        if ("checkLicense".equalsIgnoreCase(methodName) || "checkDataSetLicense".equalsIgnoreCase(methodName)) {
            return;
        }
        String appId = ApplicationTypeEnum.CM.getOIndex();
        // Without AppId, the CM application index is used.
        if (params.containsKey(ExcelConstant.APP_ID)) {
            appId = params.get(ExcelConstant.APP_ID).toString();
        }
        List<String> jqMethodNames = Arrays.asList("getUser", "getModels", "getReportingTasks", "getMembersByScope",
                "getJqMembers", "getDownloadParams");
        LicenseCheckResult checkResult;
        // These methods are checked against the reporting-task license of the given app. All
        // others go through ExcelSerivce.
        if (jqMethodNames.contains(methodName)) {
            checkResult = ReportingTaskServiceHelper.checkLicense(ApplicationTypeEnum.getEnumByIndex(appId));
        } else {
            ExcelSerivce service = new ExcelSerivce();
            checkResult = service.checkLicense(appId);
        }
        Boolean result = checkResult.getHasLicense();
        // Only an explicit FALSE rejects the call; a null hasLicense lets it pass.
        if (Boolean.FALSE.equals(result)) {
            throw new KDBizException(checkResult.getMsg());
        }
    }

    /**
     * check model permission for CM and RPT apps
     * @param params
     */
    private void checkModel(Map<String, Object> params) {
        String appId = ApplicationTypeEnum.CM.getOIndex();
        if (params.containsKey(ExcelConstant.APP_ID)) {
            appId = params.get(ExcelConstant.APP_ID).toString();
        }
        Object param = params.get(ExcelConstant.PARAM);
        // Calls without a param entry skip the model check entirely.
        if (null == param) {
            return;
        }
        // Only the CM and RPT apps are checked; other app ids pass through.
        if (ApplicationTypeEnum.CM.getOIndex().equals(appId) || ApplicationTypeEnum.RPT.getOIndex().equals(appId)) {
            this.checkCMModelPerm(params);
        }
    }

    /**
     * check cm model perm
     * @param params
     */
    private void checkCMModelPerm(Map<String, Object> params) {
        String methodName = (String) params.get(ExcelConstant.METHOD_NAME);
        Object param = params.get(ExcelConstant.PARAM);
        if (ExcelConstant.CHECK_CM_MODEL_WHITELIST.contains(methodName)) {
            return;
        }
        long modelId = 0L;
        // for these methods the param itself is the modelId
        if (methodName.equals("getScenePeriodMap") || methodName.equals("getUserInfo") || methodName.equals("getDocumentFileEntity")) {
            modelId = LongUtil.toLong(param);
        } else {
            // For other methods, param must be a map. Keys are tried in order: modelId, ModelId,
            // modelid, then Cubecatalog and modelNumber, which are resolved by model number. With
            // both modelId and modelNumber present, modelId wins.
            Map<String, Object> map = (Map<String, Object>) param;
            if (map.containsKey("modelId")) {
                modelId = LongUtil.toLong(map.get("modelId"));
            } else if (map.containsKey(PARAM_MODELID)) {
                modelId = LongUtil.toLong(map.get(PARAM_MODELID));
            } else if (map.containsKey("modelid")) {
                modelId = LongUtil.toLong(map.get("modelid"));
            } else if (map.containsKey("Cubecatalog")) {
                modelId = MemberReader.findModelIdByNum(map.get("Cubecatalog").toString());
            } else if (map.containsKey("modelNumber")) {
                modelId = MemberReader.findModelIdByNum(map.get("modelNumber").toString());
            }
        }
        // An id of 0 or below, including when no key matched, is treated as unknown and allowed.
        if (modelId <= 0L) {
            // ignore unknown model
            return;
        }
        if (!ModelPermHelper.hasModelPerm(modelId)) {
            throw new KDBizException(ResManager.loadKDString("无该体系权限。", "ExcelPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * compress
     * @param params
     * @param backData
     * @return
     */
    private Object compress(Map<String, Object> params, Object backData) {
        // isGzip must hold a Boolean, or the cast fails. Compression applies only when it is TRUE
        // and there is data, serialising to JSON with second-precision dates first.
        if (params.containsKey(ExcelConstant.IS_GZIP) && null != backData) {
            Boolean isGzip = (Boolean) params.get(ExcelConstant.IS_GZIP);
            if (Boolean.TRUE.equals(isGzip)) {
                String jsonData = JSON.toJSONStringWithDateFormat(backData, "yyyy-MM-dd HH:mm:ss");
                backData = ObjectSerialUtil.compress4GZip(jsonData);
            }
        }
        return backData;
    }
}
