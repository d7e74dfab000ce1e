package kd.fi.bcm.spread.model.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * Extended data of a report's extension areas: reading the rows of the orgs under a main org (to merge them into
 * it) and preparing saves for the main org.
 */
public class ExtDataHandleService {

    private static final String ENTITY = DimTypesEnum.ENTITY.getNumber();

    /** area (original range) -> name of the disabled extends model it refers to, met by the last save or clear */
    private final Map<String, String> message = new LinkedHashMap<>(4);

    /** areas (original range) whose data only the organisations below a merge organisation may clear */
    private final List<String> mergeMessage = new ArrayList<>(4);

    /** area (original range) -> ids of its extended data rows deleted on the page */
    private Map<String, Object> oriPos2DelRows = new HashMap<>(4);

    /** areas (original range) that are locked and so not saved */
    private final Set<String> lockAreas = new HashSet<>(4);

    public ExtDataHandleService() {
    }

    public Map<String, String> getMessage() {
        return message;
    }

    public List<String> getMergeMessage() {
        return mergeMessage;
    }

    @SuppressWarnings("unchecked")
    public void setOriPos2DelRows(Map<String, Object> oriPos2DelRows) {
        this.oriPos2DelRows = oriPos2DelRows == null ? new HashMap<>(4) : oriPos2DelRows;
    }

    public void putLockAreas(Set<String> areas) {
        lockAreas.addAll(areas);
    }

    /**
     * The save of an extension area for the main org: its extends model, the sheet's members of
     * the fixed dimensions (see fixedMember) and the main org as kept in the cube.
     */
    private static EDSaveComInfo saveInfo(String modelNum, SpreadManager sm, ExtendInfo ext, OrgRelaMembSupplier org) {
        EDSaveComInfo info = new EDSaveComInfo(modelNum, ext.getExtGroup(), ext.getExtModelNumber());
        Map<String, String> common = sm.getFilter().getCommonFilterDim2MembNums();
        for (String dim : ExtDataUtil.fixDims) {
            if (!ENTITY.equals(dim) && common.get(dim) != null) {
                info.addfixedDimension(dim, fixedMember(dim, common.get(dim)));
            }
        }
        info.addfixedDimension(ENTITY, org.get_mainOrgNumber());
        correctFilter(org, info);
        return info;
    }

    /**
     * Deletes the extended data of every extension area of the sheet for the main org. Areas of
     * disabled extends models are left and noted in the message; with a merge (non-leaf) main org
     * nothing is cleared and the areas are noted in the merge message.
     */
    public void clearExtData(SpreadManager sm, String modelNum, IRelaMembSupplier<String, String> supplier) {
        OrgRelaMembSupplier org = (OrgRelaMembSupplier) supplier;
        Map<String, String> disabled = ExtDataUtil.getAllDisableEXTModel(org.get_modelId());
        DynamicObject mainOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", "isleaf",
                new QFilter[]{new QFilter("id", "=", org.get_mainOrgId())});
        boolean isMergeOrg = mainOrg != null && !mainOrg.getBoolean("isleaf");
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo ext = pos.getExtendInfo();
            if (ext == null) {
                continue;
            }
            if (disabled.containsKey(ext.getExtModelNumber())) {
                message.put(pos.getOriginalAreaRange(), disabled.get(ext.getExtModelNumber()));
            } else if (isMergeOrg) {
                mergeMessage.add(pos.getOriginalAreaRange());
            } else {
                ExtDataServiceHelper.deleteDataBySaveInfo(saveInfo(modelNum, sm, ext, org));
            }
        }
    }

    /**
     * Saves the extension areas of the sheet for the main org: the rows deleted on the page are
     * deleted, and each changed row of an area (from its first row, under the head row) is saved with its floating
     * members (the member a cell stands for, else its text) and field values, replacing the stored row its cells
     * show (extrowpkid) and the stored row of the same members; the cells then show the new rows' ids. Locked areas
     * are skipped; areas of disabled extends models are noted in the message.
     */
    @SuppressWarnings("unchecked")
    public void saveExtData(SpreadManager sm, String modelNum, IRelaMembSupplier<String, String> supplier,
            Map<String, String> dataModelNum2CacheId) {
        OrgRelaMembSupplier org = (OrgRelaMembSupplier) supplier;
        Map<String, String> disabled = ExtDataUtil.getAllDisableEXTModel(org.get_modelId());
        List<Integer> changedRows = sm.getEffectiveSheet().getChangedRows();
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo ext = pos.getExtendInfo();
            if (ext == null || lockAreas.contains(pos.getOriginalAreaRange())) {
                continue;
            }
            if (disabled.containsKey(ext.getExtModelNumber())) {
                message.put(pos.getOriginalAreaRange(), disabled.get(ext.getExtModelNumber()));
                continue;
            }
            Object deleted = oriPos2DelRows.get(pos.getOriginalAreaRange());
            Set<Long> ids = new HashSet<>(8);
            if (deleted instanceof Collection) {
                ((Collection<Object>) deleted).forEach(id -> ids.add(Long.valueOf(id.toString())));
            }
            Map<Integer, String> heads = sm.getExtHeadInfo(pos);
            List<String> floatDims = ext.getFloatDimNums();
            List<String> dims = new ArrayList<>(floatDims.size());
            List<Integer> dimCols = new ArrayList<>(floatDims.size());
            List<String> cols = new ArrayList<>(heads.size());
            List<Integer> colIdx = new ArrayList<>(heads.size());
            heads.forEach((col, field) -> {
                if (floatDims.contains(field)) {
                    dims.add(field);
                    dimCols.add(col);
                } else {
                    cols.add(field);
                    colIdx.add(col);
                }
            });
            EDSaveComInfo info = saveInfo(modelNum, sm, ext, org);
            info.setDims(dims.toArray(new String[0]));
            info.setCols(cols.toArray(new String[0]));
            RangeModel range = new RangeModel(pos.getAreaRange());
            List<Integer> savedRows = new ArrayList<>(8);
            for (int r = range.getY_start(); r <= range.getY_end(); r++) {
                if (!changedRows.contains(r)) {
                    continue;
                }
                for (Integer col : heads.keySet()) {
                    Cell cell = sm.getEffectiveSheet().getCell(r, col);
                    if (cell != null && cell.getEXTROWPKID() != 0L) {
                        ids.add(cell.getEXTROWPKID());
                    }
                }
                String[] dimValues = new String[dimCols.size()];
                for (int i = 0; i < dimCols.size(); i++) {
                    Cell cell = sm.getEffectiveSheet().getCell(r, dimCols.get(i));
                    String member = cell == null ? null : cell.getMemberFromUserObjectDimNumbers().get(dims.get(i));
                    dimValues[i] = member != null ? member : cell == null || cell.getValue() == null ? null : cell.getValue().toString();
                }
                Object[] colValues = new Object[colIdx.size()];
                for (int i = 0; i < colIdx.size(); i++) {
                    Cell cell = sm.getEffectiveSheet().getCell(r, colIdx.get(i));
                    colValues[i] = cell == null ? null : cell.getValue();
                }
                info.addValue(colValues, dimValues);
                savedRows.add(r);
            }
            ExtDataServiceHelper.deleteDataBySaveInfo(ids, new StbSaveComInfo(modelNum, ext.getExtGroup(), ext.getExtModelNumber()));
            if (!info.getAllValues().isEmpty()) {
                DynamicObject[] saved = ExtDataServiceHelper.saveData(info);
                for (int i = 0; i < savedRows.size(); i++) {
                    for (Integer col : heads.keySet()) {
                        sm.getEffectiveSheet().getCell(savedRows.get(i), col, true).setUserObject("extrowpkid", saved[i].getPkValue());
                    }
                }
            }
        }
    }

    /** The rows read for one extension area. */
    public static class DataModelDataSetInfo {
        public final PositionInfo positionInfo;
        public final EDResultSet edResultSet;

        public DataModelDataSetInfo(PositionInfo positionInfo, EDResultSet edResultSet) {
            this.positionInfo = positionInfo;
            this.edResultSet = edResultSet;
        }
    }

    /**
     * Rows per page of float areas (parameter CM052, "config_num"); -1 when the model doesn't page.
     */
    public static long getPageSizeSetting(long modelId) {
        Map<String, Object> cm052 = ConfigServiceHelper.getCM052(modelId);
        Object num = cm052 == null ? null : cm052.get("config_num");
        return num == null ? -1L : Long.parseLong(num.toString());
    }

    /**
     * For every extension area of the spread, the stored rows of its extends model at the sheet's members of the
     * fixed dimensions (a process as EIRpt, an audit trail as EntityInput) for the orgs directly under the main org, and
     * with includeMainOrg for the main org too. The float dimensions and extended fields of the area are read; with
     * KEEPENTITY the org as well, otherwise (and with sumRows) the rows are summed per float members. Areas of
     * disabled extends models are left out unless includeDisabled. A page size above 0 keeps that many rows.
     */
    public static List<DataModelDataSetInfo> queryExtDataByDataSet(boolean includeMainOrg, SpreadManager sm, String cube,
            OrgRelaMembSupplier orgSupplier, boolean sumRows, ExtMergeEnum mergeType, int pageSize, boolean includeDisabled) {
        List<DataModelDataSetInfo> result = new ArrayList<>(4);
        long modelId = orgSupplier.get_modelId();
        Map<String, String> disabled = ExtDataUtil.getAllDisableEXTModel(modelId);
        List<String> orgs = new ArrayList<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("parent", "=", orgSupplier.get_mainOrgId())})) {
            orgs.add(org.getString("number"));
        }
        if (includeMainOrg) {
            orgs.add(orgSupplier.get_mainOrgNumber());
        }
        Map<String, String> common = sm.getFilter().getCommonFilterDim2MembNums();
        boolean keepEntity = mergeType == ExtMergeEnum.KEEPENTITY;
        for (Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator(); it.hasNext();) {
            PositionInfo pos = it.next().getKey();
            ExtendInfo ext = pos.getExtendInfo();
            if (ext == null || !includeDisabled && disabled.containsKey(ext.getExtModelNumber())) {
                continue;
            }
            EdQueryComInfo query = new EdQueryComInfo(cube, ext.getExtGroup(), ext.getExtModelNumber());
            for (String dim : ExtDataUtil.fixDims) {
                if (!ENTITY.equals(dim) && common.get(dim) != null) {
                    query.addDimFilter(dim, new String[]{fixedMember(dim, common.get(dim))});
                }
            }
            query.addDimFilter(ENTITY, orgs.toArray(new String[0]));
            List<String> dims = new ArrayList<>(8);
            ext.getFloatdims().forEach(f -> dims.add(f.getDimension().getNumber()));
            List<String> cols = new ArrayList<>(ext.getCols());
            cols.removeAll(dims);
            if (keepEntity) {
                dims.add(ENTITY);
            }
            query.setDimselects(dims.toArray(new String[0]));
            query.setExtselects(cols.toArray(new String[0]));
            List<EDRow> rows = orgs.isEmpty() ? new ArrayList<>(0) : ExtDataServiceHelper.queryData(query).getRows();
            if (!keepEntity || sumRows) {
                rows = sum(rows, dims, cols);
            }
            if (!keepEntity) {
                rows.forEach(r -> r.getValues().remove(ENTITY));
            }
            if (pageSize > 0 && rows.size() > pageSize) {
                rows = new ArrayList<>(rows.subList(0, pageSize));
            }
            result.add(new DataModelDataSetInfo(pos, new EDResultSet(rows)));
        }
        return result;
    }

    /**
     * Whether data may be saved into the main org for the area: the area belongs to an extends model of the main
     * org's model and the main org is a member of that model.
     */
    /** The number of rows of the area that hold a value in any of its cells. */
    public static int getHasDataRowMaxCount(SpreadManager sm, PositionInfo posInfo) {
        RangeModel range = new RangeModel(posInfo.getAreaRange());
        Sheet sheet = sm.getEffectiveSheet();
        int count = 0;
        for (int row = range.getY_start(); row <= range.getY_end(); row++) {
            for (int col = range.getX_start(); col <= range.getX_end(); col++) {
                Cell cell = sheet.getCell(row, col);
                if (cell != null && cell.getValue() != null && !"".equals(cell.getValue().toString())) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    public static boolean checkMergeOrgSave(OrgRelaMembSupplier orgSupplier, PositionInfo posInfo) {
        ExtendInfo ext = posInfo.getExtendInfo();
        if (ext == null) {
            return false;
        }
        QFilter model = new QFilter("model", "=", orgSupplier.get_modelId());
        return QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[]{model, new QFilter("number", "=", ext.getExtModelNumber())})
                && QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[]{model, new QFilter("id", "=", orgSupplier.get_mainOrgId())});
    }

    /**
     * The org of the save as the cube keeps it: on a process of an org relation (OrgRelaProcessMembPool) an org kept
     * under its merge parent ("parent_son") is saved as the org with that parent.
     */
    public static void correctFilter(OrgRelaMembSupplier orgSupplier, EDSaveComInfo info) {
        String org = info.getfixedDimension().get(ENTITY);
        String stored = org == null ? null : orgSupplier.access(org);
        if (stored != null && stored.contains("_")
                && OrgRelaProcessMembPool.isRelaProcess(info.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber()))) {
            info.setParentOrg(stored.substring(0, stored.indexOf('_')));
            info.addfixedDimension(ENTITY, stored.substring(stored.indexOf('_') + 1));
        }
    }

    /** Extended data of a report is kept on the report process and the entity input audit trail. */
    private static String fixedMember(String dim, String member) {
        if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
            return "EIRpt";
        }
        if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dim)) {
            return "EntityInput";
        }
        return member;
    }

    /** One row per distinct members of the dims; numeric fields are added up, others keep the first value. */
    private static List<EDRow> sum(List<EDRow> rows, List<String> dims, List<String> cols) {
        Map<List<String>, Map<String, Object>> groups = new LinkedHashMap<>(rows.size() * 2);
        for (EDRow row : rows) {
            List<String> key = new ArrayList<>(dims.size());
            dims.forEach(d -> key.add(row.getString(d)));
            Map<String, Object> sum = groups.get(key);
            if (sum == null) {
                groups.put(key, new LinkedHashMap<>(row.getValues()));
                continue;
            }
            for (String col : cols) {
                Object a = sum.get(col);
                Object b = row.getOriginalValue(col);
                if (a instanceof Number && b instanceof Number) {
                    sum.put(col, new BigDecimal(a.toString()).add(new BigDecimal(b.toString())));
                } else if (a == null) {
                    sum.put(col, b);
                }
            }
        }
        List<EDRow> result = new ArrayList<>(groups.size());
        groups.values().forEach(v -> result.add(new EDRow(v)));
        return result;
    }
}
