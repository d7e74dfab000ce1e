package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Data type of a report cell, from the data types of its members in the data-type dimensions (the
 * account, the change type and the user-defined dimensions).
 */
public class CellDataTypeUtil {

    /**
     * The cell's members are the sheet's view point, page and filter members, overridden by the
     * members the cell stands for. The account member's type holds unless a member of another
     * data-type dimension carries a type other than default; with no type at all the cell is default.
     */
    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadManager) {
        Map<String, String> members = new HashMap<>(spreadManager.getFilter().getCommonFilterDim2MembNums());
        members.putAll(cell.getMemberFromUserObjectDimNumbers());
        HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(4);
        DataTypeEnum type = null;
        for (String dim : getDataTypeDimNums(modelId)) {
            DataTypeEnum memType = getDimensionDataType(modelId, dim, members.get(dim), dataTypeMap);
            if (memType != null && (type == null || memType != DataTypeEnum.DEFAULT)) {
                type = memType;
            }
        }
        return type == null ? DataTypeEnum.DEFAULT : type;
    }

    /**
     * The data type of a member of a dimension; null for an unknown member or one without a data type.
     * The dimension's member types are read once into dataTypeMap (by dimension number).
     */
    public static DataTypeEnum getDimensionDataType(long modelId, String dimNumber, String memberNumber,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        return dataTypeMap.computeIfAbsent(dimNumber,
                dim -> new DataTypeAcctCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim))
                .getMemberDataTypeEnum(dimNumber, memberNumber);
    }

    /** The preset data-type dimensions, then the model's user-defined dimensions (bcm_dimension). */
    private static List<String> getDataTypeDimNums(long modelId) {
        List<String> dims = new ArrayList<>(DataTypeEnum.getDataTypePerSetDims(modelId));
        QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] {new QFilter("model.id", "=", modelId),
                new QFilter("issysdimension", "=", "0")}).forEach(dy -> dims.add(dy.getString("number")));
        return dims;
    }
}
