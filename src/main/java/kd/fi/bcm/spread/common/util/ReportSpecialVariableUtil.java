package kd.fi.bcm.spread.common.util;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Special period and year variables of a report (CurrentPeriod, LastPeriod, CurrentYear,
 * LastYear) on the cells of a sheet: the period supplier of the running report turns them into
 * the members the cube keeps the data under. A resolved member keeps the variable as its
 * original number.
 */
public class ReportSpecialVariableUtil {

    private static final String PERIOD_SUPPLIER = "report_periodsupplier";

    private ReportSpecialVariableUtil() {
    }

    public static boolean isSpecialVar(String dimNumber, String number) {
        if (PresetConstant.PERIOD_DIM.equals(dimNumber)) {
            return SystemVarsEnum.CURRENT_PERIOD.getNumber().equals(number) || SystemVarsEnum.LAST_PERIOD.getNumber().equals(number);
        }
        if (PresetConstant.FY_DIM.equals(dimNumber)) {
            return SystemVarsEnum.CURRENT_YEAR.getNumber().equals(number) || SystemVarsEnum.LAST_YEAR.getNumber().equals(number);
        }
        return false;
    }

    /** Keeps the period supplier of the report being run for the request. */
    public static void cachePeriodSupplier(SpreadManager sm, IRelaMembSupplier<String, String> periodSupplier) {
        if (periodSupplier != null) {
            ThreadCache.put(PERIOD_SUPPLIER, periodSupplier);
        }
    }

    @SuppressWarnings("unchecked")
    public static IRelaMembSupplier<String, String> getPeriodSupplierFromSm(SpreadManager sm) {
        return (IRelaMembSupplier<String, String>) ThreadCache.get(PERIOD_SUPPLIER);
    }

    /** Whether the dimension is set on the page or view point of the sheet. */
    public static boolean isPageAndViewFilterForFp(SpreadManager sm, String dimNumber) {
        return sm.getFilter() != null && ((sm.getFilter().getViewPointDomain() != null
                && sm.getFilter().getViewPointDomain().getAllMembers().stream().anyMatch(m -> dimNumber.equals(m.getDimension().getNumber())))
                || (sm.getFilter().getPageDomain() != null
                && sm.getFilter().getPageDomain().getAllMembers().stream().anyMatch(m -> dimNumber.equals(m.getDimension().getNumber()))));
    }

    /**
     * The member a period or year variable stands for; the number itself when it is no variable,
     * when no supplier is known or, for a year, when the year is not set on the page or view.
     */
    public static String getRealMemNumber(String dimNumber, String number, boolean fyIsPV,
            IRelaMembSupplier<String, String> periodSupplier) {
        if (!isSpecialVar(dimNumber, number) || periodSupplier == null || (PresetConstant.FY_DIM.equals(dimNumber) && !fyIsPV)) {
            return number;
        }
        String real = periodSupplier.access(number);
        return real == null ? number : real;
    }

    /** Turns the variables among the (dimension, member) pairs into their members. */
    public static void tranSpecialVar(List<Pair<String, String>> members, SpreadManager sm) {
        IRelaMembSupplier<String, String> supplier = getPeriodSupplierFromSm(sm);
        boolean fyIsPV = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
        for (Pair<String, String> p : members) {
            p.p2 = getRealMemNumber(p.p1, p.p2, fyIsPV, supplier);
        }
    }

    /**
     * Resolves the period and year variables on the cells of the area (a PositionInfo, a
     * RangeModel, or null for the whole sheet) with the supplier, else with the cached one.
     */
    public static void dealSpecialPeriodOrFyForSm(SpreadManager sm, IRelaMembSupplier<String, String> periodSupplier, Object area) {
        IRelaMembSupplier<String, String> supplier = periodSupplier != null ? periodSupplier : getPeriodSupplierFromSm(sm);
        if (supplier == null) {
            return;
        }
        boolean fyIsPV = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
        Consumer<Cell> resolve = cell -> {
            for (IDimMember m : cell.getMemberFromUserObject()) {
                if (m instanceof DimMember && m.getDimension() != null) {
                    String dim = m.getDimension().getNumber();
                    String real = getRealMemNumber(dim, m.getNumber(), fyIsPV, supplier);
                    if (!real.equals(m.getNumber())) {
                        ((DimMember) m).setOriNumber(m.getNumber());
                        ((DimMember) m).setNumber(real);
                    }
                }
            }
        };
        if (area instanceof PositionInfo) {
            sm.getEffectiveSheet().iteratorRangeCells(new RangeModel(((PositionInfo) area).getAreaRange()), resolve);
        } else if (area instanceof RangeModel) {
            sm.getEffectiveSheet().iteratorRangeCells((RangeModel) area, resolve);
        } else {
            sm.getEffectiveSheet().iteratorCells(resolve);
        }
    }

    /** Whether some cell of the sheet uses the LastPeriod variable. */
    public static boolean hasLastPeriodVar(SpreadManager sm) {
        boolean[] found = { false };
        String last = SystemVarsEnum.LAST_PERIOD.getNumber();
        sm.getEffectiveSheet().iteratorCells(cell -> {
            for (IDimMember m : cell.getMemberFromUserObject()) {
                found[0] |= last.equals(m.getNumber()) || (m instanceof DimMember && last.equals(((DimMember) m).getOriNumber()));
            }
        });
        return found[0];
    }

    /**
     * Whether a cell's value may be cleared before the data is read again: data cells, except
     * those showing another period's data through the LastPeriod or LastYear variable.
     */
    public static boolean isAllowClearCellVaue(Cell cell) {
        if (!cell.isMdDataDomain()) {
            return false;
        }
        for (IDimMember m : cell.getMemberFromUserObject()) {
            String ori = m instanceof DimMember && ((DimMember) m).getOriNumber() != null ? ((DimMember) m).getOriNumber() : m.getNumber();
            if (SystemVarsEnum.LAST_PERIOD.getNumber().equals(ori) || SystemVarsEnum.LAST_YEAR.getNumber().equals(ori)) {
                return false;
            }
        }
        return true;
    }
}
