package kd.fi.bcm.formplugin.report.linkreport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Row and column members placed as system variables (Current, CurrentYear, LastYear,
 * CurrentPeriod, LastPeriod) follow the member chosen in the filter for their dimension.
 */
public class LinkReportUtil {

    private LinkReportUtil() {
    }

    /**
     * After a filter dimension changes, the row and column members of that dimension whose
     * original number is a system variable take the member the variable now stands for, both in
     * the areas' row and column domains and in the cells of the sheet.
     */
    public static void changeRCSysValue(IDimension dim, SpreadManager sm) {
        if (dim == null || sm == null || dim.getMembers().isEmpty() || dim.getMembers().get(0) == null) {
            return;
        }
        IDimMember current = dim.getMembers().get(0);
        String dimNumber = dim.getNumber();
        List<DimMember> sysMembers = new ArrayList<>(8);
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            collectSysMembers(sm.getAreaManager().getRowDimDoman(pos), dimNumber, sysMembers);
            collectSysMembers(sm.getAreaManager().getColDimDomain(pos), dimNumber, sysMembers);
        }
        sm.getEffectiveSheet().iteratorCells(cell -> {
            for (IDimMember m : cell.getMemberFromUserObject()) {
                if (isSysMember(m, dimNumber)) {
                    sysMembers.add((DimMember) m);
                }
            }
        });
        if (sysMembers.isEmpty()) {
            return;
        }
        String modelNumber = null;
        for (DimMember m : sysMembers) {
            String var = m.getOriNumber();
            String number = current.getNumber();
            if (SystemVarsEnum.LAST_YEAR.getNumber().equals(var) || SystemVarsEnum.LAST_PERIOD.getNumber().equals(var)) {
                if (modelNumber == null) {
                    modelNumber = getModelNumber(dim, current);
                }
                if (modelNumber == null) {
                    continue;
                }
                Optional<String> last = SystemVarsEnum.LAST_YEAR.getNumber().equals(var)
                        ? PeriodUtils.getLastYear(modelNumber, number)
                        : PeriodUtils.getLastPeriod(modelNumber, number, false);
                // With no previous year or period, the variable stands for the current one.
                number = last.orElse(number);
            }
            m.setNumber(number);
        }
    }

    private static void collectSysMembers(Domain domain, String dimNumber, List<DimMember> sysMembers) {
        if (domain == null) {
            return;
        }
        for (IDimMember m : domain.getAllMembers()) {
            if (isSysMember(m, dimNumber)) {
                sysMembers.add((DimMember) m);
            }
        }
    }

    /**
     * Whether the member belongs to the dimension and was placed as a system variable that
     * follows it.
     */
    private static boolean isSysMember(IDimMember m, String dimNumber) {
        if (!(m instanceof DimMember) || m.getDimension() == null || !dimNumber.equals(m.getDimension().getNumber())) {
            return false;
        }
        SystemVarsEnum var = SystemVarsEnum.getByNumber(((DimMember) m).getOriNumber());
        if (var == null) {
            return false;
        }
        switch (var) {
            case CURRENT_YEAR:
            case LAST_YEAR:
                return PresetConstant.FY_DIM.equals(dimNumber);
            case CURRENT_PERIOD:
            case LAST_PERIOD:
                return PresetConstant.PERIOD_DIM.equals(dimNumber);
            default:
                return true;
        }
    }

    /**
     * The model of the filter member, read from the member's row.
     */
    private static String getModelNumber(IDimension dim, IDimMember member) {
        if (member.getId() == null || member.getId() == 0L) {
            return null;
        }
        String entity = dim.getUqCode();
        if (entity == null || entity.isEmpty()) {
            entity = DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber());
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "model.number",
                new QFilter[] {new QFilter("id", "=", member.getId())});
        return row == null ? null : row.getString("model.number");
    }
}
