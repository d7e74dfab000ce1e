package kd.fi.bcm.formplugin.template.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * Scans the members laid on a template's spread. getFloatFirst gives the cells of the first float
 * line of every base point (as laid out in the template) across its area: the line whose cells
 * keep their fixed members when a float is cleared.
 */
public class TemplateScanMemberService {

    private final SpreadManager spread;

    private final TemplateModel templateModel;

    public TemplateScanMemberService(SpreadManager spread, TemplateModel templateModel) {
        this.spread = spread;
        this.templateModel = templateModel;
    }

    /**
     * Fills the members laid on each data area's header cells into the area's row and column
     * dimensions: the area's first column (below its first row) holds the row members, its first
     * row (right of its first column) the column members. The dimensions the template already
     * gives the area (set in the dimension settings) stay, with their members; a dimension found
     * on the cells is added after them, and a member found is added to its dimension once, in the
     * order met.
     */
    public void scan() {
        Map<String, Dimension> dims = new LinkedHashMap<>(16);
        for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel,fieldmapped,shortnumber,dseq,issysdimension",
                new QFilter[]{new QFilter("model", "=", templateModel.getModelId())}, "dseq")) {
            dims.put(d.getString("number"), new Dimension(d));
        }
        Sheet sheet = spread.getEffectiveSheet();
        for (AreaRangeEntry area : templateModel.getAreaRangeEntries()) {
            PositionInfo ps = spread.getAreaManager().findPositionInfo(area.getStartPosition(), area.getAreaRange());
            RangeModel range = new RangeModel(ps == null ? area.getAreaRange() : ps.getAreaRange());
            Map<String, MembSettingBaseDetail> rows = new LinkedHashMap<>(4);
            Map<String, MembSettingBaseDetail> cols = new LinkedHashMap<>(4);
            area.getRowDimEntries().forEach(e -> rows.put(e.getDimension().getNumber(), e));
            area.getColDimEntries().forEach(e -> cols.put(e.getDimension().getNumber(), e));
            sheet.iteratorRangeCells(range.getY_start() + 1, range.getY_end(), range.getX_start(), range.getX_start(),
                    cell -> collect(cell, dims, rows, true));
            sheet.iteratorRangeCells(range.getY_start(), range.getY_start(), range.getX_start() + 1, range.getX_end(),
                    cell -> collect(cell, dims, cols, false));
            area.getRowDimEntries().clear();
            rows.values().forEach(e -> area.getRowDimEntries().add((RowDimensionEntry) e));
            area.getColDimEntries().clear();
            cols.values().forEach(e -> area.getColDimEntries().add((ColDimensionEntry) e));
        }
    }

    private static void collect(Cell cell, Map<String, Dimension> dims, Map<String, MembSettingBaseDetail> entries, boolean onRow) {
        List<IDimMember> members = cell.getMemberFromUserObject();
        if (members == null) {
            return;
        }
        for (IDimMember m : members) {
            if (m == null || m.getDimension() == null || !dims.containsKey(m.getDimension().getNumber())) {
                continue;
            }
            Dimension dim = dims.get(m.getDimension().getNumber());
            MembSettingBaseDetail entry = entries.computeIfAbsent(dim.getNumber(),
                    k -> onRow ? new RowDimensionEntry(dim) : new ColDimensionEntry(dim));
            if (m.getId() != null && entry.getMembers().stream().noneMatch(e -> m.getId().equals(e.getId()))) {
                entry.getMembers().add(new Member(m.getId(), m.getNumber(), m.getName(), 10, dim));
            }
        }
    }

    /** Points (x column, y row) of the first float line of each base point across its area. */
    public Set<Point> getFloatFirst(SpreadManager sm) {
        Set<Point> points = new HashSet<>(16);
        SpreadManager model = sm == null ? spread : sm;
        for (PositionInfo ps : model.getAreaManager().getPostionInfoSet()) {
            RangeModel area = new RangeModel(ps.getAreaRange());
            for (BasePointInfo bp : ps.getBasePoints()) {
                RangeModel dyna = new RangeModel(bp.getDynaRange());
                if (bp.isDirectHoriz()) {
                    for (int r = area.getY_start(); r <= area.getY_end(); r++) {
                        points.add(new Point(dyna.getX_start(), r));
                    }
                } else {
                    for (int c = area.getX_start(); c <= area.getX_end(); c++) {
                        points.add(new Point(c, dyna.getY_start()));
                    }
                }
            }
        }
        return points;
    }
}
