package kd.fi.bcm.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.eventcenter.BaseDataConfig;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;

/**
 * The dimension-member sync micro-service (fi.bcm DimenMemberSyncMsService) behind the dimension manager's
 * "sync members": the base data mapped to a dimension of the model (bcm_bdmapping) is queued in the base-data
 * maintenance table and imported into the dimension's members by the model's base-data import. Each method takes
 * {model: model show number, dimension: dimension number} and answers the failures, a line a record
 * ("number: reason"), or null when all went in.
 */
public class DimenMemberSyncMsServiceImpl {

    private static final String BOS_ORG = "bos_org";
    private static final String BD_CURRENCY = "bd_currency";
    private static final String BD_ACCOUNTVIEW = "bd_accountview";

    /** Org members from the base organisations. */
    public String syncEntityMember(Map<String, Object> param) {
        return sync(param, BOS_ORG);
    }

    /** Currency members from the base currencies. */
    public String addCurrencyMember(Map<String, Object> param) {
        return sync(param, BD_CURRENCY);
    }

    /** Account members from the chart of accounts. */
    public String addAccountMember(Map<String, Object> param) {
        return sync(param, BD_ACCOUNTVIEW);
    }

    /** Members of the dimension from every kind of base data mapped to it. */
    public String createAndUpdate(Map<String, Object> param) {
        return sync(param, null);
    }

    private String sync(Map<String, Object> param, String onlyType) {
        String modelNumber = (String) param.get("model");
        String dimNumber = (String) param.get("dimension");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", modelNumber).toArray());
        if (model == null) {
            return String.format("Model %s does not exist.", modelNumber);
        }
        long modelId = model.getLong("id");
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter("model", "=", modelId).and("number", "=", dimNumber).toArray());
        if (dim == null) {
            return String.format("Dimension %s does not exist in model %s.", dimNumber, modelNumber);
        }
        // the kinds of base data that the model's enabled mapping sets bring into this dimension
        BaseDataConfig config = BaseDataImportHelper.getOrLoadMapping(modelId).get(modelId);
        Set<String> types = new HashSet<>(4);
        if (config != null && config.getTypeDim() != null) {
            config.getTypeDim().forEach((type, entries) -> entries.forEach(entry -> {
                if (entry.getDimension() == dim.getLong("id") && (onlyType == null || onlyType.equals(type))) {
                    types.add(type);
                }
            }));
        }
        if (types.isEmpty()) {
            return String.format("No enabled base data mapping of dimension %s.", dimNumber);
        }
        Set<Long> baseDataIds = new HashSet<>(16);
        for (String type : types) {
            List<String> keys = new ArrayList<>(16);
            for (DynamicObject row : QueryServiceHelper.query(type, "id", null)) {
                keys.add(row.getString("id"));
                baseDataIds.add(row.getLong("id"));
            }
            new BaseDataImportHelper(type, "save", keys).createTempData();
        }
        new BaseDataImportHelper().importBaseData(modelId);
        // the failures the import recorded for this model on the queued records
        StringBuilder errors = new StringBuilder();
        DynamicObject[] queued = BusinessDataServiceHelper.load("bcm_basedataimport", "id,number,type,basedataid,executerecord.model,"
                + "executerecord.executestatus,executerecord.executemsg",
                new QFilter("type", "in", types).and("basedataid", "in", baseDataIds).toArray());
        for (DynamicObject row : queued) {
            DynamicObjectCollection records = row.getDynamicObjectCollection("executerecord");
            for (DynamicObject record : records) {
                if (record.getLong("model.id") == modelId && record.getInt("executestatus") == 2) {
                    errors.append(row.getString("number")).append(": ").append(record.getString("executemsg")).append('\n');
                }
            }
        }
        return errors.length() == 0 ? null : errors.toString().trim();
    }
}
