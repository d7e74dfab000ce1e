/*
 * Reads and writes the saved mappings of received rows, one set for each model, strategy number
 * and entity number. getMapping turns each saved row back into the receive model that the
 * strategy's step uses: dimension, tree for members and properties, or list for any other
 * strategy. saveMapping writes a step's models back and matches saved rows by source id, so saving
 * again updates rows instead of duplicating them. Both methods share the FIELDS column list, and
 * the singleton keeps no state.
 */
package kd.fi.bcm.business.erp.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ListReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.business.erp.transform.model.TreeReceiveModel;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;

/**
 * The saved mappings of received rows onto the local model (bcm_erpreceivemapping: model, batchid,
 * strategynumber, entitynumber, dimnumber, srcid, srcnumber, srcname, tarid, tarnumber, tarname,
 * tarparentid, tarparent, status, optype, tip, modifyuser, modifytime).
 */
public class BcmErpMappingService {

    /**
     * The service has no fields that change, so one shared instance is enough.
     */
    private static final BcmErpMappingService INSTANCE = new BcmErpMappingService();
    /**
     * These are the columns both methods read, and saveMapping adds batchid because it writes that
     * column. model, strategynumber and entitynumber are not listed because they are only filtered
     * on, and new rows set them.
     */
    private static final String FIELDS = "id,srcid,srcnumber,srcname,tarid,tarnumber,tarname,tarparentid,tarparent,dimnumber,"
            + "status,optype,tip,modifyuser,modifytime";

    public static BcmErpMappingService getInstance() {
        return INSTANCE;
    }

    /** The model's mappings of the strategy and entity, as the rows of that kind of step. */
    public List<ReceiveModel> getMapping(long modelId, String strategyNumber, String entityNumber) {
        // The three conditions together pick out one step's rows. The query is sorted by
        // srcnumber, so the models come back in source number order.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("strategynumber", "=", strategyNumber);
        filter.and("entitynumber", "=", entityNumber);
        List<ReceiveModel> models = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(BcmErpReceiveMappingService.ENTITY, FIELDS, filter.toArray(), "srcnumber")) {
            ReceiveModel model;
            // Dimension rows keep the target id in tarId as well as in receiveId (set below),
            // because saveMapping reads tarId back from a DimReceiveModel.
            if (BcmERPMappingViewEnum.DIMENSION.getStrategyNumber().equals(strategyNumber)) {
                DimReceiveModel dim = new DimReceiveModel();
                dim.setTarId(row.getLong("tarid"));
                model = dim;
            } else if (BcmERPMappingViewEnum.MEMBER.getStrategyNumber().equals(strategyNumber)
                    || BcmERPMappingViewEnum.DIM_PROPERTY.getStrategyNumber().equals(strategyNumber)) {
                // Member and property rows also carry the received number and name, the target
                // parent and the dimension number, which only the tree model holds.
                TreeReceiveModel tree = new TreeReceiveModel();
                tree.setReceiveNumber(row.getString("tarnumber"));
                tree.setReceiveName(row.getString("tarname"));
                tree.setTarParentId(row.getLong("tarparentid"));
                tree.setTarParent(row.getString("tarparent"));
                tree.setDimNumber(row.getString("dimnumber"));
                model = tree;
            } else {
                // Any other strategy gets the plain list model, which has only the common fields.
                model = new ListReceiveModel();
            }
            // The saved source columns become the model's own id, number and name. For every kind
            // of model, tarid goes into receiveId.
            model.setId(row.getLong("srcid"));
            model.setNumber(row.getString("srcnumber"));
            model.setName(row.getString("srcname"));
            model.setTarNumber(row.getString("tarnumber"));
            model.setReceiveId(row.getLong("tarid"));
            model.setStatus(row.getString("status"));
            model.setOpType(row.getString("optype"));
            model.setTip(row.getString("tip"));
            model.setModifyUser(row.getString("modifyuser"));
            model.setModifyTime(row.getDate("modifytime"));
            models.add(model);
        }
        return models;
    }

    /**
     * Saves the rows of one strategy and entity: a row of the same source id is overwritten, the
     * others are added. Returns the number of rows saved.
     */
    public int saveMapping(long modelId, long batchId, String strategyNumber, String entityNumber, List<? extends ReceiveModel> models) {
        // The step's saved rows are loaded as full objects rather than queried, so they can be
        // changed and saved. They are keyed by srcid, so if two saved rows share a source id, the
        // later one wins.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("strategynumber", "=", strategyNumber);
        filter.and("entitynumber", "=", entityNumber);
        Map<Long, DynamicObject> saved = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(BcmErpReceiveMappingService.ENTITY, "batchid," + FIELDS, filter.toArray())) {
            saved.put(row.getLong("srcid"), row);
        }
        List<DynamicObject> rows = new ArrayList<>(models.size());
        Date now = new Date();
        // Models are matched to saved rows by their id. Saved rows of this step whose source id is
        // not among the models are left as they are and are not deleted.
        for (ReceiveModel model : models) {
            DynamicObject row = saved.get(model.getId());
            if (row == null) {
                // A new row gets the keys that place it in this model, strategy and entity. These
                // keys are not touched on an existing row.
                row = BusinessDataServiceHelper.newDynamicObject(BcmErpReceiveMappingService.ENTITY);
                row.set("model", modelId);
                row.set("strategynumber", strategyNumber);
                row.set("entitynumber", entityNumber);
                row.set("srcid", model.getId());
            }
            // batchid is rewritten on every row written here, so it names the batch of the latest
            // save.
            row.set("batchid", batchId);
            row.set("srcnumber", model.getNumber());
            row.set("srcname", model.getName());
            // tarnumber is first set from the common model, and for tree models it is replaced
            // below by the received number.
            row.set("tarnumber", model.getTarNumber());
            // A dimension model's target id is its tarId, and every other kind uses receiveId,
            // matching how getMapping filled them.
            row.set("tarid", model instanceof DimReceiveModel ? ((DimReceiveModel) model).getTarId() : model.getReceiveId());
            if (model instanceof TreeReceiveModel) {
                TreeReceiveModel tree = (TreeReceiveModel) model;
                row.set("tarnumber", tree.getReceiveNumber());
                row.set("tarname", tree.getReceiveName());
                row.set("tarparentid", tree.getTarParentId());
                row.set("tarparent", tree.getTarParent());
                row.set("dimnumber", tree.getDimNumber());
            }
            row.set("status", model.getStatus());
            row.set("optype", model.getOpType());
            row.set("tip", model.getTip());
            // All rows of one call get the same modify time.
            row.set("modifytime", now);
            rows.add(row);
        }
        // New and changed rows are written in one save call. The count returned always equals the
        // number of models passed.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.size();
    }
}
