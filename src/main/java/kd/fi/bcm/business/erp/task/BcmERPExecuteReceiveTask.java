/*
 * Checks whether every to-do row of a received batch has a usable mapping in the target model, and
 * if so confirms the notice. It first collects the model's mappings whose status is not 0 as
 * strategy#srcid keys. It then counts the batch's to-do rows whose strategy#dataid key is missing.
 * With none missing, the notice's status is set to confirmed and saved; otherwise nothing is
 * written. In both cases the code goes back through feedbackCustomdata.
 */
package kd.fi.bcm.business.erp.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.fi.bcm.business.erp.BcmTodoListHelper;
import kd.fi.bcm.business.erp.service.BcmErpReceiveMappingService;

/**
 * Takes a received batch over (param MC_SCHEME_NOTICE_BEAN, the notice as JSON): every to-do row of
 * the batch needs a saved mapping of the target model that is not unmatched (status 0); then the
 * notice is confirmed (epbs_mcschemenotice.status FINISH_CONFIRM) and the feedback's code is "000",
 * else the code is "001" and the message counts the rows still to map.
 */
public class BcmERPExecuteReceiveTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The notice arrives as a JSON string. If id, tarModelId or batchId is absent,
        // getLongValue gives 0.
        JSONObject notice = JSON.parseObject(String.valueOf(params.get("MC_SCHEME_NOTICE_BEAN")));
        long noticeId = notice.getLongValue("id");
        long modelId = notice.getLongValue("tarModelId");
        long batchId = notice.getLongValue("batchId");
        Set<String> mapped = new HashSet<>(16);
        // Mappings of every strategy and every batch of the model count here, so a row mapped in
        // an earlier batch is still taken as mapped.
        QFilter mappingFilter = new QFilter("model", "=", modelId);
        mappingFilter.and("status", "!=", "0");
        for (DynamicObject row : QueryServiceHelper.query(BcmErpReceiveMappingService.ENTITY, "strategynumber,srcid", mappingFilter.toArray())) {
            // The key joins strategy number and source id, so equal ids under different strategies
            // do not match each other. The to-do key below is built the same way.
            mapped.add(row.getString("strategynumber") + "#" + row.getLong("srcid"));
        }
        QFilter todoFilter = new QFilter("batchid", "=", batchId);
        // To-do rows are limited to the notice's tenant as well as its batch.
        todoFilter.and("tenant", "=", notice.getString("tenantinfo"));
        int missing = 0;
        for (DynamicObject todo : QueryServiceHelper.query(BcmTodoListHelper.ENTITY, "strategy,dataid", todoFilter.toArray())) {
            if (!mapped.contains(todo.getString("strategy") + "#" + todo.getLong("dataid"))) {
                missing++;
            }
        }
        Map<String, Object> feedback = new HashMap<>(4);
        // A batch with no to-do rows has zero missing and is confirmed.
        if (missing > 0) {
            feedback.put("code", "001");
            feedback.put("message", String.format(ResManager.loadKDString("还有%s条数据未映射。", "BcmERPExecuteReceiveTask_1", "fi-bcm-business"), missing));
        } else {
            // The notice is loaded by id. If none is found, the save has nothing to write, but the
            // code is still 000.
            DynamicObject[] rows = BusinessDataServiceHelper.load("epbs_mcschemenotice", "id,status", new QFilter("id", "=", noticeId).toArray());
            for (DynamicObject row : rows) {
                row.set("status", McSchemeNoticeStatusEnum.FINISH_CONFIRM.getCode());
            }
            SaveServiceHelper.save(rows);
            feedback.put("code", "000");
        }
        feedbackCustomdata(feedback);
    }
}
