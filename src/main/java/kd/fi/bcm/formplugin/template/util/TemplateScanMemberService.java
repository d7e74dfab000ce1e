package kd.fi.bcm.formplugin.template.util;

import java.util.HashSet;
import java.util.Set;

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
