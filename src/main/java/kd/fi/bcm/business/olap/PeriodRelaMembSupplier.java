package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.util.PeriodUtils;

/**
 * The year and period members of a sheet opened on a year, period and scenario: the variables
 * CurrentYear/LastYear and CurrentPeriod/LastPeriod stand for the specific year or period, any
 * other member number is itself.
 */
public class PeriodRelaMembSupplier implements IRelaMembSupplier<String, String> {

    private final String cube;
    private final String year;
    private final String period;
    private final String scene;

    public PeriodRelaMembSupplier(String cube, String year, String period, String scene) {
        this.cube = cube;
        this.year = year;
        this.period = period;
        this.scene = scene;
    }

    public String getCube() {
        return cube;
    }

    public String getYear() {
        return year;
    }

    public String getPeriod() {
        return period;
    }

    public String getScene() {
        return scene;
    }

    @Override
    public String access(String number) {
        if ("CurrentYear".equals(number) || "LastYear".equals(number)) {
            return PeriodUtils.trans2SpecificFy(cube, year, number).orElse(number);
        }
        if ("CurrentPeriod".equals(number) || "LastPeriod".equals(number)) {
            return PeriodUtils.trans2SpecificPeriod(cube, period, number, false).orElse(number);
        }
        return number;
    }
}
