/*
 * Both build methods clear one entry grid, add one row per input object, copy its fields in,
 * refresh the grid, and add the model row index of each alerting row to the caller's alterSet.
 * isAlert decides alerts the same way for both tables, but each table passes a different value.
 * alterSet is only added to here and never cleared, so passing one set to both methods yields the
 * union of their indexes.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.bcm.formplugin.analysishelper.datatable.ComparedDataTable;
import kd.fi.bcm.formplugin.analysishelper.datatable.ProportionDataTable;

/**
 * Fills the helper's comparison table (member, series, money, balance, variableproportion) and
 * proportion table (p_member, p_series, p_money, proportion), and collects the rows that an alert of
 * the scheme names: a member of an alert pair ("p1", written "#number"), or a value whose size
 * reaches an alert number ("p2").
 */
public class DataTableUtils {

    public static final String COMPARED_DATATABLE = "compared_datatable";
    public static final String PROPORTION_DATATABLE = "proportion_datatable";

    private DataTableUtils() {
    }

    public static void buildComparedDataTable(IFormView view, List<ComparedDataTable> rows, Set<Integer> alterSet, Map<String, List> alertNumPair) {
        IDataModel model = view.getModel();
        // Old rows are deleted first so that none from an earlier build stay. The indexes returned
        // by batchCreateNewEntryRow, not i, address the new rows.
        model.deleteEntryData(COMPARED_DATATABLE);
        int[] indexes = model.batchCreateNewEntryRow(COMPARED_DATATABLE, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            ComparedDataTable row = rows.get(i);
            int index = indexes[i];
            model.setValue("member", row.getMember(), index);
            model.setValue("series", row.getSeries(), index);
            model.setValue("money", row.getMoney(), index);
            model.setValue("balance", row.getBalance(), index);
            model.setValue("variableproportion", row.getVariableProportion(), index);
            // Comparison rows are tested against the alert numbers by money.
            if (isAlert(alertNumPair, row.getMember(), row.getMoney())) {
                alterSet.add(index);
            }
        }
        // The grid is refreshed once, after every value is set.
        view.updateView(COMPARED_DATATABLE);
    }

    public static void buildProportionDataTable(IFormView view, List<ProportionDataTable> rows, Set<Integer> alterSet, Map<String, List> alertNumPair) {
        IDataModel model = view.getModel();
        model.deleteEntryData(PROPORTION_DATATABLE);
        int[] indexes = model.batchCreateNewEntryRow(PROPORTION_DATATABLE, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            ProportionDataTable row = rows.get(i);
            int index = indexes[i];
            model.setValue("p_member", row.getMember(), index);
            model.setValue("p_series", row.getSeries(), index);
            model.setValue("p_money", row.getMoney(), index);
            model.setValue("proportion", row.getProportion(), index);
            // Proportion rows are tested by their proportion, not their money.
            if (isAlert(alertNumPair, row.getMember(), row.getProportion())) {
                alterSet.add(index);
            }
        }
        view.updateView(PROPORTION_DATATABLE);
    }

    @SuppressWarnings("unchecked")
    private static boolean isAlert(Map<String, List> alertNumPair, String member, BigDecimal value) {
        if (alertNumPair == null) {
            return false;
        }
        // A missing "p1" or "p2" list counts as empty.
        List<Map<String, String>> pairs = alertNumPair.get("p1") == null ? new ArrayList<>(0) : alertNumPair.get("p1");
        for (Map<String, String> pair : pairs) {
            if (member.equals(strip(pair.get("p1"))) || member.equals(strip(pair.get("p2")))) {
                return true;
            }
        }
        List<Object> nums = alertNumPair.get("p2") == null ? new ArrayList<>(0) : alertNumPair.get("p2");
        for (Object num : nums) {
            // Null or empty thresholds are skipped, and a non-numeric one throws
            // NumberFormatException.
            if (value != null && num != null && !num.toString().isEmpty()
                    && value.abs().compareTo(new BigDecimal(num.toString()).abs()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every "#" is removed, so "#A01" matches member "A01".
     */
    private static String strip(String number) {
        return number == null ? null : number.replace("#", "");
    }
}
