/*
 * Holds a serializable snapshot of an import result: model id, dimension id, member entity id,
 * start time and a list of every member. serialize turns the object into Base64 text and then
 * GZip-compresses that text. deserialize undoes the same two steps in reverse order, so it expects
 * a string made by serialize. buildKey includes the current request user's id in the cache key, so
 * two users importing the same dimension get separate keys.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 临时存储测试区导入结果， 不存数据库。
 */
public class CachedImportResult implements Serializable {
    private long modelId;
    private long dimensionId;
    private String memberEntityId;
    private Date importBeginTime;
    final List<DynamicObject> allMembers;

    public CachedImportResult(long modelId, long dimensionId, String memberEntityId, Date importBeginTime, Collection<DynamicObject> allMembers) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.memberEntityId = memberEntityId;
        this.importBeginTime = importBeginTime;
        // Copies the members into an ArrayList, so later changes to the caller's collection do not
        // alter the snapshot, and the stored list is serializable; a null collection throws here.
        this.allMembers = new ArrayList<>(allMembers);
    }

    public String serialize() {
        // Java serialization to Base64 comes first and GZip compression second; deserialize must
        // run the two steps in the opposite order.
        return ObjectSerialUtil.compress4GZip(SerializationUtils.serializeToBase64(this));
    }

    public static CachedImportResult deserialize(String serializeStr) {
        return SerializationUtils.deSerializeFromBase64(ObjectSerialUtil.uncompress4GZip(serializeStr));
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public String getMemberEntityId() {
        return memberEntityId;
    }

    public Date getImportBeginTime() {
        return importBeginTime;
    }

    public Collection<DynamicObject> getAllMembers() {
        return allMembers;
    }

    /**
     * Example: user 7, model 1, dimension 2 and entity bcm_entitymembertree give "uid:
     * 7|modelid:1|dimensionid:2|entity:bcm_entitymembertree".
     */
    public static String buildKey(long modelId, long dimensionId, String memberEntityName) {
        return String.format("uid: %s|modelid:%s|dimensionid:%s|entity:%s", RequestContext.getOrCreate().getUserId(),
                modelId, dimensionId, memberEntityName);
    }
}
