/*
 * Fills the entry grid with one row per record in the serialized "data" custom parameter. Each row
 * shows the record's template as the report name and its reportstatus as the status. Every row
 * shows the same year-and-period text.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 *
 * 汇总明细动态表单
 *
 */
public class WeaveDetailPlugin extends AbstractBaseFormPlugin {

    public static final String ENTRYENTITY = "entryentity";
    public static final String REPORT_NAME = "reportname";
    public static final String FY_PERIOD = "fyperiod";
    public static final String STATUS = "status";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object data = this.getFormCustomParam("data");
        // Without the data parameter, the existing entry rows are left untouched.
        if (data == null) {
            return;
        }

        String fyName = (String)this.getFormCustomParam(DimTypesEnum.YEAR.getNumber());
        String periodName = (String)this.getFormCustomParam(DimTypesEnum.PERIOD.getNumber());

        List<Map<String , Object>> pairs = (List<Map<String , Object>>)ObjectSerialUtil.deSerializedBytes(data.toString());

        // Existing rows are cleared and exactly pairs.size() rows are created, so list index i
        // maps to row i in the loop below.
        getModel().deleteEntryData(ENTRYENTITY);
        getModel().batchCreateNewEntryRow(ENTRYENTITY,pairs.size());

        for (int i=0;i<pairs.size();i++) {
            getModel().setValue(REPORT_NAME, pairs.get(i).get("template"), i);
            // The two names are joined with no separator; if either parameter is missing, Java
            // string concatenation puts "null" into the text.
            getModel().setValue(FY_PERIOD, fyName + periodName, i);
            getModel().setValue(STATUS, pairs.get(i).get("reportstatus"), i);
        }

    }
}
