package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.HeadObject;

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
        return getCellDataType(modelId, cell, pageCache, spreadManager, new HashMap<>(4), false, false);
    }

    /**
     * As above, the dimensions' member types read once into dataTypeMap. With isDetail only the
     * members the cell stands for count (not the sheet's); with withHeader the members of the
     * sheet's row and column header at the cell count too (under the cell's own).
     */
    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadManager,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap, boolean isDetail, boolean withHeader) {
        Map<String, String> members = isDetail ? new HashMap<>(16) : new HashMap<>(spreadManager.getFilter().getCommonFilterDim2MembNums());
        if (withHeader) {
            for (HeadObject head : new HeadObject[] {spreadManager.getEffectiveSheet().getRowHeader().get(cell.getRow(), false),
                    spreadManager.getEffectiveSheet().getColHeader().get(cell.getCol(), false)}) {
                if (head != null) {
                    head.getAllMemberMap().keySet().forEach(dim -> members.put(dim, head.getMemberNum(dim)));
                }
            }
        }
        members.putAll(cell.getMemberFromUserObjectDimNumbers());
        return getCellDataType(modelId, members, dataTypeMap == null ? new HashMap<>(4) : dataTypeMap);
    }

    /**
     * The data type of the member combination (dimension number -> member number), by the same
     * rule as for a cell.
     */
    public static DataTypeEnum getCellDataType(long modelId, Map<String, String> members,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        DataTypeEnum type = null;
        for (String dim : getDataTypeDimNums(modelId)) {
            DataTypeEnum memType = getDimensionDataType(modelId, dim, members.get(dim), dataTypeMap);
            if (memType != null && (type == null || memType != DataTypeEnum.DEFAULT)) {
                type = memType;
            }
        }
        return type == null ? DataTypeEnum.DEFAULT : type;
    }

    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadManager,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        return getCellDataType(modelId, cell, pageCache, spreadManager, dataTypeMap, false, false);
    }

    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadManager,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap, boolean isDetail) {
        return getCellDataType(modelId, cell, pageCache, spreadManager, dataTypeMap, isDetail, false);
    }

    /**
     * Dimension number to member number of every dimension that holds for the whole sheet.
     */
    public static Map<String, String> getSpreadModelAllFilterDimNumbers(SpreadManager spreadManager) {
        return spreadManager.getFilter().getCommonFilterDim2MembNums();
    }

    /**
     * The numbers of the model's user-defined dimensions.
     */
    public static List<String> getUserDefined(long modelId, IPageCache pageCache) {
        List<String> dims = new ArrayList<>(4);
        QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] {new QFilter("model.id", "=", modelId),
                new QFilter("issysdimension", "=", "0")}).forEach(dy -> dims.add(dy.getString("number")));
        return dims;
    }

    /**
     * getCellDataType for work off the page (exports, background tasks): no page cache, the
     * dimensions' member types kept in the given map, withHeader as there.
     */
    public static DataTypeEnum getCellDataTypeThreadCache(long modelId, Cell cell, SpreadManager spreadManager,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap, boolean withHeader) {
        return getCellDataType(modelId, cell, null, spreadManager, dataTypeMap, false, withHeader);
    }

    /** getCellDataType of a member combination for work off the page (imports, background tasks). */
    public static DataTypeEnum getCellDataTypeThreadCache(long modelId, Map<String, String> members,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        return getCellDataType(modelId, members, dataTypeMap);
    }

    /**
     * As getCellDataTypeThreadCache, with the dimension and member that gave the type (by the same rule: the last
     * member with a type other than DEFAULT, else the first with one).
     */
    public static EnumAndMembModel getEnumAndMembModelThreadCache(long modelId,
            Map<String, String> members, HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        DataTypeEnum type = null;
        String dimNum = null;
        for (String dim : getDataTypeDimNums(modelId)) {
            DataTypeEnum memType = getDimensionDataType(modelId, dim, members.get(dim), dataTypeMap);
            if (memType != null && (type == null || memType != DataTypeEnum.DEFAULT)) {
                type = memType;
                dimNum = dim;
            }
        }
        return new EnumAndMembModel(type == null ? DataTypeEnum.DEFAULT : type,
                dimNum, dimNum == null ? null : members.get(dimNum));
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
        dims.addAll(getUserDefined(modelId, null));
        return dims;
    }

    private static final String DATATYPE_THREAD_KEY = "DataTypeAcctCacheKey";

    /** The data type caches kept for the request, by dimension number (a new map when none). */
    @SuppressWarnings("unchecked")
    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeThreadCache() {
        Object cached = ThreadCache.get(DATATYPE_THREAD_KEY);
        return cached instanceof HashMap ? (HashMap<String, DataTypeAcctCacheInfo>) cached : new HashMap<>(16);
    }

    public static void cacheDataTypeInfo2Thread(HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        ThreadCache.put(DATATYPE_THREAD_KEY, dataTypeMap);
    }
}
