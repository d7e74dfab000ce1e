/*
 * Collects the receiving wizard's cached rows for each mapping view and parses each into the
 * receive model that its step uses. It groups them by strategy number and entity number, then
 * saves the groups through BcmErpMappingService, but only if no row anywhere is unmatched. The
 * check runs over all views before anything is written, so a single unmatched row stops the whole
 * save. The feedback's message lists the unmatched source numbers, or is empty on success.
 */
package kd.fi.bcm.business.erp.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.erp.service.BcmErpMappingService;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ListReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.business.erp.transform.model.TreeReceiveModel;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;

/**
 * Saves the receiving wizard's mappings (params: cacheMap, the steps' cached rows by strategy number;
 * model; batchId; tenantId) into bcm_erpreceivemapping. Nothing is saved while a row is left
 * unmatched (status 0); the feedback's "message" then names them, else it is empty.
 */
public class ErpMappingSaveTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // cacheMap may be absent. Every view is then skipped, nothing is saved and the message is
        // empty.
        Map<String, Object> cacheMap = (Map<String, Object>) params.get("cacheMap");
        // model and batchId must be present as numbers. A missing one becomes the text null, and
        // parseLong throws.
        long modelId = Long.parseLong(String.valueOf(params.get("model")));
        long batchId = Long.parseLong(String.valueOf(params.get("batchId")));
        Map<String, Map<String, List<? extends ReceiveModel>>> toSave = new HashMap<>(16);
        List<String> unmatched = new ArrayList<>(10);
        // Views are handled in enum order, and a view whose cache is missing or empty is skipped.
        for (BcmERPMappingViewEnum view : BcmERPMappingViewEnum.values()) {
            Object cache = cacheMap == null ? null : cacheMap.get(view.getStrategyNumber());
            if (cache == null || cache.toString().isEmpty()) {
                continue;
            }
            Map<String, List<? extends ReceiveModel>> byEntity = new HashMap<>(8);
            if (view == BcmERPMappingViewEnum.DIMENSION) {
                // Dimension rows are one JSON array, saved under the single entity bcm_dimension.
                byEntity.put("bcm_dimension", JSON.parseArray(cache.toString(), DimReceiveModel.class));
            } else if (view == BcmERPMappingViewEnum.MEMBER || view == BcmERPMappingViewEnum.DIM_PROPERTY) {
                // Member and property caches are a JSON object keyed by dimension number, each
                // value an array of tree rows. Each dimension gets its own entity number, so its
                // rows are saved and read back separately.
                Map<String, Object> byDim = JSON.parseObject(cache.toString(), Map.class);
                for (Map.Entry<String, Object> entry : byDim.entrySet()) {
                    byEntity.put(getEntityNumber(view, entry.getKey()), JSON.parseArray(String.valueOf(entry.getValue()), TreeReceiveModel.class));
                }
            } else {
                // Any other view's array is kept under the list entity that its strategy number
                // maps to.
                byEntity.put(TwoTierERPHelper.getListEntityNumberByStrategyNum(view.getStrategyNumber()),
                        JSON.parseArray(cache.toString(), ListReceiveModel.class));
            }
            for (List<? extends ReceiveModel> models : byEntity.values()) {
                for (ReceiveModel model : models) {
                    // Status 0 marks an unmatched row, and its source number is collected from
                    // every view and entity.
                    if ("0".equals(model.getStatus())) {
                        unmatched.add(model.getNumber());
                    }
                }
            }
            toSave.put(view.getStrategyNumber(), byEntity);
        }
        Map<String, Object> feedback = new HashMap<>(2);
        if (!unmatched.isEmpty()) {
            feedback.put("message", String.format(ResManager.loadKDString("以下数据未匹配，无法保存：%s", "ErpMappingSaveTask_1", "fi-bcm-business"),
                    String.join(",", unmatched)));
        } else {
            // Each strategy and entity pair gets its own saveMapping call, so each call only
            // matches saved rows of that pair.
            for (Map.Entry<String, Map<String, List<? extends ReceiveModel>>> strategy : toSave.entrySet()) {
                for (Map.Entry<String, List<? extends ReceiveModel>> entity : strategy.getValue().entrySet()) {
                    BcmErpMappingService.getInstance().saveMapping(modelId, batchId, strategy.getKey(), entity.getKey(), entity.getValue());
                }
            }
            feedback.put("message", "");
        }
        feedbackCustomdata(feedback);
    }

    /** The entity a member or property mapping is kept under (as the tree step reads it back). */
    private static String getEntityNumber(BcmERPMappingViewEnum view, String dimNumber) {
        // Property mappings of a dimension numbered AB are kept under bcm_definedpropertyvalue#AB.
        if (view == BcmERPMappingViewEnum.DIM_PROPERTY) {
            return "bcm_definedpropertyvalue#" + dimNumber;
        }
        // A dimension with its own member entity uses that entity as it is. A dimension with no
        // entity, or one that shares the Project dimension's member entity, gets that entity plus
        // # and the dimension number, which keeps dimensions stored in one entity apart.
        String entityNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        if (entityNumber == null || entityNumber.equals(SysDimensionEnum.Project.getMemberTreemodel())) {
            entityNumber = SysDimensionEnum.Project.getMemberTreemodel() + "#" + dimNumber;
        }
        return entityNumber;
    }
}
