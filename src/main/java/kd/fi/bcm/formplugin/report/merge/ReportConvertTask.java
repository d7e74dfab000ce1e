package kd.fi.bcm.formplugin.report.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Scheduled task that converts the currency of one organisation's reports, dispatched by
 * ReportMergeTaskHelper for types "2" and "3" with the conversion context under "executeContext".
 * The context carries the chosen conversion path (nowPaths). Along a path the extended data
 * models are converted first, then the standard conversion runs; with "onlyExecRules" (the user
 * went on without an exchange rate) the rate conversion of the extended models is left out and
 * only the standard conversion with its rules runs. It sends back "success" and "msg" (the error
 * texts, one a line), which the callers' convertTaskCloseBack shows and logs.
 */
public class ReportConvertTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ReportConvertTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        OlapTraceServiceHelper.setTraceOpInfo(ResManager.loadKDString("折算", "ReportConvertTask_0", "fi-bcm-formplugin"));
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "ReportConvertTask_1", "fi-bcm-formplugin"), null);
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes((String) params.get("executeContext"));
        boolean onlyExecRules = Boolean.TRUE.equals(params.get("onlyExecRules"));
        ctx.setSingleCalc(true);
        String orgNumber = ctx.getOrg().getNumber();
        List<String> errors = new ArrayList<>(2);
        try {
            if (!onlyExecRules && !ctx.getNowPaths().isEmpty()) {
                feedbackProgress(10, String.format(ResManager.loadKDString("组织“ %s ”正在执行拓展维数据模型折算。", "ReportConvertTask_2", "fi-bcm-formplugin"), orgNumber), null);
                ResultBox resultBox = ExtConvertServiceHelper.convertExtModels(ctx, false);
                if (!resultBox.isSuccess()) {
                    errors.add(resultBox.getMessageText());
                }
            }
            feedbackProgress(50, String.format(ResManager.loadKDString("组织 “%s” 开始执行标准折算。", "ReportConvertTask_3", "fi-bcm-formplugin"), orgNumber), null);
            String error = MsServiceHelper.invokeMcConvertService(ctx.toString());
            if (StringUtils.isNotEmpty(error)) {
                errors.add(error);
            }
        } catch (Exception e) {
            log.error(orgNumber + " Convert error:" + e.getMessage());
            log.error(e);
            errors.add(e.getMessage());
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", errors.isEmpty());
        result.put("msg", String.join("\n", errors));
        result.put("orgNumber", orgNumber);
        feedbackCustomdata(result);
    }
}
