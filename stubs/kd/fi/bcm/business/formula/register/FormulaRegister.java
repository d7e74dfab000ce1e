// Stand-in for the application's formula calculation engine (kd.fi.bcm.business.formula): the functions it registers
// that a spreadsheet program can't calculate, i.e. the functions of FormulaConfig, in lower case.
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FormulaRegister {

    private FormulaRegister() {
    }

    public static List<String> getExcelNotSupportFormulas() {
        List<String> names = new ArrayList<>();
        for (String number : FormulaConfig.getInstance().getFormulaNumberSet()) {
            names.add(number.toLowerCase(Locale.ENGLISH));
        }
        return names;
    }
}
