package kd.fi.bcm.formplugin.report.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data types of the members of one data-type dimension of a model (the account dimension and
 * the other dimensions whose members carry a data type), read once from the member cache and
 * kept with the report (thread cache, page cache).
 */
public class DataTypeAcctCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;

    /** member tree of the dimension */
    private final String entityNumber;

    private final String dimNumber;

    /** data type by "dimension number_member number"; loaded on first use */
    private HashMap<String, DataTypeEnum> memberDataTypes;

    public DataTypeAcctCacheInfo(long modelId, String entityNumber, String dimNumber) {
        this.modelId = modelId;
        this.entityNumber = entityNumber;
        this.dimNumber = dimNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    /**
     * The data type of the member of the dimension; null for an unknown member or a member without
     * a data type.
     */
    public DataTypeEnum getMemberDataTypeEnum(String dimNumber, String memberNumber) {
        if (memberNumber == null) {
            return null;
        }
        return getMemberDataTypes().get((dimNumber == null ? this.dimNumber : dimNumber) + "_" + memberNumber);
    }

    private Map<String, DataTypeEnum> getMemberDataTypes() {
        if (memberDataTypes == null) {
            memberDataTypes = new HashMap<>(MemberReader.getMemberDataType(modelId, entityNumber, dimNumber));
        }
        return memberDataTypes;
    }
}
