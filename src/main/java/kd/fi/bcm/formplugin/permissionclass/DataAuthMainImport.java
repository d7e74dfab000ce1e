package kd.fi.bcm.formplugin.permissionclass;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * Import of the data permission list (bcm_auth_info) of the model: each row gives the user or user group (usertype
 * and users by number), the permission class by number and the permission (data_auth). A row of a user and class
 * that already hold a permission is that record.
 */
public class DataAuthMainImport extends AbsCommonImport {

    /** why a row can't be imported, by row */
    private final Map<ImportBillData, String> refusals = new HashMap<>(8);

    private long getModelId() {
        return LongUtil.toLong(ctx.getOption().get("KEY_MODEL_ID"));
    }

    /** The rows' user and permission class by their numbers, before the stored records are looked up. */
    @Override
    public void beforeValidation(List<ImportBillData> rowDatas) {
        refusals.clear();
        long modelId = getModelId();
        for (ImportBillData row : rowDatas) {
            Map<String, Object> data = row.getData();
            String userType = "bos_usergroup".equals(data.get("usertype")) ? "bos_usergroup" : "bos_user";
            String userNumber = ImportHelper.getImportBillProp(row, "users.number").toString();
            DynamicObject user = QueryServiceHelper.queryOne(userType, "id,name",
                    new QFilter("number", "=", userNumber).toArray());
            if (user == null) {
                refusals.put(row, String.format(ResManager.loadKDString("用户或用户组“%s”不存在。", "DataAuthMainImport_1",
                        "fi-bcm-formplugin", new Object[0]), userNumber));
                continue;
            }
            String classNumber = ImportHelper.getImportBillProp(row, "authclass.number").toString();
            DynamicObject permClass = QueryServiceHelper.queryOne("bcm_permclass", "id",
                    new QFilter("model", "=", modelId).and("number", "=", classNumber).toArray());
            if (permClass == null) {
                refusals.put(row, String.format(ResManager.loadKDString("权限类“%s”不存在。", "DataAuthMainImport_2",
                        "fi-bcm-formplugin", new Object[0]), classNumber));
                continue;
            }
            data.put("model", modelId);
            data.put("usertype", userType);
            data.put("users", user.getLong("id"));
            data.put("username", user.getString("name"));
            data.put("authclass", permClass.getLong("id"));
        }
        super.beforeValidation(rowDatas);
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        return Optional.ofNullable(refusals.get(bill));
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        if (refusals.containsKey(rowData)) {
            return Optional.empty();
        }
        Map<String, Object> data = rowData.getData();
        return Optional.ofNullable(QueryServiceHelper.queryOne("bcm_auth_info", "id",
                new QFilter("model", "=", data.get("model")).and("usertype", "=", data.get("usertype"))
                        .and("users", "=", data.get("users")).and("authclass", "=", data.get("authclass")).toArray()));
    }
}
