package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * Offset (elimination) view of a consolidation report's float rows: when the offset view is on,
 * a float over the intercompany dimension keeps only the rows whose counterparty lies inside the
 * consolidating organisation (the organisation itself or one of its children), the pairs that
 * eliminate against each other.
 */
public class OffsetLogicImpl {

    private OffsetLogicImpl() {
    }

    public static void cleanMdData(SpreadManager sm, TemplateModel template, PositionInfo positionInfo,
            BasePointInfo basePointInfo, List<Row> rows, boolean isOffset, long orgId) {
        if (!isOffset || orgId == 0 || rows == null || rows.isEmpty()) {
            return;
        }
        String icDim = DimTypesEnum.INTERCOMPANY.getNumber();
        boolean floatsIc = false;
        for (BasePointInnerLineInfo line : basePointInfo.getBasePointInnerLineInfo()) {
            floatsIc |= line.isFloated() && line.getDimension() != null && icDim.equals(line.getDimension().getNumber());
        }
        if (!floatsIc) {
            return;
        }
        List<String> scope = new ArrayList<>(16);
        scope.add(TreeStructureServiceHelper.getSelfById(DimEntityNumEnum.ENTITY.getEntityNum(), orgId, "number")
                .getString("number"));
        for (SimpleItem item : TreeStructureServiceHelper.getChild(DimEntityNumEnum.ENTITY.getEntityNum(), orgId,
                template.getModelId())) {
            scope.add(item.number);
        }
        rows.removeIf(r -> r.getString(icDim) == null || !scope.contains(r.getString(icDim)));
    }
}
