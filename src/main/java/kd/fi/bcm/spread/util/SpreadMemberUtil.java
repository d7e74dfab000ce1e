package kd.fi.bcm.spread.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * The members a report cell stands for: the report's common members (its tab parameters and the
 * sheet's view point, page and filter members) overridden by the cell's own members.
 */
public class SpreadMemberUtil {

    private SpreadMemberUtil() {
    }

    /**
     * Dimension number -> member number of the cell. Without isParSon an organisation kept as
     * "parent_son" is given by its own number (except under a relation process).
     */
    public static Map<String, String> getCellDimMemberMap(SpreadManager sm, Map<DimTypesEnum, Object> params, Cell cell,
            long modelId, boolean isParSon) {
        Map<String, String> members = paramMembers(params);
        fillPageDimMembers(modelId, sm, members);
        putCellMembers(members, cell);
        if (!isParSon) {
            dealCellOrgDimMemMap(members);
        }
        return members;
    }

    /**
     * As above, with the sheet's members given (see fillPageDimMembers): the report's members,
     * then the sheet's, then the cell's own; the organisation of the sheet (orgNum) when none of
     * them names one.
     */
    public static Map<String, String> getCellDimMemberMap(Map<String, String> pageMembers, String orgNum, Map<DimTypesEnum, Object> params,
            Cell cell, long modelId, boolean isParSon) {
        Map<String, String> members = paramMembers(params);
        members.putAll(pageMembers);
        putCellMembers(members, cell);
        if (orgNum != null) {
            members.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), orgNum);
        }
        if (!isParSon) {
            dealCellOrgDimMemMap(members);
        }
        return members;
    }

    /** Dimension number -> member of the report's parameters (those with both), in their order. */
    private static Map<String, String> paramMembers(Map<DimTypesEnum, Object> params) {
        Map<String, String> members = new LinkedHashMap<>(16);
        if (params != null) {
            params.forEach((dim, member) -> {
                if (dim != null && member != null) {
                    members.put(dim.getNumber(), member.toString());
                }
            });
        }
        return members;
    }

    private static void putCellMembers(Map<String, String> members, Cell cell) {
        if (cell != null && cell.getMemberFromUserObject() != null) {
            for (IDimMember m : cell.getMemberFromUserObject()) {
                members.put(m.getDimension().getNumber(), m.getNumber());
            }
        }
    }

    /**
     * An organisation kept as "parent_son" is given by its own number, except under a relation
     * process.
     */
    public static void dealCellOrgDimMemMap(Map<String, String> members) {
        String org = members.get(DimTypesEnum.ENTITY.getNumber());
        if (org != null && org.split("_").length == 2
                && !OrgRelaProcessMembPool.isRelaProcess(members.get(DimTypesEnum.PROCESS.getNumber()))) {
            members.put(DimTypesEnum.ENTITY.getNumber(), org.split("_")[1]);
        }
    }

    /**
     * The cell's members ("dimNumber2MembNumber") and their description ("infoText": a
     * "dimension|number  name;" line each and the data source of the cube cell).
     */
    public static Map<String, Object> getCellInfo(SpreadManager sm, Map<DimTypesEnum, Object> params, Cell cell,
            long modelId, boolean isParSon) {
        Map<String, String> members = getCellDimMemberMap(sm, params, cell, modelId, isParSon);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimNames = MemberReader.getDimNumberMapNameById(modelId);
        StringBuilder info = new StringBuilder();
        members.forEach((dim, number) -> {
            String dimName = dimNames.get(dim);
            if (dimName == null) {
                return;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, number);
            String name = node == null || node == IDNumberTreeNode.NotFoundTreeNode ? "" : node.getName();
            info.append(dimName).append('|').append(number).append("  ").append(name).append(";\n");
        });
        long source = ReportSourceUtil.getSource(modelNumber, members);
        if (source != 0L) {
            info.append('\n').append(String.format(ResManager.loadKDString("数据来源：%s", "SpreadMemberUtil_1", "fi-bcm-business"),
                    OlapSourceEnum.getName(source))).append(";\n");
        }
        Map<String, Object> cellInfo = new HashMap<>(4);
        cellInfo.put("dimNumber2MembNumber", members);
        cellInfo.put("infoText", info);
        return cellInfo;
    }

    /**
     * As getCellInfo, for a cell of an extended-data area: its extended column is added as the
     * member of the area's extension group.
     */
    public static Map<String, Object> getExtCellInfo(SpreadManager sm, PositionInfo posInfo, Map<DimTypesEnum, Object> params,
            Cell cell, long modelId, boolean isParSon) {
        Map<String, Object> cellInfo = getCellInfo(sm, params, cell, modelId, isParSon);
        if (posInfo.getExtendInfo() != null && cell != null && !cell.getEXTColNumber().isEmpty()) {
            ((Map<String, String>) cellInfo.get("dimNumber2MembNumber")).put(posInfo.getExtendInfo().getExtGroup(), cell.getEXTColNumber());
        }
        return cellInfo;
    }

    /**
     * The description of a report's page: a "dimension|number  name;" line for each member given by id
     * (dimension number -> member id) and then each common member of the sheet (dimension number -> member number).
     */
    public static String getCommonInfo(Map<String, String> commonDim2MembNums, long modelId, Map<String, Long> commonParams) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> members = new LinkedHashMap<>(16);
        if (commonParams != null) {
            commonParams.forEach((dim, memberId) -> {
                IDNumberTreeNode node = MemberReader.findMemberById(modelNumber,
                        MemberReader.getEntityNumberByDim(modelNumber, dim), memberId);
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    members.put(dim, node.getNumber());
                }
            });
        }
        if (commonDim2MembNums != null) {
            members.putAll(commonDim2MembNums);
        }
        Map<String, String> dimNames = MemberReader.getDimNumberMapNameById(modelId);
        StringBuilder info = new StringBuilder();
        members.forEach((dim, number) -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, number);
            String name = node == null || node == IDNumberTreeNode.NotFoundTreeNode ? "" : node.getName();
            info.append(dimNames.getOrDefault(dim, dim)).append('|').append(number).append("  ").append(name).append(";\n");
        });
        return info.toString();
    }

    /**
     * Adds the members that hold for the whole sheet (view point, page, filter) to the map; gives
     * the sheet's organisation among them (null when the sheet fixes none).
     */
    public static String fillPageDimMembers(long modelId, SpreadManager sm, Map<String, String> commonMemberMap) {
        if (sm.getFilter() == null) {
            return null;
        }
        Map<String, String> sheetMembers = sm.getFilter().getCommonFilterDim2MembNums();
        commonMemberMap.putAll(sheetMembers);
        return sheetMembers.get(DimTypesEnum.ENTITY.getNumber());
    }

    /**
     * The member of the dimension that holds for the whole sheet, or null.
     */
    public static String getDimNumberBySm(SpreadManager sm, DimTypesEnum dim) {
        return sm.getFilter() == null ? null : sm.getFilter().getCommonFilterNum(dim.getNumber());
    }
}
