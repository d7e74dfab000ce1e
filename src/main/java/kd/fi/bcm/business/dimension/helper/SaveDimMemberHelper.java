package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;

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
    public static void saveLog(List<DynamicObject> members, DimMemberOperateTypeEnum type) {
        RequestContext rc = RequestContext.get();
        List<DynamicObject> logs = new ArrayList<>(members.size());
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

    /** Logs the operation on the member (a row of the member tree entity) as the user. */
    public static void saveSingleMemberOperateLog(String entityName, Long memberId, long userId,
            DimMemberOperateTypeEnum type) {
        saveMembersLog(entityName, Collections.singletonList(memberId), userId, type);
    }

    /** Logs the deletion of the members (ids as text) as the user; to be called before they are deleted. */
    public static void saveDeleteLog(String entityName, Set<String> memberIds, long userId) {
        List<Long> ids = new ArrayList<>(memberIds.size());
        memberIds.forEach(id -> ids.add(Long.parseLong(id)));
        saveMembersLog(entityName, ids, userId, DimMemberOperateTypeEnum.DELETE);
    }

    /**
     * Logs the move of the cut member below the member it was pasted under, as the current user: a
     * cut with the old parent's number before and the new parent's number after.
     */
    public static void savePasteMemberOperateLog(DynamicObject cutMember, DynamicObject pasteMember) {
        RequestContext rc = RequestContext.get();
        DimMemberOperateTypeEnum type = DimMemberOperateTypeEnum.CUT;
        Object oldParent = cutMember.get("parent");
        String oldParentNumber = oldParent instanceof DynamicObject ? ((DynamicObject) oldParent).getString("number") : null;
        batchInsertDimMemberModifyLog(Collections.singletonList(newMemberModifyLog(idOf(cutMember.get("model")),
                idOf(cutMember.get("dimension")), cutMember.getLong("id"), cutMember.getString("number"), cutMember.getString("name"),
                type.getValue(), type.getName(), oldParentNumber, pasteMember.getString("number"), rc.getCurrUserId(), 1, rc.getLoginIP())));
    }

    private static void saveMembersLog(String entityName, List<Long> memberIds, long userId,
            DimMemberOperateTypeEnum type) {
        String ip = RequestContext.get().getLoginIP();
        List<DynamicObject> logs = new ArrayList<>(memberIds.size());
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id,model,dimension,number,name",
                new QFilter[]{new QFilter("id", "in", memberIds)})) {
            logs.add(newMemberModifyLog(member.getLong("model"), member.getLong("dimension"), member.getLong("id"),
                    member.getString("number"), member.getString("name"), type.getValue(), type.getName(), null, null, userId, 1, ip));
        }
        batchInsertDimMemberModifyLog(logs);
    }
}
