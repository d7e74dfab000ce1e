package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;

/**
 * Members of a model's dimension trees.
 */
public class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /**
     * The member (of the member entity) the filter finds, with the fields; null when none.
     */
    public static DynamicObject getBaseMember(String memberEntity, String fields, QFilter filter) {
        return QueryServiceHelper.queryOne(memberEntity, fields, new QFilter[] {filter});
    }

    /**
     * Adds the members (number to name) under the parent in the member tree of the dimension, as
     * leaves after the parent's last child, of the member kind given; numbers the dimension has
     * already are skipped. The parent stops being a leaf. Returns the members added.
     */
    public static List<DynamicObject> createMember(long modelId, String dimNumber, Map<String, String> members, Long parentId,
            DimMemTypeEnum memType) {
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        List<DynamicObject> added = new ArrayList<>(members.size());
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entity);
        if (parent == null) {
            return added;
        }
        int seq = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, "dseq", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("parent", "=", parentId)})) {
            seq = Math.max(seq, row.getInt("dseq"));
        }
        Object dim = parent.get("dimension");
        Object dimId = dim instanceof DynamicObject ? ((DynamicObject) dim).getPkValue() : dim;
        for (Map.Entry<String, String> e : members.entrySet()) {
            if (QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("model", "=", modelId),
                    new QFilter("dimension.number", "=", dimNumber), new QFilter("number", "=", e.getKey())})) {
                continue;
            }
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
            member.set("model", modelId);
            member.set("dimension", dimId);
            member.set("parent", parentId);
            member.set("number", e.getKey());
            member.set("name", e.getValue());
            member.set("isleaf", true);
            member.set("level", parent.getInt("level") + 1);
            member.set("longnumber", (parent.getString("longnumber") == null ? parent.getString("number") : parent.getString("longnumber"))
                    + "!" + e.getKey());
            member.set("dseq", ++seq);
            member.set("storagetype", StorageTypeEnum.STORAGE.index);
            member.set("issysmember", memType.getIndex());
            added.add(member);
        }
        if (!added.isEmpty()) {
            if (parent.getBoolean("isleaf")) {
                parent.set("isleaf", false);
                added.add(0, parent);
            }
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
            if (added.get(0) == parent) {
                added.remove(0);
            }
        }
        return added;
    }

    /**
     * A new member tree row (not saved) of the entity: number and name as a stored leaf below the
     * parent, at the order number given.
     */
    public static DynamicObject initCommonDyObject(String entityName, long modelId, long dimId, String number, String name,
            DynamicObject parent, int seq) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entityName);
        member.set("id", DBServiceHelper.genGlobalLongId());
        member.set("model", modelId);
        member.set("dimension", dimId);
        member.set("number", number);
        member.set("name", name);
        member.set("parent", parent.getLong("id"));
        member.set("level", parent.getInt("level") + 1);
        member.set("longnumber", parent.getString("longnumber") + "!" + number);
        member.set("isleaf", true);
        member.set("dseq", seq);
        member.set("storagetype", StorageTypeEnum.STORAGE.index);
        member.set("status", "C");
        member.set("enable", "1");
        return member;
    }

    /**
     * Logs the operation on the members (number to name) of the model's dimension, each found by
     * its number, as the current user.
     */
    public static void modifyLog(long modelId, long dimId, Map<String, String> members,
            DimMemberOperateTypeEnum type) {
        RequestContext rc = RequestContext.get();
        List<DynamicObject> logs = new ArrayList<>(members.size());
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{new QFilter("id", "=", dimId)});
        for (Map.Entry<String, String> e : members.entrySet()) {
            DynamicObject member = dim == null ? null : QueryServiceHelper.queryOne(dim.getString("membermodel"), "id",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimId),
                            new QFilter("number", "=", e.getKey())});
            logs.add(SaveDimMemberHelper.newMemberModifyLog(modelId, dimId, member == null ? null : member.getLong("id"),
                    e.getKey(), e.getValue(), type.getValue(), type.getName(), null, null, rc.getCurrUserId(), 1, rc.getLoginIP()));
        }
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
    }

    /** The highest sequence among the model's members of the member tree entity below the parent; 0 without any. */
    public static int getMaxSeqByParent(String entity, long modelId, Long parentId) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, "dseq", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("parent", "=", parentId)})) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }
}
