// Stand-in for the application's spread data save into the multidimensional cube (kd.fi.bcm.spread.model.dao), the door
// into the cube server that isn't here: cells are written into the in-memory cube of kd.fi.bcm.business.sql.OlapCube
// (data-store entity "olap_cell", one row per cell: cube, dimension -> member, measure -> value).
package kd.fi.bcm.spread.model.dao;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class MDDataHandleService {

    private static final String CWP = "CWP";

    private MDDataHandleService() {
    }

    /**
     * Writes the changed cube cells of the spread (cells of the data area whose value changed) into the cube, each at
     * the sheet's common members (view point, page, filter) overridden by the cell's own members. The org, EC currency
     * and relative year/period members go through their suppliers (when given) to the members stored. Without
     * isWithCwp the table has no CWP audit trail and cells on it are not written. A cell lacking a member of one of
     * the model's dimensions is not written; the result tells which.
     */
    public static VerifyResult save(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> orgTranECSupplier, IRelaMembSupplier<String, String> periodSupplier,
            boolean isWithCwp) {
        VerifyResult vr = new VerifyResult();
        Map<String, String> common = sm.getFilter().getCommonFilterDim2MembNums();
        Set<String> modelDims = modelDimensions(cube);
        for (int i = 0; i < sm.getBook().getSheetCount(); i++) {
            Sheet sheet = sm.getBook().getSheet(i);
            sheet.iteratorCells(cell -> {
                if (!cell.isMdDataDomain() || !cell.isChangeVal()) {
                    return;
                }
                Map<String, String> members = new LinkedHashMap<>(common);
                members.putAll(cell.getMemberFromUserObjectDimNumbers());
                resolve(members, PresetConstant.ENTITY_DIM, orgSupplier);
                resolve(members, PresetConstant.CURRENCY_DIM, orgTranECSupplier);
                resolve(members, PresetConstant.FY_DIM, periodSupplier);
                resolve(members, PresetConstant.PERIOD_DIM, periodSupplier);
                if (!isWithCwp && CWP.equals(members.get(PresetConstant.AUDITTRIAL_DIM))) {
                    return;
                }
                for (String dim : modelDims) {
                    if (members.get(dim) == null) {
                        vr.addVerifyMsg(sheet.getSheetName() + "!" + cell.getExcelAxis() + ": no member of " + dim);
                        return;
                    }
                }
                OlapCube.write(cube, members, FacTabFieldDefEnum.FIELD_MONEY.getField(), cellValue(cell.getValue()));
            });
        }
        return vr;
    }

    /**
     * Writes the text values (everything that is not a number, and cleared values) of the cell set into the cube, at
     * the save's fixed members and each cell's members.
     */
    public static void collectAndSaveTXTData(SaveCommandInfo info, CellSet cellSet, String cube) {
        String[] dims = cellSet.getDimensions();
        cellSet.getCells().forEach((cellMembers, values) -> values.forEach((measure, value) -> {
            if (value instanceof Number) {
                return;
            }
            Map<String, String> members = new LinkedHashMap<>(info.getFixedDimensions());
            for (int i = 0; i < dims.length; i++) {
                members.put(dims[i], cellMembers.get(i));
            }
            OlapCube.write(cube, members, measure, cellValue(value));
        }));
    }

    private static void resolve(Map<String, String> members, String dim, IRelaMembSupplier<String, String> supplier) {
        String member = members.get(dim);
        if (supplier != null && member != null) {
            String stored = supplier.access(member);
            if (stored != null) {
                members.put(dim, stored);
            }
        }
    }

    private static Object cellValue(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value == null || value.toString().trim().isEmpty() ? null : value.toString();
    }

    private static Set<String> modelDimensions(String cube) {
        Set<String> dims = new HashSet<>(16);
        List<DynamicObject> rows = QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model.number", "=", cube)});
        rows.forEach(row -> dims.add(row.getString("number")));
        return dims;
    }
}
