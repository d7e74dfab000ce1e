// Stand-in for the application's spread data refresh (kd.fi.bcm.spread.domain.view.builder), the door into the cube
// server that isn't here: the data cells of a spread are read from the in-memory cube of
// kd.fi.bcm.business.sql.OlapCube (data-store entity "olap_cell", see MDDataHandleService for the write side), and the
// rows of its extension areas from the stored extension data (bcm_extenddata, see ExtDataHandleService for the save).
package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class ReportDataRefleshService {

    /**
     * Fills every data cell of the spread with the cube's amount at the members its save writes it at (the sheet's
     * common members overridden by the cell's own and its line's head members, keyed as the cube keeps them, see
     * MDDataHandleService.storedMembers), tagging it with the members it stands for (see refleshCell). A cell with no
     * data in the cube is emptied. The extension areas get the rows of their extension data (see refleshExtAreas).
     */
    public void reflesh(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> periodSupplier) {
        Map<String, String> common = sm.getFilter().getCommonFilterDim2MembNums();
        for (int i = 0; i < sm.getBook().getSheetCount(); i++) {
            Sheet sheet = sm.getBook().getSheet(i);
            sheet.iteratorCells(cell -> refleshCell(sm, sheet, cell, common, cube, orgSupplier, periodSupplier));
        }
        refleshExtAreas(sm, cube, common);
    }

    /**
     * Fills each extension area with the stored rows of its extension data model (bcm_extenddata, bcm_extenddata_bus
     * for a transaction group) at the sheet's members of the fixed dimensions (ExtDataUtil.fixDims), where a report
     * keeps its extension data (process EIRpt, audit trail EntityInput, as ExtDataHandleService saves it): a sheet row
     * per stored row in id order from the area's first row, rows added below the area when it is too short; each cell
     * of an extension column (its head cell names the field, SpreadManager.getExtHeadInfo) takes the row's value of the
     * field and the row's id (extrowpkid). The area's rows past the stored ones are emptied.
     */
    private static void refleshExtAreas(SpreadManager sm, String cube, Map<String, String> common) {
        long modelId = MemberReader.findModelIdByNum(cube);
        Sheet sheet = sm.getEffectiveSheet();
        for (PositionInfo pos : new ArrayList<>(sm.getAreaManager().getPostionInfoSet())) {
            ExtendInfo ext = pos.getExtendInfo();
            if (ext == null) {
                continue;
            }
            Map<Integer, String> heads = sm.getExtHeadInfo(pos);
            Map<String, String> columns = new ExtFieldMappedService(modelId, ext.getExtGroup())
                    .getColsFieldMapped(heads.values().toArray(new String[0]));
            DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[] {
                    new QFilter("model", "=", modelId), new QFilter("number", "=", ext.getExtModelNumber())});
            List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("model", "=", modelId),
                    new QFilter("extmodel", "=", extModel == null ? 0L : extModel.getLong("id"))));
            for (String dim : ExtDataUtil.fixDims) {
                String member = DimTypesEnum.PROCESS.getNumber().equals(dim) ? "EIRpt"
                        : DimTypesEnum.AUDITTRIAL.getNumber().equals(dim) ? "EntityInput" : common.get(dim);
                filters.add(new QFilter(dim.toLowerCase(Locale.ENGLISH), "=", member));
            }
            String entity = ExtendDimGroupType.TRANSACTION.getIndex().equals(ExtDataServiceHelper.getGroupType(modelId,
                    ext.getExtGroup())) ? "bcm_extenddata_bus" : "bcm_extenddata";
            StringBuilder select = new StringBuilder("id");
            columns.values().forEach(column -> select.append(',').append(column));
            List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entity, select.toString(),
                    filters.toArray(new QFilter[0]), "id"));
            RangeModel area = new RangeModel(pos.getAreaRange());
            for (int i = 0, r = area.getY_start(); i < rows.size() || r <= area.getY_end(); i++, r++) {
                if (r > area.getY_end()) {
                    sm.insertAreaRow(r);
                }
                DynamicObject row = i < rows.size() ? rows.get(i) : null;
                for (Map.Entry<Integer, String> head : heads.entrySet()) {
                    Cell cell = sheet.getCell(r, head.getKey(), true);
                    String column = columns.get(head.getValue());
                    cell.setValue(row == null || column == null ? null : row.get(column));
                    if (row == null) {
                        cell.removeUserObject("extrowpkid");
                    } else {
                        cell.setUserObject("extrowpkid", row.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * Refreshes, as reflesh does, the data cells of the range (the next page of a float area of the position); the
     * whole area when no range is given.
     */
    public void refleshByPosition(SpreadManager sm, PositionInfo position, RangeModel range, String cube,
            IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {
        if (position == null && range == null) {
            return;
        }
        Map<String, String> common = sm.getFilter().getCommonFilterDim2MembNums();
        RangeModel area = range != null ? range : new RangeModel(position.getAreaRange());
        Sheet sheet = sm.getEffectiveSheet();
        sheet.iteratorRangeCells(area, cell -> refleshCell(sm, sheet, cell, common, cube, orgSupplier, periodSupplier));
    }

    /** Refreshes the data cells of the spread, as reflesh does. */
    public void refleshPart(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> periodSupplier) {
        reflesh(sm, cube, orgSupplier, periodSupplier);
    }

    /**
     * Refreshes the data cells as reflesh does and keeps a snapshot of them: per area (its range), one row per data
     * cell with the cell's own members and its amount.
     */
    public Map<String, MDResultSet> refleshGetDataSnapshot(SpreadManager sm, String cube,
            IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {
        reflesh(sm, cube, orgSupplier, periodSupplier);
        Map<String, MDResultSet> sets = new LinkedHashMap<>(4);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            List<String> dims = new ArrayList<>();
            List<Map<String, String>> cells = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            sm.getEffectiveSheet().iteratorRangeCells(new RangeModel(pos.getAreaRange()), cell -> {
                if (cell.isMdDataDomain()) {
                    Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                    members.keySet().stream().filter(d -> !dims.contains(d)).forEach(dims::add);
                    cells.add(members);
                    values.add(cell.getValue());
                }
            });
            List<String> columns = new ArrayList<>(dims);
            columns.add(measure);
            List<Row> rows = new ArrayList<>(cells.size());
            for (int i = 0; i < cells.size(); i++) {
                Object[] row = new Object[columns.size()];
                for (int j = 0; j < dims.size(); j++) {
                    row[j] = cells.get(i).get(dims.get(j));
                }
                row[dims.size()] = values.get(i);
                rows.add(new Row(columns, row));
            }
            sets.put(pos.getAreaRange(), new MDResultSet(dims.toArray(new String[0]), new String[] {measure}, rows));
        }
        return sets;
    }

    /**
     * Reads a data cell's value from the cube at the members its save writes it at (MDDataHandleService.storedMembers),
     * and tags the cell with the members it stands for under KEY_DIM_FLAG, where the page's drills read them: its own,
     * those its line's head cells hold, then the sheet's common ones (view point, page, filter), one a dimension.
     */
    private static void refleshCell(SpreadManager sm, Sheet sheet, Cell cell, Map<String, String> common, String cube,
            IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {
        if (!cell.isMdDataDomain()) {
            return;
        }
        Map<String, String> members = MDDataHandleService.storedMembers(sheet, cell, common, cube, orgSupplier, periodSupplier);
        cell.setValue(OlapCube.read(cube, members, FacTabFieldDefEnum.FIELD_MONEY.getField()));
        Map<String, IDimMember> tag = new LinkedHashMap<>(16);
        cell.getNotNullMemberUserObject().forEach(m -> tag.putIfAbsent(m.getDimension().getNumber(), m));
        MDDataHandleService.lineHeads(sheet, cell)
                .forEach(head -> head.getNotNullMemberUserObject().forEach(m -> tag.putIfAbsent(m.getDimension().getNumber(), m)));
        FilterView filter = sm.getFilter();
        for (Domain domain : Arrays.asList(filter.getViewPointDomain(), filter.getPageDomain(), filter.getFilterDomain())) {
            for (IDimension dim : domain == null ? Collections.<IDimension>emptyList() : domain.getDimensions()) {
                if (!dim.getMembers().isEmpty()) {
                    tag.putIfAbsent(dim.getNumber(), dim.getMembers().get(0));
                }
            }
        }
        cell.setUserObject("KEY_DIM_FLAG", new ArrayList<>(tag.values()));
    }
}
