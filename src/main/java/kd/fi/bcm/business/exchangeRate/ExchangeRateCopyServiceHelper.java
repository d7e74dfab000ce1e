/*
 * Reads the source's cube cells with an SQLBuilder query filtered on the four fixed dimensions.
 * Each non-null FMONEY value goes into a CellSet keyed by the model's other dimensions. That
 * CellSet is then saved with the target's four members fixed. One dimension list, read from the
 * source's model, drives the query's select fields, the CellSet key and the save command, so all
 * three share one order.
 */
package kd.fi.bcm.business.exchangeRate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Copies the exchange rates of a rate org from one scenario, year and period to another: the
 * cube cells of the org at the source are written at the target, member for member.
 */
public class ExchangeRateCopyServiceHelper {

    private static final String MEASURE = "FMONEY";

    /**
     * These dimensions are pinned by filter on read and by fixed member on save, and every other
     * dimension becomes part of the cell key.
     */
    private static final String[] FIXED_DIMS = {"Entity", "Scenario", "Year", "Period"};

    private ExchangeRateCopyServiceHelper() {
    }

    /**
     * Copies the rates of the source's org at the source's scenario, year and period to the
     * target's; a failure when the source holds no rate.
     */
    public static ResultBox copyData(FixedItem source, FixedItem target) {
        List<String> dims = new ArrayList<>(8);
        // Ordered by dseq. For example, dimensions Entity, Scenario, Year, Period, Account,
        // ChangeType give dims [Account, ChangeType].
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", source.getModelId())}, "dseq")) {
            if (!Arrays.asList(FIXED_DIMS).contains(dim.getString("number"))) {
                dims.add(dim.getString("number"));
            }
        }
        SQLBuilder sql = new SQLBuilder(source.getModelNum());
        sql.addSelectField(dims.toArray(new String[0]));
        sql.addMeasures(MEASURE);
        sql.addFilter("Entity", source.getEntity().getNumber());
        sql.addFilter("Scenario", source.getScenarioNum());
        sql.addFilter("Year", source.getFyNum());
        sql.addFilter("Period", source.getPeriodNum());
        CellSet cells = new CellSet(dims.toArray(new String[0]), new String[]{MEASURE});
        int count = 0;
        for (Row row : OlapServiceHelper.queryData(sql).getRows()) {
            Object value = row.getOriginalValue(MEASURE);
            // Empty cells are skipped and not counted, so nothing is written for them at the
            // target.
            if (value == null) {
                continue;
            }
            // Values are taken in dims order, matching the dimension order the CellSet was built
            // with.
            String[] key = new String[dims.size()];
            for (int i = 0; i < key.length; i++) {
                key[i] = row.getString(dims.get(i));
            }
            // Converting through toString turns whatever numeric type the query returns into a
            // BigDecimal.
            cells.set(key, MEASURE, new BigDecimal(value.toString()));
            count++;
        }
        // When no cell held a value, nothing is saved, and the failure message names the source
        // org, scenario, year and period.
        if (count == 0) {
            return new ResultBox(false, String.format(ResManager.loadKDString("汇率组织%1$s在%2$s %3$s %4$s没有汇率。",
                    "ExchangeRateCopyServiceHelper_0", "fi-bcm-business"), source.getEntity().getNumber(), source.getScenarioNum(),
                    source.getFyNum(), source.getPeriodNum()));
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{MEASURE});
        info.addfixedDimension("Entity", target.getEntity().getNumber());
        info.addfixedDimension("Scenario", target.getScenarioNum());
        info.addfixedDimension("Year", target.getFyNum());
        info.addfixedDimension("Period", target.getPeriodNum());
        // Saved under the target's model number, while the dimension list came from the source's
        // model.
        OlapServiceHelper.saveData(info, cells, target.getModelNum());
        ResultBox result = new ResultBox(true, null);
        // The result's data is the number of cells copied.
        result.setData(count);
        return result;
    }
}
