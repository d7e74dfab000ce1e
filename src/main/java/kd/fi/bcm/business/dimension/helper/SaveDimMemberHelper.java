package kd.fi.bcm.business.dimension.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The modify log of dimension members (bcm_dimensionmodifylog, listed per model by the dimension
 * manager): what was done to which member of which dimension, the values before and after, by whom,
 * from where and when.
 */
public class SaveDimMemberHelper {

    private static final String MODIFY_LOG = "bcm_dimensionmodifylog";

    private SaveDimMemberHelper() {
    }

    /** A modify log row (not yet saved); memberId may be null for a member not saved yet. */
    public static DynamicObject newMemberModifyLog(long modelId, long dimensionId, Long memberId, String number, String name,
            String operateType, String operateName, String beforeValue, String afterValue, long userId, int clientType,
            String clientAddress) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(MODIFY_LOG);
        log.set("model", modelId);
        log.set("dimension", dimensionId);
        log.set("memberid", memberId);
        log.set("membernumber", number);
        log.set("membername", name);
        log.set("operatetype", operateType);
        log.set("operatename", operateName);
        log.set("beforevalue", beforeValue);
        log.set("aftervalue", afterValue);
        log.set("creator", userId);
        log.set("createtime", TimeServiceHelper.now());
        log.set("clienttype", clientType);
        log.set("clientaddress", clientAddress);
        return log;
    }

    /** Logs the operation on each of the given member-tree rows (model, dimension, id, number, name) as the current user. */
    public static void saveLog(List<DynamicObject> members, kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum type) {
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
        List<DynamicObject> logs = new java.util.ArrayList<>(members.size());
        for (DynamicObject member : members) {
            logs.add(newMemberModifyLog(idOf(member.get("model")), idOf(member.get("dimension")), member.getLong("id"),
                    member.getString("number"), member.getString("name"), type.getValue(), type.getName(), null, null,
                    rc.getCurrUserId(), 1, rc.getLoginIP()));
        }
        batchInsertDimMemberModifyLog(logs);
    }

    private static long idOf(Object ref) {
        Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        return id == null ? 0L : Long.parseLong(id.toString());
    }

    /** Saves the modify log rows. */
    public static void batchInsertDimMemberModifyLog(List<DynamicObject> logs) {
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
