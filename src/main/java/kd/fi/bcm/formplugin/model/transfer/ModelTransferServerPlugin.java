/*
 * Open-API entry point that imports a model into this environment from a file uploaded by another
 * environment. It checks that the five required parameters are present and that the caller holds
 * the model-transfer permission. It then validates the target model number for import, builds a
 * ModelImportParam from the request and runs ModelTransferProcessService.transferOnRemote.
 * Outcomes come back as ApiResult codes: 000001 for a missing parameter, 000003 for no permission,
 * 000002 for a validation error, 000200 for a business exception and 999999 for any other
 * exception.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.AppEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceValidator;

import org.apache.commons.lang3.StringUtils;

public class ModelTransferServerPlugin extends AbstractBillWebApiPlugin {

    private static final Log LOG = LogFactory.getLog(ModelTransferServerPlugin.class);

    /**
     * Each check returns as soon as it fails, so a later stage never runs on input that an earlier
     * stage rejected.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        LOG.info("model_transfer_service:" + JacksonUtils.toJson(params));
        Optional<String> paraValidator = validateParam(params);
        if(paraValidator.isPresent()) {
            return ApiResult.fail(paraValidator.get(), "000001");
        }
        // Only a result of 1 counts as permitted. The current user is checked against the fixed
        // permission item of bcm_modelperm.
        int isHasPerm = BcmBasePluginUtil.checkPermission(RequestContext.get().getCurrUserId(), 0L, AppEnum.CM.getId(), "bcm_modelperm", "1G2FW/G3YIL8");
        if(isHasPerm!=1){
            return ApiResult.fail(ResManager.loadKDString("请分配体系迁移功能权限。", "ModelTransferServerPlugin_1", "fi-bcm-formplugin", new Object[0]), "000003");
        }

        // validateParam has already ruled out null, so the value is converted to text. Empty text
        // gives a null version. Otherwise the text must be numeric, because Double.valueOf runs
        // here, outside the try below.
        Double sourceServiceVersion = StringUtils.isEmpty(String.valueOf(params.get("sourceServiceVersion"))) ? null : Double.valueOf(String.valueOf(params.get("sourceServiceVersion")));
        // The validator gets the source service version from the request.
        ModelTransferServiceValidator validator = new ModelTransferServiceValidator(ModelTransferType.IMPORT, (String) params.get("modelNumber"), sourceServiceVersion);
        ModelCheckInfo checkInfo = validator.validate();
        LOG.info("model_transfer_import_validate end");

        // Only the first validation error is returned to the caller.
        if(!checkInfo.getErrors().isEmpty()) {
            return ApiResult.fail(checkInfo.getErrors().get(0), "000002");
        }

        ModelImportParam importParam = new ModelImportParam();
        importParam.setTargetModelNumber((String) params.get("modelNumber"));
        importParam.setTargetModelName((String) params.get("modelName"));
        // 源环境版本
        importParam.setSourceServiceVersion((String) params.get("sourceServiceVersion"));
        // 文件ID，及dataUrl
        importParam.setDataURL((String) params.get("dataFileId"));
        importParam.setRequestSerializeID((String) params.get("requestSerializeID"));
        // 不强制元数据一致
        importParam.setIsForceMetaConsistent(false);
        // 非单元测试
        importParam.setUnitTestFlag(false);
        try {
            // Called with null as its second argument. Both catch blocks turn a failure into a
            // failed ApiResult instead of letting it propagate.
            ModelTransferProcessService.transferOnRemote(importParam, null);
            return new ApiResult();
        } catch (KDBizException e) {
            // The message holds up to 20 kd.fi.bcm frames in file:line form, plus the request's
            // trace id.
            String errMsg = ModelTransferHelper.buildExceptionMsg(e,20, true);
            LOG.error("model_transfer_service failed:" + e.getMessage(), e);
            return ApiResult.fail(errMsg, "000200");
        } catch (Exception e) {
            String errMsg = ModelTransferHelper.buildExceptionMsg(e,20, true);
            LOG.error("model_transfer_service failed:" + e.getMessage(), e);
            return ApiResult.fail(errMsg, "999999");
        }
    }

    /**
     * Checks the required keys in a fixed order and reports the first one that is missing. Only
     * presence is checked, so empty values pass.
     */
    private Optional<String> validateParam(Map<String, Object> params) {
        if(Objects.isNull(params.get("modelNumber"))) {
            return Optional.of("param modelNumber is required.");
        }
        if(Objects.isNull(params.get("modelName"))) {
            return Optional.of("param modelName is required.");
        }
        if(Objects.isNull(params.get("sourceServiceVersion"))) {
            return Optional.of("param sourceServiceVersion is required.");
        }
        if(Objects.isNull(params.get("dataFileId"))) {
            return Optional.of("param dataFileId is required.");
        }
        if(Objects.isNull(params.get("requestSerializeID"))) {
            return Optional.of("param requestSerializeID is required.");
        }
        return Optional.empty();
    }
}
