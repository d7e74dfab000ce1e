// Stand-in for the application's data integration (DI) engine: runs the steps of a collection (import, convert,
// export) for each org and scheme of an IntegrateEntity in the foreground, with the in-memory engine.
package kd.fi.bcm.business.integration.di.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;

public class DIIntegrateDispatcher2 {

    private static final String EXEC_REC = "bcm_isschemeexecuterec";

    private DIIntegrateDispatcher2() {
    }

    public static boolean submitTask2(IntegrateEntity entity, boolean sync) {
        return submitTask2(entity, sync, false);
    }

    /**
     * Runs the operation (custom param "operation"; OpExecuteAll imports first) for every org-scheme pair, on the
     * execution record given as "executeId" or the one of the pair's members (created when missing), and sets the
     * record's collect status; writeLog also records each run in di_isschemecollectlog. Always runs in the
     * foreground, so it returns true.
     */
    public static boolean submitTask2(IntegrateEntity entity, boolean sync, boolean writeLog) {
        DIOperationEnum operation = (DIOperationEnum) entity.getCustomParam("operation");
        long modelId = entity.getModel().p1;
        Map<String, String> chosen = new LinkedHashMap<>(8);
        chosen.put(DimTypesEnum.SCENARIO.getNumber(), entity.getScene().p2);
        chosen.put(DimTypesEnum.YEAR.getNumber(), entity.getYear().p2);
        chosen.put(DimTypesEnum.PERIOD.getNumber(), entity.getPeriod().p2);
        if (entity.getCurrency() != null && entity.getCurrency().p1 != 0L) {
            chosen.put(DimTypesEnum.CURRENCY.getNumber(), entity.getCurrency().p2);
        }
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : entity.getOrgSchemePairs()) {
            long orgId = pair.p1.p1;
            long schemeId = pair.p2.p1;
            chosen.put(DimTypesEnum.ENTITY.getNumber(), pair.p1.p2);
            DynamicObject rec = getExecuteRecord(entity, orgId, schemeId);
            String error = null;
            try {
                if (operation == DIOperationEnum.OpExecuteAll) {
                    Map<String, Object> result = DIImportDataFactory.getImportDataService(null).importData(schemeId,
                            rec.getLong("id"), modelId, entity.getScene().p1, entity.getYear().p1, entity.getPeriod().p1,
                            entity.getCurrency().p1, orgId, new HashMap<>(entity.getCustomParams()));
                    error = Boolean.TRUE.equals(result.get("success")) ? null : String.valueOf(result.get("msg"));
                }
                Pair<Boolean, Pair<String, String>> tables = DIIntegrationUtil.getLevelTable(schemeId,
                        entity.getYear().p2, entity.getPeriod().p2);
                if (!tables.p1) {
                    error = "no import table";
                } else if (error == null) {
                    DIDataHandleService handle = DIDataHandleFactory.getDataHandleService(null);
                    if (operation != DIOperationEnum.OpExport) {
                        handle.convert(schemeId, rec.getLong("id"), modelId, new LinkedHashMap<>(chosen), tables.p2);
                    }
                    if (operation != DIOperationEnum.OpConvert) {
                        handle.export(schemeId, rec.getLong("id"), modelId, tables.p2);
                    }
                }
            } catch (RuntimeException e) {
                error = e.getMessage();
            }
            int status = error == null ? CollectStatusEnum.SUCCESS.getValue() : CollectStatusEnum.FAIL.getValue();
            rec.set("collectstatus", status);
            SaveServiceHelper.save(new DynamicObject[]{rec});
            if (writeLog) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
                log.set("model", modelId);
                log.set("fy", entity.getYear().p1);
                log.set("period", entity.getPeriod().p1);
                log.set("scenario", entity.getScene().p1);
                log.set("currency", entity.getCurrency().p1);
                log.set("org", orgId);
                log.set("scheme", schemeId);
                log.set("error", error);
                log.set("collector", RequestContext.get().getCurrUserId());
                log.set("collectorstate", status);
                log.set("collecttime", TimeServiceHelper.now());
                log.set("executerec", rec.getLong("id"));
                SaveServiceHelper.save(new DynamicObject[]{log});
            }
        }
        return true;
    }

    private static DynamicObject getExecuteRecord(IntegrateEntity entity, long orgId, long schemeId) {
        Object executeId = entity.getCustomParam("executeId");
        if (executeId != null) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(executeId.toString()), EXEC_REC);
        }
        QFilter filter = new QFilter("model", "=", entity.getModel().p1);
        filter.and("scenario", "=", entity.getScene().p1).and("fy", "=", entity.getYear().p1)
                .and("period", "=", entity.getPeriod().p1).and("currency", "=", entity.getCurrency().p1)
                .and("scheme", "=", schemeId).and("org", "=", orgId);
        DynamicObject[] recs = BusinessDataServiceHelper.load(EXEC_REC, "id,collectstatus", new QFilter[]{filter});
        if (recs.length > 0) {
            return recs[0];
        }
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject(EXEC_REC);
        rec.set("model", entity.getModel().p1);
        rec.set("scheme", schemeId);
        rec.set("org", orgId);
        rec.set("scenario", entity.getScene().p1);
        rec.set("fy", entity.getYear().p1);
        rec.set("period", entity.getPeriod().p1);
        rec.set("currency", entity.getCurrency().p1);
        rec.set("checkstatus", 0);
        rec.set("collectstatus", CollectStatusEnum.READY.getValue());
        rec.set("paramjson", " ");
        SaveServiceHelper.save(new DynamicObject[]{rec});
        return rec;
    }
}
