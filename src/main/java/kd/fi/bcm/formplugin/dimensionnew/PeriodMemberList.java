/*
 * Puts a page of period tree rows into the model's member order before the list shows it, and
 * turns stored month and day numbers into text for the effective and expiry date columns.
 * beforePackageData works out the model from the first row, asks DimensionUtil for the ordered
 * member ids and sorts the page to match. packageData then fills in display text one cell at a
 * time.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class PeriodMemberList extends TemplateTreePlugin {


    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        if (pageData.size() > 0) {
            // Only the first row is used to find the model, so every row on the page is taken to
            // belong to that same model.
            DynamicObject id = BusinessDataServiceHelper.loadSingle(pageData.get(0).getLong("id"), "bcm_periodmembertree", "model.id");
            long modelId = id.getLong("model.id");
            Set<Long> ids = pageData.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
            List<Long> orderPeriods = DimensionUtil.getOrderedMemberIds(modelId, "bcm_periodmembertree", ids);
            // Rows whose id is missing from orderPeriods get index -1, so they sort ahead of all
            // ordered rows. indexOf is a linear scan, so the sort's cost grows with the square of
            // the page size.
            pageData.sort(Comparator.comparingInt(p -> orderPeriods.indexOf(p.getLong("id"))));
        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            DynamicObject dynamicObject = e.getRowData();//获取行记录信息
            String key = ((ColumnDesc) e.getSource()).getKey();//获取字段key
            if(StringUtil.equals(key,"effdate")){
                int effmonth = dynamicObject.getInt("effmonth");
                int effday = dynamicObject.getInt("effday");
                // A zero month or day means the date is unset and shows as blank; for example,
                // effmonth 3 with effday 0 gives an empty cell.
                if (effmonth == 0||effday == 0){
                    e.setFormatValue("");
                }else{
                    e.setFormatValue(PeriodLangENEnum.getMouthDayByIndex(effmonth, effday));
                }

            }else if (StringUtil.equals(key,"expdate")){
                int expmonth = dynamicObject.getInt("expmonth");
                int expday = dynamicObject.getInt("expday");
                if (expmonth == 0||expday == 0){
                    e.setFormatValue("");
                }else{
                    e.setFormatValue(PeriodLangENEnum.getMouthDayByIndex(expmonth, expday));
                }
            }
        }
    }
}
